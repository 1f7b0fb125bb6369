// Stand-in for SegmentedControl (not served by any registry here): only the members this app calls,
// written for this project.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectRequestListener;

/**
 * A row of segments, one clickable TextView each, at most one selected. Tapping a segment asks
 * the listener and selects the segment if it agrees (or if there is no listener). Segments come
 * from addSegments; until that is called the control shows "Oui" and "Non" (the segment list
 * cannot come from layout attributes here).
 */
public class SegmentedControl extends LinearLayout {

    private static final List<String> DEFAULT_SEGMENTS = Arrays.asList("Oui", "Non");

    private final List<SegmentViewHolder> segments = new ArrayList<>();
    private final int accentColor;
    private final float density;
    private boolean showingDefaults;
    private int selected = -1;
    private OnSegmentSelectRequestListener listener;

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        accentColor = a.getColor(0, Color.rgb(0, 121, 107));
        a.recycle();
        addSegments(DEFAULT_SEGMENTS);
        showingDefaults = true;
    }

    public void setOnSegmentSelectRequestListener(OnSegmentSelectRequestListener listener) {
        this.listener = listener;
    }

    /** Appends one segment per item; the first call replaces the default "Oui"/"Non". */
    public void addSegments(List<?> segmentData) {
        if (showingDefaults) {
            showingDefaults = false;
            segments.clear();
            removeAllViews();
            selected = -1;
        }
        for (Object data : segmentData) {
            addSegment(data);
        }
    }

    private void addSegment(Object data) {
        TextView view = new TextView(getContext());
        int padding = (int) (8 * density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(String.valueOf(data));
        view.setClickable(true);
        final SegmentViewHolder holder = new SegmentViewHolder(view, data);
        segments.add(holder);
        view.setOnClickListener(v -> {
            if (listener == null || listener.onSegmentSelectRequest(holder)) {
                select(segments.indexOf(holder));
            }
        });
        addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        style(view, false);
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < segments.size(); i++) {
            style((TextView) segments.get(i).getItemView(), i == selected);
        }
    }

    private void style(TextView view, boolean isSelected) {
        GradientDrawable background = new GradientDrawable();
        background.setStroke(Math.max(1, (int) density), accentColor);
        background.setColor(isSelected ? accentColor : Color.TRANSPARENT);
        view.setBackground(background);
        view.setTextColor(isSelected ? Color.WHITE : accentColor);
        view.setSelected(isSelected);
    }
}
