/*
 * Handles the positive button of ShowWarningDialogRunnable's warning. It dismisses the dialog,
 * then reloads settings on the parent's activity.
 */
package com.cyrinex.wikileitner;

import android.content.DialogInterface;

final class DismissClickListener implements
		DialogInterface.OnClickListener {

	final ShowWarningDialogRunnable parent;

	DismissClickListener(ShowWarningDialogRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		parent.activity.loadSettings();
	}
}
