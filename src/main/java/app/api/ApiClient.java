package app.api;

import app.dispatch.ActionDispatcher;
import app.dispatch.TrustAllManager;
import app.net.NoProxySelector;

import session.SessionManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * 统一的API客户端 - 单例模式
 * 服务器地址在初始化时从 assets/api_config.json 的 baseUrl 读取，路径均以 /api/ 开头。
 * 每个请求返回 ApiResponse：HTTP 状态码与原始响应体（错误状态也保留），没有响应时状态码为 0。
 */
public final class ApiClient {
    private static final String TAG = "ApiClient";

    public static ApiClient instance;
    public Context context;
    public String baseUrl;
    public String token;
    public String authToken;
    public String userId;
    public String deviceId;
    public String deviceToken;

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * 初始化：可重复调用。读取服务器地址，并从会话中补上 Token 和用户ID。
     */
    public synchronized void init(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        if (TextUtils.isEmpty(baseUrl)) {
            loadConfig(this.context);
        }
        SessionManager session = SessionManager.getInstance();
        if (TextUtils.isEmpty(token)) {
            token = session.authToken;
        }
        if (TextUtils.isEmpty(authToken)) {
            authToken = session.authToken;
        }
        if (TextUtils.isEmpty(userId)) {
            userId = session.userId;
        }
    }

    /**
     * 从 assets/api_config.json 读取服务器地址
     */
    public void loadConfig(Context context) {
        try (InputStream in = context.getAssets().open("api_config.json")) {
            String url = new JSONObject(readAll(in)).getString("baseUrl");
            baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        } catch (Exception e) {
            Log.e(TAG, "读取服务器地址失败", e);
        }
    }

    /**
     * 未初始化（没有 Context 或服务器地址）时抛出 IllegalStateException
     */
    public void ensureInitialized() {
        if (context == null || TextUtils.isEmpty(baseUrl)) {
            throw new IllegalStateException("ApiClient未初始化");
        }
    }

    /**
     * 连接预热：后台发一个轻量请求，完成后放行排队的请求
     */
    public void connect() {
        new Thread(new ActionDispatcher(4, this)).start();
    }

    /**
     * 激活设备：应用没有单独的激活接口，设备令牌取当前登录的 Token
     */
    public void activate(Context context) {
        init(context);
        deviceToken = bearerToken();
    }

    public ApiResponse get(String path, boolean auth) {
        return send("GET", path, null, auth);
    }

    public ApiResponse post(String path, JSONObject body, boolean auth) {
        return send("POST", path, body.toString(), auth);
    }

    /**
     * 返回原始响应体，错误状态也一样；没有响应时返回异常信息
     */
    public String postForString(String path, String jsonBody, boolean auth) {
        return (String) send("POST", path, jsonBody, auth).body;
    }

    public ApiResponse put(String path, JSONObject body, boolean auth) {
        return send("PUT", path, body.toString(), auth);
    }

    public ApiResponse delete(String path, boolean auth) {
        return send("DELETE", path, null, auth);
    }

    private String bearerToken() {
        if (!TextUtils.isEmpty(authToken)) return authToken;
        if (!TextUtils.isEmpty(token)) return token;
        return SessionManager.getInstance().authToken;
    }

    private ApiResponse send(String method, String path, String body, boolean auth) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + path);
            // 直连，不走系统代理
            connection = (HttpURLConnection) url.openConnection(NoProxySelector.INSTANCE.select(url.toURI()).get(0));
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new TrustAllManager()}, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustedHostnameVerifier());
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            String bearer = bearerToken();
            if (auth && !TextUtils.isEmpty(bearer)) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : readAll(in);
            return new ApiResponse(code, text, code >= 200 && code < 300);
        } catch (Exception e) {
            Log.w(TAG, method + " " + path + " 请求失败: " + e);
            return new ApiResponse(0, String.valueOf(e.getMessage()), false);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
