/*
 * TextView that sets its typeface to the shared AppUtils.typeface in each constructor, including
 * when inflated from layout attributes.
 */
package com.cyrinex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PersianFontTextView extends TextView {
	public PersianFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.setTypeface(AppUtils.typeface);
	}

	public PersianFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTypeface(AppUtils.typeface);
	}
}
