/*
 * Handles the delete key in a row of PIN cells. In an empty cell that has a linked editText, it
 * marks the shared softDeleteFlag and posts a mode-0 ClearTextTask for that cell, then consumes
 * the key. In a non-empty cell, it marks the flag and posts a mode-1 ClearTextTask 100 ms later,
 * and it lets the EditText delete the character itself.
 */
package app.lock.callback;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 删除键监听器 - 检测空格子时跳到上一个格子
 */
public final class BackspaceKeyListener implements View.OnKeyListener {
    public final EditText editText;
    /**
     * One-element array shared with the other PIN listeners and tasks, so they all see the same
     * flag.
     */
    public final boolean[] softDeleteFlag;

    public BackspaceKeyListener(EditText editText, boolean[] softDeleteFlag) {
        this.editText = editText;
        this.softDeleteFlag = softDeleteFlag;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            EditText current = (EditText) v;
            if (current.getText().length() == 0) {
                // With a null editText, an empty cell falls through to return false and nothing is
                // posted.
                if (editText != null) {
                    softDeleteFlag[0] = true;
                    current.post(new ClearTextTask(editText, softDeleteFlag, 0));
                    return true;
                }
            } else {
                softDeleteFlag[0] = true;
                current.postDelayed(new ClearTextTask(current, softDeleteFlag, 1), 100L);
                // Returning false lets the default deletion run before the delayed task.
                return false;
            }
        }
        return false;
    }
}
