/*
 * Runs one UI action chosen by caseId: 0 shows message as a long toast, and any other value logs a
 * timeout and clears the adapter's loading flag, using message as the key.
 */
package app.device3;

import android.util.Log;
import android.widget.Toast;

/**
 * 设备适配器投递的任务：显示错误提示，或在开锁超时后清除加载状态
 * 
 */
public final class DeviceUiTask implements Runnable {

    public final int caseId;
    public final DeviceAdapter adapter;
    public final String message;
    public DeviceUiTask(DeviceAdapter adapter, String msg, int caseId) { this.caseId = caseId; this.adapter = adapter; this.message =msg; }

    @Override
    public void run() {
        switch (caseId) {
            case 0: {
                try {
                    // A toast failure is logged rather than thrown, so the posting thread is
                    // unaffected.
                    Toast.makeText(adapter.context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("DeviceAdapter", "显示错误消息失败", e);
                }
                break;
            }
            default: {
                Log.w("DeviceAdapter", "【超时保护】开锁状态超时，自动清除加载状态: " + message);
                adapter.setLoading(message, false);
                break;
            }
        }
    }
}
