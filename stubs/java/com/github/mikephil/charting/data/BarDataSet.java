// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Entries drawn as bars, optionally outlined.
 */
public class BarDataSet extends DataSet<BarEntry> {

    /** In dp; 0 draws no outline. */
    private float barBorderWidth;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    public void setBarBorderWidth(float widthDp) {
        barBorderWidth = widthDp;
    }

    public float getBarBorderWidth() {
        return barBorderWidth;
    }
}
