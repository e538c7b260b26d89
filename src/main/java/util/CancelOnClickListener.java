/*
 * Button handler that cancels its dialog; cancelling also runs the dialog's cancel listener, if
 * one is set.
 */
package util;

import android.content.DialogInterface;

final class CancelOnClickListener implements DialogInterface.OnClickListener {
	private final SecurityActivity activity;

	CancelOnClickListener(SecurityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
