/*
 * Keeps one MQTT client connection for the app and turns broker messages into app actions.
 * initialize stores the context and MqttConfig and calls connect. connect builds the server URI
 * (optionally using a fallback IP), sets up TLS from a bundled CA and opens the connection;
 * checkConnection, resetConnection and isClientConnected repair it when the local flags and the
 * client disagree. handleMessage routes each topic to a JSON handler. A handler either broadcasts
 * lock or gateway status intents inside the app, or completes a pending callback looked up by
 * message id in unlockCallbacks, passwordCallbacks or resultCallbacks. Outgoing sends and gateway
 * subscriptions made while disconnected are held in pendingMessages and pendingTopics until the
 * connection is back.
 */
package app.dispatch;

import app.activity.ButtonClickListener;
import app.ble.tasks.TaskRunnable;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.lock.callback.PasswordChangeCallback;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.unlock.RemoteUnlockResponder;
import app.util.LogUtil;
import app.util2.ObjectPool;
import session.SessionManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PayloadLog;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.R;

import info.mqtt.android.service.MqttAndroidClient;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MQTT管理器（单例）- 基于 Paho Android Service
 */
public final class MqttManager {

    /**
     * Lazily created by getInstance; there is no way to reset it, so one manager lives for the
     * whole process.
     */
    public static MqttManager instance;

    /**
     * Created by initialize, then torn down and rebuilt by connect whenever it is found not
     * connected. It is set to null when teardown or creation fails, which is why nearly every
     * method null-checks it first.
     */
    public MqttAndroidClient client;
    /**
     * Gate for connect. initialize sets it, and keeps it true even when setup threw, as long as
     * context and config were saved. resetConnection clears it before calling initialize, because
     * initialize returns at once while it is true.
     */
    public boolean initialized = false;
    /**
     * Local view of the connection that can drift from client.isConnected(). isClientConnected and
     * checkConnection compare the two and correct this flag. sendLockConfig trusts it without
     * asking the client.
     */
    public boolean connected = false;
    public MqttConfig config;
    /**
     * Application context stored by initialize. Used to read the CA certificate, to send
     * broadcasts and to initialise RemoteControllerManager.
     */
    public Context context;

    /**
     * Passed to MqttAndroidClient in place of the plain context. connect falls back to context
     * when this is still null.
     */
    public MqttServiceContext mqttContext;

    /**
     * Raw map looked up by gateway id on every status message; the value is only handed to
     * LogUtil.debug.
     */
    public final HashMap gatewayMap = new HashMap<>();

    /** 结果回调：reqMsgId -> ResultHandler */
    public final HashMap resultCallbacks = new HashMap<>();
    /** 远程开锁回调: msgId -> RemoteUnlockResponder */
    public final HashMap unlockCallbacks = new HashMap<>();
    /** 修改密码回调: msgId -> PasswordChangeCallback */
    public final HashMap passwordCallbacks = new HashMap<>();

    /**
     * Main-thread handler for retry and restart tasks. Several methods call
     * removeCallbacksAndMessages(null) on it, which drops every task posted here at once, not only
     * the one being replaced.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * resetConnection restores these to 2000 and 0. connect zeroes retryCount on every call,
     * before any of its guards.
     */
    public int retryDelay = 2000;
    public int retryCount = 0;

    public String serverUri;  // 保存当前使用的serverUri

    /**
     * Only reconnectTask is ever removed from this handler, through cancelPendingReconnect.
     */
    public final Handler reconnectHandler = new Handler(Looper.getMainLooper());

    public long lastUpdateTime = 0;
    /** 当前使用的clientId */
    public String clientId;

    /**
     * Cleared by cancelPendingReconnect after it is removed from reconnectHandler.
     */
    public MqttClientTask reconnectTask;

    /**
     * A concurrent queue because sendOrQueue offers from caller threads while flushPendingMessages
     * hands draining to a separate thread.
     */
    public final ConcurrentLinkedQueue pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Set by flushPendingMessages before it starts the flush thread, so a second call returns
     * early while that flag stays true.
     */
    public boolean flushingPending = false;

    /**
     * Set just before client.connect is called. It is cleared when building the client fails, when
     * connecting throws, and by resetConnection. While set, connect returns at once and
     * checkConnection and sendOrQueue do not call connect.
     */
    public boolean connecting = false;  // 正在连接中的标志
    /**
     * Set by resetConnection before it disconnects a live client. While set, connect does not
     * connect but reschedules itself one second later.
     */
    public boolean restarting = false;  // 正在重启的标志
    
    // 当前网关ID
    public volatile String currentGatewayId = null;
    
    // 是否正在使用回退IP
    public volatile boolean usingFallbackIp = false;
    
    /**
     * Device ids waiting for a status subscription. Every access is synchronized on the list
     * itself, because subscribeDevice and afterConnected can run on different threads.
     */
    public final ArrayList pendingTopics = new ArrayList<>();

