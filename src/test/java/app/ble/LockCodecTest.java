package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.api.ParseResult;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

public class LockCodecTest {

    private static byte[] md5(String pin) throws Exception {
        return MessageDigest.getInstance("MD5").digest(pin.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Test
    public void unlockCarriesKeyAttributeAndTimesAndEveryPasswordFormGivesOneKey() throws Exception {
        BluetoothDevice lock = new BluetoothDevice();
        lock.setPassword("123456");
        lock.setAttribute(1);
        lock.setOpenTime(650);
        lock.setWaitTime(2000);
        lock.setCloseTime(650);

        byte[] command = LockCodec.unlock(lock);
        byte[] key = Arrays.copyOfRange(md5("123456"), 4, 12);
        assertEquals(16, command.length);
        assertEquals(LockCodec.UNLOCK, command[0]);
        assertArrayEquals(key, Arrays.copyOfRange(command, 1, 9));
        assertEquals(1, command[9]);
        assertArrayEquals(new byte[] {0x02, (byte) 0x8A, 0x07, (byte) 0xD0, 0x02, (byte) 0x8A},
                Arrays.copyOfRange(command, 10, 16));

        // The stored MD5 forms (32 or 16 hex chars) open the same lock as the PIN itself
        lock.setPassword(hex(md5("123456")).toUpperCase());
        assertArrayEquals(command, LockCodec.unlock(lock));
        lock.setPassword(hex(key));
        assertArrayEquals(command, LockCodec.unlock(lock));

        lock.setPassword("");
        assertNull(LockCodec.unlock(lock));

        byte[] change = LockCodec.changePassword("123456", "654321");
        assertEquals(LockCodec.CHANGE_PASSWORD, change[0]);
        assertArrayEquals(key, Arrays.copyOfRange(change, 1, 9));
        assertArrayEquals(Arrays.copyOfRange(md5("654321"), 4, 12), Arrays.copyOfRange(change, 9, 17));
        assertNull(LockCodec.setPassword("123456", null));
    }

    @Test
    public void repliesAndAdvertisementsAreRead() {
        ParseResult ok = LockCodec.parseResponse("OK:4\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(ok.success);
        assertEquals(4, ok.value);
        ParseResult wrong = LockCodec.parseResponse("ERROR".getBytes(StandardCharsets.US_ASCII));
        assertFalse(wrong.success);
        assertNull(wrong.value);
        assertFalse(LockCodec.parseResponse(null).success);

        // flags, shortened name "YI", manufacturer data (company 0xFFFF, battery 3), complete name
        byte[] record = {
                2, 0x01, 0x06,
                3, 0x08, 'Y', 'I',
                4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 3,
                7, 0x09, 'Y', 'I', 'L', 'A', '-', '1',
                0, 0};
        assertEquals("YILA-1", LockCodec.parseName(record));
        assertEquals(Integer.valueOf(3), LockCodec.parseBattery(record));
        // A structure that runs past the end of the record is not read
        assertNull(LockCodec.parseName(new byte[] {9, 0x09, 'Y', 'I'}));
    }
}
