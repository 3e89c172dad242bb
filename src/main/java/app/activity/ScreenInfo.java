package app.activity;

import java.util.Locale;

/**
 * 屏幕信息
 */
public final class ScreenInfo {
    public final int width;
    public final int height;
    public final int widthDp;
    public final int heightDp;
    public final float density;
    public final int densityDpi;
    public final String sizeCategory;

    public ScreenInfo(int width, int height, int widthDp, int heightDp, float density, int densityDpi, String sizeCategory) {
        this.width = width;
        this.height = height;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.density = density;
        this.densityDpi = densityDpi;
        this.sizeCategory = sizeCategory;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%dx%d px (%dx%d dp), 密度: %.1f (%d dpi), 尺寸: %s",
                width, height, widthDp, heightDp, density, densityDpi, sizeCategory);
    }
}
