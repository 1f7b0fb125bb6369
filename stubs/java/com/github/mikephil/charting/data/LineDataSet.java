// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Entries joined by a line, with an optional circle (and hole) on each point.
 */
public class LineDataSet extends DataSet<Entry> {

    private boolean drawCircles = true;
    /** In dp. */
    private float circleRadius = 4f;
    /** In dp. */
    private float circleHoleRadius = 2f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public void setCircleRadius(float radiusDp) {
        circleRadius = radiusDp;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public void setCircleHoleRadius(float radiusDp) {
        circleHoleRadius = radiusDp;
    }

    public float getCircleHoleRadius() {
        return circleHoleRadius;
    }
}
