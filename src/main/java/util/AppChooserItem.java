/*
 * One chooser entry: the label and icon shown, and the intent it starts.
 */
package util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

final class AppChooserItem {
	CharSequence label;
	Drawable icon;
	Intent intent;
}
