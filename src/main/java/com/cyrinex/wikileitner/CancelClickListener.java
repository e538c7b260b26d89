/*
 * Handles a dialog button by cancelling the dialog, which also runs any cancel listener set on
 * that dialog.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;

final class CancelClickListener implements
		DialogInterface.OnClickListener {

	final SettingsActivity activity;

	CancelClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
