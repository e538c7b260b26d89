/*
 * Reacts to one broadcast for SecurityActivity: closes the progress dialog, then opens the SMS
 * activation dialog on RESULT_OK or shows an error toast otherwise.
 */
package util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.pmpdevs.widget504.R;

final class ActivationResultReceiver extends BroadcastReceiver {
	final ProgressDialog progressDialog;
	final SecurityActivity activity;

	ActivationResultReceiver(SecurityActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Unregistering first means only the first broadcast is ever handled.
		activity.unregisterReceiver(this);

		progressDialog.dismiss();
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			activity.showSmsActivationDialog();
			break;
		default:
			ArabicTextUtil.showToast(activity, activity.getString(R.string.smsActivationError));
			break;
		}
	}
}
