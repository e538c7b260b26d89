/*
 * Resolves an HTML image source to a drawable resource in the app's package by dropping the
 * extension and looking up the remaining name. It scales the drawable to fit the display width
 * minus 30 pixels, keeping the aspect ratio. It reads AppUtils.context, so init must run first,
 * and it returns null when no resource matches.
 */
package com.cyrinex;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Display;
import android.view.WindowManager;

final class DrawableImageGetter implements Html.ImageGetter {

	@Override
	public final Drawable getDrawable(String source) {
		Drawable drawable = null;
        Resources resources = AppUtils.context.getResources();
        if (resources != null) {
        	int i = source.lastIndexOf('.');
        	if (i >= 0) {
        		source = source.substring(0, i);
        	}
        	i = resources.getIdentifier(source, "drawable", AppUtils.context.getPackageName());
        	if (i > 0) {
        		drawable = resources.getDrawable(i);
        		WindowManager wm = (WindowManager) AppUtils.context.getSystemService(Context.WINDOW_SERVICE);
			    Display display = wm.getDefaultDisplay();
			    @SuppressWarnings("deprecation")
				int width = display.getWidth() - 30;
			    if (width > drawable.getIntrinsicWidth()) {
			    	drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			    } else {
			    	// For a 1000 x 500 image and an available width of 600, the bounds are 600 x
			    	// 300.
			    	drawable.setBounds(0, 0, width, (int)((width / (float) drawable.getIntrinsicWidth()) * drawable.getIntrinsicHeight()));
			    }
        	}
        }
        return drawable;
	}
}
