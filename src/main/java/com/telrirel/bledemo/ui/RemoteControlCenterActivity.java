/*
 * Lists the session user's remote controllers under three tabs: ones the user owns and has not
 * shared, ones the user owns and has shared, and ones others granted to the user. onCreate binds
 * the views, adds the tabs, fills controllers from RemoteControllerManager and then calls
 * applyTabFilter. applyTabFilter works out each controller's tab from its permissions and rebuilds
 * filteredControllers and the adapter. loadControllers must run before applyTabFilter, which only
 * reads the controllers field. A receiver for the data-changed broadcast is registered in onStart
 * and unregistered in onStop.
 */
package com.telrirel.bledemo.ui;

import app.ble.tasks.BleBroadcastReceiver;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

import app.lock.GatewayAdapter;
import app.lock.RemoteControlCenterHolder;
import app.lock.RemoteControlClickListener;

import session.SessionManager;

import app.bridge.ActivityResultHandler;

import androidx.appcompat.app.AppCompatActivity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import com.telrirel.bledemo.R;

import java.util.ArrayList;

/**
 * 遥控器中心：按权限与 Tab 筛选展示遥控器列表。
 */
public class RemoteControlCenterActivity extends AppCompatActivity {
    /**
     * Each mode value equals the position of its tab in the order onCreate adds the three tabs, so
     * a tab position can be passed straight in as a mode.
     */
    private static final int MODE_MY_EXCLUSIVE = 0;
    private static final int MODE_MY_SHARED = 1;
    private static final int MODE_OTHERS_SHARED_TO_ME = 2;

    public TabLayout tabLayout;
    public RecyclerView recyclerView;
    public View emptyView;
    public View backButton;
    public FloatingActionButton addButton;

    public BleBroadcastReceiver remoteDataReceiver;

    public ArrayList controllers = new ArrayList();
    /**
     * The same list object is cleared and refilled by every applyTabFilter call.
     */
    public final java.util.ArrayList filteredControllers = new java.util.ArrayList();

