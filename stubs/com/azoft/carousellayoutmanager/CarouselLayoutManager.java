package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the carousel layout manager library: a horizontal LinearLayoutManager that keeps
 * track of the item nearest the centre and tells its listeners when a scroll the user started
 * settles on another one.
 */
public class CarouselLayoutManager extends LinearLayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;

    /** Told of the new centre item once a user scroll settles. */
    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    /** Called after each layout pass for every child, with its distance from the centre. */
    public interface PostLayoutListener {
        void transformChild(View child, float distanceFromCenter);
    }

    private final List<OnCenterItemSelectionListener> listeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 3;
    private int centerItem = RecyclerView.NO_POSITION;
    private boolean userScroll = false;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        // circleLayout is ignored, so the list stops at its first and last items, unlike the
        // library, where true makes the carousel wrap around endlessly.
        super(null, orientation, false);
    }

    /** Sets the post-layout listener. */
    public void setPostLayoutListener(PostLayoutListener listener) {
        postLayoutListener = listener;
    }

    /** Sets how many items show at once. */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
    }

    /** Adds a centre-item listener. */
    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        listeners.add(listener);
    }

    /** The adapter position nearest the centre, or NO_POSITION. */
    public int getCenterItemPosition() {
        View nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = Math.abs(distanceFromCenter(child));
            if (distance < best) {
                best = distance;
                nearest = child;
            }
        }
        return nearest == null ? RecyclerView.NO_POSITION : getPosition(nearest);
    }

    /** In item widths: 0 at the centre, negative to the left. */
    float distanceFromCenter(View child) {
        float childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
        return (childCenter - getWidth() / 2f) / Math.max(1, getDecoratedMeasuredWidth(child));
    }

    /** Room on both sides, so that the first and the last item can sit at the centre too. */
    @Override
    public int getPaddingLeft() {
        return (getWidth() - getWidth() / Math.max(1, maxVisibleItems)) / 2;
    }

    @Override
    public int getPaddingRight() {
        return getPaddingLeft();
    }

    /** The item goes to the start edge, which the padding puts at the centre. */
    @Override
    public void scrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        centerItem = getCenterItemPosition();
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
        // Each item takes its share of the width, so maxVisibleItems show at once.
        child.getLayoutParams().width = getWidth() / Math.max(1, maxVisibleItems);
        super.measureChildWithMargins(child, widthUsed, heightUsed);
    }

    private void transformChildren() {
        if (postLayoutListener == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            postLayoutListener.transformChild(getChildAt(i), distanceFromCenter(getChildAt(i)));
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
            userScroll = true;
        } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
            int center = getCenterItemPosition();
            boolean changed = center != centerItem;
            centerItem = center;
            if (userScroll && changed) {
                for (OnCenterItemSelectionListener listener : listeners) listener.onCenterItemChanged(center);
            }
            userScroll = false;
        }
    }
}
