/*
 * Sends a lock-status query to one gateway over MQTT after permission checks, throttling and
 * duplicate guards kept in the LockStatusViewModel. The candidate lock MACs are first filtered by
 * remote-access permission. The gateway id is then checked against three shared structures:
 * gatewayMap (last send time), pendingMacs (queries in progress) and uploadedMacs (gateways
 * queried in the current sync). Once connected, the method subscribes, sends a JSON command and
 * schedules a follow-up task. Failures after the gateway is claimed undo this call's set entries
 * so that a later call can retry.
 */
package app.lock.callback;

import app.device2.LockStatusViewModel;
import app.dispatch.MqttManager;
import app.lock.UiTaskRunnable;
import app.lock.sync.ResponseHandler;
import app.battery.BatteryUtil;
import session.SessionManager;

import com.telrirel.bledemo.MainActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过MQTT向网关发布锁状态查询命令
 */
public final class GatewayStatusQuery {
    public final MainActivity activity;

    public GatewayStatusQuery(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when sendOrQueue accepts the command. The calling thread blocks for 300 ms
     * before each send. A user-initiated call can also block for up to about 2 s while it waits
     * for the connection.
     */
    public boolean queryGatewayStatus(String gatewayId, List lockMacs, boolean userInitiated) {
        if (activity.lockStatusViewModel == null) return false;
        String userId = null;
        // Any failure reading the session leaves userId null, which is handled like a guest below.
        try { userId = (String) SessionManager.getInstance().userId; } catch (Exception ignored) {}
        Map permissions = BatteryUtil.getRemotePermissions(activity.mainViewModel);
        LockStatusViewModel viewModel = activity.lockStatusViewModel;
        // With no remote permissions in the view model, permissions are loaded by user id instead.
        // A guest or missing user skips filtering and only needs a non-empty MAC list.
        if (permissions.isEmpty()) {
            if (userId != null && !userId.isEmpty() && !"guest".equals(userId)) {
                Map loadRemote = ResponseHandler.getInstance().loadRemoteAllowed(userId);
                boolean hasAny = false; for (Object v : loadRemote.values()) { if (Boolean.TRUE.equals(v)) { hasAny = true; break; } }
                if (lockMacs != null && !lockMacs.isEmpty()) {
                    java.util.ArrayList filtered = new java.util.ArrayList<>();
                    // Lookups use the upper-cased MAC, while the kept entry keeps its original
                    // case. A MAC whose entry is missing or not TRUE is dropped.
                    for (Object o : lockMacs) { String mac = (String) o; Boolean eff = (Boolean) loadRemote.get(mac == null ? mac : mac.toUpperCase()); if (Boolean.TRUE.equals(eff)) filtered.add(mac); }
                    lockMacs = filtered;
                }
                // The query goes on if any lock is allowed at all, even when filtering left the
                // list empty. An empty list later means the command carries no params.
                if (!hasAny && (lockMacs == null || lockMacs.isEmpty())) return false;
            } else if (lockMacs == null || lockMacs.isEmpty()) return false;
        } else {
            boolean hasAny = false; for (Object v : permissions.values()) { if (Boolean.TRUE.equals(v)) { hasAny = true; break; } }
            if (lockMacs != null && !lockMacs.isEmpty()) {
                java.util.ArrayList filtered = new java.util.ArrayList<>();
                for (Object o : lockMacs) { String mac = (String) o; Boolean eff = (Boolean) permissions.get(mac == null ? mac : mac.toUpperCase()); if (Boolean.TRUE.equals(eff)) filtered.add(mac); }
                lockMacs = filtered;
            }
            if (!hasAny && (lockMacs == null || lockMacs.isEmpty())) return false;
        }
        if (gatewayId == null || gatewayId.isEmpty()) {
            android.util.Log.w("LockStatusViewModel", "⚠ queryGatewayStatus: gatewayId为空，无法查询");
            return false;
        }
        long currentTime = System.currentTimeMillis();
        Long gwQueryTime = (Long) viewModel.gatewayMap.get(gatewayId);
        // gatewayMap holds the time of the last successful send, so a query within 10000 ms of it
        // is refused. For example, a send at 5000 followed by a retry at 14000 (9000 ms later)
        // returns false.
        if (gwQueryTime != null && (currentTime - gwQueryTime) < 10000) return false;
        // The check and the add happen under one pendingMacs lock, so two concurrent callers
        // cannot both claim the same gateway. From here on, each early exit must remove the
        // gateway again.
        synchronized (viewModel.pendingMacs) {
            if (viewModel.pendingMacs.contains(gatewayId)) return false;
            viewModel.pendingMacs.add(gatewayId);
        }
        if (!userInitiated) {
            // This refuses an automatic query only when the stored remoteMap time is later than
            // the current time.
            Long lastQueryTime = (Long) viewModel.remoteMap.get(gatewayId);
            long nowTimestamp = System.currentTimeMillis();
            if (lastQueryTime != null && (nowTimestamp - lastQueryTime) < 0) { synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); } return false; }
        }
        // Where the two locks nest, uploadedMacs is taken before pendingMacs. An automatic query
        // skips a gateway already queried in this sync. A user-initiated query removes and re-adds
        // the gateway so it goes ahead.
        synchronized (viewModel.uploadedMacs) {
            if (viewModel.uploadedMacs.contains(gatewayId)) {
                if (!userInitiated) {
                    android.util.Log.w("LockStatusViewModel", "⚠ 本次同步扫描中已查询过该网关，跳过重复查询: gatewayId=" + gatewayId + ", queriedGatewaysInCurrentSync大小: " + viewModel.uploadedMacs.size());
                    synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); }
                    return false;
                } else { viewModel.uploadedMacs.remove(gatewayId); }
            }
            viewModel.uploadedMacs.add(gatewayId);
            int size = viewModel.uploadedMacs.size();
        }
        try {
            MqttManager mqttManager = MqttManager.getInstance();
            if (mqttManager == null) {
                android.util.Log.w("LockStatusViewModel", "⚠ MQTT客户端未初始化，无法查询网关状态: gatewayId=" + gatewayId);
                // On this path the gateway is removed from both uploadedMacs and pendingMacs.
                synchronized (viewModel.uploadedMacs) { viewModel.uploadedMacs.remove(gatewayId); }
                synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); }
            } else {
                boolean isConnected = mqttManager.isClientConnected();
                if (!isConnected && userInitiated) {
                    // Polls every 50 ms for at most 2000 / 50 = 40 rounds, about two seconds. An
                    // interrupt restores the interrupt flag and stops the wait.
                    int maxWaitTime = 2000; int waitInterval = 50; int waitCount = 0; long startWaitTime = System.currentTimeMillis();
                    while (!isConnected && waitCount < (maxWaitTime / waitInterval)) {
                        try { Thread.sleep(waitInterval); waitCount++; isConnected = mqttManager.isClientConnected(); if (isConnected) { long waitTime = System.currentTimeMillis() - startWaitTime; break; } }
                        catch (InterruptedException e) { Thread.currentThread().interrupt(); android.util.Log.w("LockStatusViewModel", "【性能优化】等待MQTT连接被中断"); break; }
                    }
                    // The timeout exit removes the gateway from uploadedMacs and pendingMacs.
                    if (!isConnected) { long totalWaitTime = System.currentTimeMillis() - startWaitTime; android.util.Log.w("LockStatusViewModel", "【性能优化】MQTT连接等待超时（" + totalWaitTime + "ms），跳过本次查询: gatewayId=" + gatewayId); synchronized (viewModel.uploadedMacs) { viewModel.uploadedMacs.remove(gatewayId); } synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); } return false; }
                }
                if (isConnected) {
                    // 先订阅该网关主题
                    mqttManager.subscribeGatewayStatus(gatewayId);
                    // Pauses after subscribing and before sending. If interrupted, the flag is
                    // restored and the send still happens.
                    try { Thread.sleep(300); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

                    // The message id joins the current millisecond time and the gateway id. The
                    // timestamp field is in seconds.
                    String msgId = "query_lock_status_" + System.currentTimeMillis() + "_" + gatewayId;
                    JSONObject queryCommand = new JSONObject();
                    queryCommand.put("action", "query");
                    queryCommand.put("msgId", msgId);
                    queryCommand.put("timestamp", System.currentTimeMillis() / 1000);
                    if (lockMacs != null && !lockMacs.isEmpty()) {
                        JSONObject params = new JSONObject();
                        JSONArray lockMacsArray = new JSONArray();
                        for (Object o : lockMacs) { String mac = (String) o; if (mac != null && !mac.isEmpty()) lockMacsArray.put(mac); }
                        params.put("lock_macs", lockMacsArray);
                        queryCommand.put("params", params);
                        lockMacs.size();
                    }
                    String commandTopic = "yila/device/" + gatewayId + "/command";
                    String queryCommandStr = queryCommand.toString();
                    boolean sendSuccess = mqttManager.sendOrQueue(commandTopic, queryCommandStr);
                    // On success, both timestamps are recorded and the gateway stays in
                    // pendingMacs and uploadedMacs. A UiTaskRunnable with task type 10 for this
                    // gateway is posted on the view model handler after 2000 ms.
                    if (sendSuccess) {
                        viewModel.remoteMap.put(gatewayId, System.currentTimeMillis());
                        viewModel.gatewayMap.put(gatewayId, System.currentTimeMillis());
                        viewModel.handler.postDelayed(new UiTaskRunnable(viewModel, 10, gatewayId), 2000);
                        return true;
                    } else {
                        android.util.Log.e("LockStatusViewModel", "✗ 查询命令发送失败: topic=" + commandTopic);
                        synchronized (viewModel.uploadedMacs) { viewModel.uploadedMacs.remove(gatewayId); }
                        synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); }
                    }
                } else {
                    android.util.Log.w("LockStatusViewModel", "⚠ MQTT未连接，无法查询网关状态: gatewayId=" + gatewayId);
                    synchronized (viewModel.uploadedMacs) { viewModel.uploadedMacs.remove(gatewayId); }
                    synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); }
                }
            }
            // Reached after the null-client, send-failure and not-connected branches, each of
            // which has already cleared the gateway's entries.
            return false;
        } catch (Exception e) {
            android.util.Log.e("LockStatusViewModel", "查询网关状态失败: gatewayId=" + gatewayId, e);
            synchronized (viewModel.uploadedMacs) { viewModel.uploadedMacs.remove(gatewayId); }
            synchronized (viewModel.pendingMacs) { viewModel.pendingMacs.remove(gatewayId); }
            return false;
        }
    }
}
