/*
 * Dismisses a dialog from its cancel callback, so every cancel also takes it off the screen.
 */
package util;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
	private final SecurityActivity activity;

	DismissOnCancelListener(SecurityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialog.dismiss();
	}
}
