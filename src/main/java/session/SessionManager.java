/*
 * Process-wide singleton holding the signed-in user's id, name, phone and auth token. init must
 * run first: it sets the context and the yila_user preferences, obtains the shared SecureStorage
 * and loads the user fields. It then reads the token from secure storage, decrypting when Keystore
 * is on, and falls back to a plain-preferences token. saveSession, setAuthToken and clearSession
 * write state back, preferring secure storage for the token. login also starts a background device
 * sync the first time a phone number is stored.
 */
package session;

import app.ble.tasks.TaskRunnable;

import app.api.ApiClient;
import app.api.DeviceApi;

import app.memory.ApiResult;

import app.activity.SecureStorage;

import app.lock.sync.DeviceSyncManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.telrirel.bledemo.YiLaApplication;

import java.nio.charset.StandardCharsets;

/**
 * 会话管理器 - 单例模式
 * 负责全局用户状态管理，token 保存在安全存储中
 */
public final class SessionManager {
    public static SessionManager instance;
    public Context context;
    public SharedPreferences prefs;

    public SecureStorage secureStorage;

    // 用户信息
    public String userId;
    public String userName;
    public String userPhone;
    public String authToken;

    /**
     * Creates the instance lazily; synchronized so two first callers get the same object. The
     * instance cannot save anything until init has set prefs.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    /**
     * 初始化会话管理器
     */
    public void init(YiLaApplication app) {
        this.context = app.getApplicationContext();
        this.prefs = app.getSharedPreferences("yila_user", Context.MODE_PRIVATE);

        // 初始化安全存储
        SecureStorage storage;
        // Creates the SecureStorage singleton only if it is absent, under the class lock, and
        // reuses it otherwise.
        synchronized (SecureStorage.class) {
            if (SecureStorage.instance == null) {
                SecureStorage.instance = new SecureStorage(app);
            }
            storage = SecureStorage.instance;
        }
        this.secureStorage = storage;

        // 从普通SharedPreferences加载用户信息
        this.userId = prefs.getString("user_id", null);
        this.userName = prefs.getString("user_name", null);
        this.userPhone = prefs.getString("user_phone", null);

        // 从安全存储中读取 Token（启用Keystore时先解密）
        if (secureStorage != null) {
            SharedPreferences securePrefs = (SharedPreferences) secureStorage.store;
            String token = securePrefs.getString("encrypted_token", null);
            // An empty stored token is treated as null, so the plain-preferences fallback below
            // runs.
            if (token != null && !token.isEmpty()) {
                // Decryption happens only when the stored use_keystore flag and the storage's
                // useKeystore field are both true; the stored string is Base64 without line
                // breaks.
                if (securePrefs.getBoolean("use_keystore", false)) {
                    try {
                        if (secureStorage.useKeystore) {
                            byte[] decrypted = SecureStorage.decrypt(Base64.decode(token, Base64.NO_WRAP));
                            token = new String(decrypted, StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        // On failure, token keeps the raw stored string and is used as is.
                        Log.w("SecureStorage", "解密失败，尝试作为普通字符串读取: " + e.getMessage());
                    }
                }
            } else {
                token = null;
            }
            this.authToken = token;
        }

        // 兼容迁移：如果安全存储没读到，尝试从普通SP中读
        if ((this.authToken == null || this.authToken.isEmpty())) {
            // Example: secure storage is empty but auth_token is present in yila_user. The value
            // is loaded here and passed to saveToken.
            this.authToken = prefs.getString("auth_token", null);
            if (this.authToken != null && !this.authToken.isEmpty() && secureStorage != null) {
                // 自动迁移到安全存储
                secureStorage.saveToken(this.authToken);
            }
        }

        // 读取Keystore标志
        if (secureStorage != null) {
            secureStorage.readKeystoreFlag();
        }

    }

    /**
     * 检查用户是否已完成登录（用本地缓存的手机号判断）
     */
    public boolean hasPhone() {
        // Login state is inferred from a non-empty cached phone, not from the token.
        return userPhone != null && !userPhone.isEmpty();
    }

    /**
     * 清除会话
     */
    public void clearSession() {
        // Fields are cleared first, so the saveSession call below writes nulls, which remove the
        // user keys, and has no token to save.
        this.userId = null;
        this.userName = null;
        this.userPhone = null;
        this.authToken = null;
        // 清除安全存储中的Token
        if (secureStorage != null) {
            ((SharedPreferences) secureStorage.store).edit().remove("encrypted_token").apply();
        }
        // The plain-preferences copy is removed too, covering tokens stored by the fallback path.
        prefs.edit().remove("auth_token").apply();
        saveSession();
    }

    /**
     * 保存当前会话数据到SharedPreferences
     */
    public void saveSession() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_id", userId);
        editor.putString("user_name", userName);
        editor.putString("user_phone", userPhone);
        // Token保存到安全存储
        if (secureStorage != null && authToken != null) {
            // A null token is never written here, so saveSession alone does not erase a stored
            // token; clearSession removes it explicitly.
            secureStorage.saveToken(authToken);
        } else if (authToken != null) {
            // 降级：安全存储不可用时使用普通SP
            editor.putString("auth_token", authToken);
        }
        editor.apply();
        // 读取Keystore标志
        if (secureStorage != null) {
            secureStorage.readKeystoreFlag();
        }
    }

    /**
     * 设置AccessToken
     */
    public void setAuthToken(String accessToken) {
        this.authToken = accessToken;
        // With secure storage present, the token, even null, goes only to saveToken. Otherwise a
        // null token removes auth_token from plain preferences.
        if (secureStorage != null) {
            secureStorage.saveToken(accessToken);
        } else {
            // 降级：安全存储不可用时使用普通SP
            SharedPreferences.Editor editor = prefs.edit();
            if (accessToken != null) {
                editor.putString("auth_token", accessToken);
            } else {
                editor.remove("auth_token");
            }
            editor.apply();
        }
        // 读取Keystore标志
        if (secureStorage != null) {
            secureStorage.readKeystoreFlag();
        }
    }

    /**
     * 处理登录成功的会话数据
     */
    public void login(String userId, String phone, String accessToken) {
        // Captured before the fields change: sync runs only when no phone was cached before and a
        // non-empty phone is cached now, so repeat logins skip it.
        boolean wasFirstLogin = !hasPhone();
        this.userId = userId;
        this.userName = "";
        this.userPhone = phone;
        this.authToken = accessToken;
        saveSession();

        // 首次登录完成后，触发设备同步
        if (wasFirstLogin && hasPhone()) {
            if (context != null) {
                DeviceSyncManager syncService = DeviceSyncManager.getInstance();
                syncService.init(context);
                // 登录成功后初始化 ApiClient 并设置用户ID
                try {
                    // Any exception while preparing ApiClient is swallowed, so it cannot block the
                    // sync.
                    ApiClient apiClient = ApiClient.getInstance();
                    if (apiClient != null) {
                        apiClient.init(context);
                        apiClient.userId = userId;
                    }
                } catch (Exception ignored) {
                }

                ApiResult syncResult = new ApiResult(16);
                // Each failed precheck reports an error and starts no thread.
                if (syncService.isSyncing) {
                    Log.w("DeviceSyncService", "设备同步正在进行中，跳过");
                    ApiResult.reportError("设备同步正在进行中");
                } else {
                    String uid = SessionManager.getInstance().userId;
                    if (TextUtils.isEmpty(uid) || !SessionManager.getInstance().hasPhone()) {
                        Log.w("DeviceSyncService", "用户未登录，跳过设备同步");
                        ApiResult.reportError("用户未登录");
                    } else {
                        DeviceApi deviceApi = (DeviceApi) syncService.deviceApi;
                        if (deviceApi == null) {
                            Log.e("DeviceSyncService", "DeviceApi未初始化");
                            ApiResult.reportError("API未初始化");
                        } else {
                            // Set before the thread starts, so a second call arriving meanwhile
                            // sees isSyncing and skips.
                            syncService.isSyncing = true;
                            Thread thread = new Thread(new TaskRunnable(syncService, syncResult, uid, 9));
                            thread.start();
                        }
                    }
                }
            }
        }
    }
}
