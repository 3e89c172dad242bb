/*
 * Draws one vertical guide line per entry of items onto the carousel's canvas. For each entry it
 * sets the paint's width from a dimension resource and its color from a weighted blend of two
 * colors, then draws from a top value supplied by the carousel layout manager down to the bottom
 * of its content area.
 */
package carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import colors.ColorMath;

import com.google.android.material.carousel.CarouselLayoutManager;

import recycler.ItemDecorationBase;
import recycler.LayoutManagerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CarouselDebugDecoration extends ItemDecorationBase {
    /**
     * The constructor sets width 5 and magenta, but drawGuideLines replaces the width on every
     * draw.
     */
    public final Paint linePaint = new Paint();
    public final List items = Collections.unmodifiableList(new ArrayList<>());

    public CarouselDebugDecoration() {
        linePaint.setStrokeWidth(5.0F);
        linePaint.setColor(-65281);
    }

    @Override
    public final void drawGuideLines(Canvas canvas, RecyclerView recyclerView) {
        Paint paint = linePaint;
        paint.setStrokeWidth(recyclerView.getResources().getDimension(2131099877));
        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            DebugLine item = (DebugLine) iterator.next();
            item.getClass();
            ThreadLocal colorBuffer = ColorMath.tempBuffer;
            // Blend magenta towards blue with a fixed weight of zero.
            float startWeight = 1.0F - 0.0F;
            float alpha = Color.alpha(-65281) * startWeight + Color.alpha(-16776961) * 0.0F;
            float red = Color.red(-65281) * startWeight + Color.red(-16776961) * 0.0F;
            float green = Color.green(-65281) * startWeight + Color.green(-16776961) * 0.0F;
            float blue = Color.blue(-65281) * startWeight + Color.blue(-16776961) * 0.0F;
            paint.setColor(Color.argb((int) alpha, (int) red, (int) green, (int) blue));
            float top = ((CarouselLayoutManager) recyclerView.getLayoutManager()).I();
            LayoutManagerBase layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
            // The line sits at x = 0 and ends at the layout height minus bottom padding, so it
            // stops above the padding.
            canvas.drawLine(0.0F, top, 0.0F, layoutManager.height - layoutManager.getPaddingBottom(), paint);
        }
    }
}
