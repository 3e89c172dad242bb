/*
 * A typeface callback with two kinds. Kind 0 targets a Chip: when M delivers a typeface, it
 * re-applies the chip's text and requests layout and a redraw. Any other kind targets an i_2
 * holder, sets its d flag and calls a() on the object in e if one is present. L does this every
 * time, while M does it only when z is false.
 */
package app.ui.chip;

import I2.l_2;

import Z0.h_2;
import Z0.i_2;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

public final class ChipTypefaceCallback extends l_2 {
    public final int kind;
    public final Object target;

    public ChipTypefaceCallback(int i, Object obj) {
        super(0);
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void M(Typeface typeface, boolean z) {
        if (this.kind != 0) {
            if (!z) {
                i_2 holder = (i_2) target;
                holder.d = true;
                h_2 listener = (h_2) holder.e.get();
                if (listener != null) {
                    listener.a();
                    return;
                }
                return;
            }
            return;
        }
        Chip chip = (Chip) target;
        ChipDrawable chipDrawable = chip.e;
        // The text is the drawable's E_3 when its C0 flag is set, else the chip's current text;
        // setting it again, with requestLayout and invalidate, makes the chip re-measure and
        // redraw.
        chip.setText(chipDrawable.C0 ? chipDrawable.E_3 : chip.getText());
        chip.requestLayout();
        chip.invalidate();
    }

    @Override
    public final void L(int reason) {
        if (kind != 0) {
            i_2 holder = (i_2) target;
            holder.d = true;
            h_2 listener = (h_2) holder.e.get();
            if (listener != null) {
                listener.a();
            }
        }
    }
}
