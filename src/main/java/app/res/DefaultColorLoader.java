package app.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

/**
 * The framework's own lookup, used when a colour state list could not be inflated.
 */
public final class DefaultColorLoader {
    private DefaultColorLoader() {
    }

    public static ColorStateList loadDefault(Resources resources, int id, Resources.Theme theme) {
        return resources.getColorStateList(id, theme);
    }
}
