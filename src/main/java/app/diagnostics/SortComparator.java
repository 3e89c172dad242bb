/*
 * Compares objects according to kind: diagnostic entries by timestamp (0), files by last-modified
 * time (1 and 2), byte arrays by length and then by bytes (3), and Bluetooth devices by address
 * (4), by name or address (6), or by non-empty name or address (5 and every other kind). Each kind
 * casts both arguments to its own type, so pairing a kind with the wrong objects throws
 * ClassCastException.
 */
package app.diagnostics;

import com.telrirel.bledemo.model.BluetoothDevice;

import java.io.File;
import java.util.Comparator;

/**
 * 按 kind 选择比较规则的比较器：诊断条目、文件、字节数组和蓝牙设备
 */
public final class SortComparator implements Comparator {

    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {

        int c = 0;
        switch (kind) {
        case 6://按名称升序（无名称时用地址）
        {
            BluetoothDevice device1 = (BluetoothDevice) o1;
            BluetoothDevice device2 = (BluetoothDevice) o2;

            // Unlike kind 5, an empty name is kept here, so a device named "" sorts before any
            // named one.
            String s1 = device1.getName() != null ? device1.getName() : device1.getAddress();
            String s2 = device2.getName() != null ? device2.getName() : device2.getAddress();
            c = s1.compareToIgnoreCase(s2);  // 忽略大小写排序

            // 如果名字相同，按MAC地址排序
            if (c == 0) {
                // The address tie-break gives same-named devices a fixed order, for example two
                // devices named Lock ordered by MAC.
                c = (device1.getAddress() != null ? device1.getAddress() : "").compareToIgnoreCase(
                    device2.getAddress() != null ? device2.getAddress() : ""
                );
            }
            break;
        }
        case 5://按名称升序（名称为空时用地址），其余 kind 同样按此规则
        default:
        {
            BluetoothDevice device1 = (BluetoothDevice) o1;
            BluetoothDevice device2 = (BluetoothDevice) o2;

            // A null device compares equal to anything, so it stays where a stable sort finds it.
            if (device1 == null || device2 == null) {
                return 0;
            }

            // An empty or null name falls back to the address and then to "", so a device with
            // name "" and address AA:01 is compared as AA:01.
            String s1 = (device1.getName() != null && !device1.getName().isEmpty()) ? device1.getName() : (device1.getAddress() != null ? device1.getAddress() : "");
            String s2 = (device2.getName() != null && !device2.getName().isEmpty()) ? device2.getName() : (device2.getAddress() != null ? device2.getAddress() : "");
            c = s1.compareToIgnoreCase(s2);

            // 如果名字相同，按MAC地址排序
            if (c == 0) {
                c = (device1.getAddress() != null ? device1.getAddress() : "").compareToIgnoreCase(
                    device2.getAddress() != null ? device2.getAddress() : ""
                );
            }
            break;
        }
        case 4://按MAC地址升序
        {
            BluetoothDevice device1 = (BluetoothDevice) o1;
            BluetoothDevice device2 = (BluetoothDevice) o2;

            if (device1 == null || device2 == null) {
                return 0;
            }

            // 安全处理 null
            String s1 = device1.getAddress() != null ? device1.getAddress() : "";
            String s2 = device2.getAddress() != null ? device2.getAddress() : "";
            c = s1.compareToIgnoreCase(s2);  // 忽略大小写排序
            break;
        }
        case 0:
            DiagnosticEntry e1 = (DiagnosticEntry)o1;
            DiagnosticEntry e2 = (DiagnosticEntry)o2;
            // Long.compare avoids overflow from subtracting timestamps; ascending order puts the
            // oldest first, which addEntry relies on.
            return Long.compare(e1.timestamp, e2.timestamp);  // 从旧到新 排序
        case 1:
            File f1 = (File)o1;
            File f2 = (File)o2;
            return Long.compare(f1.lastModified(), f2.lastModified());  // 从旧到新 排序
        case 2:
            File fa = (File)o1;
            File fb = (File)o2;
            return Long.compare(fa.lastModified(), fb.lastModified());  // 从旧到新 排序
        case 3: // 先比长度，再逐字节比较
        {
            byte[] array1 = (byte[]) o1;
            byte[] array2 = (byte[]) o2;
            if (array1.length == array2.length) {
                for (int i = 0; i < array1.length; ++i) {
                    if (array1[i] != array2[i]) {
                        // Bytes are compared as signed values, so (byte) 0x80, which is -128,
                        // sorts before 0x01.
                        return array1[i] - array2[i];
                    }
                }
                return 0;
            }
            // Arrays of different length are ordered by length alone, for example length 2 before
            // length 3, whatever their content.
            return array1.length - array2.length;
        }
        }
        // Only the device kinds reach here; the other kinds return from inside the switch.
        return c;
    }
}
