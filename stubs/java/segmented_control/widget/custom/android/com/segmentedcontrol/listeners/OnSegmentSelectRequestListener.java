// Stand-in for SegmentedControl (not served by any registry here): only the members this app calls,
// written for this project.
package segmented_control.widget.custom.android.com.segmentedcontrol.listeners;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

/**
 * Asked before a tapped segment is selected; returning false leaves the selection as it is.
 */
public interface OnSegmentSelectRequestListener {

    boolean onSegmentSelectRequest(SegmentViewHolder segmentViewHolder);
}
