/*
 * Predicate for removeIf over RemoteController lists. It matches entries whose deviceId equals the
 * given id exactly and case-sensitively; null entries never match, whatever the mode.
 */
package app.lock;

import app.permission.share.RemoteController;

import java.util.function.Predicate;

/**
 * 网关ID匹配谓词
 * 用于removeIf匹配网关ID。
 */
public final class GatewayIdMatchPredicate implements Predicate {
    public final int mode;
    public final String gatewayId;

    public GatewayIdMatchPredicate(String gatewayId, int mode) {
        this.gatewayId = gatewayId;
        this.mode = mode;
    }

    @Override
    public boolean test(Object obj) {
        RemoteController c = (RemoteController) obj;
        switch (mode) {
            case 0:
                // gatewayId must be non-null, or equals() throws.
                return c != null && this.gatewayId.equals(c.deviceId);
            default:
                return c != null && this.gatewayId.equals(c.deviceId);
        }
    }
}
