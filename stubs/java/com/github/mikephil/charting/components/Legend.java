// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The row of coloured forms and labels under the chart: one per data set, or the custom entries
 * when set.
 */
public class Legend extends ComponentBase {

    public enum LegendForm {
        SQUARE, CIRCLE
    }

    private LegendForm form = LegendForm.SQUARE;
    private List<LegendEntry> customEntries;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public LegendForm getForm() {
        return form;
    }

    public void setCustom(LegendEntry[] entries) {
        customEntries = new ArrayList<>(Arrays.asList(entries));
    }

    public boolean isCustom() {
        return customEntries != null;
    }

    public List<LegendEntry> getCustomEntries() {
        return customEntries == null ? Collections.<LegendEntry>emptyList()
                : Collections.unmodifiableList(customEntries);
    }
}
