package app.memory;

import app.api.ApiRequester;
import app.api.ApiClient;
import app.api.LockApiCallback;
import app.api.RequestCallback;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.permission.share.RemotePermission;

import app.lock.MainMenuClickListener;
import app.lock.callback.DeviceManager;

import session.SessionManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.LruCache;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.push.PushManager;
import com.telrirel.bledemo.ui.LoginActivity;
import com.telrirel.bledemo.ui.WebViewActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 增强版权限检查器
 * 
 * 功能说明：
 * 1. 整合本地权限表查询：优先检查 RemoteController 权限表
 * 2. 数据一致性验证：本地权限表与实际owner身份双重验证
 * 3. 异常检测：记录数据不一致情况
 * 4. 缓存机制：查询结果缓存5分钟
 * 
 * 验证流程：
 * 1. 优先检查本地权限表
 *    - 如果表中存在权限记录且为owner，直接返回 owner 身份
 *    - 否则继续第二步验证
 * 2. 验证实际lock门锁对应的owner身份
 *    - 优先通过本地设备验证（BluetoothDevice.getOwnerId()）
 *    - 如果本地设备无法确认，再通过服务器API验证
 * 3. 数据一致性检测
 *    - 比较本地表中的owner身份数据与实际lock门锁的owner身份数据
 *    - 存在差异时记录警告日志
 * 4. 缓存查询结果
 * 
 * Fallback逻辑：发生异常时默认为非owner
 *
 * 其他用法（按构造方式）：主界面弹出菜单的持有者（holder 为 Activity，target 为锚点视图，extra 为
 * 防重复打开升级页的标志）；注销账号请求的回调（extra 为 SessionManager，target 为接收失败的回调）；
 * 权限变更后获取门锁详情的回调（kind 7，结果写入 AppPrefs 的权限缓存）。
 */
public final class EnhancedPermissionChecker implements LockApiCallback {

    private static final String TAG = "EnhancedPermissionChecker";

    /**
     * Lazily filled by getInstance(). Only that path runs the no-argument constructor, and that
     * constructor is the only one that builds permissionCache.
     */
    public static EnhancedPermissionChecker instance;
    
    /**
     * Keyed by lockMac_userId_controllerId and bounded to 50 entries. Once it is full, LruCache
     * evicts the least recently used entry, so an entry can disappear before its five minutes run
     * out.
     */
    public LruCache<String, CacheEntry> permissionCache;
    
    // 本地设备验证所用的Context
    public Context context;

    /**
     * Picks the role this object plays: 1 for the menu holder, 2 for the account-cancel callback,
     * or whatever value the three-argument constructor receives. onSuccess2 only acts on 7, and
     * onCommand only forwards on 2.
     */
    public int kind;
    /**
     * holder, target and extra are untyped slots whose meaning depends on kind, so every reader
     * casts them. A cast that does not match the constructor used throws ClassCastException.
     */
    public Object holder;
    public Object target;
    public Object extra;

    /**
     * The other constructors leave permissionCache null, so checkLockOwnership has to be called on
     * the getInstance() object.
     */
    private EnhancedPermissionChecker() {
        this.permissionCache = new LruCache<>(50);
    }

    /**
     * The flag starts cleared. The click listener receives this whole object, so it reaches
     * holder, target and extra through it.
     */
    public EnhancedPermissionChecker(Activity holder, View menuAnchor) {
        this.kind = 1;
        this.holder = holder;
        this.target = menuAnchor;
        this.extra = new AtomicBoolean(false);
    }

    /**
     * resultCallback must implement LockApiCallback, because onCommand casts target to that type
     * when kind is 2.
     */
    public EnhancedPermissionChecker(SessionManager sessionManager, Object resultCallback) {
        this.kind = 2;
        this.extra = sessionManager;
        this.target = resultCallback;
    }

    /**
     * Stores lockMac in holder and userId in target, which is the order onSuccess2 hands them to
     * cachePermissions.
     */
    public EnhancedPermissionChecker(String lockMac, int kind, String userId) {
        this.kind = kind;
        this.holder = lockMac;
        this.target = userId;
    }

