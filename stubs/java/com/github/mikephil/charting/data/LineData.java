// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.data;

import java.util.Arrays;

/**
 * The line data sets of a LineChart.
 */
public class LineData extends ChartData<LineDataSet> {

    public LineData(LineDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }
}
