/*
 * WebViewClient that drives WebViewActivity's progress bar and error layout and keeps every link
 * inside the same WebView. Page start shows the progress bar and page finish hides it; both hide
 * the error layout. A main-frame load error either shows an error message or, for a
 * connection-type failure on the trusted host, retries once at an IP address. The activity's
 * trustedHost and ipFallbackUsed flags carry that state, so the retry happens at most once.
 */
package app.lock;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.LogUtil;

import com.telrirel.bledemo.ui.WebViewActivity;

public final class WebPageClient extends WebViewClient {
    public final WebViewActivity activity;

    public WebPageClient(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        this.activity.progressBar.setVisibility(8);
        this.activity.errorLayout.setVisibility(8);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        super.onPageStarted(webView, str, bitmap);
        if (!str.startsWith("file:///android_asset/")) {
            str.contains("webhost.example");
        }
        this.activity.progressBar.setVisibility(0);
        this.activity.errorLayout.setVisibility(8);
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // The description keeps its original case for the log and the messages; only the copy
        // checked below is lower-cased.
        String lowerCase = webResourceError.getDescription().toString();
        String string = webResourceRequest.getUrl().toString();
        Log.e("WebViewActivity", "\u9875\u9762\u52a0\u8f7d\u9519\u8bef: " + lowerCase + ", URL: " + string);
        // Errors from subresources such as images are only logged, and the page is not replaced by
        // an error.
        if (webResourceRequest.isForMainFrame()) {
            // Bundled asset pages get their own message naming the file and never try the
            // fallback.
            if (string.startsWith("file:///android_asset/")) {
                WebViewActivity webViewActivity = this.activity;
                webViewActivity.showError(LogUtil.concat("\u65e0\u6cd5\u52a0\u8f7d\u672c\u5730\u6587\u6863\n\n\u9519\u8bef: ", lowerCase, "\n\n\u6587\u4ef6: ", string));
                return;
            }
            if (this.activity.trustedHost && !this.activity.ipFallbackUsed) {
                // Matching is by substring of the lower-cased description, so for example a
                // description containing Timeout counts as a connection error.
                String lowerCase2 = webResourceError.getDescription().toString().toLowerCase();
                // On a connection error, retry once through the server's IP address
                if (lowerCase2.contains("connection") || lowerCase2.contains("reset") || lowerCase2.contains("failed") || lowerCase2.contains("timeout") || lowerCase2.contains("unreachable") || lowerCase2.contains("refused")) {
                    Log.w("WebViewActivity", "\u68c0\u6d4b\u5230\u8fde\u63a5\u9519\u8bef\uff0c\u5c1d\u8bd5\u5207\u6362\u5230IP\u5730\u5740");
                    if (this.activity.ipFallbackUsed) {
                        Log.w("WebViewActivity", "\u5df2\u7ecf\u5c1d\u8bd5\u8fc7IP\u56de\u9000\uff0c\u4e0d\u518d\u91cd\u8bd5");
                    } else if (this.activity.trustedHost && this.activity.url.contains("webhost.example")) {
                        // Both flags change before the reload, so an error from the reloaded page
                        // skips the retry branch and shows the message noting that both attempts
                        // failed.
                        this.activity.ipFallbackUsed = true;
                        this.activity.trustedHost = false;
                        // The new address is built from the activity's original url, not from the
                        // URL of the failed request.
                        this.activity.currentUrl = this.activity.url.replace("https://webhost.example", "https://203.0.113.10");
                        Log.w("WebViewActivity", "\u57df\u540d\u8bbf\u95ee\u5931\u8d25\uff0c\u5207\u6362\u5230IP\u5730\u5740: " + this.activity.currentUrl);
                        this.activity.progressBar.setVisibility(0);
                        this.activity.errorLayout.setVisibility(8);
                        this.activity.webView.loadUrl(this.activity.currentUrl);
                    }
                    // When the host check does not match, this returns without reloading or
                    // showing an error.
                    return;
                }
            }
            // Any other main-frame error shows the description and the URL, noting when the IP
            // address was already tried.
            String message = LogUtil.concat("\u65e0\u6cd5\u52a0\u8f7d\u9875\u9762\n\n\u9519\u8bef: ", lowerCase);
            if (this.activity.ipFallbackUsed) {
                message = LogUtil.concat(message, "\n\n\u5df2\u5c1d\u8bd5\u57df\u540d\u548cIP\u5730\u5740\uff0c\u5747\u5931\u8d25");
            }
            this.activity.showError(message + "\n\nURL: " + string);
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Both overloads load the requested URL in this same WebView and return true to mark the
        // load as handled by the app.
        webView.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        webView.loadUrl(str);
        return true;
    }
}
