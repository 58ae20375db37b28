package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the library's centre scroll listener: when a scroll stops, the item nearest the
 * centre is scrolled to the centre.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE || !(recyclerView.getLayoutManager() instanceof CarouselLayoutManager)) return;
        CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        View center = layoutManager.findViewByPosition(layoutManager.getCenterItemPosition());
        if (center == null) return;
        int offset = Math.round(layoutManager.distanceFromCenter(center) * layoutManager.getDecoratedMeasuredWidth(center));
        if (offset != 0) recyclerView.smoothScrollBy(offset, 0);
    }
}
