package app.util;

/**
 * MAC address helpers for the Wi-Fi gateway.
 */
public final class MacUtils {

    private MacUtils() {
    }

    /**
     * The gateway advertises over BLE with a MAC two above its Wi-Fi station MAC (the ESP32
     * base-MAC layout), and the server knows it by the Wi-Fi MAC. Returns that MAC as
     * "AA:BB:CC:DD:EE:FF", or null when the input is not a MAC.
     */
    public static String toWifiMac(String bleMac) {
        if (bleMac == null) {
            return null;
        }
        String hex = bleMac.replace(":", "").replace("-", "");
        if (hex.length() != 12) {
            return null;
        }
        long value;
        try {
            value = Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        value = (value - 2) & 0xFFFFFFFFFFFFL;
        StringBuilder sb = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", (value >> shift) & 0xFF));
        }
        return sb.toString();
    }
}
