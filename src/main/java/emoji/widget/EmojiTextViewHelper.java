/*
 * Keeps a TextView's emoji handling in step with an enabled flag. When enabled, A appends this
 * helper's own EmojiInputFilter and the transformation method is wrapped in an
 * EmojiTransformationMethod. When disabled, every EmojiInputFilter is stripped and the wrapper is
 * removed. Y sets the flag and reapplies both the filters and the transformation method, while X
 * reapplies only the transformation method, and only when passed true.
 */
package emoji.widget;

import android.support.v4.media.session.a_2;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class EmojiTextViewHelper extends a_2 {
    public final EmojiInputFilter filter;
    public final TextView textView;
    public boolean enabled;

    public EmojiTextViewHelper(TextView textView) {
        this.textView = textView;
        this.enabled = true;
        this.filter = new EmojiInputFilter(textView);
    }

    @Override
    public final InputFilter[] A(InputFilter[] inputFilters) {
        int n = 0;
        // When disabled, the indexes of every EmojiInputFilter (any instance, not only
        // this.filter) are collected and the other filters are copied in order. For example, [a,
        // emoji, b] gives the key {1} and the output [a, b]. With no match, the same array is
        // returned.
        if (!this.enabled) {
            SparseArray result = new SparseArray(1);
            int i = 0;
            while (i < inputFilters.length) {
                if (inputFilters[i] instanceof EmojiInputFilter) {
                    result.put(i, inputFilters[i]);
                }
                i += 1;
            }
            if (result.size() == 0) {
                return inputFilters;
            }
            InputFilter[] output = new InputFilter[inputFilters.length - result.size()];
            i = 0;
            while (n < inputFilters.length) {
                if (result.indexOfKey(n) < 0) {
                    output[i] = inputFilters[n];
                    i += 1;
                }
                n += 1;
            }
            return output;
        }
        // When enabled, only this helper's own filter counts. If it is already present the array
        // is returned as is; otherwise a copy with it appended is returned, so [a, b] becomes [a,
        // b, filter].
        n = inputFilters.length;
        int i = 0;
        while (i < n) {
            if (inputFilters[i] == this.filter) {
                return inputFilters;
            }
            i += 1;
        }
        InputFilter[] output = new InputFilter[inputFilters.length + 1];
        System.arraycopy(inputFilters, 0, output, 0, n);
        output[n] = this.filter;
        return output;
    }

    @Override
    public final void X(boolean allCaps) {
        if (allCaps) {
            updateTransformationMethod();
        }
    }

    @Override
    public final void Y(boolean enabled) {
        this.enabled = enabled;
        updateTransformationMethod();
        TextView tv = this.textView;
        // The view's filters are passed back through A so they match the new flag.
        tv.setFilters(A(tv.getFilters()));
    }

    public final void updateTransformationMethod() {
        TextView tv = this.textView;
        TransformationMethod method = tv.getTransformationMethod();
        if (this.enabled) {
            // Password transformations are never wrapped, and an existing emoji wrapper is not
            // wrapped a second time.
            if (!(method instanceof EmojiTransformationMethod) && !(method instanceof PasswordTransformationMethod)) {
                method = new EmojiTransformationMethod(method);
            }
        } else if (method instanceof EmojiTransformationMethod) {
            method = ((EmojiTransformationMethod) method).original;
        }
        tv.setTransformationMethod(method);
    }
}
