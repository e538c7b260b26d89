/*
 * Watches incoming SMS for activation replies and records the activation status they carry. Only
 * messages whose sender ends with SecurityActivity's SMS number count; a body equal to the stable
 * or deactivated status is stored as is, while the fixed error word stores the transient status
 * instead.
 */
package util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import ir.pmpdevs.widget504.R;

final class SmsActivationReceiver extends BroadcastReceiver {
	private final SecurityActivity activity;

	SmsActivationReceiver(SecurityActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle;
		SmsMessage[] msgs;
		String msgBody, msgFrom;
		switch (getResultCode()) {
		case Activity.RESULT_OK:
			if ((bundle = intent.getExtras()) != null) {
				try {
					final Object[] pdus = (Object[]) bundle.get("pdus");
					msgs = new SmsMessage[pdus.length];
					for (int i = 0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						msgFrom = msgs[i].getOriginatingAddress();
						msgBody = msgs[i].getMessageBody();
						if (msgFrom.endsWith(SecurityActivity.getSmsNumber())) {
							if (SecurityActivity.getStableStatus().equals(msgBody)) {
								// abortBroadcast keeps a matched reply from reaching receivers
								// later in the ordered broadcast; each match shows a toast and
								// commits activationStatus.
								abortBroadcast();
								ArabicTextUtil.showToast(context, context.getString(R.string.smsActivationStableUse));
								SecurityActivity.prefs.edit().putString("activationStatus", msgBody).commit();
							} else if (SecurityActivity.getDeactiveStatus().equals(msgBody)) {
								abortBroadcast();
								ArabicTextUtil.showToast(context, context.getString(R.string.smsActivationDeactivate));
								SecurityActivity.prefs.edit().putString("activationStatus", msgBody).commit();
							} else if("خطا".equals(msgBody)) {
								abortBroadcast();
								ArabicTextUtil.showToast(context, context.getString(R.string.smsActivationInternalError));
								SecurityActivity.prefs.edit().putString("activationStatus", SecurityActivity.getTransientStatus()).commit();
							}
						}
					}
				} catch (Exception e) {
					// A missing pdus extra or an unreadable PDU ends up here and is reported in a
					// toast; messages after the failing one are skipped.
					Log.d("Exception caught", e.getMessage());
					ArabicTextUtil.showToast(context, context.getString(R.string.smsActivationInternalError)+"\n"+e.getMessage());
				}
			}
		default:
			break;
		}
	}
}
