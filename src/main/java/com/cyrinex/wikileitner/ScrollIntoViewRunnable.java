/*
 * Smooth-scrolls by the least amount that brings the target into view: up to its top if it lies
 * above the viewport, or until its bottom meets the viewport's bottom if it lies below.
 */
package com.cyrinex.wikileitner;

import android.view.View;
import android.widget.ScrollView;

final class ScrollIntoViewRunnable implements Runnable
{
    ScrollIntoViewRunnable(SettingsActivity a, ScrollView v, View p)
    {
        activity = a;
        scrollView = v;
        target = p;
    }

    final SettingsActivity activity;
    final ScrollView scrollView;
    final View target;

    @Override
    public final void run()
    {
        // For example, with scrollY 0, height 800 and a target bottom of 1000, the view scrolls to
        // 200. A fully visible target causes no scroll.
        if (scrollView.getScrollY() > target.getTop())
            scrollView.smoothScrollTo(0, target.getTop());
        else if (scrollView.getScrollY() + scrollView.getHeight() < target.getBottom())
            scrollView.smoothScrollTo(0, target.getBottom() - scrollView.getHeight());
    }
}
