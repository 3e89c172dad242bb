/*
 * Shows the outcome of a remote unlock command on the TestRemoteUnlockActivity held as the
 * MultiCallback's target. Kind 0 prints the failure text with the message, and any other kind
 * prints the success text. It changes views, so it needs to run on the UI thread.
 */
package app.lock;

import com.telrirel.bledemo.ui.TestRemoteUnlockActivity;

public final class UnlockResultTask implements Runnable {
    public final int kind;
    public final MultiCallback owner;
    public final String message;

    public UnlockResultTask(MultiCallback owner, String message, int i) {
        kind = i;
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                TestRemoteUnlockActivity unlockActivity = (TestRemoteUnlockActivity) owner.target;
                unlockActivity.resultText.setText("开锁指令发送失败: " + message);
                // Both outcomes re-enable the unlock button so another command can be sent.
                unlockActivity.unlockButton.setEnabled(true);
                break;
            }
            default: {
                TestRemoteUnlockActivity unlockActivity = (TestRemoteUnlockActivity) owner.target;
                unlockActivity.resultText.setText("开锁指令发送成功: " + message);
                unlockActivity.unlockButton.setEnabled(true);
                break;
            }
        }
    }
}
