/*
 * Shows a web page or a bundled HTML document. onCreate reads the "title" and "url" extras,
 * finishes when the URL is missing, configures the WebView and attaches WebPageClient. The names
 * privacy_policy.html and user_agreement.html are loaded from the app's assets, and any other
 * value is loaded as given. Back presses and the toolbar's up arrow step back through WebView
 * history before leaving. showError switches the screen to its error layout.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.lock.WebPageClient;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;


/**
 * WebView页面Activity
 * 用于显示网页或本地文档（如用户协议、隐私政策）
 */
public class WebViewActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public WebView webView;

    public ProgressBar progressBar;

    public TextView errorText;

    public LinearLayout errorLayout;

    public String currentUrl;

    public boolean pageLoaded = false;

    public String url;

    /**
     * Starts true and is reassigned only on the remote-URL path, so asset documents leave it true.
     */
    public boolean trustedHost = true;
    /** The page was retried once on the server's IP address. */
    public boolean ipFallbackUsed = false;

    @Override
    public final void onBackPressed() {
        // Web history takes priority, so back walks through visited pages before closing the
        // screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427384);

        // 获取传递的标题和URL
        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        
        // 设置默认标题
        if (title == null) title = "文档";

        // 验证URL参数
        if (url == null) {
            Toast.makeText(this, "URL不能为空", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 初始化视图
        webView = findViewById(2131231458);
        progressBar = findViewById(2131231198);
        errorLayout = findViewById(2131230970);
        errorText = findViewById(2131230971);

        // 设置Toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(2131231354);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }

        // WebView配置
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // 启用内置缩放功能
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); // 隐藏缩放控制按钮
        webView.getSettings().setSupportZoom(true); // 支持缩放
        // 设置默认字体大小（更大）
        webView.getSettings().setDefaultFontSize(18); // 设置为18
        webView.getSettings().setMinimumFontSize(14); // 最小字体大小
        webView.getSettings().setMixedContentMode(0); // 允许混合内容
        webView.getSettings().setTextZoom(100); // 设置文本缩放比例，100为正常大小
        webView.getSettings().setCacheMode(-1); // 使用默认缓存策略
        // 设置字符编码
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        
        // 重要：允许访问assets文件夹中的文件
        webView.getSettings().setAllowFileAccess(true);
        // A failure here is only logged as a warning, and the settings applied above stay in
        // place.
        try {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception e) {
            android.util.Log.w("WebViewActivity", "设置WebView文件访问权限失败", e);
        }
        
        // 设置WebViewClient处理页面跳转
        webView.setWebViewClient(new WebPageClient(this));
        
        // 加载URL或本地HTML文件
        if (url != null && (url.equals("privacy_policy.html") || url.equals("user_agreement.html"))) {
            // 从assets加载本地HTML文件
            loadLocalHtml(url);
        } else {
            // Only the remote path records currentUrl; for asset documents it stays null.
            currentUrl = url;
            trustedHost = currentUrl.contains("lockvendor.example");
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // 处理返回按钮
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            // Both branches report the up event as handled.
            finish();
            return true;
        }
    }

    @Override
    public final void onDestroy() {
        // webView is still null when onCreate returned early on a missing URL, hence the check
        // before destroy.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }


    /**
     * The WebView itself is not hidden; the caller's message goes into errorText, while the toast
     * always shows the same fixed text.
     */
    public final void showError(String msg) {
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(msg);
        Toast.makeText(this, "加载失败，请稍后重试", Toast.LENGTH_LONG).show();
    }
    
    /**
     * 加载本地assets中的HTML文件
     */
    private void loadLocalHtml(String filename) {
        // The spinner is shown and any earlier error hidden before loading; an exception while
        // starting the load is logged and passed to showError with its message.
        try {
            progressBar.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);

            // 使用file:///android_asset/协议加载assets中的文件
            String assetUrl = "file:///android_asset/" + filename;
            webView.loadUrl(assetUrl);
        } catch (Exception e) {
            android.util.Log.e("WebViewActivity", "加载本地HTML文件失败: " + filename, e);
            showError("无法加载本地文档\n\n错误: " + e.getMessage());
        }
    }
}
