// Stand-in for SegmentedControl (not served by any registry here): only the members this app calls,
// written for this project.
package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.view.View;

/**
 * One segment: its view and the data it shows.
 */
public class SegmentViewHolder {

    private final View itemView;
    private final Object segmentData;

    public SegmentViewHolder(View itemView, Object segmentData) {
        this.itemView = itemView;
        this.segmentData = segmentData;
    }

    public View getItemView() {
        return itemView;
    }

    public Object getSegmentData() {
        return segmentData;
    }
}
