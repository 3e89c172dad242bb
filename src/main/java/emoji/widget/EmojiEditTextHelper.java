/*
 * Forwards filter and state calls to an EmojiTextViewHelper, but only when the emoji compat
 * singleton j_2.j has been set. Without it, A returns the filters unchanged and X does nothing.
 */
package emoji.widget;

import android.support.v4.media.session.a_2;
import android.text.InputFilter;
import android.widget.TextView;

public final class EmojiEditTextHelper extends a_2 {
    public final EmojiTextViewHelper helper;

    public EmojiEditTextHelper(TextView view) {
        this.helper = new EmojiTextViewHelper(view);
    }

    @Override
    public final InputFilter[] A(InputFilter[] filters) {
        if (!(androidx.emoji2.text.j_2.j != null)) {
            return filters;
        }
        return this.helper.A(filters);
    }

    @Override
    public final void X(boolean available) {
        if (!(androidx.emoji2.text.j_2.j != null)) {
            return;
        }
        this.helper.X(available);
    }

    @Override
    public final void Y(boolean available) {
        if (!(androidx.emoji2.text.j_2.j != null)) {
            // Without an instance, the enabled flag is still stored on the helper, but its filters
            // and transformation method are not touched.
            this.helper.enabled = available;
            return;
        }
        this.helper.Y(available);
    }
}
