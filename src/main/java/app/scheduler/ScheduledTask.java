package app.scheduler;

import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import app.lock.BleScanner;

import com.telrirel.bledemo.ui.SmsTestActivity;

import java.util.ArrayList;

/**
 * Main-thread tasks picked by kind: 4 and 6 count a send-code button down from 60 s, 5 is the main
 * screen's periodic BLE scan.
 */
public final class ScheduledTask implements Runnable {
    /** A scan runs 10 s; the next one starts once it is over. */
    private static final long SCAN_PERIOD = 11000L;

    public final int kind;
    public final Object owner;
    public final Object data;
    public final Object extra;
    public final boolean flag;

    public ScheduledTask(Object owner, Object data, Object extra, int kind) {
        this(owner, data, extra, kind, false);
    }

    public ScheduledTask(Object owner, Object data, Object extra, int kind, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4:
                countDown((int[]) owner, (Button) data, (Handler) extra);
                return;
            case 5: {
                // owner is the main scanner, data the BLE result router, extra the main screen's
                // live device list; with no devices the round scans nothing but the loop goes on.
                BleScanner scanner = (BleScanner) owner;
                ArrayList devices = (ArrayList) extra;
                if (devices != null && !devices.isEmpty() && !scanner.scanning) {
                    scanner.startScan();
                }
                if (scanner.stopTask == this) {
                    scanner.handler.postDelayed(this, SCAN_PERIOD);
                }
                return;
            }
            default:
                countDown((int[]) data, ((SmsTestActivity) owner).sendButton, (Handler) extra);
        }
    }

    /** One tick a second: the button shows the seconds left and is enabled again at 0. */
    private void countDown(int[] seconds, Button button, Handler handler) {
        try {
            if (seconds[0] > 0) {
                button.setText("重新发送(" + seconds[0] + "秒)");
                seconds[0]--;
                handler.postDelayed(this, 1000L);
            } else {
                button.setEnabled(true);
                button.setText("发送验证码");
            }
        } catch (Exception e) {
            Log.e("ScheduledTask", "倒计时更新失败", e);
        }
    }
}
