/*
 * On finger lift or gesture cancel, removes the ClickRepeater task from the handler's queue; other
 * touch actions leave it queued.
 */
package app.lock.callback;

import app.foreground.ClickRepeater;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public final class TouchCancelListener implements View.OnTouchListener {
    public final Handler handler;
    public final ClickRepeater task;

    public TouchCancelListener(Handler handler, ClickRepeater task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.handler.removeCallbacks(this.task);
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
