// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.components;

/**
 * A vertical axis; a chart has one on each side of the plot.
 */
public class YAxis extends AxisBase {
}