    /**
     * Synchronized on the class so two threads cannot create two managers. It creates the manager
     * only; initialize must still be called before any connection exists.
     */
    public static synchronized MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }
        return instance;
    }

    /**
     * 计算MD5签名
     * 
     * @param input 待计算签名的字符串
     * @return MD5签名字符串（32位十六进制小写）
     */
    public static String md5Hex(String input) {
        // Hashes the UTF-8 bytes of the input. Each digest byte becomes two lowercase hex digits,
        // so the result is 32 characters; for example, a byte of -1 is formatted as "ff". Any
        // exception is logged and an empty string is returned.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e("MqttClient", "计算签名失败", e);
            return "";
        }
    }

    /**
     * 创建使用系统默认证书校验的SSL SocketFactory
     */
    public static javax.net.ssl.SSLSocketFactory createTrustAllSocketFactory() {
        // Returns the socket factory of the platform's default SSLContext, so certificates are
        // checked against the system trust store. Returns null if the default context cannot be
        // obtained.
        try {
            return javax.net.ssl.SSLContext.getDefault().getSocketFactory();
        } catch (Exception e) {
            Log.e("MqttClient", "创建宽松的SSLSocketFactory异常", e);
            return null;
        }
    }


    /**
     * 检查MQTT连接状态，如果断开则重连
     */
    public final void checkConnection() {
        // With no config or no client, a plain connect cannot work. resetConnection can reload the
        // config from assets and run initialize again.
        if (config == null || client == null) {
            Log.w("MqttClient", "MQTT未初始化，尝试重新初始化");
            resetConnection();
            return;
        }

        if (connected) {
            // 检查底层连接状态
            try {
                // When the flag says connected but the client does not, the flag is cleared first.
                // That way connect and later checks see the real state.
                if (!client.isConnected()) {
                    Log.w("MqttClient", "状态不一致（显示连接但底层断开），触发重连");
                    connected = false;
                    connect();
                } else {
                    System.currentTimeMillis();
                }
            } catch (Exception e) {
                Log.e("MqttClient", "检查连接状态失败", e);
                connected = false;
                connect();
            }
        } else {
            // 未连接且不在连接中，立即重连
            if (!connecting) {
                connect();
            }
        }
    }

    /**
     * 连接到MQTT服务器
     */
    public final synchronized void connect() {
        // Synchronized on the manager, the same lock as resetConnection. The guards run in a fixed
        // order: an attempt already running, not initialized, restart in progress, and already
        // connected. Then a stale client is closed, the URI is chosen, a client is created if
        // needed, and the connect options are built.
        retryCount = 0;
        if (connecting) {
            return;
        }
        if (!this.initialized) {
            Log.e("MqttClient", "MQTT未初始化，无法连接");
            return;
        }
        if (restarting) {
            // During resetConnection's disconnect window the attempt is not made now; an
            // MqttClientTask with code 1 is posted to run after 1000 ms.
            mainHandler.postDelayed(new MqttClientTask(this, 1), 1000);
            return;
        }
        // An already connected client only brings the local flag in line, and the client is left
        // untouched.
        if (this.client != null && client.isConnected()) {
            this.connected = true;
            return;
        }
        // A client that exists but is not connected is unregistered, closed and dropped, so a
        // fresh client is built below with the current URI. A NullPointerException here is treated
        // separately: it is the case where the backing service was never set up, and the client is
        // still dropped.
        if (this.client != null && !client.isConnected()) {
            try {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.unregisterResources();
                client.close();
                this.client = null;
            } catch (NullPointerException npe) {
                Log.w("MqttClient", "断开旧MQTT连接时MqttService未初始化（可忽略）");
                this.client = null;
            } catch (Exception e) {
                Log.w("MqttClient", "断开旧MQTT连接时出错（可忽略）", e);
                client = null;
            }
        }
        if (config == null) {
            Log.e("MqttClient", "MQTT配置未初始化，无法连接");
            return;
        }
        String serverHost = this.config.host;
        String fallbackIp = this.config.fallbackHost;
        boolean hostIsIp = (serverHost != null && serverHost.matches(("^\\d+\\.\\d+\\.\\d+\\.\\d+$")));
        boolean shouldUseFallback = (!usingFallbackIp && fallbackIp != null && !fallbackIp.isEmpty() && !hostIsIp);
        if (shouldUseFallback) {
            if (config.isUseTls()) {
                Log.w("MqttClient", "TLS模式下回退到IP地址可能导致证书校验失败，但仍尝试连接: ".concat(fallbackIp));
            }
            this.serverUri = (config.isUseTls() ? "ssl" : "tcp") + "://" + fallbackIp + ":" + (config.isUseTls() ? config.securePort : config.port);
            usingFallbackIp = true;
            Log.w("MqttClient", "使用回退IP直连: " + this.serverUri);
        } else if (usingFallbackIp && (fallbackIp == null || fallbackIp.isEmpty())) {
            // 如果之前使用过回退IP，但现在没有IP地址了，重置标志
            this.serverUri = (config.isUseTls() ? "ssl" : "tcp") + "://" + this.config.host + ":" + (config.isUseTls() ? config.securePort : config.port);
            usingFallbackIp = false;
            Log.w("MqttClient", "回退IP为空，重新使用原始主机: " + this.serverUri);
        } else if (!usingFallbackIp) {
            // Normal case, using the configured host. If usingFallbackIp is set and fallbackHost
            // is still non-empty, no branch above runs and the previous fallback URI is kept.
            this.serverUri = (config.isUseTls() ? "ssl" : "tcp") + "://" + this.config.host + ":" + (config.isUseTls() ? config.securePort : config.port);
        }
        if (this.client == null) {
            // 如果context或config为null，记录错误并返回
            Context actualContext = (this.context != null) ? this.context : context;
            if (actualContext == null || config == null) {
                Log.e("MqttClient", "MQTT客户端参数不完整，无法创建客户端: context=" + (context != null) + ", config=" + (config != null));
                return;
            }
            try {
                // When a URI and a client id already exist, only a new client id is made and the
                // URI chosen above is kept. Otherwise the URI is rebuilt from the fallback flag.
                // Every rebuilt client gets a new id of the form
                // productKey_app_<millis>_<0..9999>.
                if (this.serverUri != null && this.clientId != null) {
                    this.clientId = (this.config.productKey + "_app_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000));
                } else {
                    // 构建serverUri，支持回退IP
                    String currentHost = usingFallbackIp ? fallbackIp : this.config.host;
                    this.serverUri = ((this.config.isUseTls() ? "ssl" : "tcp") + "://" + currentHost + ":" + (this.config.isUseTls() ? this.config.securePort : this.config.port));
                    this.clientId = (this.config.productKey + "_app_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000));
                }
                // Clients rebuilt here get a DispatchingMqttCallback, while the client made in
                // initialize gets a ReconnectCallback. So message and connection events reach
                // different handlers depending on which path created the client.
                this.client = new MqttAndroidClient(this.mqttContext != null ? this.mqttContext : context, this.serverUri, this.clientId);
                client.setCallback(new DispatchingMqttCallback(2, this));
            } catch (Exception e) {
                Log.e("MqttClient", "重新创建MQTT客户端失败", e);
                this.client = null;
                // Creation failed before any attempt was made, so connecting is cleared and no
                // retry is scheduled from here.
                this.connecting = false;
                return;
            }
        }
        // Set only once a client exists. The outcome of the attempt goes to the DeviceStore
        // listener passed to client.connect below.
        this.connecting = true;
        try {
            MqttConnectOptions options = new MqttConnectOptions();
            // A persistent session asks the broker to keep subscriptions and queued messages for
            // this client id. Since connect builds a new id for each rebuilt client, a rebuilt
            // client does not resume the old session.
            options.setCleanSession(false);
            // 使用配置中的心跳间隔
            options.setKeepAliveInterval(this.config.getKeepAlive());
            // The client library also reconnects on its own after a lost link, alongside the
            // retries scheduled through mainHandler.
            options.setAutomaticReconnect(true);
            options.setConnectionTimeout(10);

            // Empty or missing credentials are not set at all, so the connect carries no username
            // or password.
            if (this.config.username != null && !this.config.username.isEmpty()) {
                options.setUserName(this.config.username);
            }
            if (this.config.password != null && !this.config.password.isEmpty()) {
                options.setPassword(this.config.password.toCharArray());
            }

            if (this.config.isUseTls()) {
                    boolean certificateLoaded = false;
                    try {
                        // 尝试从raw资源加载
                        InputStream caInput = context.getResources().openRawResource(R.raw.mqtt_ca);
                        java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
                        Certificate ca = cf.generateCertificate(caInput);
                        caInput.close();

                        java.security.KeyStore keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                        // Loading with null creates an empty in-memory key store, ready for the
                        // single CA entry.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(keyStore);

                        javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
                        sslContext.init(null, tmf.getTrustManagers(), null);
                        options.setSocketFactory(sslContext.getSocketFactory());
                        certificateLoaded = true;
                    } catch (Resources.NotFoundException e) {
                        Log.w("MqttClient", "mqtt_ca证书文件不存在于raw资源，尝试其他方法", e);
                    } catch (Exception e) {
                        Log.w("MqttClient", "从raw资源加载CA证书失败，尝试其他方法", e);
                    }

                    // 如果从raw加载失败，尝试从assets加载
                    if (!certificateLoaded) {
                        try {
                            InputStream caInput = context.getAssets().open("mqtt_ca.pem");
                            java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
                            Certificate ca = cf.generateCertificate(caInput);
                            caInput.close();

                            java.security.KeyStore keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
                            keyStore.load(null, null);
                            keyStore.setCertificateEntry("ca", ca);

                            javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                            tmf.init(keyStore);

                            javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
                            sslContext.init(null, tmf.getTrustManagers(), null);
                            options.setSocketFactory(sslContext.getSocketFactory());
                            certificateLoaded = true;
                        } catch (FileNotFoundException e) {
                            Log.w("MqttClient", "mqtt_ca.pem文件不存在于assets，使用系统默认证书", e);
                        } catch (Exception e) {
                            Log.w("MqttClient", "从assets加载CA证书失败，尝试其他方法", e);
                        }
                    }

                if (this.serverUri != null && this.serverUri.matches(".*//\\d+\\.\\d+\\.\\d+\\.\\d+:.*") && this.config.isUseTls()) {
                    Log.w("MqttClient", "检测到正在通过 IP (" + this.serverUri + ") 进行 TLS 连接，证书主机名可能不匹配");
                }

                if (!certificateLoaded) {
                    Log.w("MqttClient", "【SSL监控】未加载自定义CA证书，使用系统默认证书校验");
                }
            }

            Log.e("MqttClient", "MQTT_CONNECT_REQ -> URI: " + this.serverUri + " | ClientID: " + this.clientId);
            // The DeviceStore listener receives success or failure for this attempt.
            client.connect(options, null, new DeviceStore(1, this));
        } catch (Exception e) {
            // Flags are cleared so the next attempt is not blocked. All main-thread tasks are
            // dropped, and a single MqttClientTask with code 2 is scheduled 2000 ms later.
            Log.e("MqttClient", "连接MQTT时出错", e);
            this.connected = false;
            this.connecting = false;
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler.postDelayed(new MqttClientTask(this, 2), 2000);
        }
    }

    /**
     * 重置连接
     */
    public final synchronized void resetConnection() {
        // Cancels reconnectTask, clears every task on mainHandler and resets the retry counters.
        // With no client, it reloads a missing config from assets and runs initialize, which
        // itself calls connect. It then forces connecting off, and either connects directly or
        // disconnects a live client and schedules a delayed restart.
        cancelPendingReconnect();
        mainHandler.removeCallbacksAndMessages(null);
        retryCount = 0;
        retryDelay = 2000;
        if (this.client == null) {
            Log.e("MqttClient", "MQTT客户端未初始化，尝试重新初始化");
            if (config == null && context != null) {
                try {
                    Log.w("MqttClient", "MQTT配置丢失，尝试从Assets重新加载");
                    config = MqttConfig.loadFromAssets(context);
                    if (config == null) {
                        Log.e("MqttClient", "无法加载MQTT配置，无法重新连接");
                        return;
                    }
                } catch (Exception e) {
                    Log.e("MqttClient", "加载MQTT配置失败", e);
                    return;
                }
            }
            if (this.config != null && context != null) {
                Log.w("MqttClient", "尝试重新初始化MQTT客户端");
                try {
                    // Must be cleared first, because initialize returns at once while it is true.
                    initialized = false;
                    initialize(context, this.config);
                } catch (Exception e) {
                    Log.e("MqttClient", "重新初始化MQTT客户端失败", e);
                    return;
                }

            } else {
                Log.e("MqttClient", "MQTT客户端未初始化且无法重新初始化（缺少config或context）");
                return;
            }
        }

        if (this.config == null) {
            Log.e("MqttClient", "MQTT配置未初始化，无法重新连接");
            return;
        }

        // 重置connecting标志
        if (this.connecting) {
            this.connecting = false;
        }

        // 清理之前的重连延迟任务（如果有），避免重复延迟
        mainHandler.removeCallbacksAndMessages(null);

        // 如果未连接，立即连接
        boolean clientConnected = false;
        try {
            // isConnected can throw; an exception leaves clientConnected false, which counts as
            // disconnected.
            clientConnected = this.client != null && client.isConnected();
        } catch (Exception e) {
            Log.w("MqttClient", "检查连接状态时出错", e);
        }
        // Neither the client nor the flag reports a connection, so there is nothing to tear down
        // and connect runs at once.
        if (!clientConnected && !this.connected) {
            connect();
            return;
        }

        // 已连接则断开后延迟重连
        this.restarting = true;
        try {
            if (this.client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (NullPointerException npe) {
            Log.w("MqttClient", "断开旧连接时MqttService未初始化（可忽略）");
        } catch (Exception e) {
            Log.w("MqttClient", "断开连接时出错", e);
        }
        this.connected = false;
        // 延迟1秒后重连
        mainHandler.postDelayed(new MqttClientTask(this, 5), 1000);
    }

    /**
     * 处理网关删除通知
     * topic: yila/gateways/deleted
     * payload格式：
     * {
     *   "action": "gatewayDeleted",
     *   "params": {
     *     "gatewayId": "网关设备ID"
     *   }
     * }
     */
    public final void handleGatewayDeleted(String payload) {
        // Requires action "gatewayDeleted", a params object and a non-empty gatewayId; any missing
        // piece is logged and the message ignored. The deletion itself runs on the main looper
        // through GatewayDeleteTask mode 0, the same class the lock handler uses with mode 1.
        try {
            JSONObject json = new JSONObject(payload);
            String action = json.optString("action", "");
            
            // 如果action不是gatewayDeleted，忽略
            if (!"gatewayDeleted".equals(action)) {
                Log.w("MqttClient", "【网关删除通知】action不匹配: " + action);
                return;
            }
            
            JSONObject params = json.optJSONObject("params");
            if (params == null) {
                Log.e("MqttClient", "【网关删除通知】params为空");
                return;
            }
            
            // optString with a "" default yields "" for a missing key, so the isEmpty check is
            // what rejects an absent id.
            String gatewayId = params.optString("gatewayId", "");
            if (gatewayId == null || gatewayId.isEmpty()) {
                Log.e("MqttClient", "【网关删除通知】gatewayId为空");
                return;
            }
            
            // 在主线程处理
            new Handler(Looper.getMainLooper()).post(new GatewayDeleteTask(this, gatewayId, 0));
        } catch (JSONException e) {
            Log.e("MqttClient", "【网关删除通知】JSON解析失败", e);
        } catch (Exception e) {
            Log.e("MqttClient", "【网关删除通知】处理异常", e);
        }
    }
    
    /**
     * 处理门锁删除通知
     * topic: yila/locks/deleted
     * payload格式：
     * {
     *   "action": "lockDeleted",
     *   "params": {
     *     "lockMac": "门锁MAC地址"
     *   }
     * }
     */
    public final void handleLockDeleted(String payload) {
        // Same checks as the gateway handler, with action "lockDeleted" and key lockMac. The MAC
        // is upper-cased, so "aa:bb" becomes "AA:BB", matching the upper-case form used in the
        // status broadcasts.
        try {
            JSONObject json = new JSONObject(payload);
            String action = json.optString("action", "");
            
            // 如果action不是lockDeleted，忽略
            if (!"lockDeleted".equals(action)) {
                Log.w("MqttClient", "【门锁删除通知】action不匹配: " + action);
                return;
            }
            
            JSONObject params = json.optJSONObject("params");
            if (params == null) {
                Log.e("MqttClient", "【门锁删除通知】params为空");
                return;
            }
            
            String lockMac = params.optString("lockMac", "");
            if (lockMac == null || lockMac.isEmpty()) {
                Log.e("MqttClient", "【门锁删除通知】lockMac为空");
                return;
            }
            
            // 转换为大写格式
            lockMac = lockMac.toUpperCase();
            
            // 在主线程处理
            final String finalLockMac = lockMac;
            // Mode 1 selects lock deletion in GatewayDeleteTask; the work runs on the main looper,
            // not the thread that delivered the message.
            new Handler(Looper.getMainLooper()).post(new GatewayDeleteTask(this, finalLockMac, 1));
        } catch (JSONException e) {
            Log.e("MqttClient", "【门锁删除通知】JSON解析失败", e);
        } catch (Exception e) {
            Log.e("MqttClient", "【门锁删除通知】处理异常", e);
        }
    }


    /**
     * 按topic分发收到的MQTT消息
     */
    public final void handleMessage(String topic, String payload) {
        // Exact topic names are checked first, then the "/result" and "/status" suffixes. The
        // order matters: the lock status topic also ends in "/status" and would otherwise be
        // parsed as a gateway status.
        PayloadLog.inspect(payload);

        if ("yila/locks/deleted".equals(topic)) {
            handleLockDeleted(payload);
            return;
        }
        // 处理网关删除通知
        if ("yila/gateways/deleted".equals(topic)) {
            handleGatewayDeleted(payload);
            return;
        }
        // 处理服务端推送的权限变更通知
        if ("yila/permissions/changed".equals(topic)) {
            handlePermissionChanged(payload);
            return;
        }
        // Sends a LOCK_STATUS_UPDATED broadcast with the upper-cased MAC. online defaults to false
        // and battery to 0 when absent. A message without a MAC or params only logs.
        if ("yila/locks/status".equals(topic)) {
            try {
                JSONObject json = new JSONObject(payload);
                JSONObject params = json.optJSONObject("params");
                if (params != null) {
                    String lockMac = params.optString("lockMac", "");
                    boolean online = params.optBoolean("online", false);
                    int battery = params.optInt("battery", 0);
                    if (lockMac == null || lockMac.isEmpty()) {
                        Log.w("MqttClient", "【MQTT消息解析】lockMac为空，跳过广播发送");
                    } else {
                        try {
                            // 确保lockMac是大写格式
                            lockMac = lockMac.toUpperCase();
                            Intent intent = new Intent("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
                            // Restricting the intent to this package keeps the broadcast inside
                            // the app's own receivers.
                            intent.setPackage(context.getPackageName());
                            intent.putExtra("lockMac", lockMac);
                            intent.putExtra("online", online);
                            intent.putExtra("battery", battery);
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.e("MqttClient", "【MQTT广播发送】发送门锁状态更新广播失败", e);
                        }
                    }
                } else {
                    Log.w("MqttClient", "【MQTT消息解析】params为null，无法解析状态");
                }
            } catch (Exception e) {
                Log.e("MqttClient", "【MQTT消息解析】解析门锁状态通知失败", e);
            }
            return;
        }
        // The response type is picked from response_name, in this order: unlock_response, anything
        // mentioning detection, the two change-password names, and then the older reqMsgId/result
        // layout. Afterwards the gateway id is taken from the topic.
        if (topic.endsWith("/result")) {
            try {
                JSONObject json = new JSONObject(payload);
                String responseName = json.optString("response_name", "");
                if ("unlock_response".equals(responseName)) {
                    String msgId = json.optString("mid", "");
                    // result_code defaults to 1, so a missing code counts as failure; success
                    // needs both paras.ok true and result_code 0. When paras is absent, no
                    // callback fires and the entry stays registered.
                    int resultCode = json.optInt("result_code", 1);
                    JSONObject paras = json.optJSONObject("paras");
                    json.toString();
                    if (paras != null) {
                        boolean ok = paras.optBoolean("ok", false);
                        String status = paras.optString("status", "");
                        String message = paras.optString("message", "");
                        String responseLockMac = paras.optString("mac", "");
                        // This return also skips the gateway id update at the end of the result
                        // branch.
                        if (msgId == null || msgId.isEmpty()) {
                            Log.e("MqttClient", "【错误】收到的unlock_response消息中msgId(mid)为空！无法匹配回调");
                            Log.e("MqttClient", "【错误】完整消息内容: " + json.toString());
                            return;
                        } else {
                            this.unlockCallbacks.size();
                            if (!this.unlockCallbacks.isEmpty()) {
                                this.unlockCallbacks.keySet().toString();
                            }
                            // The exact match is removed before it is invoked, so a repeated
                            // response for the same mid finds nothing. The callback runs on the
                            // thread that called handleMessage; only the MqttClientTask with code
                            // 0 goes to the main looper.
                            RemoteUnlockResponder callback = (RemoteUnlockResponder) this.unlockCallbacks.get(msgId);
                            if (callback != null) {
                                new Handler(Looper.getMainLooper()).post(new MqttClientTask(this, 0));
                                this.unlockCallbacks.remove(msgId);
                                if (ok && resultCode == 0) {
                                    callback.onUnlockSuccess();
                                } else {
                                    Log.w("MqttClient", "【远程开锁失败】" + message);
                                    callback.onUnlockFailed(responseLockMac, message);
                                }
                            } else {
                                // Fuzzy match, taking the first entry in HashMap order that is
                                // equal, equal after stripping characters other than letters,
                                // digits and '_', or contained in or containing the received id.
                                // Example: saved "unlock-12" and received "unlock12" both strip to
                                // "unlock12". Received "12" also matches saved "unlock_123", so
                                // with several candidates the winner is not fixed.
                                Log.w("MqttClient", "【未找到精确匹配】msgId=" + msgId + ", 尝试模糊匹配...");
                                if (!this.unlockCallbacks.isEmpty()) {
                                    this.unlockCallbacks.keySet().toString();
                                }
                                boolean matched = false;
                                Map.Entry<String, RemoteUnlockResponder> matchedEntry = null;
                                for (Map.Entry<String, RemoteUnlockResponder> entry : (Set<Map.Entry<String, RemoteUnlockResponder>>) unlockCallbacks.entrySet()) {
                                    String savedMsgId = entry.getKey();
                                    if (savedMsgId.equals(msgId) || savedMsgId.trim().replaceAll("[^a-zA-Z0-9_]", "").equals(msgId.trim().replaceAll("[^a-zA-Z0-9_]", "")) || savedMsgId.contains(msgId) || msgId.contains(savedMsgId)) {
                                        matched = true;
                                        matchedEntry = entry;
                                        break;
                                    }
                                }

                                if (matched && matchedEntry != null) {
                                    RemoteUnlockResponder found = matchedEntry.getValue();
                                    // The entry is removed only after the loop has ended, so the
                                    // map is not changed while it is being iterated.
                                    this.unlockCallbacks.remove(matchedEntry.getKey());
                                    if (ok && resultCode == 0) {
                                        found.onUnlockSuccess();
                                    } else {
                                        found.onUnlockFailed(responseLockMac, message);
                                    }
                                } else {
                                    // Nothing matched. The id is logged with its length and bytes,
                                    // and each registered id is compared, to show encoding or
                                    // whitespace differences; the response is then dropped.
                                    Log.e("MqttClient", "【无法匹配回调】msgId=" + msgId + ", 消息可能已超时或被清理，或msgId格式不匹配");
                                    Log.e("MqttClient", "收到的msgId长度: " + msgId.length() + ", 内容: [" + msgId + "]");
                                    Log.e("MqttClient", "收到的msgId字节数组: " + Arrays.toString(msgId.getBytes()));
                                    if (!this.unlockCallbacks.isEmpty()) {
                                        for (String savedMsgId : (Set<String>) unlockCallbacks.keySet()) {
                                            Log.e("MqttClient", "已注册的msgId长度: " + savedMsgId.length() + ", 内容: [" + savedMsgId + "]");
                                            Log.e("MqttClient", "已注册的msgId字节数组: " + Arrays.toString(savedMsgId.getBytes()));
                                            Log.e("MqttClient", "字符串相等比较: " + savedMsgId.equals(msgId));
                                            Log.e("MqttClient", "忽略大小写比较: " + savedMsgId.equalsIgnoreCase(msgId));
                                        }
                                    } else {
                                        Log.e("MqttClient", "【严重错误】没有已注册的回调！可能的原因：1) 回调已超时被清理 2) 注册回调失败 3) msgId格式不匹配");
                                    }
                                }
                            }
                        }
                    }
                } else if (responseName.contains("direct_detection") || responseName.contains("detection") || json.optString("command_name", "").contains("direct_detection") || json.optString("commandType", "").contains("direct_detection")) {
                    // Detection results are read from "paras", or from "result" when paras is
                    // missing. A list found under locks, lock_list or devices produces one
                    // LOCK_STATUS_UPDATED broadcast per entry that has a MAC; otherwise paras
                    // itself is read as a single lock.
                    JSONObject paras = json.optJSONObject("paras");
                    if (paras == null) {
                        paras = json.optJSONObject("result");
                    }
                    if (paras != null) {
                        // 优先查找 locks 字段
                        org.json.JSONArray locksArray = paras.optJSONArray("locks");
                        if (locksArray == null || locksArray.length() == 0) {
                            // 其次检查 lock_list
                            locksArray = paras.optJSONArray("lock_list");
                        }
                        if (locksArray == null || locksArray.length() == 0) {
                            // 再检查 devices
                            locksArray = paras.optJSONArray("devices");
                        }

                        if (locksArray != null && locksArray.length() > 0) {
                            for (int i = 0; i < locksArray.length(); i++) {
                                org.json.JSONObject lockObj = locksArray.optJSONObject(i);
                                if (lockObj != null) {
                                    String lockMac = lockObj.optString("lockMac", "");
                                    if (TextUtils.isEmpty(lockMac)) {
                                        lockMac = lockObj.optString("mac", "");
                                    }
                                    if (TextUtils.isEmpty(lockMac)) {
                                        lockMac = lockObj.optString("deviceMac", "");
                                    }
                                    // online is read from "online", then "isOnline", then false.
                                    // battery falls back to "power" whenever battery is 0 or less:
                                    // battery 0 with power 55 gives 55.
                                    boolean online = lockObj.optBoolean("online", lockObj.optBoolean("isOnline", false));
                                    // 获取电量
                                    int battery = lockObj.optInt("battery", 0);
                                    if (battery <= 0) {
                                        battery = lockObj.optInt("power", 0);
                                    }

                                    if (!TextUtils.isEmpty(lockMac)) {
                                        // 确保lockMac是大写格式
                                        lockMac = lockMac.toUpperCase();
                                        Intent intent = new Intent("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
                                        intent.setPackage(context.getPackageName());
                                        intent.putExtra("lockMac", lockMac);
                                        intent.putExtra("online", online);
                                        intent.putExtra("battery", battery);
                                        context.sendBroadcast(intent);
                                    }
                                }
                            }
                        } else {
                            // 如果没有找到门锁数组，检查是否是单个门锁对象
                            String lockMac = paras.optString("lockMac", "");
                            if (TextUtils.isEmpty(lockMac)) {
                                lockMac = paras.optString("mac", "");
                            }
                            if (TextUtils.isEmpty(lockMac)) {
                                lockMac = paras.optString("deviceMac", "");
                            }

                            boolean online = paras.optBoolean("online", paras.optBoolean("isOnline", false));

                            // Here "power" is used only when "battery" is absent or not numeric.
                            // Unlike the array branch, battery 0 with power 55 gives 0.
                            int battery = paras.optInt("battery", paras.optInt("power", 0));

                            if (!TextUtils.isEmpty(lockMac)) {
                                // 确保lockMac是大写格式
                                lockMac = lockMac.toUpperCase();
                                Intent intent = new Intent("com.telrirel.bledemo.LOCK_STATUS_UPDATED");
                                intent.setPackage(context.getPackageName());
                                intent.putExtra("lockMac", lockMac);
                                intent.putExtra("online", online);
                                intent.putExtra("battery", battery);
                                context.sendBroadcast(intent);
                            } else {
                                Log.w("MqttClient", "【直连探测响应】未解析到门锁信息，跳过广播");
                            }
                        }
                    } else {
                        Log.w("MqttClient", "【直连探测响应】未解析到门锁信息，跳过广播");
                    }
                } else if ("change_password_response".equals(responseName) || "changePassword_response".equals(responseName)) {
                    // 处理远程修改密码的响应（如果服务器返回response_name格式）
                    String msgId = json.optString("mid", "");
                    // Uses the same success rule as the unlock response: paras.ok true and
                    // result_code 0, with a missing code counting as 1.
                    int resultCode = json.optInt("result_code", 1); // 0表示成功
                    JSONObject paras = json.optJSONObject("paras");
                    if (paras != null) {
                        boolean ok = paras.optBoolean("ok", false);
                        String status = paras.optString("status", "");
                        String message = paras.optString("message", "");
                        String responseLockMac = paras.optString("mac", "");
                        passwordCallbacks.size();
                        if (!passwordCallbacks.isEmpty()) {
                            passwordCallbacks.keySet().toString();
                        }
                        // An empty mid is not rejected here; get("") just misses and the fuzzy
                        // search follows.
                        PasswordChangeCallback callback = (PasswordChangeCallback) passwordCallbacks.get(msgId);
                        if (callback != null) {
                            this.passwordCallbacks.remove(msgId);
                            if (ok && resultCode == 0) {
                                callback.applyPasswordChange();
                            } else {
                                Log.w("MqttClient", "【远程修改密码失败】" + message);
                                callback.changeFailed(message);
                            }
                        } else {
                            Log.w("MqttClient", "【未找到精确匹配】msgId=" + msgId + ", 尝试模糊匹配...");
                            if (!this.passwordCallbacks.isEmpty()) {
                                this.passwordCallbacks.keySet().toString();
                            }
                            boolean matched = false;
                            Map.Entry<String, PasswordChangeCallback> matchedEntry = null;
                            for (Map.Entry<String, PasswordChangeCallback> entry : (Set<Map.Entry<String, PasswordChangeCallback>>) passwordCallbacks.entrySet()) {
                                String savedMsgId = entry.getKey();
                                // The non-empty check matters because every string contains "", so
                                // an empty mid would otherwise match the first registered entry.
                                if (!msgId.isEmpty() && (savedMsgId.equals(msgId) || savedMsgId.trim().replaceAll("[^a-zA-Z0-9_]", "").equals(msgId.trim().replaceAll("[^a-zA-Z0-9_]", "")) || savedMsgId.contains(msgId) || msgId.contains(savedMsgId))) {
                                    matched = true;
                                    matchedEntry = entry;
                                    break;
                                }
                            }

                            if (matched && matchedEntry != null) {
                                PasswordChangeCallback found = matchedEntry.getValue();
                                this.passwordCallbacks.remove(matchedEntry.getKey());
                                if (ok && resultCode == 0) {
                                    found.applyPasswordChange();
                                } else {
                                    found.changeFailed(message);
                                }
                            } else {
                                Log.e("MqttClient", "【无法匹配回调】msgId=" + msgId + ", 消息可能已超时或被清理，或msgId格式不匹配");
                                Log.e("MqttClient", "收到的msgId长度: " + (msgId != null ? msgId.length() : 0) + ", 内容: [" + msgId + "]");
                                if (!this.passwordCallbacks.isEmpty()) {
                                    for (String savedMsgId : (Set<String>) passwordCallbacks.keySet()) {
                                        Log.e("MqttClient", "已注册的msgId长度: " + savedMsgId.length() + ", 内容: [" + savedMsgId + "]");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // 必须同时有 reqMsgId 和 result 对象
                    String reqMsgId = json.optString("reqMsgId", "");
                    JSONObject resultObj = json.optJSONObject("result");

                    if (reqMsgId != null && !reqMsgId.isEmpty() && resultObj != null) {
                        boolean success = resultObj.optBoolean("success", false);
                        String message = resultObj.optString("message", "");
                        RemoteUnlockResponder callback = (RemoteUnlockResponder) this.unlockCallbacks.get(reqMsgId);
                        if (callback != null) {
                            unlockCallbacks.remove(reqMsgId);
                            String lockMac = json.optString("lockMac", "");
                            if (lockMac.isEmpty()) {
                                lockMac = resultObj.optString("lockMac", "");
                            }
                            // Success comes only from result.success, which defaults to false.
                            if (success) {
                                callback.onUnlockSuccess();
                            } else {
                                Log.w("MqttClient", "远程开锁失败（旧格式）: " + message);
                                callback.onUnlockFailed(lockMac, message);
                            }
                        } else if (reqMsgId.startsWith("change_password_")) {
                            PasswordChangeCallback pwCallback = (PasswordChangeCallback) this.passwordCallbacks.get(reqMsgId);
                            if (pwCallback != null) {
                                this.passwordCallbacks.remove(reqMsgId);
                                String lockMac = json.optString("lockMac", "");
                                if (lockMac.isEmpty()) {
                                    lockMac = resultObj.optString("lockMac", "");
                                }
                                if (success) {
                                    pwCallback.applyPasswordChange();
                                } else {
                                    Log.w("MqttClient", "远程修改密码失败（旧格式）: " + message);
                                    pwCallback.changeFailed(message);
                                }
                            } else {
                                Log.w("MqttClient", "未找到对应的ChangePasswordResponseCallback: reqMsgId=" + reqMsgId);
                            }
                        } else {
                            ResultHandler provisionCallback = (ResultHandler) resultCallbacks.get(reqMsgId);
                            if (provisionCallback != null) {
                                resultCallbacks.remove(reqMsgId);
                                if (success) {
                                    provisionCallback.onSuccess(message);
                                } else provisionCallback.onFailure(message);
                            } else {
                                Log.w("MqttClient", "未找到对应的回调: reqMsgId=" + reqMsgId + ", 当前注册的回调数量 - UnlockResponse: " + this.unlockCallbacks.size() + ", Result: " + this.resultCallbacks.size());
                                if (!this.unlockCallbacks.isEmpty()) {
                                    this.unlockCallbacks.keySet().toString();
                                }
                                if (!this.resultCallbacks.isEmpty()) {
                                    this.resultCallbacks.keySet().toString();
                                }
                            }
                        }
                    } else {
                        PayloadLog.warn(new StringBuilder("收到result消息但格式不完整: reqMsgId=").append(reqMsgId).append(", resultObj=").append(resultObj != null ? "exists" : "null").append(", payload=").append(PayloadLog.abbreviate(payload)).toString());
                    }
                }
                // 从topic中解析网关ID
                String[] topicParts = topic.split("/");
                String gatewayId = "";
                if (topicParts.length >= 4) {
                    gatewayId = topicParts[2];
                }
                if (gatewayId != null && !gatewayId.isEmpty()) {
                    currentGatewayId = gatewayId;
                }
            } catch (JSONException e) {
                Log.e("MqttClient", "解析result消息失败", e);
            }
        } else if (topic.endsWith("/status")) {
            try {
                JSONObject json = new JSONObject(payload);
                json.keys().toString();
                // online defaults to true. A root-level "online" wins over status.online, and when
                // neither exists the gateway is reported online.
                JSONObject statusObj = json.optJSONObject("status");
                boolean online = true;
                if (json.has("online")) {
                    online = json.optBoolean("online", true);
                } else if (statusObj != null && statusObj.has("online")) {
                    online = statusObj.optBoolean("online", true);
                }
                String[] topicParts = topic.split("/");
                String gatewayId = "";
                // For example, "x/device/GW01/status" gives "GW01". With fewer than four parts the
                // id stays "", and the broadcast and controller updates below still run with that
                // empty id.
                if (topicParts.length >= 4) {
                    gatewayId = topicParts[2];
                }
                if (statusObj != null) {
                    statusObj.keys().toString();
                } else {
                    // The payload is cut to 500 characters so a large message does not flood the
                    // log.
                    Log.w("MqttClient", "【网关状态】statusObj为null，payload: " + payload.substring(0, Math.min(500, payload.length())));
                }
                // 设置 currentGatewayId 并同步更新网关在线状态
                if (gatewayId != null && !gatewayId.isEmpty()) {
                    currentGatewayId = gatewayId;
                    try {
                        RemoteControllerManager.getInstance().updateOnlineStatus(gatewayId, online);
                    } catch (Exception e) {
                        Log.e("MqttClient", "【网关状态】更新网关在线状态失败: deviceId=" + gatewayId, e);
                    }
                }

                // 发送广播通知网关在线状态
                String finalVersion = null; // 版本号，在外部声明以便日志使用
                LogUtil.debug(gatewayMap.get(gatewayId));
                
                // GATEWAY_STATUS_UPDATED carries gatewayId, isOnline and, when found, version and
                // locksJson.
                Intent intent = new Intent("com.telrirel.bledemo.GATEWAY_STATUS_UPDATED");
                intent.setPackage(context.getPackageName());
                intent.putExtra("gatewayId", gatewayId);
                intent.putExtra("isOnline", online);

                // 尝试从多个可能的位置获取版本号（兼容不同格式）
                // 优先级1：从 status 对象中获取
                if (statusObj != null) {
                    String version = statusObj.optString("version", null);
                    if (version != null && !version.isEmpty()) {
                        finalVersion = version;
                        intent.putExtra("version", finalVersion);
                    }
                }

                // 优先级2：从根对象获取
                if (finalVersion == null || finalVersion.isEmpty()) {
                    String version = json.optString("version", null);
                    if (version != null && !version.isEmpty()) {
                        finalVersion = version;
                        intent.putExtra("version", finalVersion);
                    }
                }

                // 优先级3：如果status对象存在，尝试 firmwareVersion 字段
                if ((finalVersion == null || finalVersion.isEmpty()) && statusObj != null) {
                    String version = statusObj.optString("firmwareVersion", null);
                    if (version != null && !version.isEmpty()) {
                        finalVersion = version;
                        intent.putExtra("version", finalVersion);
                    }
                }

                // 优先级4：从 data 对象获取
                if ((finalVersion == null || finalVersion.isEmpty())) {
                    JSONObject dataObj = json.optJSONObject("data");
                    if (dataObj != null) {
                        String version = dataObj.optString("version", null);
                        if (version != null && !version.isEmpty()) {
                            finalVersion = version;
                            intent.putExtra("version", finalVersion);
                        }
                    }
                }

                if (finalVersion == null || finalVersion.isEmpty()) {
                    Log.w("MqttClient", "【网关版本】所有方式都未找到版本信息: deviceId=" + gatewayId);
                    if (statusObj != null) {
                        Log.w("MqttClient", "【网关版本】statusObj keys: " + statusObj.keys().toString());
                    }
                    Log.w("MqttClient", "【网关版本】json keys: " + json.keys().toString());
                }

                String msgType = json.optString("type", "");
                // For query responses, locks come from status.locks whenever a status object
                // exists. A root-level locks array is read only when there is no status object.
                // The array is sent as a JSON string in "locksJson".
                if ("query_response".equals(msgType)) {
                    try {
                        if (statusObj != null) {
                            JSONArray locksArrayFromStatus = statusObj.optJSONArray("locks");
                            if (locksArrayFromStatus != null && locksArrayFromStatus.length() > 0) {
                                String locksJson = locksArrayFromStatus.toString();
                                intent.putExtra("locksJson", locksJson);
                                locksArrayFromStatus.length();
                            }
                        } else {
                            JSONArray locksArrayFromRoot = json.optJSONArray("locks");
                            if (locksArrayFromRoot != null) {
                                locksArrayFromRoot.length();
                            }
                            if (locksArrayFromRoot != null && locksArrayFromRoot.length() > 0) {
                                String locksJson = locksArrayFromRoot.toString();
                                intent.putExtra("locksJson", locksJson);
                                locksArrayFromRoot.length();
                            } else {
                                Log.w("MqttClient", "【网关状态】查询响应不包含locks数组（根级别也没有），json=" + json.toString());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MqttClient", "【网关状态】解析查询响应中的门锁信息失败", e);
                    }
                }
                if (context != null) {
                    String locksJson = intent.getStringExtra("locksJson");
                    if (locksJson != null) {
                        locksJson.isEmpty();
                    }
                    context.sendBroadcast(intent);
                    if (locksJson != null) {
                        locksJson.isEmpty();
                    }
                } else {
                    Log.w("MqttClient", "【网关状态广播】context为null，无法发送广播: gatewayId=" + gatewayId);
                }
                // 写回RemoteController状态
                try {
                    RemoteControllerManager rcm = RemoteControllerManager.getInstance();
                    if (context != null) {
                        rcm.init(context);
                    }
                    long controllerId = rcm.registerDeviceId(gatewayId);
                    if (controllerId > 0) {
                        RemoteController controller = rcm.getControllerById(controllerId);
                        if (controller != null) {
                            ArrayList lockList = controller.lockList;
                            if (lockList != null && !lockList.isEmpty()) {
                                controller.lockList.size();
                                new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(this, gatewayId, controller, 1), 1000L);
                            }
                        }
                    }
                    rcm.addControllerIfAbsent(gatewayId, gatewayId);
                    rcm.updateOnlineStatus(gatewayId, online);
                } catch (Throwable t) {
                    Log.w("MqttClient", "写回RemoteController状态/合并重复记录失败", t);
                }
            } catch (JSONException e) {
                Log.e("MqttClient", "解析status消息失败", e);
            }
        }
    }

    /**
     * 处理服务端推送的权限变更通知
     * topic: yila/permissions/changed
     * 
     * payload格式：
     * {
     *   "action": "permissionChanged",
     *   "params": {
     *     "targetUserId": "目标用户ID",
     *     "lockMac": "门锁MAC",
     *     "changeAction": "变更类型"
     *   }
     * }
     */
    public final void handlePermissionChanged(String payload) {
        // Requires action "permissionChanged", a non-empty targetUserId and a non-empty lockMac;
        // changeAction defaults to "updated". The refresh runs only when the session has a phone
        // and its userId equals the target. Other users' changes are dropped quietly, and any
        // failure while checking the session also ends handling.
        try {
            JSONObject json = new JSONObject(payload);
            String action = json.optString("action", "");
            
            // 验证action
            if (!"permissionChanged".equals(action)) {
                Log.w("MqttClient", "【权限变更通知】action不匹配: " + action);
                return;
            }
            
            JSONObject params = json.optJSONObject("params");
            if (params == null) {
                Log.e("MqttClient", "【权限变更通知】params为空");
                return;
            }
            
            String targetUserId = params.optString("targetUserId", "");
            String lockMac = params.optString("lockMac", "");
            String changeAction = params.optString("changeAction", "updated"); // 默认 updated
            
            if (targetUserId == null || targetUserId.isEmpty()) {
                Log.e("MqttClient", "【权限变更通知】targetUserId为空");
                return;
            }
            
            if (lockMac == null || lockMac.isEmpty()) {
                Log.e("MqttClient", "【权限变更通知】lockMac为空");
                return;
            }
            
            // 转换为大写格式
            lockMac = lockMac.toUpperCase();
            
            // 检查当前用户是否为目标用户（只刷新本用户的数据）
            try {
                SessionManager sessionManager = SessionManager.getInstance();
                if (sessionManager == null || !sessionManager.hasPhone()) {
                    return;
                }
            
                String currentUserId = (String) sessionManager.userId;
                if (currentUserId == null || !currentUserId.equals(targetUserId)) {
                    // 不是当前用户的权限变更，忽略
                    return;
                }
            } catch (Exception e) {
                Log.e("MqttClient", "【权限变更通知】检查用户登录状态失败", e);
                return;
            }
            
            // 在主线程执行刷新逻辑
            final String finalLockMac = lockMac;
            final String finalChangeAction = changeAction;
            // PermissionTaskRunnable mode 0 runs the refresh on the main looper with the
            // upper-cased MAC.
            new Handler(Looper.getMainLooper()).post(new PermissionTaskRunnable(this, finalLockMac, finalChangeAction, 0));
        } catch (JSONException e) {
            Log.e("MqttClient", "【权限变更通知】JSON解析失败", e);
        } catch (Exception e) {
            Log.e("MqttClient", "【权限变更通知】处理异常", e);
        }
    }

    /**
     * 初始化 MQTT 客户端并连接
     */
    public final void initialize(Context context, MqttConfig config) {
        // Runs once while initialized is true. It stores the application context, which lives as
        // long as the process, builds the URI from config.host without the fallback, and creates a
        // client id without a random suffix. The connect call at the end finds this new client not
        // connected, closes it and builds a replacement with a fresh id.
        if (this.initialized) {
            Log.w("MqttClient", "Already initialized");
            return;
        }

        if (context == null) {
            Log.e("MqttClient", "Context为null，无法初始化MQTT客户端");
            return;
        }

        if (config == null) {
            Log.e("MqttClient", "MqttConfig为null，无法初始化MQTT客户端");
            return;
        }

        try {
            MqttConfig finalConfig = config;

                this.context = context.getApplicationContext();
                this.config = finalConfig;

                // 构建URI
                String protocol = finalConfig.useTls ? "ssl" : "tcp";
                int port = finalConfig.useTls ? finalConfig.securePort : finalConfig.port;
                serverUri = protocol + "://" + finalConfig.host + ":" + port;

                // 生成clientId
                clientId = finalConfig.productKey + "_app_" + System.currentTimeMillis();

                // Built from the caller's context, not the stored application context.
                mqttContext = new MqttServiceContext(context);

                // 创建客户端并设置回调
            this.client = new MqttAndroidClient(this.mqttContext, this.serverUri, this.clientId);

            // 设置连接监听器
            client.setCallback(new ReconnectCallback(this, finalConfig, context));

                // 设置trace
                try {
                    // Tracing is optional; any Throwable is caught so a tracing failure cannot
                    // stop initialization.
                    client.setTraceEnabled(true);
                    client.setTraceCallback(new ObjectPool(3));
                } catch (Throwable traceError) {
                    // 忽略trace失败，不影响核心功能
                    Log.w("MqttClient", "Trace 日志初始化失败", traceError);
                }

            this.initialized = true;

            // 尝试连接
            connect();

        } catch (Exception e) {
            Log.e("MqttClient", "MQTT客户端初始化失败", e);
            // If context and config were saved, initialized stays true so later connect or
            // resetConnection calls can retry. Otherwise all connection state is cleared.
            if (this.context != null && this.config != null) {
                this.initialized = true; // 允许后续重试
                Log.w("MqttClient", "MQTT客户端部分初始化完成（连接失败但配置已保存，可重试）");
            } else {
                this.client = null;
                this.initialized = false;
                this.connected = false;
                this.connecting = false;
            }
        }
    }


    /**
     * 检查 MQTT 连接是否可用
     */
    public final boolean isClientConnected() {
        // Treats the client as the source of truth and corrects the local flag. If the flag said
        // connected but the client does not, it clears every main-thread task and posts an
        // MqttClientTask with code 3. Any exception counts as disconnected.
        if (client == null) {
            return false;
        }

        try {
            boolean actuallyConnected = client.isConnected();

            if (actuallyConnected) {
                if (!connected) {
                    connected = true;
                }
                return true;
            } else {
                // 状态不一致：内部认为已连接，但Paho认为未连接
                if (connected) {
                    Log.w("MqttClient", "状态不一致（内部已连接但Paho未连接），异步尝试重新连接");
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.post(new MqttClientTask(this, 3));
                    connected = false;
                }
                return false;
            }
        } catch (Exception e) {
            Log.w("MqttClient", "检查MQTT连接状态时发生异常，认为未连接", e);
            connected = false;
            return false;
        }
    }

    /**
     * 发送待队列中的消息
     */
    public final void flushPendingMessages() {
        // 快速检查，避免不必要的处理
        if (flushingPending || pendingMessages.isEmpty() || !isClientConnected()) {
            return;
        }
        flushingPending = true;

        // 在新线程中处理消息队列
        new Thread(new MqttClientTask(this, 6)).start();
    }

    /**
     * 发布消息
     */
    public final void publish(String topic, String payload) {
        // Fire-and-forget at QoS 1. Nothing is queued while disconnected and errors are only
        // logged. getBytes() uses the platform default charset.
        if (client == null || !client.isConnected()) {
            Log.e("MqttClient", "MQTT未连接，无法发布消息");
            return;
        }

        try {
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(1);
            client.publish(topic, message);
        } catch (Exception e) {
            Log.e("MqttClient", "发布消息时出错", e);
        }
    }

    /**
     * 发送消息，如果连接不可用则加入队列等待连接成功后重发
     */
    public final boolean sendOrQueue(String topic, String payload) {
        // Has three outcomes. Without a client, the message is queued, connect is attempted only
        // when config and context exist, and false is returned. When not connected, it is queued,
        // connect is called unless an attempt is running, and false is returned. Otherwise it is
        // published asynchronously at QoS 0 and true is returned. True means the message was
        // handed to the client, not that it was delivered.
        if (client == null) {
            Log.w("MqttClient", "MQTT客户端未初始化，消息加入队列: " + topic);
            QueuedMessage pending = new QueuedMessage();
            pending.topic = topic;
            pending.payload = payload;
            pendingMessages.offer(pending);
            // 尝试连接
            if (config != null && context != null) {
                connect();
            }
            return false;
        }

        // 使用isClientConnected()方法检查连接状态，它会处理状态不一致的情况
        if (!isClientConnected()) {
            Log.w("MqttClient", LogUtil.builder("MQTT未连接，消息加入队列: ", topic, ", 队列长度=").append(pendingMessages.size()).toString());
            QueuedMessage pending = new QueuedMessage();
            pending.topic = topic;
            pending.payload = payload;
            pendingMessages.offer(pending);
            // 如果正在连接中，不重复触发
            if (!connecting) {
                connect();
            }
            return false;
        }

        try {
            MqttMessage message = new MqttMessage(payload.getBytes());
            message.setQos(0);
            message.setRetained(false);

            PayloadLog.abbreviate(payload);

            // 异步发布
            client.publish(topic, message, null, new PublishCallback(this, topic, payload));
            return true; // 返回true表示消息已发送（异步）
        } catch (Exception e) {
            Log.e("MqttClient", "发布MQTT消息时发生异常: " + topic, e);
            // 重新加入队列并尝试发送队列
            QueuedMessage pending = new QueuedMessage();
            pending.topic = topic;
            pending.payload = payload;
            pendingMessages.offer(pending);
            flushPendingMessages();
            return false;
        }
    }


    /**
     * 移除远程开锁回调（用于开锁完成后清理）
     */
    public final void removeUnlockCallback(String messageId) {
        // Null or empty ids are ignored; an unknown id simply removes nothing.
        if (messageId != null && !messageId.isEmpty()) {
            unlockCallbacks.remove(messageId);
        }
    }


    /**
     * 发送门锁配置指令
     * topic: yila/device/{gatewayId}/command
     * action: config
     *
     * @param gatewayId        网关ID（用于构建topic）
     * @param lockIndex        锁索引
     * @param mac              门锁MAC
     * @param password         门锁密码字节数组（最多取16字节）
     * @param deviceAttr       设备属性
     * @param unlockSensitive  unlockTime
     * @param unlockHoldTime   waitTime
     * @param openDoorAlarmSec closeTime
     * @param listener         回调
     */
    public final void sendLockConfig(String gatewayId, int lockIndex, String mac, byte[] password, int deviceAttr, int unlockSensitive, int unlockHoldTime, int openDoorAlarmSec, TopicListener listener) {
        // Only the local connected flag is checked, not the client. The signature is md5Hex over
        // the JSON text as it stands before "signature" is added, so adding or reordering fields
        // above that step changes the signed text.
        if (!this.connected) {
            listener.onCommand("Not connected to MQTT server");
            return;
        }
        try {
            JSONObject root = new JSONObject();
            // The msgId is "app_config_" plus the first 8 hex characters of a random UUID, for
            // example "app_config_1a2b3c4d".
            root.put("msgId", "app_config_" + UUID.randomUUID().toString().substring(0, 8));
            // The timestamp is in whole seconds, not milliseconds.
            root.put("timestamp", System.currentTimeMillis() / 1000L);
            root.put("action", "config");
            JSONObject lockData = new JSONObject();
            lockData.put("mac", mac);
            StringBuilder passwordMd5Sb = new StringBuilder();
            // At most 16 bytes are formatted as upper-case hex, giving up to 32 characters; bytes
            // {0x0A, 0xFF} become "0AFF".
            for (int i = 0; i < password.length && i < 16; i++) {
                passwordMd5Sb.append(String.format("%02X", password[i]));
            }
            lockData.put("passwordMd5", passwordMd5Sb.toString());
            lockData.put("deviceAttr", deviceAttr);
            lockData.put("unlockTime", unlockSensitive);
            lockData.put("waitTime", unlockHoldTime);
            lockData.put("closeTime", openDoorAlarmSec);
            // params包含lock和lockData
            JSONObject params = new JSONObject();
            params.put("lock", lockIndex);
            params.put("lockData", lockData);
            // 添加token（如果SessionManager中有）
            try {
                SessionManager sm = SessionManager.getInstance();
                String token = (String) sm.authToken;
                if (token != null && !token.isEmpty()) {
                    params.put("token", token);
                }
            } catch (Exception e) {
                // 忽略token获取失败，不影响流程
            }
            root.put("params", params);
            String signature = md5Hex(root.toString());
            root.put("signature", signature);
            String topic = "yila/device/" + gatewayId + "/command";
            root.toString();
            MqttMessage message = new MqttMessage(root.toString().getBytes());
            message.setQos(1);
            message.setRetained(false);
            // MultiCallback (mode 1) gets the publish outcome for the listener; errors while
            // building the message reach the listener as a message instead.
            client.publish(topic, message, null, new MultiCallback(1, listener));
        } catch (Exception e) {
            Log.e("MqttClient", "构建配置消息失败", e);
            listener.onCommand("操作失败，请稍后重试");
        }
    }

    /**
     * 取消待重试任务
     */
    public final void cancelPendingReconnect() {
        // Removes only reconnectTask; other tasks on mainHandler are left untouched.
        if (reconnectHandler != null && reconnectTask != null) {
            reconnectHandler.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
    }

    /**
     * 单独订阅某个网关的status topic
     */
    public final void subscribeGatewayStatus(String deviceId) {
        // Subscribes at QoS 1 to yila/device/<id>/status. Unlike subscribeDevice, it does not park
        // the id when disconnected; it just logs and returns.
        if (deviceId == null || deviceId.isEmpty()) {
            Log.w("MqttClient", "设备ID为空，无法订阅网关status topic");
            return;
        }
        if (client == null || !client.isConnected()) {
            Log.w("MqttClient", "MQTT客户端未连接，无法订阅网关status topic: deviceId=" + deviceId);
            return;
        }
        try {
            String statusTopic = "yila/device/" + deviceId + "/status";
            // The ButtonClickListener (mode 1) receives the subscribe outcome for this topic.
            client.subscribe(statusTopic, 1, null, new ButtonClickListener(1, statusTopic));
        } catch (Exception e) {
            Log.e("MqttClient", "订阅网关status topic异常: deviceId=" + deviceId, e);
        }
    }

    /** 连接成功后30秒执行的连接检查任务 */
    public Runnable pingTask;
    /**
     * Main-thread handler, separate from mainHandler, so clearing mainHandler does not remove
     * tasks posted here.
     */
    public final Handler pingHandler = new Handler(Looper.getMainLooper());
    /** 最近一次连接成功的时间 */
    public long lastConnectTime = 0;

    /**
     * Stores wall-clock milliseconds in lastConnectTime.
     */
    public final void recordConnectTime() {
        lastConnectTime = System.currentTimeMillis();
    }

    /**
     * 订阅网关的status topic（版本查询等的回复在此topic上）；未连接时先登记，连接成功后再订阅
     */
    public final void subscribeDevice(String deviceId) {
        // Parks the id when disconnected, adding each id once. Checking connection through
        // isClientConnected may also schedule a reconnect. When connected, it subscribes at once.
        if (client == null || !isClientConnected()) {
            synchronized (pendingTopics) {
                if (!pendingTopics.contains(deviceId)) {
                    pendingTopics.add(deviceId);
                }
            }
            return;
        }
        subscribeGatewayStatus(deviceId);
    }

    /**
     * 连接成功后订阅未连接时登记的网关topic
     */
    public final void afterConnected() {
        // The ids are copied and the list cleared under the lock, and subscribing happens outside
        // it, so subscribeDevice is not blocked meanwhile. An id whose subscribe fails because the
        // link dropped again is not put back.
        ArrayList<String> deviceIds;
        synchronized (pendingTopics) {
            deviceIds = new ArrayList<String>(pendingTopics);
            pendingTopics.clear();
        }
        for (String deviceId : deviceIds) {
            subscribeGatewayStatus(deviceId);
        }
    }
}
