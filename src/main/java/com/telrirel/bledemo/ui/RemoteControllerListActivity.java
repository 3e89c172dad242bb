/*
 * Lists every remote controller from RemoteControllerManager without filtering, and shows an empty
 * view when there are none. refreshList builds a new GatewayAdapter from the full list. It runs
 * from onCreate and again in every onResume, so the first display builds the list twice. A
 * receiver for the data-changed broadcast is registered in onStart and unregistered in onStop.
 */
package com.telrirel.bledemo.ui;

import app.ble.tasks.BleBroadcastReceiver;

import app.permission.share.RemoteControllerManager;

import app.bridge.ActivityResultHandler;

import app.lock.ActivityActionListener;
import app.lock.GatewayAdapter;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrirel.bledemo.R;

public class RemoteControllerListActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    public View emptyView;
    public BleBroadcastReceiver controllerReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_controller_list);

        // The up arrow enabled here is handled by onSupportNavigateUp.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("遥控器管理");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        emptyView = findViewById(R.id.empty_view);
        
        View fabAdd = findViewById(R.id.fab_add);
        fabAdd.setOnClickListener(new ActivityActionListener(6, this));

        controllerReceiver = new BleBroadcastReceiver(6, this);

        refreshList();
    }
 
    @Override
    public final void onResume() {
        super.onResume();
        // Rebuilding on every return to the foreground picks up changes made while another screen
        // was in front.
        refreshList();
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controllerReceiver, filter, 4);
        } else {
            registerReceiver(controllerReceiver, filter);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Unregister failures are ignored without logging.
        try {
            unregisterReceiver(controllerReceiver);
        } catch (Exception e) {
   
        }
    }

    // 处理返回按钮点击事件
    @Override
    public final boolean onSupportNavigateUp() {
        // Finishes instead of navigating to a declared parent, returning to whichever screen is
        // below in the back stack.
        finish();
        return true;
    }
    
    /**
     * No permission or expiry filtering is applied, so every controller is shown. When the list is
     * empty, the previous adapter stays attached but hidden.
     */
    public final void refreshList() {
        java.util.ArrayList controllers = RemoteControllerManager.getInstance().getAllControllers();

        controllers.size();
        if (controllers.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            GatewayAdapter adapter = new GatewayAdapter(this, controllers);
            adapter.ownerPermissionMap = new ActivityResultHandler(7, this);
            recyclerView.setAdapter(adapter);
        }
    }

    public final void loadControllers() {
        refreshList();
    }
}
