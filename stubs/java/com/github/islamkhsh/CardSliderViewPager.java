// Stand-in for CardSlider (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.islamkhsh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list of full-width pages that snaps to one page at a time. A CardSliderIndicator
 * placed in the same parent layout follows the current page (the layout attribute that links
 * them elsewhere is not available here).
 */
public class CardSliderViewPager extends RecyclerView {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private int currentItem;
    private CardSliderIndicator indicator;

    public CardSliderViewPager(Context context) {
        this(context, null);
    }

    public CardSliderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    View snapped = snapHelper.findSnapView(getLayoutManager());
                    if (snapped != null) {
                        setCurrent(getChildAdapterPosition(snapped));
                    }
                }
            }
        });
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        setCurrent(0);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        setCurrent(position);
    }

    /** The page shown (0 when there are no pages). */
    public int getCurrentItem() {
        return currentItem;
    }

    int getPageCount() {
        return getAdapter() == null ? 0 : getAdapter().getItemCount();
    }

    private void setCurrent(int position) {
        if (position == NO_POSITION) {
            return;
        }
        currentItem = Math.max(0, Math.min(position, getPageCount() - 1));
        if (indicator != null) {
            indicator.onPagesChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        if (indicator == null && parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof CardSliderIndicator && ((CardSliderIndicator) child).getPager() == null) {
                    indicator = (CardSliderIndicator) child;
                    indicator.setPager(this);
                    break;
                }
            }
        }
    }
}
