// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/**
 * The bar data sets of a BarChart. Each bar is 0.85 x-units wide, centred on its entry's x.
 */
public class BarData extends ChartData<BarDataSet> {

    private static final float BAR_WIDTH = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return BAR_WIDTH;
    }
}
