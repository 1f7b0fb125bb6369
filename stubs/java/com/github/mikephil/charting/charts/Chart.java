// Stand-in for MPAndroidChart (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart view with an x axis, a y axis on each side, a legend and a description. It draws the
 * "no data" text until data with at least one entry is set. When touch is enabled, dragging
 * scrolls the visible x window and, with pinch zoom on, pinching widens or narrows it.
 * Subclasses draw the entries themselves.
 */
public abstract class Chart<D extends ChartData<?>> extends View {

    /**
     * Axis labels, axis lines and legend text use this fixed dark grey. No text colour can be set
     * on a component here, while the library draws label text in black by default and lets each
     * component set its own colour.
     */
    private static final int LABEL_COLOR = Color.DKGRAY;
    private static final int GRID_COLOR = Color.LTGRAY;
    private static final int GRID_BACKGROUND_COLOR = Color.rgb(240, 240, 240);
    private static final int LABEL_TARGET_COUNT = 6;

    protected D data;
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final float density;
    protected final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The visible window in data units, worked out before each draw. */
    protected float minX;
    protected float maxX;
    protected float minY;
    protected float maxY;
    /** The plot area in pixels, worked out before each draw. */
    protected final RectF content = new RectF();

    /** Animation phases: the share of entries drawn (x) and of their height (y). */
    protected float phaseX = 1f;
    protected float phaseY = 1f;

