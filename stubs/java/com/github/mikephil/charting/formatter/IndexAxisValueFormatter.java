// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.util.Collection;

/**
 * Labels x value i with the i-th of the given texts (rounded to the nearest index); values
 * outside the list get an empty label. The texts are copied when constructed.
 */
public class IndexAxisValueFormatter implements IAxisValueFormatter {

    private final String[] labels;

    public IndexAxisValueFormatter(Collection<String> labels) {
        this.labels = labels.toArray(new String[0]);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        int index = Math.round(value);
        if (index < 0 || index >= labels.length) {
            return "";
        }
        return labels[index];
    }
}