    /**
     * 显示主界面菜单
     */
    public void showPopupMenu() {
        // holder must be a Context and target the anchor view, which is what the kind 1
        // constructor sets.
        PopupMenu popupMenu = new PopupMenu((Context) holder, (View) target);
        Menu menu = popupMenu.getMenu();
        // The second argument is the item id reported through getItemId() on a tap. All items
        // share group 0 and order 0, so they appear in insertion order.
        menu.add(0, 1, 0, "隐私政策");
        menu.add(0, 2, 0, "服务协议");
        menu.add(0, 3, 0, "应用升级");
        menu.add(0, 4, 0, "退出登录");
        menu.add(0, 5, 0, "注销账号");
        menu.add(0, 6, 0, "反馈建议");
        popupMenu.setOnMenuItemClickListener(new MainMenuClickListener(this));
        popupMenu.show();
    }

    public void openWebView(String title, String url) {
        // Requires holder to be an Activity. Passes the page title and address as string extras
        // named title and url.
        Activity activity = (Activity) holder;
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * 退出登录：清除会话和客户端的登录信息，回到登录页
     */
    public void logout() {
        // Session and push state are cleared first, then the client's login values, all before the
        // screen changes.
        SessionManager.getInstance().clearSession();
        PushManager.getInstance().onUserLogout();
        ApiClient apiClient = ApiClient.getInstance();
        // The shared client is reset field by field, so it no longer holds the old login values.
        apiClient.token = null;
        apiClient.authToken = null;
        apiClient.userId = null;
        Activity activity = (Activity) holder;
        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so Back from the login page cannot
        // return to the logged-out user's screens. finish() then closes this activity too.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onSuccess2(Object data) {
        // kind 7：权限变更后的门锁详情写入权限缓存
        if (kind == 7 && data instanceof JSONObject) {
            // holder and target are the lockMac and userId from the three-argument constructor.
            // Any other kind, or a payload that is not a JSONObject, is ignored.
            AppPrefs.getInstance().cachePermissions((JSONObject) data, (String) holder, (String) target);
        }
    }

    @Override
    public void onCommand(String message) {
        // In the account-cancel role the failure message is forwarded unchanged to the stored
        // callback. Every other kind only logs it.
        if (kind == 2) {
            ((LockApiCallback) target).onCommand(message);
        } else {
            Log.w(TAG, "【权限变更】获取门锁详情失败: " + message);
        }
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized EnhancedPermissionChecker getInstance() {
        // synchronized makes concurrent first calls share one instance instead of each building a
        // separate cache.
        if (instance == null) {
            instance = new EnhancedPermissionChecker();

        }
        return instance;
    }
    
    /**
     * 增强版owner验证方法
     * 优先检查本地权限表，然后验证实际门锁身份
     * 
     * @param lockMac 门锁MAC地址
     * @param userId 用户ID
     * @param controllerId 控制器ID
     * @return PermissionResult结果对象
     */
    public PermissionResult checkLockOwnership(String lockMac, String userId, 
                                             Long controllerId) {
        // 参数验证
        if (lockMac.trim().isEmpty() || userId == null || userId.trim().isEmpty()) {
            // Rejected input returns before the cache is read or written, so it is never cached.
            logError("checkLockOwnership", "参数验证失败 - lockMac: " + lockMac + ", userId: " + userId + ", controllerId: " + controllerId, lockMac, userId, null);
            return PermissionResult.failure("参数无效", new IllegalArgumentException("lockMac和userId不能为空"));
        }

        // A null controllerId becomes the text null in the key. For example, lock A, user u1 and
        // no controller give A_u1_null, which is a different entry from A_u1_42.
        String cacheKey = lockMac + "_" + userId + "_" + controllerId;

        // 检查缓存（有效期5分钟）
        CacheEntry cached = permissionCache.get(cacheKey);
        // 300000 ms is five minutes. An entry stored at t=0 is served up to t=300000 inclusive and
        // dropped on the first lookup after that.
        if (cached != null && System.currentTimeMillis() - cached.timestamp <= 300000L) {
            return cached.result;
        }
        // Expired entries are removed only when looked up; otherwise they stay until LruCache
        // evicts them.
        if (cached != null && System.currentTimeMillis() - cached.timestamp > 300000L) {
            permissionCache.remove(cacheKey);
        }

        try {
            // 第一步：优先检查本地权限表
            PermissionResult localCheckResult = checkRemoteControllerPermission(lockMac, userId, controllerId);

            // 如果本地表验证成功且为owner，直接返回owner结果
            if (localCheckResult.localTableFound && localCheckResult.isOwner) {
                // Only a local owner record short-circuits. A local guest record still goes
                // through the actual-owner check, because the device or server may say otherwise.
                cachePermissionResult(cacheKey, localCheckResult);
                return localCheckResult;
            }

            // 第二步：验证实际lock门锁对应的owner身份
            PermissionResult actualVerificationResult = verifyActualLockOwner(lockMac, userId);

            // 第三步：数据一致性检测
            detectDataInconsistency(localCheckResult, actualVerificationResult, lockMac, userId);

            // 整合结果
            PermissionResult finalResult = new PermissionResult();
            // Suppose the table says guest but the device owner id equals userId. Then
            // localTableFound stays true, while isOwner, verified and source come from the device
            // result, so the actual check overrides the table.
            finalResult.localTableFound = localCheckResult.localTableFound; // 本地表验证是否成功
            finalResult.verified = actualVerificationResult.verified; // 实际验证是否成功
            finalResult.isOwner = actualVerificationResult.isOwner; // 最终身份验证结果（以实际为准）
            finalResult.source = actualVerificationResult.source;
            finalResult.message = actualVerificationResult.message;
            finalResult.error = actualVerificationResult.error;

            finalResult.toString();

            // 缓存结果
            cachePermissionResult(cacheKey, finalResult);

            return finalResult;

        } catch (Exception e) {
            // 记录未预期的异常
            logError("checkLockOwnership", "权限检查过程中发生未预期异常: " + e.getMessage(), lockMac, userId, e);

            // 采用安全的 fallback 逻辑：默认为非 owner
            PermissionResult errorResult = PermissionResult.failure("权限检查异常: " + e.getMessage(), e);
            // Failures are cached like successes. After an exception, the same key keeps returning
            // this non-owner result for up to five minutes.
            cachePermissionResult(cacheKey, errorResult);

            logWarning("checkLockOwnership", "采用安全fallback逻辑，默认为非owner", lockMac, userId);

            return errorResult;
        }
    }
    
    /**
     * 步骤1：优先检查本地 RemoteController 权限表
     *
     * 先通过 controllerId 查询，找不到时通过 lockMac 找到对应控制器后再查询
     */
    public static PermissionResult checkRemoteControllerPermission(String lockMac, String userId, Long controllerId) {
        try {
            RemoteControllerManager manager = RemoteControllerManager.getInstance();
            // 1. 首先尝试直接通过 (controllerId, userId) 查询本地数据库
            RemotePermission permission = manager.getPermission(controllerId, userId);
            
            // A record found by controllerId answers directly, owner or guest, without trying the
            // lockMac route.
            if (permission != null) {
                // 根据权限记录判断身份
                boolean isOwner = permission.isOwner();
                
                PermissionResult result = PermissionResult.of(
                    "LOCAL_TABLE", 
                    "在RemoteController权限表中找到" + (isOwner ? "owner" : "guest") + "权限记录", 
                    isOwner
                );
                result.localTableFound = true;
                return result;
            }
            
            // 2. 如果直接查询失败，尝试通过 lockMac 查找对应的 controller
            RemoteController controller = manager.findControllerByLockMac(lockMac);
            
            // Used when controllerId has no record for this user: the controller bound to lockMac
            // supplies its own controllerId for a second lookup.
            if (controller != null) {
                // 通过找到的 controller 的 controllerId 再次查询权限
                RemotePermission permissionByLockMac = manager.getPermission(controller.controllerId, userId);
                if (permissionByLockMac != null) {
                    boolean isOwner = permissionByLockMac.isOwner();
                    
                    PermissionResult result = PermissionResult.of(
                        "LOCAL_TABLE", 
                        "通过lockMac在RemoteController权限表中找到" + (isOwner ? "owner" : "guest") + "权限记录",
                        isOwner
                    );
                    result.localTableFound = true;
                    return result;
                }
            }
            
            // 3. 如果都找不到，返回未找到的结果
            PermissionResult result = new PermissionResult();
            // Not found is reported with isOwner false and localTableFound false, which sends
            // checkLockOwnership on to the actual-owner check.
            result.localTableFound = false;
            result.isOwner = false;
            result.source = "LOCAL_TABLE";
            result.message = "在RemoteController权限表中未找到权限记录";
            return result;
            
        } catch (Exception e) {
            logError("checkRemoteControllerPermission", "检查本地权限表时发生异常: " + e.getMessage(), lockMac, userId, e);
            // Exceptions from the manager become a failure result instead of propagating, so
            // checkLockOwnership's own catch is not reached for them.
            return PermissionResult.failure("检查本地权限表异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 步骤2：验证实际lock门锁对应的owner身份
     */
    public PermissionResult verifyActualLockOwner(String lockMac, String userId) {
        try {
            // 方法1：通过本地设备验证
            PermissionResult localVerification = verifyOwnerFromLocalDevice(lockMac, userId);
            
            // Only a result the device path built itself carries DEVICE_OWNER, meaning a stored
            // owner id was present and compared. Every failure from that path falls through to the
            // server.
            if (localVerification.source.equals("DEVICE_OWNER")) {
                return localVerification;
            }
            
            // 方法2：通过服务器API验证
            PermissionResult serverVerification = verifyOwnerFromServer(lockMac, userId);
            
            // The server result is returned as is, failures included, with no further fallback.
            return serverVerification;
            
        } catch (Exception e) {
            logError("verifyActualLockOwner", "验证门锁真正owner身份时发生异常: " + e.getMessage(), lockMac, userId, e);
            
            // 采用安全的 fallback 逻辑
            logWarning("verifyActualLockOwner", "验证过程异常，采用安全fallback逻辑，默认为非owner", lockMac, userId);
            
            return PermissionResult.failure("验证门锁owner身份异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通过本地设备验证owner身份
     */
    public PermissionResult verifyOwnerFromLocalDevice(String lockMac, String userId) {
        try {
            // context is a public field set by callers. While it is null, device verification is
            // skipped and the server is asked instead.
            if (context == null) {
                logWarning("verifyOwnerFromLocalDevice", "Context未初始化，无法进行本地设备验证", lockMac, userId);
                return PermissionResult.failure("Context未初始化", null);
            }
            
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            if (deviceManager != null) {
                BluetoothDevice deviceInfo = deviceManager.getDevice(lockMac);
                if (deviceInfo != null) {
                    String ownerId = deviceInfo.getOwnerId();
                    if (ownerId != null && !ownerId.isEmpty()) {
                        // This is an exact string comparison: stored owner id u1 matches only
                        // userId u1, so any difference in case or spacing counts as not owner.
                        boolean isOwner = ownerId.equals(userId);
                        PermissionResult result = PermissionResult.of("DEVICE_OWNER", "通过BluetoothDevice.getOwnerId()验证，ownerId=" + ownerId, isOwner);
                        // verified mirrors isOwner, so a confirmed non-owner still has verified
                        // false. That keeps detectDataInconsistency from comparing it.
                        result.verified = isOwner;
                        return result;
                    }
                    // An empty or missing owner id is treated as undecided rather than non-owner,
                    // so the server is consulted next.
                    return PermissionResult.failure("设备ownerId为空", null);
                }
                return PermissionResult.failure("本地未找到设备记录", null);
            }
            
            logWarning("verifyOwnerFromLocalDevice", "DeviceManager获取失败", lockMac, userId);
            return PermissionResult.failure("DeviceManager获取失败", null);
            
        } catch (Exception e) {
            logError("verifyOwnerFromLocalDevice", "本地设备验证过程中发生异常: " + e.getMessage(), lockMac, userId, e);
            return PermissionResult.failure("本地设备验证异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 通过服务器API验证owner身份（最多等待10秒）
     */
    public PermissionResult verifyOwnerFromServer(String lockMac, String userId) {
        try {
            // Checked first, so no request is sent without a logged-in phone session.
            if (!SessionManager.getInstance().hasPhone()) {
                logWarning("verifyOwnerFromServer", "用户未登录，无法进行服务器验证", lockMac, userId);
                return PermissionResult.failure("用户未登录", null);
            }
            
            ApiClient apiClient = ApiClient.getInstance();
            if (apiClient == null) {
                logWarning("verifyOwnerFromServer", "API客户端未初始化", lockMac, userId);
                return PermissionResult.failure("API客户端未初始化", null);
            }
            
            // The anonymous callback can only capture effectively final locals. The result
            // therefore travels out through this reference, and the latch signals when it has been
            // set.
            AtomicReference<PermissionResult> resultRef = new AtomicReference<>();
            final CountDownLatch latch = new CountDownLatch(1);
            
            // Every branch of both callbacks counts down once, including the exception branch, so
            // the waiting caller is released as soon as any answer arrives.
            new ApiRequester(apiClient).submitTask(lockMac, userId, new RequestCallback() {
                @Override
                public void onSuccess2(Object data) {
                    JSONObject result = (JSONObject) data;
                    try {
                        // getInt throws if code is missing or not numeric. That exception is
                        // caught below and turned into a failure result.
                        if (result != null && result.getInt("code") == 0) {
                            // 查找device_list数组中匹配的设备
                            boolean isOwner = false;
                            String ownerId = "";
                            String message = "服务器未找到该设备";
                            
                            // If device_list is absent or empty, or no entry matches lock_mac, the
                            // defaults stand: non-owner with the not-found message.
                            JSONArray deviceList = result.optJSONArray("device_list");
                            if (deviceList != null && deviceList.length() > 0) {
                                for (int i = 0; i < deviceList.length(); i++) {
                                    JSONObject device = deviceList.getJSONObject(i);
                                    if (lockMac.equals(device.optString("lock_mac", ""))) {
                                        // Owner only when auth_type is exactly owner; any other
                                        // value, or a missing field, means ordinary user. The
                                        // first matching entry wins.
                                        isOwner = "owner".equals(device.optString("auth_type", ""));
                                        ownerId = device.optString("owner_id", "");
                                        message = "从服务器获取门锁权限：" + (isOwner ? "管理员" : "普通用户");
                                        break;
                                    }
                                }
                            }
                            
                            // As in the device path, verified equals isOwner.
                            PermissionResult serverResult = PermissionResult.of("SERVER_API", message, isOwner);
                            serverResult.verified = isOwner;
                            resultRef.set(serverResult);
                        } else {
                            // A null response and a non-zero code share this branch. For a
                            // non-zero code, the server's msg text (or an empty string) goes into
                            // the message.
                            String errorMessage = result != null ? result.optString("msg", "") : "服务器验证返回格式错误";
                            logWarning("verifyOwnerFromServer", "服务器验证返回格式错误: " + errorMessage, lockMac, userId);
                            resultRef.set(PermissionResult.failure("服务器验证返回格式错误: " + errorMessage, null));
                        }
                        latch.countDown();
                    } catch (Exception e) {
                        logError("verifyOwnerFromServer", "服务器API验证过程中发生异常: " + e.getMessage(), lockMac, userId, e);
                        resultRef.set(PermissionResult.failure("服务器API验证异常: " + e.getMessage(), e));
                        latch.countDown();
                    }
                }
                
                @Override
                public void onCommand(String errorResponse) {
                    // A null error response is replaced with a generic network failure text.
                    String errorMessage = errorResponse != null ? errorResponse : "网络请求失败";
                    logWarning("verifyOwnerFromServer", "服务器API验证失败: " + errorMessage, lockMac, userId);
                    resultRef.set(PermissionResult.failure("服务器API验证失败: " + errorMessage, null));
                    latch.countDown();
                }
            });
            
            // Blocks the calling thread for up to 10 seconds. A callback that arrives later still
            // sets resultRef, but this method has already returned its timeout result, so that
            // value goes nowhere.
            boolean completed = latch.await(10, TimeUnit.SECONDS);
            if (!completed) {
                logWarning("verifyOwnerFromServer", "服务器API调用超时", lockMac, userId);
                return PermissionResult.failure("服务器API调用超时", null);
            }
            
            PermissionResult serverResult = resultRef.get();
            if (serverResult == null) {
                logWarning("verifyOwnerFromServer", "服务器验证结果为空", lockMac, userId);
                return PermissionResult.failure("服务器验证结果为空", null);
            }
            
            return serverResult;
            
        } catch (Exception e) {
            logError("verifyOwnerFromServer", "服务器API验证过程中发生异常: " + e.getMessage(), lockMac, userId, e);
            // Also covers InterruptedException from await and failures while submitting the
            // request.
            return PermissionResult.failure("服务器API验证异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 检测数据不一致
     */
    public static void detectDataInconsistency(PermissionResult localResult, PermissionResult serverResult, String lockMac, String userId) {
        try {
            // 如果本地表和实际验证都成功，但结果不一致，记录警告
            if (localResult.localTableFound && serverResult.verified) {
                // Compares only when the table had a record and the actual result is verified.
                // verified equals isOwner in both actual paths, and checkLockOwnership has already
                // returned on a local owner. So the only mismatch it can log from there is a local
                // guest against an actual owner.
                boolean localIsOwner = localResult.isOwner;
                boolean actualIsOwner = serverResult.isOwner;
                
                if (localIsOwner != actualIsOwner) {
                    String message = "数据不一致检测 - 本地权限表显示isOwner=" + localIsOwner + 
                                   "，但实际owner验证结果为isOwner=" + actualIsOwner +
                                   "。本地来源: " + localResult.source + 
                                   ", 实际来源: " + serverResult.source;
                    
                    logWarning("detectDataInconsistency", message, lockMac, userId);
                }
            }
            
            // 记录所有异常情况
            if (localResult.error != null || serverResult.error != null) {
                // Errors on either side are logged even when no mismatch was found, and a missing
                // one shows as 无.
                String localError = localResult.error != null ? localResult.error.getMessage() : "无";
                String serverError = serverResult.error != null ? serverResult.error.getMessage() : "无";
                
                String errorMessage = "权限检查过程中发现异常 - 本地异常: " + localError + 
                                    ", 实际验证异常: " + serverError;
                
                logWarning("detectDataInconsistency", errorMessage, lockMac, userId);
            }
            
        } catch (Exception e) {
            logError("detectDataInconsistency", "数据不一致检测过程中发生异常: " + e.getMessage(), lockMac, userId, e);
        }
    }
    
    /**
     * 缓存权限结果
     */
    private void cachePermissionResult(String key, PermissionResult result) {
        // A later put with the same key replaces the earlier entry and its age.
        permissionCache.put(key, new CacheEntry(result));
    }
    
    /**
     * 记录错误日志
     */
    public static void logError(String methodName, String message, String lockMac, String userId, Exception exception) {
        // A null userId prints as N/A, while lockMac is concatenated as is.
        String logMessage = "[ERROR] [" + methodName + "] " + message + 
                          " - lockMac: " + lockMac + ", userId: " + (userId != null ? userId : "N/A");
        
        // The three-argument Log.e also writes the exception's stack trace.
        if (exception != null) {
            Log.e(TAG, logMessage, exception);
        } else {
            Log.e(TAG, logMessage);
        }
    }
    
    /**
     * 记录警告日志
     */
    public static void logWarning(String methodName, String message, String lockMac, String userId) {
        // Warnings carry the same method tag and lockMac/userId suffix as errors, so both can be
        // searched the same way.
        String logMessage = "[WARNING] [" + methodName + "] " + message + 
                          " - lockMac: " + lockMac + ", userId: " + (userId != null ? userId : "N/A");
        
        Log.w(TAG, logMessage);
    }

}
