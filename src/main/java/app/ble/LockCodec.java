package app.ble;

import app.api.ParseResult;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The lock's command builder and reply parser. Each operation is one write to the lock, and the
 * first notification is its reply.
 *
 * Commands are binary and fit the 20-byte write of the default MTU:
 * unlock 01 | key 8 | attribute 1 | openTime, waitTime, closeTime as 16-bit big-endian;
 * set password 02 | key of the new password | key of its confirmation;
 * change password 03 | key of the current password | key of the new one.
 * A key is the 8-byte owner fingerprint that the adapter table also carries: bytes 4..11 of the
 * MD5 of the PIN. A 32-char hex password is that MD5 itself, a 16-char one those 8 bytes.
 *
 * Replies are ASCII text, "OK" or "ERROR", optionally followed by ':' and the battery level 1..5.
 * In an advertisement the name is AD type 0x09 (or 0x08), and the battery level is the byte after
 * the company id of the manufacturer data (AD type 0xFF).
 */
public final class LockCodec {
    public static final byte UNLOCK = 0x01;
    public static final byte SET_PASSWORD = 0x02;
    public static final byte CHANGE_PASSWORD = 0x03;

    private LockCodec() {
    }

    /**
     * Null when the device has no usable password.
     */
    public static byte[] unlock(BluetoothDevice device) {
        byte[] key = key(device.getPassword());
        if (key == null) {
            return null;
        }
        byte[] command = new byte[16];
        command[0] = UNLOCK;
        System.arraycopy(key, 0, command, 1, 8);
        command[9] = (byte) (device.getAttribute() & 0xFF);
        putShort(command, 10, device.getOpenTime());
        putShort(command, 12, device.getWaitTime());
        putShort(command, 14, device.getCloseTime());
        return command;
    }

    public static byte[] setPassword(String password, String confirmation) {
        return passwordCommand(SET_PASSWORD, password, confirmation);
    }

    public static byte[] changePassword(String currentPassword, String newPassword) {
        return passwordCommand(CHANGE_PASSWORD, currentPassword, newPassword);
    }

    private static byte[] passwordCommand(byte opcode, String first, String second) {
        byte[] firstKey = key(first);
        byte[] secondKey = key(second);
        if (firstKey == null || secondKey == null) {
            return null;
        }
        byte[] command = new byte[17];
        command[0] = opcode;
        System.arraycopy(firstKey, 0, command, 1, 8);
        System.arraycopy(secondKey, 0, command, 9, 8);
        return command;
    }

    /**
     * The 8-byte key of a password, or null for a null or empty one.
     */
    public static byte[] key(String password) {
        if (password == null || password.isEmpty()) {
            return null;
        }
        if (password.matches("[0-9a-fA-F]{16}|[0-9a-fA-F]{32}")) {
            byte[] bytes = new byte[password.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(password.substring(i * 2, i * 2 + 2), 16);
            }
            return bytes.length == 8 ? bytes : Arrays.copyOfRange(bytes, 4, 12);
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOfRange(md5, 4, 12);
        } catch (Exception e) {
            return null;
        }
    }

    private static void putShort(byte[] command, int offset, int value) {
        command[offset] = (byte) (value >> 8);
        command[offset + 1] = (byte) value;
    }

    /**
     * success is true for an "OK" reply; message is the reply text; value is the battery level
     * that follows the ':' or null.
     */
    public static ParseResult parseResponse(byte[] data) {
        String text = data != null ? new String(data, StandardCharsets.US_ASCII).trim() : "";
        String[] parts = text.split(":", 2);
        ParseResult result = new ParseResult(text, "OK".equalsIgnoreCase(parts[0].trim()));
        if (parts.length == 2) {
            try {
                result.value = Integer.valueOf(parts[1].trim());
            } catch (NumberFormatException e) {
                result.value = null;
            }
        }
        return result;
    }

    public static Integer parseBattery(byte[] scanRecord) {
        byte[] data = adField(scanRecord, 0xFF);
        return data != null && data.length >= 3 ? Integer.valueOf(data[2] & 0xFF) : null;
    }

    public static String parseName(byte[] scanRecord) {
        byte[] name = adField(scanRecord, 0x09);
        if (name == null) {
            name = adField(scanRecord, 0x08);
        }
        return name != null ? new String(name, StandardCharsets.UTF_8) : null;
    }

    /**
     * The data of the first AD structure of the given type: each is a length byte, then the type
     * byte and length - 1 data bytes.
     */
    private static byte[] adField(byte[] record, int type) {
        int i = 0;
        while (record != null && i + 1 < record.length) {
            int length = record[i] & 0xFF;
            if (length == 0 || i + length >= record.length) {
                return null;
            }
            if ((record[i + 1] & 0xFF) == type) {
                return Arrays.copyOfRange(record, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }
}
