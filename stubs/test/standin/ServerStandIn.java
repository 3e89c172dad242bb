package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend (a server that commands the locks and gateways, not rebuilt here):
 * an in-process HTTP server on 127.0.0.1 at a free port that keeps users, tokens, SMS codes, locks and
 * shares in memory and answers the app's endpoints from that data in the app's envelope
 * {success, message, data}. Each SMS send makes a new random code; a test reads it with
 * {@link #smsCode(String)} as a user reads the SMS.
 */
public final class ServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> locks = new LinkedHashMap<>();
    private final List<JSONObject> shares = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    // App update, feedback and push tokens
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final Map<String, JSONObject> pushTokens = new HashMap<>();
    private JSONObject appRelease;
    private final List<JSONObject> unlockLogs = new ArrayList<>();
    private final Map<String, JSONObject> gateways = new LinkedHashMap<>();
    /** Calls ("GET /api/lock-permissions") answered with HTTP 500, as a failing server answers them. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final String unlockSecret = String.format("%032x", new java.math.BigInteger(128, random));

    public ServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's ApiClient is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last code sent to this phone, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** "METHOD /path?query" of each request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Signs a user in as a finished login does: a new token for this phone. */
    public synchronized String session(String phone) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        users.put(phone, new JSONObject().put("userId", phone).put("phone", phone));
        return token;
    }

    /** Makes every token issued so far invalid, as when the server ends a session. */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    /** A lock that the user owns, as the add-lock flow would have stored it. */
    public synchronized JSONObject addLock(String ownerId, String mac, String name) throws Exception {
        JSONObject lock = new JSONObject().put("lock_mac", mac.toUpperCase()).put("lock_name", name)
                .put("owner_id", ownerId).put("status", "ACTIVE").put("device_attr", 0)
                .put("unlock_time", 650).put("wait_time", 2000).put("close_time", 650).put("battery", 5);
        locks.put(mac.toUpperCase(), lock);
        return lock;
    }

    /** The stored lock with this MAC, or null. */
    public synchronized JSONObject lock(String mac) {
        return locks.get(mac.toUpperCase());
    }

    /** The unlock log entries the app posted, in order. */
    public synchronized List<JSONObject> unlockLogs() {
        return new ArrayList<>(unlockLogs);
    }

    /** A guest share of a lock to a user, as the share flow would have stored it. */
    public synchronized void shareLock(String mac, String userId) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        shares.add(new JSONObject().put("id", shares.size() + 1).put("lock_mac", mac.toUpperCase())
                .put("user_id", userId).put("role", "guest").put("status", "ACTIVE")
                .put("ble_allowed", 1).put("remote_allowed", 0)
                .put("starts_at", now - 60).put("expires_at", now + 86400));
    }

    @Override
    public void close() {
        server.stop(0);
        try {
            if (mqtt != null) {
                mqtt.disconnect();
                mqtt.close();
            }
        } catch (Exception ignored) {
            // the broker may already be gone
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (serveFile(exchange, path)) {
            return;
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        int status = 200;
        JSONObject reply;
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI());
            try {
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String user = userOf(exchange);
                if (failing.contains(method + " " + path)) {
                    status = 500;
                    reply = envelope(false, "服务器内部错误", null);
                } else if (path.startsWith("/api/sms/") || path.equals("/api/auth/login")) {
                    reply = handleOpen(path, json);
                } else if (user == null) {
                    status = 401;
                    reply = envelope(false, "登录已过期，请重新登录", null);
                } else {
                    reply = handleUpdateFeedbackPush(path, json, user);
                    if (reply == null) {
                        reply = handleUser(method, path, query, user);
                    }
                    if (reply == null) {
                        reply = handleShares(method, path, query, user, json);
                    }
                    reply = reply != null ? reply : handleRemote(method, path, query, json, user);
                    reply = reply != null ? reply : handleLocks(method, path, query, json, user);
                    reply = reply != null ? reply : handleGateways(method, path, query, json, user);
                }
                if (reply == null) {
                    status = 404;
                    reply = envelope(false, "not found: " + method + " " + path, null);
                }
            } catch (Forbidden e) {
                status = 403;
                reply = envelope(false, e.getMessage(), null);
            } catch (Exception e) {
                status = 400;
                reply = envelope(false, String.valueOf(e.getMessage()), null);
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** SMS and login: the calls made before a session exists. */
    private JSONObject handleOpen(String path, JSONObject json) throws Exception {
        String phone = json.optString("phoneNumber", json.optString("phone"));
        if (phone.isEmpty()) {
            return envelope(false, "手机号不能为空", null);
        }
        if (path.equals("/api/sms/send")) {
            String code = String.format("%06d", random.nextInt(1_000_000));
            smsCodes.put(phone, code);
            return envelope(true, "验证码已发送", null);
        }
        String code = json.optString(path.equals("/api/sms/verify") ? "code" : "verificationCode");
        if (!code.equals(smsCodes.get(phone))) {
            return envelope(false, "验证码错误或已过期", null);
        }
        smsCodes.remove(phone);
        if (path.equals("/api/sms/verify")) {
            return envelope(true, "验证成功", null);
        }
        if (!path.equals("/api/auth/login")) {
            return null;
        }
        String token = session(phone);
        return envelope(true, "登录成功", new JSONObject().put("token", token).put("user", users.get(phone)));
    }

    /** Calls that need a valid token. */
    private JSONObject handleUser(String method, String path, Map<String, String> query, String user) throws Exception {
        if (path.equals("/api/auth/me")) {
            if (method.equals("DELETE")) {
                users.remove(user);
                tokens.values().removeIf(user::equals);
                return envelope(true, "账号已注销", null);
            }
            return envelope(true, "ok", users.get(user));
        }
        if (path.equals("/api/locks") && method.equals("GET")) {
            String userId = query.getOrDefault("userId", user);
            JSONArray list = new JSONArray();
            for (JSONObject lock : locks.values()) {
                if (userId.equals(lock.optString("owner_id"))) {
                    list.put(new JSONObject(lock.toString()).put("role", "owner").put("is_shared", false)
                            .put("ble_allowed", 1).put("remote_allowed", 1));
                }
            }
            for (JSONObject share : shares) {
                JSONObject lock = locks.get(share.getString("lock_mac"));
                if (lock != null && userId.equals(share.getString("user_id"))) {
                    JSONObject item = new JSONObject(lock.toString()).put("is_shared", true);
                    for (String key : new String[]{"role", "status", "ble_allowed", "remote_allowed", "starts_at", "expires_at"}) {
                        item.put(key, share.get(key));
                    }
                    list.put(item.put("granted_by", lock.getString("owner_id")));
                }
            }
            return envelope(true, "ok", list);
        }
        return null;
    }

    /** Publishes an app release whose package the version check offers for download. */
    public synchronized void publishApp(String version, int versionCode, String description, byte[] apk) throws Exception {
        String path = "/files/app-" + version + ".apk";
        files.put(path, apk);
        appRelease = new JSONObject().put("version", version).put("versionCode", versionCode)
                .put("description", description).put("downloadUrl", baseUrl() + path);
    }

    /** Removes a published file, as when the server lost the package. */
    public synchronized void deleteFile(String url) {
        files.remove(url.substring(baseUrl().length()));
    }

    /** The feedback that users submitted, in order. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<>(feedback);
    }

    /** The push registration of a user ({pushToken, manufacturer, deviceModel, osVersion}), or null. */
    public synchronized JSONObject pushToken(String userId) {
        return pushTokens.get(userId);
    }

    /** App version, feedback and push-token calls (session needed). */
    private JSONObject handleUpdateFeedbackPush(String path, JSONObject json, String user) throws Exception {
        if (path.equals("/api/app/version")) {
            return appRelease == null ? envelope(false, "暂无版本信息", null) : envelope(true, "ok", appRelease);
        }
        if (path.equals("/api/feedback/submit")) {
            if (json.optString("content").trim().isEmpty()) {
                return envelope(false, "反馈内容不能为空", null);
            }
            if (!user.equals(json.optString("user_id"))) {
                return envelope(false, "用户不匹配", null);
            }
            feedback.add(json);
            return envelope(true, "提交成功", null);
        }
        if (path.equals("/api/push/register")) {
            if (json.optString("pushToken").isEmpty()) {
                return envelope(false, "pushToken不能为空", null);
            }
            pushTokens.put(user, json);
            return envelope(true, "ok", null);
        }
        return null;
    }

    /** Serves a published file (no session needed, as for a package download link). */
    private synchronized boolean serveFile(HttpExchange exchange, String path) throws IOException {
        if (!path.startsWith("/files/")) {
            return false;
        }
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] data = files.get(path);
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (data != null) {
                os.write(data);
            }
        }
        return true;
    }

    // ---- Shares, transfers, unlock logs and gateway permissions ----
    private final List<JSONObject> gatewayShares = new ArrayList<>();
    private int nextId = 1000;

    /** The gateway permissions stored for a user ("GET /api/permissions/user/{id}" reads them). */
    public synchronized List<JSONObject> gatewayShares() {
        return new ArrayList<>(gatewayShares);
    }

    /** The permission of this user on this lock, or null. */
    public synchronized JSONObject share(String mac, String userId) {
        for (JSONObject share : shares) {
            if (share.optString("lock_mac").equalsIgnoreCase(mac) && share.optString("user_id").equals(userId)) {
                return share;
            }
        }
        return null;
    }

    /** Refused for this user: answered with HTTP 403, which the app reads as no permission. */
    private static final class Forbidden extends Exception {
        Forbidden(String message) {
            super(message);
        }
    }

    private JSONObject ownLock(String mac, String user) throws Forbidden {
        JSONObject lock = locks.get(mac.toUpperCase());
        if (lock == null || !user.equals(lock.optString("owner_id"))) {
            throw new Forbidden("无权限操作该门锁");
        }
        return lock;
    }

    private JSONObject handleShares(String method, String path, Map<String, String> query, String user, JSONObject json) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String[] part = path.split("/");
        if (path.equals("/api/lock-permissions") && method.equals("GET")) {
            // The user's permissions have the lock list's shape (owned locks and guest shares),
            // with the MAC also under the name the remote-permission snapshot reads.
            JSONObject reply = handleUser(method, "/api/locks", query, user);
            JSONArray list = reply.getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                list.getJSONObject(i).put("mac_address", list.getJSONObject(i).getString("lock_mac"));
            }
            return reply;
        }
        if (path.equals("/api/lock-permissions/verify-owner")) {
            JSONObject lock = locks.get(query.getOrDefault("lockMac", "").toUpperCase());
            return envelope(true, "ok", null).put("lockMac", query.get("lockMac"))
                    .put("isOwner", lock != null && user.equals(lock.optString("owner_id")));
        }
        if (path.equals("/api/lock-permissions/share") && method.equals("POST")) {
            JSONObject lock = ownLock(json.getString("lockMac"), user);
            String target = json.getString("targetUserId");
            if (target.equals(user)) {
                return envelope(false, "不能分享给自己", null);
            }
            JSONObject share = share(lock.getString("lock_mac"), target);
            if (share == null) {
                share = new JSONObject().put("id", nextId++).put("lock_mac", lock.getString("lock_mac"))
                        .put("user_id", target).put("role", "guest").put("status", "ACTIVE").put("created_at", now);
                shares.add(share);
            }
            share.put("user_name", json.optString("targetUserName", target)).put("granted_by", user)
                    .put("starts_at", json.optLong("startsAt")).put("expires_at", json.optLong("expiresAt"))
                    .put("ble_allowed", json.optInt("bleAllowed")).put("remote_allowed", json.optInt("remoteAllowed"));
            return envelope(true, "分享成功", share);
        }
        if (path.startsWith("/api/lock-permissions/lock/") && method.equals("GET")) {
            ownLock(part[4], user);
            JSONArray list = new JSONArray();
            for (JSONObject share : shares) {
                if (share.getString("lock_mac").equalsIgnoreCase(part[4])) {
                    list.put(share);
                }
            }
            return envelope(true, "ok", list);
        }
        if (path.equals("/api/lock-permissions/transfer") && method.equals("POST")) {
            JSONObject lock = ownLock(json.getString("lockMac"), user);
            String target = json.getString("targetPhone");
            shares.removeIf(share -> share.optString("lock_mac").equals(lock.optString("lock_mac"))
                    && share.optString("user_id").equals(target));
            lock.put("owner_id", target);
            return envelope(true, "转让成功", lock);
        }
        if (path.matches("/api/lock-permissions/\\d+") && (method.equals("PUT") || method.equals("DELETE"))) {
            for (JSONObject share : shares) {
                if (share.getLong("id") == Long.parseLong(part[3])) {
                    if (method.equals("DELETE") && share.getString("user_id").equals(user)) {
                        shares.remove(share);
                        return envelope(true, "已删除", null);
                    }
                    ownLock(share.getString("lock_mac"), user);
                    if (method.equals("DELETE")) {
                        shares.remove(share);
                        return envelope(true, "已取消分享", null);
                    }
                    share.put("ble_allowed", json.optBoolean("bleAllowed") ? 1 : 0)
                            .put("remote_allowed", json.optBoolean("remoteAllowed") ? 1 : 0)
                            .put("starts_at", json.optLong("startsAt")).put("expires_at", json.optLong("expiresAt"));
                    if (json.has("targetUserName")) {
                        share.put("user_name", json.getString("targetUserName"));
                    }
                    return envelope(true, "修改成功", share);
                }
            }
            return envelope(false, "权限不存在", null);
        }
        if (path.equals("/api/unlock-logs") && method.equals("GET")) {
            String mac = query.getOrDefault("lockMac", "").toUpperCase();
            JSONObject lock = locks.get(mac);
            if (lock == null || !user.equals(lock.optString("owner_id")) && share(mac, user) == null) {
                throw new Forbidden("无权限查看该门锁");
            }
            JSONArray list = new JSONArray();
            for (int i = unlockLogs.size() - 1; i >= 0; i--) {
                JSONObject log = unlockLogs.get(i);
                if (log.optString("lockMac").equalsIgnoreCase(mac)) {
                    list.put(new JSONObject().put("timestamp", log.optLong("timestamp")).put("user_id", log.optString("user_id"))
                            .put("user_phone", log.optString("user_id")).put("user_name", log.optString("user_id"))
                            .put("unlock_type", log.optString("unlockType")).put("unlock_result", log.optString("unlockResult"))
                            .put("error_message", log.optString("errorMessage", null)));
                }
            }
            return envelope(true, "ok", list);
        }
        if (path.startsWith("/api/permissions/user/") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject share : gatewayShares) {
                if (share.getString("user_id").equals(URLDecoder.decode(part[4], StandardCharsets.UTF_8))) {
                    list.put(share);
                }
            }
            return envelope(true, "ok", list);
        }
        if (path.equals("/api/permissions/share") && method.equals("POST")) {
            JSONObject share = new JSONObject().put("id", nextId++).put("device_id", json.getString("deviceId"))
                    .put("user_id", json.getString("targetUserId")).put("user_name", json.optString("targetUserName"))
                    .put("role", json.optString("role", "guest")).put("lock_scopes", json.optString("lockScopes"))
                    .put("ble_allowed", json.optInt("bleAllowed")).put("remote_allowed", json.optInt("remoteAllowed"))
                    .put("expires_at", json.optLong("expiresAt")).put("granted_by", user);
            gatewayShares.add(share);
            return envelope(true, "分享成功", share);
        }
        if (path.equals("/api/permissions/revoke") && method.equals("POST")) {
            long id = json.getLong("permissionId");
            boolean removed = gatewayShares.removeIf(share -> share.optLong("id") == id && user.equals(share.optString("granted_by")));
            return envelope(removed, removed ? "已撤销" : "权限不存在", null);
        }
        return null;
    }

    /**
     * Locks: availability check, add, detail, settings, delete, battery, unlock logs and
     * a lock's permissions. Only the owner changes a lock; the detail and permissions answer the
     * owner and the users it is shared with.
     */
    private JSONObject handleLocks(String method, String path, Map<String, String> query, JSONObject json, String user) throws Exception {
        if (path.equals("/api/locks/check-availability-v2")) {
            JSONObject lock = locks.get(query.getOrDefault("mac", "").toUpperCase());
            boolean available = lock == null || user.equals(lock.getString("owner_id"));
            return envelope(true, "ok", new JSONObject().put("available", available).put("lockExists", lock != null)
                    .put("message", available ? "可以添加" : "该门锁已被其他用户添加"));
        }
        if (path.equals("/api/unlock-logs") && method.equals("POST")) {
            unlockLogs.add(json.put("user_id", user).put("timestamp", System.currentTimeMillis() / 1000));
            return envelope(true, "ok", null);
        }
        if (path.equals("/api/locks") && method.equals("POST")) {
            String mac = json.getString("lockMac").toUpperCase();
            if (locks.containsKey(mac) && !user.equals(locks.get(mac).getString("owner_id"))) {
                return envelope(false, "无权限", null);
            }
            JSONObject lock = addLock(user, mac, json.optString("lockName", "门锁"));
            copy(json, lock);
            return envelope(true, "ok", lock);
        }
        String[] parts = path.split("/");
        if (parts.length < 4 || !path.startsWith("/api/locks/") && !path.startsWith("/api/lock-permissions/lock/")) {
            return null;
        }
        JSONObject lock = locks.get(parts[parts.length - (path.endsWith("/battery") ? 2 : 1)].toUpperCase());
        JSONArray permissions = new JSONArray();
        if (lock != null) {
            permissions.put(new JSONObject().put("id", 0).put("user_id", lock.getString("owner_id")).put("role", "owner")
                    .put("status", "ACTIVE").put("ble_allowed", 1).put("remote_allowed", 1)
                    .put("original_password", lock.optString("original_password")));
            for (JSONObject share : shares) {
                if (share.getString("lock_mac").equals(lock.getString("lock_mac"))) {
                    permissions.put(new JSONObject(share.toString()).put("original_password", lock.optString("original_password")));
                }
            }
        }
        boolean owner = lock != null && user.equals(lock.getString("owner_id"));
        if (lock == null || !owner && !permissions.toString().contains("\"user_id\":\"" + user + "\"")) {
            return envelope(false, "门锁不存在", null);
        }
        if (path.startsWith("/api/lock-permissions/")) {
            return envelope(true, "ok", permissions);
        }
        if (method.equals("GET")) {
            return envelope(true, "ok", new JSONObject(lock.toString()).put("permissions", permissions).put("gateways", gatewaysOf(lock)));
        }
        if (path.endsWith("/battery")) {
            lock.put("battery", json.getInt("battery"));
            return envelope(true, "ok", lock);
        }
        if (!owner) {
            return envelope(false, "无权限", null);
        }
        if (method.equals("DELETE")) {
            locks.remove(lock.getString("lock_mac"));
            shares.removeIf(share -> share.optString("lock_mac").equals(lock.optString("lock_mac")));
            return envelope(true, "已删除", null);
        }
        copy(json, lock);
        return envelope(true, "ok", lock);
    }

    /** A gateway that the user registered, as the set-up flow would have stored it. */
    public synchronized JSONObject addGateway(String ownerId, String deviceId, String name) throws Exception {
        JSONObject gateway = new JSONObject().put("device_id", deviceId).put("device_name", name)
                .put("owner_id", ownerId).put("online_status", 0);
        gateways.put(deviceId.toUpperCase(), gateway);
        return gateway;
    }

    /** The stored gateway with this device id, or null. */
    public synchronized JSONObject gateway(String deviceId) {
        return gateways.get(deviceId.toUpperCase());
    }

    /**
     * Gateways: the unlock-token secret a gateway is given at set-up, register (the
     * first user to register a gateway owns it; a later one gets the owner's record back), the
     * user's gateways, and delete (owner only).
     */
    private JSONObject handleGateways(String method, String path, Map<String, String> query, JSONObject json, String user) throws Exception {
        if (path.equals("/api/admin/unlock-secret")) {
            return envelope(true, "ok", new JSONObject().put("secretHex", unlockSecret));
        }
        if (path.equals("/api/devices") && method.equals("POST")) {
            String id = json.getString("deviceId");
            JSONObject gateway = gateways.get(id.toUpperCase());
            if (gateway == null) {
                gateway = addGateway(user, id, json.optString("deviceName", id)).put("mac_address", json.optString("macAddress"));
            }
            return envelope(true, "ok", gateway);
        }
        if (path.equals("/api/devices") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject gateway : gateways.values()) {
                if (query.getOrDefault("userId", user).equals(gateway.getString("owner_id"))) {
                    list.put(gateway.put("online_status", gatewayOnline(gateway.getString("device_id")) ? 1 : 0));
                }
            }
            return envelope(true, "ok", list);
        }
        if (path.startsWith("/api/devices/") && path.split("/").length == 4 && method.equals("DELETE")) {
            JSONObject gateway = gateways.get(path.split("/")[3].toUpperCase());
            if (gateway == null || !user.equals(gateway.getString("owner_id"))) {
                return envelope(false, gateway == null ? "网关不存在" : "无权限", null);
            }
            gateways.remove(gateway.getString("device_id").toUpperCase());
            return envelope(true, "已删除", null);
        }
        return null;
    }

    // ---- Remote jobs (slots, lock-gateway bindings, remote unlock and password change, firmware) ----

    private final Map<String, String> lockGateways = new HashMap<>();
    private final Map<String, Boolean> gatewaysOnline = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, java.util.concurrent.CompletableFuture<JSONObject>> gatewayAnswers = new java.util.concurrent.ConcurrentHashMap<>();
    private final JSONArray firmware = new JSONArray();
    private org.eclipse.paho.client.mqttv3.MqttClient mqtt;

    /**
     * Joins the MQTT broker as the server does: it learns each gateway's online state from its
     * status topic and commands gateways for remote unlocks and password changes.
     */
    public void connectBroker(String uri) throws Exception {
        mqtt = GatewayStandIn.connect(uri, "server_standin", Map.of("yila/device/+/status", (topic, message) -> {
            JSONObject status = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            JSONObject inner = status.optJSONObject("status");
            gatewaysOnline.put(topic.split("/")[2].toUpperCase(), status.optBoolean("online", inner != null && inner.optBoolean("online")));
        }, "yila/device/+/result", (topic, message) -> {
            JSONObject answer = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            java.util.concurrent.CompletableFuture<JSONObject> waiting = gatewayAnswers.remove(answer.optString("reqMsgId"));
            if (waiting != null) {
                waiting.complete(answer);
            }
        }));
    }

    /** A firmware file the server offers to gateways, as its firmware folder lists it. */
    public synchronized void addFirmware(String filename, long size) throws Exception {
        firmware.put(new JSONObject().put("filename", filename).put("size", size).put("modified", String.valueOf(System.currentTimeMillis()))
                .put("url", "https://127.0.0.1:" + server.getAddress().getPort() + "/firmware/" + filename));
    }

    /** The id of the gateway a lock is bound to, or null. */
    public synchronized String boundGateway(String mac) {
        return lockGateways.get(mac.toUpperCase());
    }

    /** Whether the gateway last reported itself online. */
    public boolean gatewayOnline(String id) {
        return Boolean.TRUE.equals(gatewaysOnline.get(id.toUpperCase()));
    }

    /** The lock's bound gateway as the lock detail gives it. */
    private JSONArray gatewaysOf(JSONObject lock) throws Exception {
        String id = lockGateways.get(lock.getString("lock_mac"));
        JSONArray list = new JSONArray();
        return id == null ? list : list.put(new JSONObject().put("device_id", id).put("device_name", id)
                .put("online_status", gatewayOnline(id) ? 1 : 0));
    }

    private JSONObject handleRemote(String method, String path, Map<String, String> query, JSONObject json, String user) throws Exception {
        String[] parts = path.split("/");
        if (path.equals("/api/firmware")) {
            return envelope(true, "ok", firmware);
        }
        if (path.matches("/api/devices/[^/]+/unlock-token")) {
            String token = UUID.randomUUID().toString();
            command(parts[3], null, "unlock", new JSONObject().put("lock", Integer.parseInt(query.get("slotIndex"))).put("token", token));
            return envelope(true, "ok", new JSONObject().put("token", token).put("expiresAt", System.currentTimeMillis() / 1000 + 60));
        }
        boolean unlock = path.equals("/api/unlock");
        if (unlock || path.equals("/api/change-password")) {
            JSONObject lock = locks.get(json.optString("lockMac").toUpperCase());
            String gateway = json.optString("gatewayId");
            if (lock == null || !gateway.equals(lockGateways.get(lock.getString("lock_mac")))) {
                return envelope(false, "门锁未绑定该网关", null);
            }
            if (!unlock && (!user.equals(lock.getString("owner_id")) || !json.optString("oldPassword").equals(lock.optString("original_password")))) {
                return envelope(false, "原密码错误", null);
            }
            JSONObject params = new JSONObject().put("lockMac", lock.getString("lock_mac"));
            if (!unlock) {
                params.put("newPassword", json.getString("newPassword"));
            }
            String msgId = command(gateway, unlock ? "unlock_response" : "change_password_response", unlock ? "unlock" : "change_password", params);
            return envelope(true, "ok", new JSONObject().put("msgId", msgId));
        }
        if (!path.matches("/api/locks/[^/]+/gateways(/[^/]+)?")) {
            return null;
        }
        JSONObject lock = locks.get(parts[3].toUpperCase());
        if (lock == null || !user.equals(lock.getString("owner_id"))) {
            return envelope(false, "无权限", null);
        }
        if (method.equals("POST")) {
            lockGateways.put(lock.getString("lock_mac"), json.getString("gatewayId"));
            return envelope(true, "关联成功", new JSONObject().put("lock_mac", lock.getString("lock_mac")).put("gateway_id", json.getString("gatewayId")));
        }
        if (method.equals("DELETE")) {
            lockGateways.remove(lock.getString("lock_mac"), parts.length > 5 ? parts[5] : "");
            return envelope(true, "已解除关联", null);
        }
        return envelope(true, "ok", new JSONObject().put("gateway_id", lockGateways.getOrDefault(lock.getString("lock_mac"), "")));
    }

    /**
     * Commands a gateway on its command topic (when connected to the broker) and returns the msgId
     * the app waits for. With a response name, the gateway's answer is published back on its result
     * topic under that name and msgId; a gateway that does not answer gets no response published.
     */
    private String command(String gatewayId, String response, String action, JSONObject params) throws Exception {
        String msgId = action + "_" + UUID.randomUUID().toString().substring(0, 8);
        if (mqtt == null) {
            return msgId;
        }
        java.util.concurrent.CompletableFuture<JSONObject> answer = new java.util.concurrent.CompletableFuture<>();
        gatewayAnswers.put("server_" + msgId, answer);
        JSONObject command = new JSONObject().put("msgId", "server_" + msgId).put("timestamp", System.currentTimeMillis() / 1000)
                .put("action", action).put("params", params);
        mqtt.publish("yila/device/" + gatewayId + "/command", command.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        if (response != null) {
            // As over a real network, the answer reaches the app after the HTTP reply with the msgId, which the app
            // registers only once it has read that reply (an answer before it is dropped).
            answer.thenAcceptAsync(reply -> {
                JSONObject result = reply.optJSONObject("result");
                boolean ok = result != null && result.optBoolean("success");
                try {
                    JSONObject paras = new JSONObject().put("ok", ok).put("message", result != null ? result.optString("message") : "")
                            .put("mac", params.optString("lockMac"));
                    mqtt.publish("yila/device/" + gatewayId + "/result", new JSONObject().put("response_name", response).put("mid", msgId)
                            .put("result_code", ok ? 0 : 1).put("paras", paras).toString().getBytes(StandardCharsets.UTF_8), 1, false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, java.util.concurrent.CompletableFuture.delayedExecutor(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        }
        return msgId;
    }

    /** The app's lock fields (camelCase) onto the stored lock (snake_case). */
    private static void copy(JSONObject from, JSONObject lock) throws Exception {
        String[][] names = {{"lockName", "lock_name"}, {"originalPassword", "original_password"}, {"deviceAttr", "device_attr"},
                {"unlockTime", "unlock_time"}, {"waitTime", "wait_time"}, {"closeTime", "close_time"}, {"battery", "battery"}};
        for (String[] name : names) {
            if (from.has(name[0]) && !from.isNull(name[0])) {
                lock.put(name[1], from.get(name[0]));
            }
        }
    }

    private String userOf(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    private static JSONObject envelope(boolean success, String message, Object data) {
        try {
            JSONObject json = new JSONObject().put("success", success).put("message", message);
            return data == null ? json : json.put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
