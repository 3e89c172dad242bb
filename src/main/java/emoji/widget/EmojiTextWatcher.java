/*
 * TextWatcher that runs emoji processing on text typed into an EditText. On each change it checks
 * edit mode, its enabled flag, the compat singleton, that the text did not shrink, and that the
 * content is Spannable. It then acts on the compat load state: state 1 processes the changed range
 * at once, while states 0 and 3 register an EmojiSpanInputHelper with the compat instance.
 * reprocessEditText reprocesses the whole text once the state is 1 and keeps the selection.
 */
package emoji.widget;

import androidx.emoji2.text.j_2;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Objects;

public final class EmojiTextWatcher implements TextWatcher {
    public final EditText editText;
    public boolean enabled;
    public EmojiSpanInputHelper emojiHelper;

    public EmojiTextWatcher(EditText editView) {
        this.editText = editView;
        this.enabled = true;
    }

    /**
     * Returns unless the state is 1 and the view is attached. The selection ends are saved before
     * processing and restored afterwards; a negative end means that end is absent, so only the
     * ends that are present are restored.
     */
    public static void reprocessEditText(EditText editText, int loadState) {
        if (loadState != 1) {
            return;
        } else if (editText == null || !editText.isAttachedToWindow()) {
            return;
        }
        Editable content = editText.getEditableText();
        int startIndex = Selection.getSelectionStart(content);
        int endIndex = Selection.getSelectionEnd(content);
        j_2 compat = j_2.a();
        Objects.requireNonNull(compat);
        // A null Editable is processed with a length of 0.
        int contentLength = content == null ? 0 : content.length();
        compat.e(content, 0, contentLength);
        if (startIndex >= 0 && endIndex >= 0) {
            Selection.setSelection(content, startIndex, endIndex);
        } else if (startIndex >= 0) {
            Selection.setSelection(content, startIndex);
        } else if (endIndex >= 0) {
            Selection.setSelection(content, endIndex);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        EditText editView = this.editText;
        // The check before <= count lets through only changes that do not shorten the text, so
        // pure deletions are skipped.
        if (!editView.isInEditMode() && this.enabled && (androidx.emoji2.text.j_2.j != null) && before <= count && (s instanceof Spannable)) {
            int loadState = j_2.a().b();
            Spannable contentSpannable;
            switch (loadState) {
                case 0:
                case 3:
                    j_2 emojiCompat = j_2.a();
                    EmojiSpanInputHelper cursorWatcher;
                    // The helper is created once, on first need, and reused for later
                    // registrations.
                    if (this.emojiHelper == null) {
                        this.emojiHelper = new EmojiSpanInputHelper(editText);
                    }
                    cursorWatcher = this.emojiHelper;
                    emojiCompat.f(cursorWatcher);
                    break;
                case 1:
                    contentSpannable = (Spannable) s;
                    // Processes the inserted range from start to start + count; for example,
                    // typing 2 characters at index 5 covers 5 to 7.
                    j_2.a().e(contentSpannable, start, count + start);
                    break;
                default:
                    break;
            }
        }
    }
}
