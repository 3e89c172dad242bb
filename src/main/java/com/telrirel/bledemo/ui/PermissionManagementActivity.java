/*
 * Activity screen that shows one remote controller's permission records, works out whether the
 * logged-in user owns the controller, and lets an owner share lock access with another user.
 * onCreate requires a login and a controller_id extra, then builds an ActivityHolder that keeps
 * the check button, progress bar, status text and a listener list this activity joins. It then
 * runs checkPermissionStatus, verifyPermissionChecker and loadPermissions in that order. The
 * ownership check either starts PermissionCheckTask on a new thread or reads the local permission
 * table through checkOwnerFallback. Sharing starts in showAddPermissionDialog and ends in
 * sharePermissions, which either sends the grant through the API client on a background thread or
 * saves it locally.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import app.api.ApiRequester;
import app.api.SharePermissionTask;

import app.crash.DiagnosticContext;

import app.bridge.ActivityResultHandler;

import app.lock.ActivityHolder;
import app.lock.ActivityActionListener;
import app.lock.DeviceAddClickListener;
import app.lock.DialogShowListener;
import app.lock.MultiTypeAdapter;
import lock.PermissionCallback;
import app.lock.PermissionCheckTask;
import app.lock.RevokeClickListener;

import app.memory.EnhancedPermissionChecker;
import app.memory.PermissionResult;

import session.SessionManager;

import app.permission.share.PermissionEntry;
import app.permission.share.PermissionShareManager;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

import app.storage.DeviceListManager;

import app.dispatch.PermissionTaskRunnable;

import com.telrirel.bledemo.R;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 权限管理Activity
 * 用于显示和管理智能锁权限
 */
