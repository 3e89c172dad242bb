/*
 * KeyListener decorator that, for the delete and forward-delete keys, first lets
 * SyncCallback.deleteEmojiSpanAtCursor try to remove an emoji span at the cursor. Every other
 * method, and any key press that call does not handle, goes straight to the wrapped listener.
 */
package emoji.widget;

import app.memory.ApiResult;
import app.sync.SyncCallback;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

public final class EmojiKeyListener implements KeyListener {
    public final KeyListener delegate;
    public final ApiResult state;

    public EmojiKeyListener(KeyListener base) {
        this.state = new ApiResult(17);
        this.delegate = base;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable content, int states) {
        this.delegate.clearMetaKeyState(view, content, states);
    }

    @Override
    public final int getInputType() {
        return this.delegate.getInputType();
    }

    @Override
    public final boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
        boolean isCtrlLeft = false;
        ApiResult delegate = this.state;
        delegate.getClass();
        // 67 is KEYCODE_DEL, 112 is KEYCODE_FORWARD_DEL
        if (keyCode != 67 ? keyCode != 112 ? false : SyncCallback.deleteEmojiSpanAtCursor(text, event, true) : SyncCallback.deleteEmojiSpanAtCursor(text, event, false)) {
            // Once a span has been removed, the meta state is adjusted as it would be after a
            // normal keypress, and the event counts as handled without involving the delegate.
            MetaKeyKeyListener.adjustMetaAfterKeypress(text);
            isCtrlLeft = true;
        }
        if (!isCtrlLeft) {
            KeyListener keyListener = this.delegate;
            // For unhandled keys, the result is whatever the delegate reports.
            if (!(keyListener.onKeyDown(view, text, keyCode, event))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean onKeyOther(View view, Editable keyCode, KeyEvent event) {
        return this.delegate.onKeyOther(view, keyCode, event);
    }

    @Override
    public final boolean onKeyUp(View view, Editable keyCode, int event, KeyEvent event2) {
        return this.delegate.onKeyUp(view, keyCode, event, event2);
    }
}
