package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.telrirel.bledemo.model.BluetoothDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    @After
    public void closeSingleton() {
        DeviceDatabase.instance.close();
        DeviceDatabase.instance = null;
    }

    private static BluetoothDevice lock(String mac, String name, int sortOrder) {
        BluetoothDevice d = new BluetoothDevice();
        d.setAddress(mac);
        d.setName(name);
        d.setPassword("123456");
        d.setOpenTime(5);
        d.setSortOrder(sortOrder);
        return d;
    }

    @Test
    public void storesLockUnderUpperCaseMacAndReadsItBack() {
        DeviceDatabase db = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(db.insertDevice(lock("aa:bb:cc:dd:ee:01", "Front door", 0)));

        BluetoothDevice back = db.getDevice("AA:BB:CC:DD:EE:01");
        assertEquals("Front door", back.getName());
        assertEquals("123456", back.getPassword());
        assertEquals(5, back.getOpenTime());
        assertTrue(db.deleteDevice("AA:BB:CC:DD:EE:01"));
        assertNull(db.getDevice("AA:BB:CC:DD:EE:01"));
    }

    @Test
    public void clashingSortOrderIsReassigned() {
        DeviceDatabase db = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        BluetoothDevice first = lock("AA:BB:CC:DD:EE:02", "A", 3);
        BluetoothDevice second = lock("AA:BB:CC:DD:EE:03", "B", 3);
        assertTrue(db.insertDevice(first));
        assertTrue(db.insertDevice(second));
        assertNotEquals(first.getSortOrder(), second.getSortOrder());
        assertEquals(2, db.getAllDevices().size());
    }
}
