// Stand-in for CardSlider (not served by any registry here): only the members this app calls,
// written for this project.
package com.github.islamkhsh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * One page per item: each page inflates getItemContentLayout(position) and hands the inflated
 * view to bindView. The item list is kept by reference.
 */
public abstract class CardSliderAdapter<T> extends RecyclerView.Adapter<CardSliderAdapter.PageHolder> {

    private final ArrayList<T> items;

    public CardSliderAdapter(ArrayList<T> items) {
        this.items = items;
    }

    public abstract int getItemContentLayout(int position);

    public abstract void bindView(int position, View view, T item);

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /** The page's layout id, so that pages are only recycled into pages of the same layout. */
    @Override
    public int getItemViewType(int position) {
        return getItemContentLayout(position);
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View content = LayoutInflater.from(parent.getContext()).inflate(viewType, page, false);
        page.addView(content);
        return new PageHolder(page, content);
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        bindView(position, holder.content, items.get(position));
    }

    /** A full-width page holding the inflated content view. */
    public static class PageHolder extends RecyclerView.ViewHolder {

        final View content;

        PageHolder(View page, View content) {
            super(page);
            this.content = content;
        }
    }
}
