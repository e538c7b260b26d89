/*
 * Starts the app picked in a chooser dialog with a plain startActivity, for callers that have only
 * a Context and need no result.
 */
package util;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

final class ContextChooserClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final ArrayList<AppChooserItem> items;

	ContextChooserClickListener(Context context, ArrayList<AppChooserItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		context.startActivity(items.get(which).intent);
	}
}
