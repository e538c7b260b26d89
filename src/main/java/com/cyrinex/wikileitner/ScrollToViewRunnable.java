/*
 * Scrolls the settings ScrollView by the least amount needed to show a 135 dp band that starts at
 * the text view's top.
 */
package com.cyrinex.wikileitner;

import android.widget.ScrollView;
import android.widget.TextView;

import com.cyrinex.AppUtils2;

final class ScrollToViewRunnable implements Runnable {

    private final SettingsActivity activity;
    private final TextView textView;
    private final ScrollView scrollView;

    ScrollToViewRunnable(SettingsActivity activity, TextView textView, ScrollView scrollView) {
        this.activity = activity;
        this.textView = textView;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        // Example on a 320 xdpi screen: top 400 gives bottom 670; with scrollY 200 and height 300,
        // 500 < 670 so it scrolls to 370. If already scrolled past the top, it aligns to the top
        // instead.
        int bottom = textView.getTop() + AppUtils2.dpToPixels(135.0F);
        if (scrollView.getScrollY() > textView.getTop()) {
            scrollView.smoothScrollTo(0, textView.getTop());
        } else if (scrollView.getScrollY() + scrollView.getHeight() < bottom) {
            scrollView.smoothScrollTo(0, bottom - scrollView.getHeight());
        }
    }
}
