/*
 * Shows each chooser entry as a single text row with its app icon on the left. Both constructors
 * pass resource 0, because getView builds the rows itself.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class AppChooserAdapter extends ArrayAdapter<AppChooserItem> {
	AppChooserAdapter(Activity activity, List<AppChooserItem> items) {
		super(activity, 0, items);
	}

	AppChooserAdapter(Context context, List<AppChooserItem> items) {
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An old row is reused only when it is a TextView; otherwise a new one is made.
		final TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
		final AppChooserItem item = getItem(position);
		final float density = getContext().getResources().getDisplayMetrics().density;
		// The sizes are in dp; on a screen of density 2, the padding is 16 px and the icon 80 px.
		final int padding = (int) (8 * density);
		final int iconSize = (int) (40 * density);

		row.setText(item.label);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(padding, padding, padding, padding);
		row.setCompoundDrawablePadding(padding);
		final Drawable icon = item.icon;
		if (icon != null) {
			// setCompoundDrawables draws with the bounds as given, so they have to be set first; a
			// null icon leaves a row with text only.
			icon.setBounds(0, 0, iconSize, iconSize);
		}
		row.setCompoundDrawables(icon, null, null, null);
		return row;
	}
}
