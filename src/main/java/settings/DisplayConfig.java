/*
 * Reads from a Context's theme one boolean and three color attributes, falling back to false or 0,
 * together with the display density, and keeps them in immutable fields.
 */
package settings;

import android.content.Context;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public final class DisplayConfig {
    /**
     * Math.round(5.1) returns 5, so this constant is 5.
     */
    public static final int ROUND_VALUE = (int) Math.round(5.1d);
    public final boolean enabled;
    public final int minSize;
    public final int maxSize;
    public final int padding;
    public final float density;

    public DisplayConfig(Context context) {
        this.enabled = MaterialAttributes.resolveBoolean(context, 2130903446, false);
        this.minSize = MaterialColors.getColor(context, 2130903445, 0);
        this.maxSize = MaterialColors.getColor(context, 2130903444, 0);
        this.padding = MaterialColors.getColor(context, 2130903322, 0);
        this.density = context.getResources().getDisplayMetrics().density;
    }
}
