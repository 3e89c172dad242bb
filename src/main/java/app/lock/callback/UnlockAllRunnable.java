/*
 * Either starts an unlock-all run or restyles the unlock-all controls, depending on which
 * constructor built it. The three-argument constructor selects mode 0: it filters the activity's
 * devices, posts a toast to the UI thread when none qualify or when UnlockAllManager is missing or
 * throws, and otherwise calls startUnlockAll. The two-argument constructor selects mode 1, where
 * the boolean picks the active or normal background for emptyView and enables or dims backButton.
 */
package app.lock.callback;

import app.lock.UnlockAllManager;

import android.util.Log;
import android.view.View;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;

public final class UnlockAllRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final boolean nfcTriggered;

    /**
     * Two-argument form gives mode 1, where nfcTriggered serves as the active and enabled state of
     * the controls.
     */
    public UnlockAllRunnable(MainActivity activity, boolean nfcTriggered) {
        mode = 1;
        this.activity = activity;
        this.nfcTriggered = nfcTriggered;
    }

    /**
     * Three-argument form gives mode 0; flag is ignored and only selects this overload.
     */
    public UnlockAllRunnable(MainActivity activity, boolean nfcTriggered, boolean flag) {
        mode = 0;
        this.activity = activity;
        this.nfcTriggered = nfcTriggered;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                ArrayList<BluetoothDevice> devices = activity.devices;
                if (devices != null) {
                    devices.size();
                }
                ArrayList<BluetoothDevice> validDevices = new ArrayList<>();

                if (devices != null) {
                    for (BluetoothDevice device : devices) {
                        if (device != null) {
                            String name = device.getName();
                            // A device counts only if it is non-null and has a non-null name that,
                            // upper-cased, does not contain ADAPTER, so a name like usb-adapter is
                            // dropped and unnamed devices are dropped too.
                            if (name != null && !name.toUpperCase().contains("ADAPTER")) {
                                validDevices.add(device);
                                device.getName();
                                device.getAddress();
                            }
                        }
                    }
                }
                validDevices.size();
                // The filtered list only decides whether to go on; startUnlockAll takes no
                // arguments and is not given it.
                if (validDevices.isEmpty()) {
                    boolean nfcTriggered = this.nfcTriggered;
                    String toastMessage = nfcTriggered
                            ? "NFC触发开锁失败：没有已添加的设备"
                            : "没有已添加的设备";
                    Log.w("MainActivity", toastMessage);
                    // Toasts go through runOnUiThread, which works whichever thread runs this.
                    activity.runOnUiThread(new ToastRunnable(activity, toastMessage, 0));
                    return;
                }
                validDevices.size();

                UnlockAllManager uiHelper = activity.uiHelper;
                if (uiHelper != null) {
                    try {
                        uiHelper.startUnlockAll();
                    } catch (Exception e) {
                        Log.e("MainActivity", "UnlockAllManager调用异常", e);
                        boolean nfcTriggered2 = this.nfcTriggered;
                        // The exception message is appended as it is, so an exception without a
                        // message shows the text null after the prefix.
                        String toastMessage2 = (nfcTriggered2 ? new StringBuilder("NFC开锁失败：") : new StringBuilder("批量开锁失败："))
                                .append(e.getMessage()).toString();
                        activity.runOnUiThread(new ToastRunnable(activity, toastMessage2, 1));
                    }
                } else {
                    Log.e("MainActivity", "UnlockAllManager未初始化，无法执行批量开锁");
                    boolean nfcTriggered3 = this.nfcTriggered;
                    String toastMessage3 = nfcTriggered3
                            ? "NFC开锁失败：系统未初始化"
                            : "批量开锁失败：系统未初始化";
                    activity.runOnUiThread(new ToastRunnable(activity, toastMessage3, 2));
                }
                return;
            // Mode 1: true gives the active background, an enabled back button and full alpha;
            // false gives the normal background, a disabled button and alpha 0.5. Each view is
            // skipped while it is null.
            default:
                MainActivity activity2 = this.activity;
                View emptyView = activity2.emptyView;
                boolean nfcTriggered4 = this.nfcTriggered;
                if (emptyView != null) {
                    int bgRes = nfcTriggered4 ? R.drawable.unlock_all_active_bg : R.drawable.unlock_all_bg;
                    emptyView.setBackgroundResource(bgRes);
                }
                View backButton = activity2.backButton;
                if (backButton != null) {
                    backButton.setEnabled(nfcTriggered4);
                    float alpha = nfcTriggered4 ? 1.0f : 0.5f;
                    activity2.backButton.setAlpha(alpha);
                }
                return;
        }
    }
}
