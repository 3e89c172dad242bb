/*
 * Runnable posted with a delay that does one of two jobs chosen by kind: kind 0 retries a battery
 * upload for a lock MAC, kind 1 forwards an event code and payload to a CommandHandler's listener.
 */
package app.device2;

import app.command.CommandHandler;

import java.io.Serializable;

/**
 * 延迟执行的任务：电量上传重试或事件分发
 */
public final class RetryTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;
    public final Serializable payload;

    public RetryTask(LockStatusViewModel vm, String lockMac, int battery, int retryCount) {
        this.kind = 0;
        this.target = vm; this.payload = lockMac; this.value = battery;
    }

    public RetryTask(CommandHandler handler, int eventCode, Serializable payload) {
        this.kind = 1;
        this.target = handler; this.value = eventCode; this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                LockStatusViewModel vm = (LockStatusViewModel) target;
                Integer currentBattery = vm.retryBattery.get((String) payload);
                // Re-uploads only while the pending retry value for this MAC still equals this
                // task's battery, so a cleared or newer value cancels it.
                if (currentBattery != null && currentBattery.equals(value)) {
                    vm.uploadBattery(value, (String) payload);
                }
                break;
            }
            default: {
                CommandHandler h = (CommandHandler) target;
                h.listener.onEvent(value, payload);
                break;
            }
        }
    }
}