    public View animatedView; // 添加动画视图引用

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control_center);

        tabLayout = findViewById(R.id.tab_layout);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty_view);
        addButton = findViewById(R.id.fab_add);
        animatedView = findViewById(R.id.animated_header); // 获取动画视图
        backButton = findViewById(R.id.back_button);

        // 设置RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 添加视图加载动画
        try {
            // The header and back button may be absent from the layout, so each is null-checked.
            // Any exception here is only logged, so tab and list setup still run.
            if (animatedView != null) {
                // 简单的淡入动画
                animatedView.setAlpha(0f);
                animatedView.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .start();
            }
            
            if (backButton != null) {   
                backButton.setOnClickListener(new RemoteControlClickListener(this, 1));
            }
        } catch (Exception e) {
            Log.w("RemoteControlCenter", "初始化标题栏时发生异常", e);
        }

        // 设置Tab
        tabLayout.addTab(tabLayout.newTab().setText("我的独占"));
        tabLayout.addTab(tabLayout.newTab().setText("我分享的"));
        tabLayout.addTab(tabLayout.newTab().setText("他人分享给我"));
        // The listener is attached after the tabs are added. TabLayout selects the first tab as it
        // is added, before this listener exists, so that first selection is never reported and the
        // list is built by the explicit applyTabFilter call below.
        tabLayout.addOnTabSelectedListener(new RemoteControlCenterHolder(this));

        addButton.setOnClickListener(new RemoteControlClickListener(this, 0));
        
        // 初始化广播接收器
        remoteDataReceiver = new BleBroadcastReceiver(4, this);

        loadControllers();
        applyTabFilter(tabLayout.getSelectedTabPosition());
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            // 动态注册广播接收器
            IntentFilter filter = new IntentFilter("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
            // Android 13 and later use the registerReceiver overload that takes flags.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(remoteDataReceiver, filter, 4);
            } else {
                registerReceiver(remoteDataReceiver, filter);
            }
        } catch (Exception e) {
            Log.e("RemoteControlCenter", "注册数据变更广播失败", e);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if registration in onStart failed; that exception is caught and logged.
        try {
            // 取消注册广播接收器
            unregisterReceiver(remoteDataReceiver);
        } catch (Exception e) {
            Log.w("RemoteControlCenter", "取消注册广播时发生异常", e);
        }
    }
    
    public final void loadControllers() {
        try {
            // 返回 null 时在此抛出异常并回退为空列表
            (controllers = RemoteControllerManager.getInstance().getAllControllers()).size();
        } catch (Exception e) {
            android.util.Log.e("RemoteControlCenter", "加载控制器失败", e);
            controllers = new java.util.ArrayList<>();
        }
    }

    /**
     * For each controller, its non-expired permissions set three flags. isMine is set when the
     * session user holds an owner permission, and othersSharedToMe when the user holds a non-owner
     * one. iShared is set when another user's permission was granted by the session user. With a
     * null user id no flag is ever set, so only the default mode lists anything.
     */
    public final void applyTabFilter(int mode) {
        String me = (String) SessionManager.getInstance().userId;
        long now = System.currentTimeMillis();
        filteredControllers.clear();

        for (Object next : controllers) {
            RemoteController c = (RemoteController) next;
            java.util.ArrayList allpermStream = RemoteControllerManager.getInstance().getPermissions(c.controllerId);
            boolean isMine = false;
            boolean iShared = false;
            boolean othersSharedToMe = false;
            for (Object o : allpermStream) {
                // An expiresAt of zero or less never expires. For example, with now = 5000,
                // expiresAt 5000 is skipped while 5001 and 0 are kept.
                RemotePermission p = (RemotePermission) o;
                // 跳过已过期的权限
                if (p.expiresAt > 0 && p.expiresAt <= now) {
                    continue;
                }
                if ((me != null) && me.equals(p.userId)) {
                    if (p.isOwner()) {
                        isMine = true;
                    } else {
                        othersSharedToMe = true;
                    }
                } else {
                    // Both branches set iShared, so for another user's permission only grantedBy
                    // decides, whatever isOwner returns.
                    if (p.isOwner() && me != null && me.equals(p.grantedBy)) {
                        iShared = true;
                    }
                    if (!p.isOwner() && me != null && me.equals(p.grantedBy)) {
                        iShared = true;
                    }
                }
            }

            // Example: the user owns a controller and granted it to someone else, so isMine and
            // iShared are both true and it shows only under MODE_MY_SHARED. Owning it also keeps
            // it out of MODE_OTHERS_SHARED_TO_ME.
            switch (mode) {
                case MODE_MY_EXCLUSIVE:
                    if (isMine && !iShared) {
                        filteredControllers.add(c);
                    }
                    break;
                case MODE_MY_SHARED:
                    if (isMine && iShared) {
                        filteredControllers.add(c);
                    }
                    break;
                case MODE_OTHERS_SHARED_TO_ME:
                    if (othersSharedToMe && !isMine) {
                        filteredControllers.add(c);
                    }
                    break;
                // Any other mode, such as -1 when no tab is selected, lists every controller.
                default:
                    filteredControllers.add(c);
                    break;
            }
        }

        // When nothing matches, the previous adapter stays attached but hidden. Otherwise a new
        // GatewayAdapter is built on every call.
        if (filteredControllers.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            GatewayAdapter gatewayAdapter = new GatewayAdapter(this, filteredControllers);
            gatewayAdapter.ownerPermissionMap = new ActivityResultHandler(6, this);
            recyclerView.setAdapter(gatewayAdapter);
        }
    }

    /**
     * Only reloads the controllers field; the list on screen changes when applyTabFilter next
     * runs.
     */
    public final void refreshRemoteData() {
        loadControllers();
    }

    public final void selectTab(int position) {
        applyTabFilter(position);
    }
}
