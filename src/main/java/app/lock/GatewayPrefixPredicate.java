/*
 * Matches a RemoteController whose deviceId equals excludedId. When prefix is set, it also matches
 * ids that start with "YiLa_" but not "YiLa_PENDING_" and whose first two underscore-separated
 * parts equal prefix. Null entries and empty ids never match.
 */
package app.lock;

import android.text.TextUtils;

import app.permission.share.RemoteController;

import java.util.function.Predicate;

/**
 * 匹配指定网关ID，或与给定前缀相同的 "YiLa_" 网关
 */
public final class GatewayPrefixPredicate implements Predicate {
    public final String excludedId;
    public final String prefix;

    public GatewayPrefixPredicate(String excludedId, String prefix) {
        this.excludedId = excludedId;
        this.prefix = prefix;
    }

    @Override
    public boolean test(Object obj) {
        RemoteController c = (RemoteController) obj;
        boolean hasValidId = c != null && !TextUtils.isEmpty(c.deviceId);
        if (!hasValidId) {
            return false;
        }
        
        // ID 完全相同即匹配
        if (this.excludedId.equals(c.deviceId)) {
            return true;
        }
        
        if (this.prefix == null) {
            return false;
        }
        
        // 仅比较 "YiLa_" 开头且非 "YiLa_PENDING_" 的ID的前两段
        String deviceId = c.deviceId;
        if (deviceId.startsWith("YiLa_") && !deviceId.startsWith("YiLa_PENDING_")) {
            // "YiLa_A1_B2" splits into YiLa, A1, B2, and its prefix is "YiLa_A1". A bare "YiLa_"
            // splits into a single part because trailing empty strings are dropped, so it falls
            // through to false.
            String[] parts = deviceId.split("_");
            if (parts.length >= 2) {
                String datePrefix = parts[0] + "_" + parts[1];
                return this.prefix.equals(datePrefix);
            }
        }
        
        return false;
    }
}
