/*
 * Runnable that either empties an EditText and focuses it, or moves its caret to the end, and then
 * releases a shared boolean flag. The args array is shared with whoever created the task. Mode 0
 * passes it to a FlagResetTask 50 ms later. Any other mode clears args[0] directly.
 */
package app.lock.callback;

import android.widget.EditText;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * mode 0：清空输入框、光标置于开头并请求焦点，50ms 后复位标志；
 * 其他：光标移到文本末尾并把 args[0] 置为 false。
 */
public final class ClearTextTask implements Runnable {

    /**
     * Only 0 is treated specially; every other value takes the caret-to-end branch.
     */
    public final int mode;
    public final EditText editText;
    /**
     * Flag array shared with the caller; the default branch writes args[0], so it needs at least
     * one element.
     */
    public final boolean[] args;
    

    public ClearTextTask(EditText editText, boolean[] args, int mode) {
        this.mode = mode;
        this.editText = editText;
        this.args = args;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                try {
                    //清空输入框
                    editText.setText("");
                    //光标置于开头
                    editText.setSelection(0);
                    //请求焦点
                    editText.requestFocus();
                } catch (Exception e) {
                } finally {
                    // Scheduled in finally, so the follow-up still runs when setText, setSelection
                    // or requestFocus throws; the exception itself is dropped.
                    editText.postDelayed(new FlagResetTask(args, 0), 50);
                }
                break;
            }
            default: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                try {
                    //计算并设置光标位置到文本长度
                    int textLength = editText.getText().length();
                    // For "abc" the caret goes to 3; for empty text both branches give 0.
                    if (textLength == 0) {
                        editText.setSelection(0);
                    } else {
                        editText.setSelection(textLength);
                    }
                } catch (Exception e) {
                } finally {
                    // Cleared in finally, so the flag is released even if getText or setSelection
                    // fails.
                    args[0] = false;
                }
                break;
            }
        }
    }

}
