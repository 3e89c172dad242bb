/*
 * Runnable that updates one row of the scan list, identified by address. Events 0 and 1 set a
 * progress label for the Bluetooth check or the permission check. Events 2, 3, 4 and every other
 * value reset the row: the pending MAC is cleared, the address is re-enabled and its label is
 * removed. LockConnectionTask uses events 2 and 3 to put the row back after a failed pre-add
 * check. Every adapter call is wrapped so that an exception is ignored rather than thrown out of
 * run.
 */
package app.lock.callback;

import com.telrirel.bledemo.ScanActivity;

/**
 * 更新扫描列表中设备的状态。
 */
public final class ScanStatusTask implements Runnable {
    public final int event;
    public final ScanActivity activity;
    public final String address;

    public ScanStatusTask(ScanActivity activity, String address, int event) {
        this.event = event;
        this.activity = activity;
        this.address = address;
    }

    @Override
    public final void run() {
        switch (event) {
            case 0: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    // The label says the Bluetooth connection is being checked.
                    activity.deviceAdapter.putShareLabel(address, "检查蓝牙连接...");
                } catch (Exception e) {
                }
                break;
            }
            case 1: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    // The label says the device permissions are being checked.
                    activity.deviceAdapter.putShareLabel(address, "检查设备权限...");
                } catch (Exception e) {
                }
                break;
            }
            case 2: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    // Pending MAC is cleared before the row is re-enabled; if a call throws, the
                    // remaining reset steps for that event are skipped.
                    activity.deviceAdapter.setPendingMac(null);
                    activity.deviceAdapter.setEnabledForMac(address, true);
                    activity.deviceAdapter.putShareLabel(address, null);
                } catch (Exception e) {
                }
                break;
            }
            case 3: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    // Same reset as event 2, used after a Bluetooth precheck failure.
                    activity.deviceAdapter.setPendingMac(null);
                    activity.deviceAdapter.setEnabledForMac(address, true);
                    activity.deviceAdapter.putShareLabel(address, null);
                } catch (Exception e) {
                }
                break;
            }
            case 4: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    // Event 4 is also identical to the other reset events.
                    activity.deviceAdapter.setPendingMac(null);
                    activity.deviceAdapter.setEnabledForMac(address, true);
                    activity.deviceAdapter.putShareLabel(address, null);
                } catch (Exception e) {
                }
                break;
            }
            default: {
                int s = ScanActivity.DEFAULT_VALUE;
                try {
                    //清空状态
                    activity.deviceAdapter.setPendingMac(null);
                    activity.deviceAdapter.setEnabledForMac(address, true);
                    activity.deviceAdapter.putShareLabel(address, null);
                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