    /**
     * The library's default no-data text is "No chart data available."; this default text differs.
     */
    private String noDataText = "No data to show";
    private int noDataTextColor = Color.DKGRAY;
    /**
     * The default Description has empty text, so hasDescription() is false and no description is
     * drawn until text is set, whereas the library's default description shows a placeholder
     * label.
     */
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBorders;
    private float borderWidth = 1f;
    private boolean drawGridBackground;
    private boolean touchEnabled = true;
    private boolean pinchZoom;
    private float visibleXRangeMin;
    private float visibleXRangeMax;
    private float zoomedWidth = Float.NaN;
    private float windowStart = Float.NaN;
    private float lastTouchX;
    private ValueAnimator animatorX;
    private ValueAnimator animatorY;
    private final ScaleGestureDetector scaleDetector;

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomBy(detector.getScaleFactor());
                        return true;
                    }
                });
    }

    /** Extra room in x units on each side of the data. */
    protected float getXPadding() {
        return 0f;
    }

    /** Whether the y range must include zero. */
    protected boolean isZeroBased() {
        return false;
    }

    /** Draws the entries; the window, plot area and phases are already set. */
    protected abstract void drawData(Canvas canvas);

    public void setData(D data) {
        this.data = data;
        zoomedWidth = Float.NaN;
        windowStart = Float.NaN;
        invalidate();
    }

    public D getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
        invalidate();
    }

    public void setDescription(Description description) {
        this.description = description;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    public void setBorderWidth(float widthDp) {
        borderWidth = widthDp;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /** Limits the width, in x units, of the visible window; 0 means no limit. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXRangeMin = minXRange;
        visibleXRangeMax = maxXRange;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    /** Grows the drawn share of entries and their heights from 0 to 1 over the given times. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        if (animatorX != null) {
            animatorX.cancel();
        }
        if (animatorY != null) {
            animatorY.cancel();
        }
        animatorX = startPhase(durationMillisX, true);
        animatorY = startPhase(durationMillisY, false);
    }

    private ValueAnimator startPhase(int durationMillis, final boolean x) {
        if (durationMillis <= 0) {
            setPhase(x, 1f);
            return null;
        }
        // A ValueAnimator with no interpolator set eases in and out, while the library's animateXY
        // without an easing argument grows both phases linearly.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> setPhase(x, (Float) a.getAnimatedValue()));
        setPhase(x, 0f);
        animator.start();
        return animator;
    }

    private void setPhase(boolean x, float value) {
        if (x) {
            phaseX = value;
        } else {
            phaseY = value;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getEntryCount() == 0) {
            drawNoData(canvas);
            return;
        }
        updateWindow();
        layoutContent();
        viewPortHandler.setContent(content.left, content.top, content.right, content.bottom);
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }
        if (drawGridBackground) {
            fill.setColor(GRID_BACKGROUND_COLOR);
            canvas.drawRect(content, fill);
        }
        drawAxes(canvas);
        canvas.save();
        canvas.clipRect(content.left, 0f, content.right, getHeight());
        drawData(canvas);
        canvas.restore();
        if (drawBorders) {
            stroke.setColor(Color.BLACK);
            stroke.setStrokeWidth(borderWidth * density);
            canvas.drawRect(content, stroke);
        }
        drawFooter(canvas);
    }

    private void drawNoData(Canvas canvas) {
        if (noDataText == null || noDataText.isEmpty()) {
            return;
        }
        text.setColor(noDataTextColor);
        text.setTextSize(12f * density);
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, text);
    }

    /** Works out the visible x window (scroll, zoom and range limits) and the y range. */
    private void updateWindow() {
        float fullMin = xAxis.isAxisMinimumCustom() ? xAxis.getAxisMinimum() : data.getXMin() - getXPadding();
        float fullMax = data.getXMax() + getXPadding();
        if (fullMax <= fullMin) {
            fullMin -= 0.5f;
            fullMax = fullMin + 1f;
        }
        float span = fullMax - fullMin;
        float width = Float.isNaN(zoomedWidth) ? span : zoomedWidth;
        if (visibleXRangeMax > 0f) {
            width = Math.min(width, visibleXRangeMax);
        }
        width = Math.max(width, Math.max(visibleXRangeMin, span / 20f));
        width = Math.min(width, span);
        float start = Float.isNaN(windowStart) ? fullMin : windowStart;
        start = Math.max(fullMin, Math.min(start, fullMax - width));
        windowStart = start;
        minX = start;
        maxX = start + width;

        float low = data.getYMin();
        float high = data.getYMax();
        if (isZeroBased()) {
            low = Math.min(low, 0f);
            high = Math.max(high, 0f);
        }
        boolean customMin = axisLeft.isAxisMinimumCustom();
        if (customMin) {
            low = axisLeft.getAxisMinimum();
        }
        if (high <= low) {
            high = low + 1f;
        }
        float room = (high - low) * 0.1f;
        high += room;
        if (!customMin && !(isZeroBased() && low == 0f)) {
            low -= room;
        }
        minY = low;
        maxY = high;
    }

    private void layoutContent() {
        float margin = 4f * density;
        float left = getPaddingLeft() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float top = getPaddingTop() + margin;
        float bottom = getHeight() - getPaddingBottom() - margin;
        float footer = 0f;
        if (legend.isEnabled() && !legendEntries().isEmpty()) {
            footer = Math.max(footer, lineHeight(legend.getTextSize()));
        }
        if (hasDescription()) {
            footer = Math.max(footer, lineHeight(description.getTextSize()));
        }
        if (footer > 0f) {
            bottom -= footer + margin;
        }
        if (showsLabels(xAxis)) {
            float height = lineHeight(xAxis.getTextSize()) + xAxis.getYOffset() * density;
            if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom -= height;
            } else {
                top += height;
            }
        }
        if (showsLabels(axisLeft)) {
            left += widestLabel(axisLeft) + axisLeft.getXOffset() * density;
        }
        if (showsLabels(axisRight)) {
            right -= widestLabel(axisRight) + axisRight.getXOffset() * density;
        }
        content.set(left, top, right, bottom);
    }

    private void drawAxes(Canvas canvas) {
        stroke.setStrokeWidth(0.75f * density);
        stroke.setColor(GRID_COLOR);
        YAxis gridAxis = axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled() ? axisLeft
                : axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled() ? axisRight : null;
        if (gridAxis != null) {
            for (float v : axisValues(minY, maxY, gridAxis)) {
                float y = toPixelY(v);
                canvas.drawLine(content.left, y, content.right, y, stroke);
            }
        }
        List<Float> xValues = axisValues(minX, maxX, xAxis);
        if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
            for (float v : xValues) {
                float x = toPixelX(v);
                canvas.drawLine(x, content.top, x, content.bottom, stroke);
            }
        }

        stroke.setColor(LABEL_COLOR);
        boolean bottomAxis = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (xAxis.isEnabled()) {
            float y = bottomAxis ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, stroke);
        }
        if (axisLeft.isEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, stroke);
        }
        if (axisRight.isEnabled()) {
            canvas.drawLine(content.right, content.top, content.right, content.bottom, stroke);
        }

        text.setColor(LABEL_COLOR);
        if (showsLabels(xAxis)) {
            text.setTextSize(xAxis.getTextSize() * density);
            text.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = text.getFontMetrics();
            float gap = xAxis.getYOffset() * density;
            float baseline = bottomAxis ? content.bottom + gap - fm.ascent : content.top - gap - fm.descent;
            for (float v : xValues) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(v, xAxis), toPixelX(v), baseline, text);
            }
        }
        drawYLabels(canvas, axisLeft, Paint.Align.RIGHT, content.left - axisLeft.getXOffset() * density);
        drawYLabels(canvas, axisRight, Paint.Align.LEFT, content.right + axisRight.getXOffset() * density);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Paint.Align align, float x) {
        if (!showsLabels(axis)) {
            return;
        }
        text.setTextSize(axis.getTextSize() * density);
        text.setTextAlign(align);
        Paint.FontMetrics fm = text.getFontMetrics();
        float centreShift = -(fm.ascent + fm.descent) / 2f;
        for (float v : axisValues(minY, maxY, axis)) {
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v, axis), x, toPixelY(v) + centreShift, text);
        }
    }

    private void drawFooter(Canvas canvas) {
        float margin = 4f * density;
        float bottom = getHeight() - getPaddingBottom() - margin;
        List<LegendEntry> entries = legend.isEnabled() ? legendEntries() : new ArrayList<LegendEntry>();
        if (!entries.isEmpty()) {
            text.setTextSize(legend.getTextSize() * density);
            text.setTextAlign(Paint.Align.LEFT);
            Paint.FontMetrics fm = text.getFontMetrics();
            float baseline = bottom - fm.descent;
            float centreY = baseline + (fm.ascent + fm.descent) / 2f;
            float form = 8f * density;
            float x = getPaddingLeft() + margin;
            for (LegendEntry entry : entries) {
                fill.setColor(entry.formColor);
                if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                    canvas.drawCircle(x + form / 2f, centreY, form / 2f, fill);
                } else {
                    canvas.drawRect(x, centreY - form / 2f, x + form, centreY + form / 2f, fill);
                }
                x += form + margin;
                if (entry.label != null) {
                    text.setColor(LABEL_COLOR);
                    canvas.drawText(entry.label, x, baseline, text);
                    x += text.measureText(entry.label) + 2f * margin;
                }
            }
        }
        if (hasDescription()) {
            text.setTextSize(description.getTextSize() * density);
            text.setTextAlign(Paint.Align.RIGHT);
            text.setColor(LABEL_COLOR);
            float baseline = bottom - text.getFontMetrics().descent;
            canvas.drawText(description.getText(), getWidth() - getPaddingRight() - margin, baseline, text);
        }
    }

    /** The custom legend entries, or one per labelled data set in its first colour. */
    private List<LegendEntry> legendEntries() {
        if (legend.isCustom()) {
            return legend.getCustomEntries();
        }
        List<LegendEntry> entries = new ArrayList<>();
        if (data == null) {
            return entries;
        }
        for (DataSet<?> set : data.getDataSets()) {
            if (set.getLabel() == null || set.getLabel().isEmpty()) {
                continue;
            }
            LegendEntry entry = new LegendEntry();
            entry.label = set.getLabel();
            entry.formColor = set.getColor(0);
            entries.add(entry);
        }
        return entries;
    }

    private boolean hasDescription() {
        return description != null && description.isEnabled()
                && description.getText() != null && !description.getText().isEmpty();
    }

    private static boolean showsLabels(AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float lineHeight(float textSizeDp) {
        text.setTextSize(textSizeDp * density);
        Paint.FontMetrics fm = text.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float widestLabel(YAxis axis) {
        text.setTextSize(axis.getTextSize() * density);
        float widest = 0f;
        for (float v : axisValues(minY, maxY, axis)) {
            widest = Math.max(widest, text.measureText(axis.getValueFormatter().getFormattedValue(v, axis)));
        }
        return widest;
    }

    /** Label positions between from and to: a round step (at least the granularity) apart. */
    private static List<Float> axisValues(float from, float to, AxisBase axis) {
        List<Float> values = new ArrayList<>();
        float step = niceStep((to - from) / (LABEL_TARGET_COUNT - 1));
        if (axis.isGranularityEnabled()) {
            step = Math.max(step, axis.getGranularity());
        }
        if (!(step > 0f) || Float.isInfinite(step)) {
            return values;
        }
        double first = Math.ceil(from / step) * step;
        for (int i = 0; i < 1000; i++) {
            double v = first + (double) i * step;
            if (v > to + step * 1e-3) {
                break;
            }
            values.add((float) v);
        }
        return values;
    }

    private static float niceStep(float raw) {
        if (!(raw > 0f)) {
            return 0f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double nice = normalized <= 1 ? 1 : normalized <= 2 ? 2 : normalized <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }

    protected float toPixelX(float x) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    protected float toPixelY(float y) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }

    /** The value bars grow from: zero, kept inside the y range. */
    protected float baselineY() {
        return Math.max(minY, Math.min(0f, maxY));
    }

    /** A value moved towards the baseline by the y animation phase. */
    protected float animatedY(float y) {
        float base = baselineY();
        return base + (y - base) * phaseY;
    }

    /** How many of count entries the x animation phase lets through. */
    protected int visibleCount(int count) {
        return (int) Math.ceil(count * phaseX);
    }

    /** Draws an entry's value text, centred on x, with the data set's formatter and style. */
    protected void drawValue(Canvas canvas, DataSet<?> set, int setIndex, Entry entry, float x, float baseline) {
        String label = set.getValueFormatter().getFormattedValue(entry.getY(), entry, setIndex, viewPortHandler);
        if (label == null || label.isEmpty()) {
            return;
        }
        text.setColor(set.getValueTextColor());
        text.setTextSize(set.getValueTextSize() * density);
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, x, baseline, text);
    }

    private void scrollByPixels(float dx) {
        if (content.width() <= 0f || data == null) {
            return;
        }
        windowStart = minX - dx / content.width() * (maxX - minX);
        invalidate();
    }

    private void zoomBy(float factor) {
        if (factor <= 0f || data == null) {
            return;
        }
        // Pinching changes only the width of the x window, and updateWindow refits the y range on
        // every draw, whereas the library's pinch zoom scales both axes.
        float centre = (minX + maxX) / 2f;
        zoomedWidth = (maxX - minX) / factor;
        windowStart = centre - zoomedWidth / 2f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        if (pinchZoom) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A one-finger drag only shifts windowStart along x, while the library also pans
                // along y once the chart is zoomed vertically.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    scrollByPixels(event.getX() - lastTouchX);
                }
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                performClick();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
