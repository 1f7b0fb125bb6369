/*
 * Formats chart Y-axis values with grouping and one decimal, for example 1500 becomes "1,500.0"
 * with English symbols.
 */
package fragments;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

class YAxisValueFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        DecimalFormat formatter = new DecimalFormat("###,###,##0.0");

        return formatter.format(value);
    }
}
