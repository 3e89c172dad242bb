/*
 * Shows a lock's unlock history in a list. It requires a "lock_mac" extra, then sets up the
 * toolbar and a RecyclerView whose adapter shares the records list, and builds a ResponseHandler
 * from ApiClient for network calls. loadRecords runs the query on a new thread through
 * BackgroundTask and passes a second ResponseHandler, bound to this activity, as the result
 * callback. onResume and pull-to-refresh go through refresh, which uses lastRefresh to allow at
 * most one reload per five seconds.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import app.api.ApiClient;
import app.api.BackgroundTask;

import app.bridge.ActivityResultHandler;

import app.lock.sync.ResponseHandler;

import app.lock.MultiTypeAdapter;

import session.SessionManager;

import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 开锁记录列表 Activity
 * 显示门锁的开锁历史记录
 */
public class UnlockLogActivity extends AppCompatActivity {
    
    public static final int DEFAULT_CODE = 0;

    public String lockMac;

    public String lockName;

    public RecyclerView recyclerView;
    
    public SwipeRefreshLayout refreshLayout;
    
    public TextView titleView;
    
    public ProgressBar progressBar;

    public TextView emptyView;
    
    public ResponseHandler handler;
    
    public MultiTypeAdapter adapter;

    /**
     * The same list instance is assigned to adapter.items, so whatever is put into it is what the
     * adapter reads.
     */
    public final ArrayList records = new ArrayList<>();

    /**
     * Starts at zero, so the first refresh always passes the five-second check.
     */
    public long lastRefresh = 0L;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427383);
        
        // 获取传递的锁信息
        lockMac = getIntent().getStringExtra("lock_mac");
        lockName = getIntent().getStringExtra("lock_name");
        
        if (TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "门锁信息无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 设置Toolbar
        androidx.appcompat.widget.Toolbar toolbar = findViewById(2131231354);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("开锁记录");
        }
        
        // 初始化视图
        titleView = findViewById(2131231387);
        recyclerView = findViewById(2131231209);
        progressBar = findViewById(2131231198);
        emptyView = findViewById(2131231376);
        refreshLayout = findViewById(2131231313);
        
        titleView.setText(lockName != null ? lockName : lockMac);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MultiTypeAdapter(3);
        adapter.extra = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        adapter.items = records;
        recyclerView.setAdapter(adapter);
        
        if (refreshLayout != null) {
            // Wired only when the layout contains the swipe container; refresh also null-checks it
            // for the same reason.
            refreshLayout.setOnRefreshListener(new ActivityResultHandler(9, this));
        }
        
        // 确保ApiClient已初始化
        ApiClient apiClient = ApiClient.getInstance();
        // A null client is only logged here; handler then stays null, and loadRecords makes
        // another attempt before giving up.
        if (apiClient == null) {
            // 尝试重新初始化
            android.util.Log.w("UnlockLog", "ApiClient未初始化，尝试初始化");
            try {
                apiClient = ApiClient.getInstance();
                if (apiClient != null) {
                    apiClient.init(this);
                }
            } catch (Exception e) {
                android.util.Log.e("UnlockLog", "初始化ApiClient失败", e);
            }
        }
        
        if (apiClient != null) {
            handler = new ResponseHandler(4, apiClient);
        } else {
            android.util.Log.e("UnlockLog", "ApiClient初始化失败，无法加载开锁记录");
        }
        
        // This direct load does not set lastRefresh, so the onResume that follows also passes the
        // throttle and starts its own load.
        loadRecords();
    }
    
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        refresh();
    }
    
    /**
     * 加载开锁记录
     */
    public final void loadRecords() {
        // Retries building the handler on each load; if it is still null, the spinner is hidden,
        // the empty view shown and no request is made.
        if (handler == null) {
            // 再次尝试初始化
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                try {
                    apiClient = ApiClient.getInstance();
                    if (apiClient != null) {
                        apiClient.init(this);
                        handler = new ResponseHandler(4, apiClient);
                    }
                } catch (Exception e) {
                    android.util.Log.e("UnlockLog", "重新初始化ApiClient失败", e);
                }
            } else {
                handler = new ResponseHandler(4, apiClient);
            }
            
            if (handler == null) {
                Toast.makeText(this, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
        }
        
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        
        // 获取当前用户账号
        String accountNum = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(accountNum)) {
            // 如果账号为空，尝试从Android ID获取
            try {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                accountNum = androidId != null ? androidId : "guest";
            } catch (Exception e) {
                accountNum = "guest";
            }
        }
        
        // 调用接口查询门锁的开锁历史记录，在后台线程执行，结果交给回调处理
        ResponseHandler callback = new ResponseHandler(16, this);
        // The request runs off the main thread, so this method returns at once with the spinner
        // still visible; hiding it and filling records are not done here.
        new Thread(new BackgroundTask(handler, lockMac, accountNum, callback, 7)).start();
    }
    
    /**
     * 刷新数据，5秒内不重复加载
     */
    public final void refresh() {
        long now = System.currentTimeMillis();
        // Example: a refresh at 10000 ms sets lastRefresh to 10000; one at 13000 ms sees 3000 <
        // 5000 and only stops the spinner, while one at 15000 ms loads again.
        if (now - lastRefresh < 5000) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        
        lastRefresh = now;
        loadRecords();
        
        // The refresh indicator is cleared right after the background load starts, not when it
        // finishes.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Public entry point that passes through the same five-second throttle as refresh.
     */
    public final void refreshLog() {
        refresh();
    }
}
