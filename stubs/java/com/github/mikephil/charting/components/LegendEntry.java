// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.components;

/**
 * One legend item: a coloured form and its label.
 */
public class LegendEntry {

    public String label;
    public int formColor;

    public LegendEntry() {
    }
}
