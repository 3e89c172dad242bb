/*
 * Shows one remote controller, chosen by the controller_id intent extra: its name in the toolbar,
 * its device id, online state, last-online time and the lock slots the session user may see.
 * onCreate looks the controller up and finishes with a toast if the id is missing or unknown. It
 * then calls initViews, which binds the views and hides owner-only buttons, and loadSlots, which
 * builds the slot list and narrows it to the user's lock scope for non-owners. The controller
 * field is the state every method reads, so loadController must set it before initViews, loadSlots
 * or refreshInfo run. A receiver for the data-changed broadcast is registered while the activity
 * is started.
 */
package com.telrirel.bledemo.ui;

import androidx.activity.result.contract.ActivityResultContracts;
import app.ble.tasks.BleBroadcastReceiver;

import app.permission.share.PermissionEntry;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

import app.lock.RemoteControllerClickListener2;
import app.lock.RemoteControllerResultListener;
import app.lock.RemoteListAdapter;

import session.SessionManager;

import androidx.appcompat.app.AppCompatActivity;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RemoteControllerDetailActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;
    /**
     * Null until loadController finds a match; onCreate finishes the activity if it stays null.
     */
    public RemoteController controller;
    public TextView deviceIdText;
    public TextView statusText;
    public TextView lastOnlineText;
    public RecyclerView slotsRecyclerView;
    public Button primaryActionButton;
    public Button secondaryActionButton;
    public Button tertiaryActionButton;
    
    public BleBroadcastReceiver statusReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            setContentView(R.layout.activity_remote_controller_detail);
            
            // -1 is the default when the extra is absent, so a missing extra and an explicit id of
            // -1 are both rejected.
            long controllerId = getIntent().getLongExtra("controller_id", -1);
            if (controllerId == -1) {
                Log.e("RemoteControllerDetail", "onCreate: controllerId is invalid");
                Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // 加载控制器信息
            loadController(controllerId);
            // This check is needed because loadController logs, rather than throws, when the id is
            // unknown or loading fails.
            if (controller == null) {
                Log.e("RemoteControllerDetail", "onCreate: controller is null for id " + controllerId);
                Toast.makeText(this, "遥控器信息不存在", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // initViews needs controller, and loadSlots needs the slotsRecyclerView that initViews
            // binds, so this order matters. If the RecyclerView is not bound, loadSlots just logs
            // and returns.
            initViews();
            loadSlots();
            // Registered in onCreate because activity-result registration must happen before the
            // activity reaches STARTED.
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new RemoteControllerResultListener(this));
            
            // Created last. Every exit before this line calls finish(), and finishing inside
            // onCreate makes Android skip onStart, so onStart never runs with this field still
            // null.
            statusReceiver = new BleBroadcastReceiver(5, this);
            
        } catch (Exception e) {
            Log.e("RemoteControllerDetail", "onCreate: Exception occurred", e);
            Toast.makeText(this, "页面加载失败，请稍后重试", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
  
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in initViews. It closes this screen rather than
        // navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();
        
        IntentFilter filter = new IntentFilter("com.telrirel.bledemo.ACTION_REMOTE_DATA_CHANGED");
        // Android 13 and later use the overload that takes flags, for the same action the other
        // controller screens listen to.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(statusReceiver, filter, 4);
        } else {
            registerReceiver(statusReceiver, filter);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Any exception from unregistering, such as the receiver not being registered, is
        // swallowed without logging.
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception e) {
         
        }
    }
    
    /**
     * Binds the toolbar and views, shows the device id and status, hides owner-only buttons and
     * attaches click listeners. A failure either logs and returns or finishes the activity, so
     * callers cannot assume the view fields are set afterwards.
     */
    public final void initViews() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // Returning here leaves every view field null; updateStatus and loadSlots then only
            // log and return.
            if (toolbar == null) {
                Log.e("RemoteControllerDetail", "initViews: toolbar is null");
                return;
            }
            
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 显示返回按钮
                getSupportActionBar().setTitle(controller != null ? controller.deviceName : "遥控器详情"); // 设置标题
            }
            
            // 初始化视图
            deviceIdText = findViewById(R.id.device_id);
            statusText = findViewById(R.id.status_text);
            lastOnlineText = findViewById(R.id.last_online);
            slotsRecyclerView = findViewById(R.id.recycler_view);
            primaryActionButton = findViewById(R.id.primary_action_button);
            secondaryActionButton = findViewById(R.id.secondary_action_button);
            tertiaryActionButton = findViewById(R.id.tertiary_action_button);
            
            // 检查视图是否存在
            if (deviceIdText == null || statusText == null || lastOnlineText == null || 
                slotsRecyclerView == null || primaryActionButton == null || 
                secondaryActionButton == null || tertiaryActionButton == null) {
                Log.e("RemoteControllerDetail", "initViews: Some views are null");
                Toast.makeText(this, "页面布局错误", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            
            // 设置RecyclerView
            slotsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            
            // 设置设备ID并更新状态显示
            if (controller != null) {
                deviceIdText.setText("设备ID: " + controller.deviceId);
                updateStatus();
            }

            // 根据当前用户角色决定操作按钮可见性：前两个操作按钮仅 owner 可见
            try {
                // The primary and secondary buttons stay visible only when a user id is present
                // and getOrGrantOwner returns a permission whose isOwner is true. The tertiary
                // button is never hidden here. If this block throws, the exception is logged and
                // all buttons keep their layout visibility.
                String userId = (String) SessionManager.getInstance().userId;
                if (userId != null && !userId.isEmpty()) {
                    RemotePermission myP =
                            RemoteControllerManager.getInstance().getOrGrantOwner(controller.controllerId, userId);
                    if (myP == null || !myP.isOwner()) {
                        if (primaryActionButton != null) primaryActionButton.setVisibility(View.GONE);
                        if (secondaryActionButton != null) secondaryActionButton.setVisibility(View.GONE);
                    }
                } else {
                    if (primaryActionButton != null) primaryActionButton.setVisibility(View.GONE);
                    if (secondaryActionButton != null) secondaryActionButton.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.w("RemoteControllerDetail", "initViews: hide owner-only actions failed", ex);
            }

            // 设置按钮点击事件
            primaryActionButton.setOnClickListener(new RemoteControllerClickListener2(this, 0));
            secondaryActionButton.setOnClickListener(new RemoteControllerClickListener2(this, 1));
            tertiaryActionButton.setOnClickListener(new RemoteControllerClickListener2(this, 2));
            
        } catch (Exception e) {
            // Any exception while setting up the views ends the screen after a long toast.
            Log.e("RemoteControllerDetail", "initViews: Exception occurred", e);
            Toast.makeText(this, "初始化失败，请稍后重试", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Reads isOnline and lastUpdateTime from controller. It does nothing until initViews has bound
     * statusText and lastOnlineText.
     */
    public final void updateStatus() {
        try {
            if (controller == null || statusText == null || lastOnlineText == null) {
                Log.w("RemoteControllerDetail", "updateStatus: controller or views are null");
                return;
            }
            
            // 更新在线状态
            if (controller.isOnline) {
                statusText.setText("在线");
                statusText.setTextColor(0xFF4CAF50); // Green
            } else {
                statusText.setText("离线");
                statusText.setTextColor(0xFF999999); // Gray
            }
            
            // 更新最后上线时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            // lastUpdateTime is passed to Date, so it is read as milliseconds since the epoch. It
            // is formatted in the device's default time zone as year-month-day with 24-hour time.
            // A value of zero or less shows as unknown.
            if (controller.lastUpdateTime > 0) {
                lastOnlineText.setText("最后上线: " + sdf.format(new Date(controller.lastUpdateTime)));
            } else {
                lastOnlineText.setText("最后上线: 未知");
            }
        } catch (Exception e) {
            Log.e("RemoteControllerDetail", "updateStatus: Exception occurred", e);
        }
    }
    
    /**
     * Scans all controllers for the first one with the given id, skipping null entries. controller
     * is reset to null before the scan, so a failed lookup never leaves an earlier controller in
     * place. A null list throws at size(), and the catch also leaves controller null.
     */
    public final void loadController(long controllerId) {
        try {
            // 从RemoteControllerManager获取控制器信息
            ArrayList controllers = RemoteControllerManager.getInstance().getAllControllers();
            controllers.size();
            controller = null;
            for (Object next : controllers) {
                RemoteController c = (RemoteController) next;
                if (c != null && c.controllerId == controllerId) {
                    controller = c;
                    break;
                }
            }
            if (controller == null) {
                Log.w("RemoteControllerDetail", "loadControllerInfo: Controller not found for id " + controllerId);
            }
        } catch (Exception e) {
            Log.e("RemoteControllerDetail", "loadControllerInfo: Exception occurred", e);
            controller = null;
        }
    }
    
    /**
     * Builds the slot list from controller.lockList, treating a null list as empty. With no user
     * id, an owner permission or a null permission, every entry is shown. A non-owner keeps only
     * entries whose flags pass hasLockScope. If that check throws, the list stays unfiltered,
     * because slots is reassigned only after the loop completes.
     */
    public final void loadSlots() {
        try {
            if (controller == null || slotsRecyclerView == null) {
                Log.w("RemoteControllerDetail", "loadSlots: controller or recyclerView is null");
                return;
            }
            
            java.util.List slots = controller.lockList != null ? controller.lockList : new java.util.ArrayList();

            // 非 owner 只显示其权限范围内的门锁
            try {
                String userId = (String) SessionManager.getInstance().userId;
                if (userId != null && !userId.isEmpty()) {
                    RemotePermission me =
                            RemoteControllerManager.getInstance().getOrGrantOwner(controller.controllerId, userId);
                    if (me != null && !me.isOwner()) {
                        java.util.ArrayList filtered = new java.util.ArrayList();
                        for (Object obj : slots) {
                            PermissionEntry s = (PermissionEntry) obj;
                            if (me.hasLockScope(s.flags)) filtered.add(s);
                        }
                        slots = filtered;
                    }
                }
            } catch (Exception e) {
                Log.w("RemoteControllerDetail", "loadSlots: filter by permission failed", e);
            }

            // The empty view is optional in the layout and is looked up again on every call.
            View slotEmptyView = findViewById(R.id.empty_view);
            if (slots.isEmpty()) {
                if (slotEmptyView != null) slotEmptyView.setVisibility(View.VISIBLE);
                slotsRecyclerView.setVisibility(View.GONE);
            } else {
                if (slotEmptyView != null) slotEmptyView.setVisibility(View.GONE);
                slotsRecyclerView.setVisibility(View.VISIBLE);
                // The adapter is configured through its public fields after construction. A new
                // adapter replaces the old one on every non-empty load; an empty result leaves the
                // old adapter attached but hidden.
                RemoteControllerResultListener slotListener = new RemoteControllerResultListener(this);
                RemoteListAdapter slotAdapter = new RemoteListAdapter(1);
                slotAdapter.host = this;
                slotAdapter.items = slots;
                slotAdapter.extra = slotListener;
                slotsRecyclerView.setAdapter(slotAdapter);
            }
        } catch (Exception e) {
            Log.e("RemoteControllerDetail", "loadSlots: Exception occurred", e);
            Toast.makeText(this, "加载门锁列表失败", Toast.LENGTH_SHORT).show();
        }
    }

    public final RemoteController getRemoteController() {
        return controller;
    }

    /** Shows the reloaded controller's name, id and slots. */
    public final void refreshInfo() {
        // Uses the controller field as it stands, so the caller must update it first, for example
        // through loadController, for new data to appear.
        if (controller == null) {
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(controller.deviceName);
        }
        if (deviceIdText != null) {
            deviceIdText.setText("设备ID: " + controller.deviceId);
        }
        loadSlots();
    }

    /**
     * Redraws the online state and last-online time from the current controller field without
     * reloading it.
     */
    public final void refreshStatus() {
        updateStatus();
    }
}
