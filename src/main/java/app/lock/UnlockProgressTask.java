package app.lock;

import android.widget.Toast;

import state.MemoryLevels;

public final class UnlockProgressTask implements Runnable {
    public final int mode;
    public final int current;
    public final UnlockAllManager manager;
    public final int total;

    public UnlockProgressTask(UnlockAllManager manager, int current, int total, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.current = current;
        this.total = total;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                String format = String.format("开锁中 %d/%d (成功: %d)", Integer.valueOf(this.current), this.manager.total, Integer.valueOf(this.total));
                Toast toast = this.manager.toast;
                if (toast != null) {
                    toast.cancel();
                }
                UnlockAllManager unlockManager = this.manager;
                unlockManager.toast = Toast.makeText(unlockManager.activity, format, 0);
                unlockManager.toast.show();
                return;
            default:
                UnlockAllManager unlockManager2 = this.manager;
                long currentTimeMillis = System.currentTimeMillis();
                // Throttle progress toasts to one per second, always showing the last step
                if (currentTimeMillis - unlockManager2.startTime >= 1000 || this.current >= this.total) {
                    unlockManager2.startTime = currentTimeMillis;
                    int value = MemoryLevels.indexOf(unlockManager2.progress.getState().phase);
                    String str = value != 1
                            ? value != 2
                            ? value != 3 ? String.format("进度 %d/%d", Integer.valueOf(this.current), Integer.valueOf(this.total))
                            : String.format("完成：成功 %d/%d", Integer.valueOf(0), Integer.valueOf(this.total))
                            : String.format("开锁中 %d/%d (成功: %d)", Integer.valueOf(this.current),
                                    Integer.valueOf(this.total), Integer.valueOf(0))
                            : String.format("扫描中 %d/%d", Integer.valueOf(0), Integer.valueOf(this.total));
                    Toast toast2 = unlockManager2.toast;
                    if (toast2 != null) {
                        toast2.cancel();
                    }
                    unlockManager2.toast = Toast.makeText(unlockManager2.activity, str, 0);
                    unlockManager2.toast.show();
                    return;
                }
                return;
        }
    }
}
