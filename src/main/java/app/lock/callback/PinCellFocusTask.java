/*
 * Manages the PIN cells after a delete. Mode 0 clears the given cell, puts the cursor at its start
 * and focuses it. It then clears the shared flag after a 50 ms FlagResetTask, or at once if the
 * dialog has closed or an exception occurs. Other modes keep the cursor at 0 in an empty cell and
 * clear the flag, with a finally block so the flag ends false on every path.
 */
package app.lock.callback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.widget.EditText;

// 输入框焦点管理任务
public final class PinCellFocusTask implements Runnable {

    public final int mode; // 0=焦点跳转, 1=删除后处理
    public final AlertDialog dialog;
    public final EditText text;
    public final boolean[] flags;

    public PinCellFocusTask(AlertDialog dialog, EditText text, boolean[] flags, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.text = text;
        this.flags = flags;
    }

    @Override
    public void run() {
        boolean[] flag = flags;
        Dialog dlg = dialog;
        EditText editText = text;
        switch (mode) {
            case 0:
                try {
                    if (dlg.isShowing() && editText != null) {
                        editText.setText("");
                        editText.setSelection(0);
                        editText.requestFocus();
                        // The flag stays true for 50 ms after the cell is cleared. Code that
                        // checks it during that window still sees a deletion in progress.
                        editText.postDelayed(new FlagResetTask(flag, 1), 50L);
                    } else {
                        flag[0] = false;
                    }
                } catch (Exception e) {
                    Log.e("ScanActivity", "跳转上一个格子异常", e);
                    flag[0] = false;
                }
                break;
            default:
                try {
                    // Nothing is touched when the dialog is gone, but the finally block still
                    // clears the flag.
                    if (dlg != null && dlg.isShowing()) {
                        if (editText.getText().length() == 0) {
                            editText.setSelection(0);
                        }
                        flag[0] = false;
                    }
                } catch (Exception e) {
                    Log.e("ScanActivity", "删除后处理异常", e);
                    flag[0] = false;
                } finally {
                    flag[0] = false;
                }
                break;
        }
    }
}
