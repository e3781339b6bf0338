package com.wellaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A SwipeRefreshLayout whose pull answers to whichever of its swipeable children is showing, and
 * never while that child can still scroll up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    public View[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = new View[ids.length];
        for (int i = 0; i < ids.length; i++)
            swipeableChildren[i] = findViewById(ids[i]);
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null)
            return super.canChildScrollUp();
        for (View child : swipeableChildren) {
            if (child != null && child.isShown())
                return child.canScrollVertically(-1);
        }
        // None of them is showing, so there is nothing to pull.
        return true;
    }
}
