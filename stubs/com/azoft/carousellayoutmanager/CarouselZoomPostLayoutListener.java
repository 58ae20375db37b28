package com.azoft.carousellayoutmanager;

import android.view.View;

/**
 * Stand-in for the library's zoom post-layout listener: items shrink with their distance from
 * the centre.
 */
public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {
    @Override
    public void transformChild(View child, float distanceFromCenter) {
        float scale = 1f / (1f + Math.abs(distanceFromCenter) * 0.5f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
