/*
 * Starts the app picked in a chooser dialog for a result with request code 1234, which
 * SettingsActivity.onActivityResult handles as a chosen backup file.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ActivityChooserClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;
	private final ArrayList<AppChooserItem> items;

	ActivityChooserClickListener(Activity activity, ArrayList<AppChooserItem> items) {
		this.activity = activity;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivityForResult(items.get(which).intent, 1234);
	}
}
