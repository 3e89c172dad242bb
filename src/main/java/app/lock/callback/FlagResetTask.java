/*
 * Clears the first element of a shared one-element flag array, in every mode. It is posted with a
 * delay by PinCellFocusTask.
 */
package app.lock.callback;

// 标志重置任务
public final class FlagResetTask implements Runnable {

    public final int mode;
    public final boolean[] flags;

    public FlagResetTask(boolean[] flags, int mode) {
        this.mode = mode;
        this.flags = flags;
    }

    @Override
    public void run() {
        boolean[] flag = flags;
        switch (mode) {
            case 0:
                flag[0] = false;
                break;
            default:
                flag[0] = false;
                break;
        }
    }
}
