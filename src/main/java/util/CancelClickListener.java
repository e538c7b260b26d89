/*
 * Dialog button listener that cancels its dialog, which then fires that dialog's cancel listener,
 * if one is set.
 */
package util;

import android.content.DialogInterface;

 final class CancelClickListener implements DialogInterface.OnClickListener {
	final SecurityActivity activity;

    CancelClickListener(SecurityActivity securityActivity) {
        this.activity = securityActivity;
    }

    @Override
	public void onClick(DialogInterface dialog, int whichButton) {
		dialog.cancel();
	}
}
