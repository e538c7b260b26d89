/*
 * TextView that sets AppUtils.typeface in each constructor and sends all text through
 * AppUtils.reshapeArabic, then Html.fromHtml, before display.
 */
package com.cyrinex;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class PersianTextView extends TextView {

    public PersianTextView(Context context) {
        super(context);
        this.setTypeface(AppUtils.typeface);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Converts the input to a plain string, so any spans it carries are lost; formatting then
        // comes only from HTML tags in the string.
        String result = text.toString();
        result = AppUtils.reshapeArabic(result);
        super.setText(Html.fromHtml(result), type);
    }

    public PersianTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setTypeface(AppUtils.typeface);
    }

    public PersianTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(AppUtils.typeface);
    }
}
