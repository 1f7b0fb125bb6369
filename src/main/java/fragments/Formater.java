/*
 * Formats chart values for MPAndroidChart with one decimal place and thousands grouping, using a
 * single DecimalFormat that is built once.
 */
package fragments;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class Formater implements IValueFormatter {

    private DecimalFormat mFormat;


    public Formater() {
        mFormat = new DecimalFormat("###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                    ViewPortHandler viewPortHandler) {
        // In a locale using commas and points, 1234.56f gives "1,234.6" and 0.04f gives "0.0".
        return mFormat.format(value);
    }
}
