package app.lock;

import android.view.View;

/**
 * 执行 Runnable 的点击监听器
 * mode 0：仅在 "menu_button" 防抖通过时执行
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int mode;
    public final Runnable action;
    
    public RunnableClickListener(Runnable action, int mode) {
        this.mode = mode;
        this.action = action;
    }
    
    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                // Mode 0 runs the action only when the "menu_button" debounce lets it through, and
                // otherwise ignores the click. Every other mode always runs the action.
                if (MultiCallback.getInstance().tryAcquireDebounce("menu_button")) {
                    action.run();
                }
                return;
            default:
                action.run();
                return;
        }
    }
}
