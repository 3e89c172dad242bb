/*
 * Wraps an EditText's InputConnection so that each delete request goes first to
 * ObjectPool.deleteEmojiSpans, which may handle it entirely. Only when that call returns false is
 * the request passed to the wrapped connection. When emoji compat is set up and reports load state
 * 1, the constructor also writes into the EditorInfo extras the metadata version and a replaceAll
 * flag of false.
 */
package emoji.widget;

import app.util2.ObjectPool;
import data.BufferTable;
import widget.SecondaryBoundView;

import androidx.emoji2.text.f_2;
import androidx.emoji2.text.j_2;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.nio.ByteBuffer;

public final class EmojiInputConnection extends InputConnectionWrapper {
    public final EditText editText;
    public final ObjectPool state;

    public EmojiInputConnection(EditText tv, InputConnection base, EditorInfo out) {
        // Passing false makes the wrapper non-mutable, so its target cannot be replaced later.
        super(base, false);
        this.state = new ObjectPool(16);
        this.editText = tv;
        if (androidx.emoji2.text.j_2.j != null) {
            j_2 emojiCompat = j_2.a();
            if (emojiCompat.b() == 1 && out != null) {
                // Extras are created when absent so that the puts below do not hit null.
                if (out.extras == null) {
                    out.extras = new Bundle();
                }
                f_2 metadataHolder = emojiCompat.e;
                metadataHolder.getClass();
                BufferTable metadataList = (SecondaryBoundView) metadataHolder.c.b;
                // A zero offset yields version 0; otherwise the int is read at offset + position
                // in the metadata buffer.
                int offset = metadataList.offset(4);
                out.extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion", offset != 0 ? ((ByteBuffer) metadataList.buffer).getInt(offset + metadataList.position) : 0);
                metadataHolder.a.getClass();
                out.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
            }
        }
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        ObjectPool objectpool = this.state;
        Editable editable = this.editText.getEditableText();
        objectpool.getClass();
        // False is passed here and true in the code-point variant, matching which of the two
        // InputConnection delete methods was called.
        if (ObjectPool.deleteEmojiSpans(this, editable, beforeLength, afterLength, false)) {
            return true;
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        ObjectPool objectpool = this.state;
        Editable editable = this.editText.getEditableText();
        objectpool.getClass();
        if (ObjectPool.deleteEmojiSpans(this, editable, beforeLength, afterLength, true)) {
            return true;
        }
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }
}
