/*
 * Long-press listener for the plus and minus buttons. It runs the step action once straight away,
 * then posts the ClickRepeater to the given Handler with a 300 ms delay. Stopping the repeat is
 * handled outside this class.
 */
package app.lock.callback;

import android.os.Handler;
import android.view.View;

import app.foreground.ClickRepeater;

import com.telrirel.bledemo.DeviceConfigActivity;

/**
 * 长按加/减支持：
 * 长按时先执行一次动作，300ms 后开始重复任务
 */
public final class LongPressRepeater implements View.OnLongClickListener {

    public final Runnable action;      // 长按要执行的动作（只执行一次）
    public final Handler handler;      // 用于延迟执行重复任务
    /**
     * Posted to the same handler on every long press, so the handler and the repeater must belong
     * together.
     */
    public final ClickRepeater repeatTask; // 定时执行的重复任务

    public LongPressRepeater(Runnable action, Handler handler, ClickRepeater repeatTask) {
        this.action = action;
        this.handler = handler;
        this.repeatTask = repeatTask;
    }

    @Override
    public final boolean onLongClick(View v) {
        int s = DeviceConfigActivity.DEFAULT_STATE;
        // 先执行一次按键动作，给出即时反馈
        action.run();

        // 300ms 后开始重复任务
        handler.postDelayed(repeatTask, 300);
        // Returning true tells Android the long click was consumed, so no normal click is
        // delivered as well.
        return true;
    }
}