public class PermissionManagementActivity extends AppCompatActivity
    implements PermissionCallback {

  public static final int DEFAULT_MODE = 0;

  /**
   * Read from the "controller_id" intent extra; -1 is the default for a missing extra, and
   * onCreate finishes the activity in that case.
   */
  public long controllerId;
  /**
   * Null when the manager has no controller with this id; loadPermissions, checkPermissionStatus
   * and getDeviceMac then return early.
   */
  public RemoteController controller;
  public EnhancedPermissionChecker permissionApi; // 权限检查器
  /**
   * Holds the views and listener list that checkPermissionStatus and checkOwnerFallback report
   * through (showError, showLoading, applyResult); null if onCreate returned before building it.
   */
  public ActivityHolder uiHelper;

  public TextView controllerNameView;
  public RecyclerView permissionList;
  public Button checkButton;
  public ProgressBar progressBar;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Without a phone in the session the user is sent to LoginActivity and the activity finishes;
    // the return skips setContentView, so no view or helper is set up on that path.
    super.onCreate(savedInstanceState);

    // 检查登录状态
    if (!SessionManager.getInstance()
        .
        hasPhone()) {
      Toast.makeText(this,
          "权限管理功能需要登录，请先登录", Toast.LENGTH_LONG).show();
      // 跳转到登录页面
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
      finish();
      return;
    }

    setContentView(R.layout.activity_permission_management
       );

    // 获取传递的参数
    controllerId = getIntent().
        getLongExtra("controller_id", -1L);
    // Checked before any manager lookup, so every later step can rely on a real id.
    if (controllerId == -1L) {
      Toast.makeText(this,
          "参数错误", Toast.LENGTH_SHORT).show();
      finish();
      return;
    }

    // 初始化数据
    controller = RemoteControllerManager.getInstance()
        .
        getControllerById(controllerId);
    // The singleton gets the application context rather than this activity, since the checker
    // outlives the screen.
    permissionApi = EnhancedPermissionChecker.getInstance();
    permissionApi.context = getApplicationContext();

    // The listener list is created fresh for each activity instance, and onDestroy removes this
    // activity from it again.
    ActivityHolder helper = new ActivityHolder();
    helper.mode = 1;
    helper.activity = this;
    ArrayList<PermissionCallback> listeners = new ArrayList<>();
    helper.listeners = listeners;
    uiHelper = helper;

    // Guards against registering this activity twice as a PermissionCallback on the same holder.
    if (!listeners.contains(this)) {
      listeners.add(this);
    }

    // 初始化控件

    Toolbar toolbar = findViewById(R.id.toolbarPermissionManagement);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setTitle("权限管理");
    }

    controllerNameView =
    findViewById(R.id.controllerNameTextView);
    permissionList =
    findViewById(R.id.permissionRecyclerView);
    checkButton =
    findViewById(R.id.checkPermissionButton);
    progressBar =
    findViewById(R.id.checkProgressBar);
    // Looked up by a raw numeric resource id rather than an R.id name.
    TextView statusText = findViewById(2131231395);

    // 绑定检查按钮、进度条和状态文本
    ActivityHolder holder = uiHelper;
    // The views are put on the holder before checkPermissionStatus runs below, so the holder has
    // them when the check reports back.
    View button = checkButton;
    holder.button = button;
    holder.progressBar = progressBar;
    holder.statusText = statusText;

    // 初始化按钮状态
    if (button != null) {
      // The button starts disabled with an in-progress label, and the progress bar and status text
      // start hidden until a check result arrives.
      button.setEnabled(false);
      ((Button) holder.button).setText("检查权限中...");
    }
    View progress = (ProgressBar) holder.progressBar;
    if (progress != null) {
      progress.setVisibility(View.GONE);
    }
    View status = (TextView) holder.statusText;
    if (status != null) {
      status.setVisibility(View.GONE);
    }

    // 显示控制器名称
    if (controller != null) {
      // Without a controller the name stays empty, but the check button is still wired and all
      // three checks still run; loadPermissions then sets no adapter.
      controllerNameView.setText(controller.deviceName);
    }

    // 初始化权限列表
    permissionList.setLayoutManager(new LinearLayoutManager(this));

    // 设置权限检查按钮点击事件
    checkButton.setOnClickListener(
    new ActivityActionListener(5, this)
    );

    // 执行权限检查
    checkPermissionStatus();

    // 直接调用增强权限检查
    verifyPermissionChecker(controllerId);

    // 加载权限列表
    loadPermissions();
  }

  /**
   * Reloads the permission records for controllerId from the manager and replaces the list adapter
   * on each call; adapter type 2 receives the records and a click handler bound to this activity.
   */
  public final void loadPermissions() {
    if (controller == null) return;

    ArrayList<RemotePermission> permissions =
        RemoteControllerManager.getInstance().getPermissions(controllerId);

    ActivityResultHandler clickHandler = new ActivityResultHandler(5, this);
    MultiTypeAdapter adapter = new MultiTypeAdapter(2);
    adapter.items = permissions;
    adapter.extra = clickHandler;

    permissionList.setAdapter(adapter);
  }

  /**
   * Builds the add-permission form; the positive button is left without a listener here, and the
   * fields, the dialog and the selection set go to DialogShowListener, which runs once the dialog
   * is shown.
   */
  public final void showAddPermissionDialog() {
    View dialogView = getLayoutInflater()
        .
        inflate(R.layout.dialog_add_permission,
    null);
    EditText etDeviceName = dialogView.findViewById(R.id.etDeviceName),
    etDeviceMac = dialogView.findViewById(R.id.etDeviceMac),
    etRemark = dialogView.findViewById(R.id.etRemark);

    View btnAddMac = (Button) dialogView.findViewById(R.id.btnAddMac);

    LinearLayout containerDynamicMacs = dialogView.findViewById(R.id.containerDynamicMacs);

    RecyclerView recyclerViewLocks = dialogView.findViewById(R.id.recyclerViewLocks);

    CheckBox
    checkBoxBleAllowed = dialogView.findViewById(R.id.checkBoxBleAllowed);

    // A missing controller gives an empty list, so the picker is hidden below.
    List<PermissionEntry> lockList = (controller != null) ? controller.
        lockList
    : new ArrayList<>();

    // Shared between the lock adapter and DialogShowListener, so locks ticked in the list reach
    // the share call as their index flags.
    HashSet<Integer> selectedFlags = new HashSet<>();

    MultiTypeAdapter adapter = new MultiTypeAdapter(
    lockList, selectedFlags);

    recyclerViewLocks.setLayoutManager(new LinearLayoutManager(this));
    recyclerViewLocks.setAdapter(adapter);
    // With no locks to pick, both the list and its heading are hidden.
    if (lockList == null || lockList.isEmpty()) {
      recyclerViewLocks.setVisibility(View.GONE);
      // 隐藏标题“请选择要授权的门锁”
      TextView tvSelectLocks = dialogView.findViewById(R.id.tvSelectLocks);
      if (tvSelectLocks != null) {
        tvSelectLocks.setVisibility(View.GONE);
      }
    }
    // 动态添加 MAC 地址输入框
    btnAddMac.setOnClickListener(
        new DeviceAddClickListener(this, etDeviceName, containerDynamicMacs, btnAddMac, 0));

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle("添加权限");
    builder.setView(dialogView);
    builder.setPositiveButton("添加", null);
    builder.setNegativeButton("取消", null);
    AlertDialog dialog = builder.create();

    dialog.setOnShowListener(new DialogShowListener(checkBoxBleAllowed, etDeviceName,
        etDeviceMac, etRemark, this, dialog, selectedFlags));

    dialog.show();
  }

  /**
   * Checks the request, builds a guest RemotePermission, then takes one of two paths: the API path
   * when the share manager has an API client and the controller has a deviceId, otherwise a local
   * save. Failures go to the DeviceListManager callback, which is bound to the dialog. targetName
   * must be non-null.
   */
  public final void sharePermissions(AlertDialog dialog, String targetId,
      String
          targetName, HashSet<Integer> selectedFlags, boolean bleAllowed,
  long controllerId) {
    // An empty targetName falls back to the id, e.g. ("u42", "") gives name "u42".
    String name = targetName.isEmpty() ? targetId : targetName;

    // Checked before the callback exists, so this case only shows a toast and never reaches the
    // dialog callback.
    if (selectedFlags.isEmpty()) {
      Toast.makeText(this, "请至少选择一个门锁",
          Toast.LENGTH_SHORT).show();
      return;
    }

    // Sorted before joining, so {3, 1} becomes the scope string "1,3" whatever order the set
    // iterates in.
    StringBuilder sb = new StringBuilder();
    List<Integer> list = new ArrayList<>(selectedFlags);
    Collections.sort(list);

    for (int i = 0; i < list.
    size();
    i++) {
      if (i > 0) sb.append(',');
      sb.append(list.get(i));
    }
    String scopes = sb.toString();

    PermissionShareManager shareManager = PermissionShareManager.getInstance();
    DeviceListManager callback = new DeviceListManager(this, dialog);
    String role = "guest";
    try {
      // The share manager must have been given a context; otherwise the share stops with a
      // failure.
      if (shareManager.context == null) {
        callback.onFailure("系统未初始化");
        return;
      }
      if (TextUtils.isEmpty(targetId)) {
        callback.onFailure("目标用户ID不能为空");
        return;
      }
      if (TextUtils.isEmpty(role)) {
        callback.onFailure("角色不能为空");
        return;
      }
      if (TextUtils.isEmpty(scopes)) {
        callback.onFailure("请至少选择一个门锁");
        return;
      }

      RemoteControllerManager controllerManager = RemoteControllerManager.getInstance();
      RemoteController remoteController = controllerManager.getControllerById(controllerId);
      if (remoteController == null) {
        callback.onFailure("遥控器不存在");
        return;
      }

      // 只有 owner 才能分享权限
      RemotePermission ownPermission =
          controllerManager.getPermission(controllerId, shareManager.userId);
      if (ownPermission == null || !ownPermission.isOwner()) {
        callback.onFailure("你没有权限分享此遥控器");
        return;
      }

      // Built in full before the path is chosen, so both the API result handler and the local save
      // use the same record.
      RemotePermission permission = new RemotePermission();
      permission.controllerId = controllerId;
      permission.userId = targetId;
      permission.userName = TextUtils.isEmpty(name) ? targetId : name;
      permission.role = role;
      permission.grantedBy = shareManager.userId;
      permission.expiresAt = 0L;
      permission.lockScopes = scopes;
      permission.active = true;

      String deviceId = remoteController.deviceId;
      if (shareManager.permissionApi != null && deviceId != null) {
        // A pending deviceId cannot be used for the API call, so a real one is borrowed from
        // another controller that holds one of the selected locks.
        if (deviceId.startsWith("YiLa_PENDING_")) {
          // 临时 deviceId：用所选门锁的 MAC 在其他遥控器中查找真实的 deviceId
          Log.w("PermissionShareManager",
              "检测到临时deviceId，尝试查找真实的deviceId: ".concat(deviceId));
          // Each scope index is matched against entry.flags, and the MACs are uppercased so the
          // later comparison ignores case. For example, scopes "1,3" collects the owner MACs of
          // the entries whose flags are 1 or 3; non-numeric parts are skipped.
          List<String> selectedMacs = new ArrayList<>();
          ArrayList<PermissionEntry> lockList = remoteController.lockList;
          if (lockList != null && !lockList.isEmpty()) {
            if (scopes == null || scopes.isEmpty()) {
              for (PermissionEntry entry : lockList) {
                if (entry != null) {
                  String mac = entry.ownerId;
                  if (mac != null && !mac.isEmpty()) {
                    selectedMacs.add(mac.toUpperCase());
                  }
                }
              }
            } else {
              for (String part : scopes.split(",")) {
                try {
                  int index = Integer.parseInt(part.trim());
                  for (PermissionEntry entry : lockList) {
                    if (entry != null && entry.flags == index) {
                      String mac = entry.ownerId;
                      if (mac != null && !mac.isEmpty()) {
                        selectedMacs.add(mac.toUpperCase());
                      }
                    }
                  }
                } catch (NumberFormatException e) {
                  // 忽略无法解析的门锁序号
                }
              }
            }
          }

          // No matching lock MAC means there is nothing to look up another controller by.
          if (selectedMacs.isEmpty()) {
            Log.e("PermissionShareManager", "当前遥控器没有配置门锁，无法分享权限");
            callback.onFailure("当前遥控器没有配置门锁");
            return;
          }

          // Two passes over the other controllers whose deviceId has the real prefix and not the
          // pending one: the first pass only considers online ones, and the second drops the
          // online test. The first lock MAC match wins, and its controller's deviceId replaces the
          // pending one.
          ArrayList<RemoteController> controllers = controllerManager.getAllControllers();
          boolean found = false;
          // 优先在已上线的遥控器中查找
          for (RemoteController other : controllers) {
            if (other.controllerId != remoteController.controllerId) {
              String otherDeviceId = other.deviceId;
              if (otherDeviceId != null && otherDeviceId.startsWith("YiLa_")
                  && !other.deviceId.startsWith("YiLa_PENDING_") && other.isOnline) {
                ArrayList<PermissionEntry> otherLocks = other.lockList;
                if (otherLocks != null && !otherLocks.isEmpty()) {
                  for (PermissionEntry entry : otherLocks) {
                    if (entry == null) {
                      continue;
                    }
                    String mac = entry.ownerId;
                    if (mac == null) {
                      continue;
                    }
                    if (selectedMacs.contains(mac.toUpperCase())) {
                      deviceId = other.deviceId;
                      found = true;
                      break;
                    }
                  }
                  if (found) {
                    break;
                  }
                }
              }
            }
          }

          // 再在所有遥控器中查找
          if (!found) {
            for (RemoteController other : controllers) {
              if (other.controllerId != remoteController.controllerId) {
                String otherDeviceId = other.deviceId;
                if (otherDeviceId != null && otherDeviceId.startsWith("YiLa_")
                    && !other.deviceId.startsWith("YiLa_PENDING_")) {
                  ArrayList<PermissionEntry> otherLocks = other.lockList;
                  if (otherLocks != null && !otherLocks.isEmpty()) {
                    for (PermissionEntry entry : otherLocks) {
                      if (entry == null) {
                        continue;
                      }
                      String mac = entry.ownerId;
                      if (mac == null) {
                        continue;
                      }
                      if (selectedMacs.contains(mac.toUpperCase())) {
                        deviceId = other.deviceId;
                        found = true;
                        break;
                      }
                    }
                    if (found) {
                      break;
                    }
                  }
                }
              }
            }
          }

          // Still pending after both passes, so the share is refused rather than sent with a
          // temporary id.
          if (!found) {
            Log.e("PermissionShareManager", "未找到真实的deviceId，无法分享权限");
            callback.onFailure("设备尚未上线，请等待设备连接后再分享权限");
            return;
          }
        }

        // The request runs on a new thread; DiagnosticContext gets the managers, the permission
        // and the callback to handle the outcome. The method returns here, so this path does no
        // local save.
        String ownerUserId = shareManager.userId;
        ApiRequester apiClient = shareManager.permissionApi;
        DiagnosticContext resultHandler = new DiagnosticContext(shareManager,
            controllerManager, permission, callback, remoteController, targetId, 3);
        new Thread(new SharePermissionTask(apiClient, deviceId, targetId, name, scopes,
            bleAllowed, ownerUserId, resultHandler)).start();
        return;
      }

      // 没有API客户端或设备ID时只保存到本地
      Log.w("PermissionShareManager", "没有API客户端或设备ID为空，只保存到本地");
      Log.w("PermissionShareManager",
          "permissionApi: ".concat(shareManager.permissionApi != null ? "存在" : "null"));
      String currentDeviceId = remoteController.deviceId;
      Log.w("PermissionShareManager",
          "controller.getDeviceId(): " + (currentDeviceId != null ? currentDeviceId : "null"));

      try {
        // A false return is reported as a failure; on success PermissionTaskRunnable is posted to
        // the UI thread with the callback, permission and dialog.
        if (!controllerManager.addPermission(permission)) {
          Log.e("PermissionShareManager", "本地保存失败: addPermission返回false");
          callback.onFailure("保存权限失败（本地保存返回false）");
          return;
        }
        runOnUiThread(new PermissionTaskRunnable(callback, permission, dialog, 14));
      } catch (Exception e) {
        Log.e("PermissionShareManager", "本地保存异常", e);
        String message = e.getMessage();
        // An empty message is replaced by the type names, e.g. a NullPointerException with no
        // message gives "NullPointerException (异常类型: java.lang.NullPointerException)".
        if (message == null || message.isEmpty()) {
          message = e.getClass().getSimpleName() + " (异常类型: " + e.getClass().getName() + ")";
        }
        callback.onFailure("保存权限失败: " + message);
      }
    } catch (Exception e) {
      // Catches anything thrown by the checks, the lookup or thread start-up; when there is no
      // message, the cause's simple class name is added to the type names.
      Log.e("PermissionShareManager", "分享权限处理失败", e);
      String message = e.getMessage();
      if (message == null || message.isEmpty()) {
        message = e.getClass().getSimpleName() + " (异常类型: " + e.getClass().getName() + ")";
        if (e.getCause() != null) {
          message = message + ", 原因: " + e.getCause().getClass().getSimpleName();
        }
      }
      callback.onFailure("分享权限处理失败: " + message);
    }
  }
  // 权限详情

  public final void showPermissionDetail(RemotePermission permission,
      String hintText, boolean isCurrentUserOwner, boolean isOwnerView) {
    // Shows the prepared hint text as the message; the dialog has no view of its own.
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
    builder.setTitle("权限详情");
    builder.setMessage(hintText);

    // 只有在当前用户是owner且查看的不是自己的记录时才显示撤销按钮
    if (isCurrentUserOwner && !isOwnerView) {
      // RevokeClickListener gets the record and this activity to act on when the revoke button is
      // pressed.
      builder.setNegativeButton("撤销权限",
          new RevokeClickListener(this, permission, 0));
    }

    builder.setPositiveButton("确定", null);
    builder.show();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // 页面重新获得焦点时，重新检查权限状态
    checkPermissionStatus();
  }

  /**
   * 检查当前用户权限状态
   */
  public final void checkPermissionStatus() {
    // Each failed precondition reports through the holder's showError and stops before any loading
    // state is shown.
    if (controller == null) {
      Log.e("DEBUG_PERMISSION", "控制器信息为null");
      uiHelper.showError("控制器信息加载失败");
      return;
    }

    // The session's userId is cast to String; null or empty is treated as not logged in.
    String currentUserId = (String) SessionManager.getInstance().userId;

    if (currentUserId == null || currentUserId.isEmpty()) {
      Log.e("DEBUG_PERMISSION", "用户未登录");
      uiHelper.showError("用户未登录");
      return;
    }

    // Taken before the logging-free inspection below; it decides which of the two check paths
    // runs.
    String deviceMac = getDeviceMac();

    RemoteController current = controller;
    if (current != null) {
      ArrayList<PermissionEntry> lockList = current.lockList;
      (lockList != null ? Integer.valueOf(lockList.size()) : "null").toString();
      if (lockList != null && !lockList.isEmpty()) {
        for (int i = 0; i < lockList.size(); i++) {
          String mac = lockList.get(i).ownerId;
        }
      }

      HashMap<String, ?> locks = controller.locks;
      (locks != null ? Integer.valueOf(locks.size()) : "null").toString();
      if (locks != null && !locks.isEmpty()) {
        for (Map.Entry<String, ?> entry : locks.entrySet()) {
          String mac = entry.getKey();
          Objects.toString(entry.getValue());
        }
      }
    }

    RemotePermission permission =
        RemoteControllerManager.getInstance().getPermission(controllerId, currentUserId);
    if (permission != null) {
      permission.isOwner();
    }

    // Fallback: 直接进入传统owner检查
    if (deviceMac == null) {
      // Without a lock MAC the check runs synchronously against the local table; otherwise the
      // holder shows loading and PermissionCheckTask runs on a new thread with the MAC and user
      // id.
      Log.w("DEBUG_PERMISSION", "未找到门锁MAC地址，使用传统权限检查");
      checkOwnerFallback(currentUserId);
      return;
    }

    // 显示加载状态
    uiHelper.showLoading();

    // 在后台线程检查权限
    new Thread(new PermissionCheckTask(
    this, deviceMac, currentUserId,
    0)
).
    start();
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow closes this screen instead of going to a parent activity.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // 在本地权限表中检查owner权限
  public final void checkOwnerFallback(String currentUserId) {
    // Reads the same local table as sharePermissions and reports through the holder without any
    // thread switch.
    RemotePermission permission =
        RemoteControllerManager.getInstance().getPermission(controllerId, currentUserId);

    if (permission != null) {
      new StringBuilder("找到权限记录 - isOwner=").append(permission.isOwner()).append(", role=")
          .append(permission.role).append(", userId=").append(permission.userId);
    }

    // A missing record counts as not owner.
    boolean isOwner = permission != null && permission.isOwner();

    PermissionResult appResult = new PermissionResult();
    appResult.isOwner = isOwner;
    // The source tag and message mark the result as coming from the local table, not the remote
    // check.
    appResult.source = "FALLBACK_LOCAL_TABLE";
    appResult.message = isOwner ? "在本地权限表中找到owner权限" : "在本地权限表中未找到owner权限";

    uiHelper.applyResult(appResult);
  }

  /**
   * 直接调用权限检查
   */
  private void verifyPermissionChecker(long controllerId) {
    // 1. 检查登录状态
    SessionManager sessionManager = SessionManager.getInstance();
    // Needs both a phone in the session and a non-null user id; otherwise it only logs and
    // returns.
    String currentUserId = (String) sessionManager.userId;

    if (!sessionManager.hasPhone() || currentUserId == null) {
      Log.e("PermissionDebug", "用户未登录或用户ID为空");
      return;
    }

    // 2. 获取控制器信息
    RemoteController remoteController =
        RemoteControllerManager.getInstance().getControllerById(controllerId);
    if (remoteController == null) {
      Log.e("PermissionDebug", "控制器不存在: " + controllerId);
      return;
    }

    // 3. 获取设备MAC地址
    String deviceMac;
    ArrayList<PermissionEntry> lockList = remoteController.lockList;
    HashMap<String, ?> locks = remoteController.locks;

    // Same MAC choice as getDeviceMac: the first lockList entry's owner id, otherwise the first
    // key of the locks map.
    if (lockList != null && !lockList.isEmpty()) {
      deviceMac = lockList.get(0).ownerId;
    } else if (locks != null && !locks.isEmpty()) {
      deviceMac = locks.keySet().iterator().next();
    } else {
      deviceMac = null;
    }

    // 4. 遍历控制器信息
    ArrayList<PermissionEntry> entries = remoteController.lockList;
    if (entries != null) {
      entries.size();
      for (int i = 0; i < entries.size(); i++) {
        String mac = entries.get(i).ownerId;
      }
    }

    if (locks != null) {
      locks.size();
      for (Map.Entry<String, ?> entry : locks.entrySet()) {
        String mac = entry.getKey();
        Objects.toString(entry.getValue());
      }
    }

    RemotePermission permission =
        RemoteControllerManager.getInstance().getPermission(controllerId, currentUserId);
    if (permission != null) {
      permission.isOwner();
    }

    // 5. 直接调用统一权限检查服务
    if (deviceMac != null) {
      EnhancedPermissionChecker checker = EnhancedPermissionChecker.getInstance();
      checker.context = getApplicationContext();
      try {
        // Runs on the thread that called this method, which is the main thread when called from
        // onCreate. Only the result's error is logged; its ownership outcome is not passed to the
        // holder. Exceptions are caught so onCreate continues to loadPermissions.
        Exception error = checker.checkLockOwnership(deviceMac, currentUserId, controllerId).error;
        if (error != null) {
          Log.e("PermissionDebug", "权限检查异常", error);
        }
      } catch (Exception e) {
        Log.e("PermissionDebug", "增强权限检查异常", e);
      }
    } else {
      Log.w("PermissionDebug", "无法获取门锁MAC地址，跳过增强权限检查");
    }
  }

  /**
   * 获取设备MAC地址 - 从权限数据中获取
   */
  public final String getDeviceMac() {
    // Returns null when there is no controller or both lock collections are empty or null, and
    // checkPermissionStatus then uses the local fallback.
    if (controller == null) {
      return null;
    }

    // 尝试从门锁列表中获取MAC地址
    ArrayList<PermissionEntry> lockList = controller.lockList;
    if (lockList != null && !lockList.isEmpty()) {
      return lockList.get(0).ownerId;
    }

    // 如果lockList为空，尝试从门锁表中获取
    HashMap<String, ?> locks = controller.locks;
    if (locks != null && !locks.isEmpty()) {
      // With several keys, which one comes first depends on HashMap iteration order, which is not
      // defined.
      return locks.keySet().iterator().next();
    }

    return null;
  }

  @Override
  public final void onDestroy() {
    // uiHelper is null when onCreate finished early, so the removal is skipped then.
    super.onDestroy();
    // 移除UI更新回调
    if (uiHelper != null) {
      ((ArrayList<?>) uiHelper.listeners).remove(this);
    }
  }

  /**
   * Exposes the holder to code that runs outside this activity.
   */
  public final ActivityHolder getStatusHolder() {
    return uiHelper;
  }

  /** The share as the add-permission dialog's worker hands it on (lock indexes of the picker). */
  public final void sharePermissionInternal(AlertDialog dialog, String targetId, String targetName,
      HashSet selectedFlags, boolean bleAllowed, long controllerId) {
    // Passes the raw set straight through, so its elements must be the Integer lock indexes that
    // sharePermissions sorts and joins.
    sharePermissions(dialog, targetId, targetName, selectedFlags, bleAllowed, controllerId);
  }
}
