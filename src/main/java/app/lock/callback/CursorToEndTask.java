/*
 * Runnable that puts an EditText's caret after its last character, as setSelection(length). Both
 * modes do exactly the same thing, for example "1234" gives selection 4 and empty text gives 0.
 */
package app.lock.callback;

import android.widget.EditText;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.ScanActivity;

/**
 * 把 EditText 的光标移到文本末尾。
 */
public final class CursorToEndTask implements Runnable {

    public final int mode;
    public final EditText editText;
    public CursorToEndTask(EditText editText, int mode) {
        this.mode = mode;
        this.editText = editText;

    }
    @Override
    public final void run() {
        // Mode only picks which branch runs; the two branches have the same effect.
        switch (mode) {
            case 0: {
                int s = DeviceConfigActivity.DEFAULT_STATE;
                editText.setSelection(editText.getText().length());
                break;
            }
            default: {
                int s = ScanActivity.DEFAULT_VALUE;
                editText.setSelection(editText.getText().length());
                break;
            }
        }
    }
}
