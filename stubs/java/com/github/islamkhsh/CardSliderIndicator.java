// Stand-in for CardSlider (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.islamkhsh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of its CardSliderViewPager, the current page's dot filled in the
 * theme's accent colour.
 */
public class CardSliderIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private final int selectedColor;
    private CardSliderViewPager pager;

    public CardSliderIndicator(Context context) {
        this(context, null);
    }

    /**
     * Apart from passing attrs to super, this stub reads no layout attributes and draws plain
     * circles; the real CardSliderIndicator takes defaultIndicator, selectedIndicator and
     * indicatorsToShow from the layout.
     */
    public CardSliderIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 8f * getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        selectedColor = a.getColor(0, Color.DKGRAY);
        a.recycle();
    }

    CardSliderViewPager getPager() {
        return pager;
    }

    void setPager(CardSliderViewPager pager) {
        this.pager = pager;
        onPagesChanged();
    }

    void onPagesChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = pager == null ? 0 : pager.getPageCount();
        int width = (int) Math.ceil(count * dotSize * 2f) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotSize * 2f) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pager == null ? 0 : pager.getPageCount();
        if (count == 0) {
            return;
        }
        float step = dotSize * 2f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * step) / 2f;
        float centreY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            boolean current = i == pager.getCurrentItem();
            paint.setColor(current ? selectedColor : Color.LTGRAY);
            float radius = current ? dotSize / 2f : dotSize * 0.4f;
            canvas.drawCircle(left + i * step + step / 2f, centreY, radius, paint);
        }
    }
}
