/*
 * On finger lift, posts a CursorToEndTask with this listener's mode for the touched EditText. It
 * returns false so the EditText still handles the touch normally. Because the task is posted, it
 * runs after the view has handled the event.
 */
package app.lock.callback;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

// EditText触摸监听器
public final class EditTextTouchListener implements View.OnTouchListener {

    public final int mode;

    public EditTextTouchListener(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (mode) {
            case 0:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText et = (EditText) view;
                    // The view is cast to EditText, so this listener must only be attached to
                    // EditText views.
                    et.post(new CursorToEndTask(et, 0));
                }
                return false;
            default:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText et = (EditText) view;
                    et.post(new CursorToEndTask(et, 1));
                }
                return false;
        }
    }
}
