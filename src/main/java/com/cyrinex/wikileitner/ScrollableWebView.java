/*
 * WebView that runs the page's scrollToLearning script the first time it redraws with loaded
 * content, unless the widget is marked installed.
 */
package com.cyrinex.wikileitner;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ScrollableWebView extends WebView {

    /**
     * Static, so the scroll happens once per process across all instances, not once per view.
     */
    private static boolean scrollPending = true;

    public ScrollableWebView(Context context) {
        super(context);
    }

    public ScrollableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // A content height above zero shows the page has loaded; earlier invalidations leave the
        // flag set so a later one can still scroll.
        if (scrollPending && this.getContentHeight() > 0 && !App.preferences.getBoolean("isWidgetInstalled", false)) {
            this.loadUrl("javascript:scrollToLearning()");
            scrollPending = false;
        }
    }
}
