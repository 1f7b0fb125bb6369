// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Draws each entry as a bar from zero to its value, centred on its x, with the value text at
 * its end. With fit bars on, the x range grows by half a bar on each side so that the first and
 * last bars show whole.
 */
public class BarChart extends Chart<BarData> {

    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    @Override
    protected float getXPadding() {
        return fitBars && data != null ? data.getBarWidth() / 2f : 0f;
    }

    @Override
    protected boolean isZeroBased() {
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2f;
        float base = toPixelY(baselineY());
        List<BarDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            int count = visibleCount(set.getEntryCount());
            for (int i = 0; i < count; i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = toPixelX(entry.getX() - half);
                float right = toPixelX(entry.getX() + half);
                float end = toPixelY(animatedY(entry.getY()));
                float top = Math.min(end, base);
                float bottom = Math.max(end, base);
                fill.setColor(set.getColor(i));
                canvas.drawRect(left, top, right, bottom, fill);
                if (set.getBarBorderWidth() > 0f) {
                    stroke.setColor(Color.BLACK);
                    stroke.setStrokeWidth(set.getBarBorderWidth() * density);
                    canvas.drawRect(left, top, right, bottom, stroke);
                }
                float gap = 4f * density;
                float baseline = entry.getY() >= 0f ? top - gap : bottom + gap + set.getValueTextSize() * density;
                drawValue(canvas, set, s, entry, (left + right) / 2f, baseline);
            }
        }
    }
}
