// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws each data set as a line through its entries, in entry order, with a circle and the
 * value text on each point. The x range gets 3% of room on each side so that the end points
 * are not cut by the plot's edges.
 */
public class LineChart extends Chart<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXPadding() {
        return data == null ? 0f : (data.getXMax() - data.getXMin()) * 0.03f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<LineDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            int count = visibleCount(set.getEntryCount());
            if (count == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = toPixelX(entry.getX());
                float y = toPixelY(animatedY(entry.getY()));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            stroke.setColor(set.getColor(0));
            stroke.setStrokeWidth(1.5f * density);
            canvas.drawPath(path, stroke);

            float radius = set.isDrawCirclesEnabled() ? set.getCircleRadius() * density : 0f;
            float hole = Math.min(set.getCircleHoleRadius() * density, radius);
            for (int i = 0; i < count; i++) {
                Entry entry = set.getEntryForIndex(i);
                float x = toPixelX(entry.getX());
                float y = toPixelY(animatedY(entry.getY()));
                if (radius > 0f) {
                    fill.setColor(set.getColor(i));
                    canvas.drawCircle(x, y, radius, fill);
                    if (hole > 0f) {
                        fill.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, hole, fill);
                    }
                }
                drawValue(canvas, set, s, entry, x, y - radius - 4f * density);
            }
        }
    }
}
