/*
 * Shows a cancelable warning alert. Its OK button is a DismissClickListener, which dismisses the
 * alert and reloads the activity's settings.
 */
package com.cyrinex.wikileitner;

import android.app.AlertDialog;

import ir.pmpdevs.widget504.R;

import com.cyrinex.AppUtils;

final class ShowWarningDialogRunnable implements Runnable {

	final SettingsActivity activity;

	ShowWarningDialogRunnable(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				activity);
		builder.setTitle("هشدار")
				.setMessage(
						"امکانات نسخه طلایی غیر فعال شد! "
								+ "لطفا با همان حساب کاربری که در ابتدا توسط آن، نسخه طلایی را تهیه کرده اید وارد "
								+ "کافه بازار شوید تا نسخه طلایی دو مرتبه فعال شود")
				.setCancelable(true).setPositiveButton(
						activity.getString(R.string.ok),
						new DismissClickListener(this));
		AlertDialog dialog = builder.create();
		dialog.show();
		// The dialog's content view exists only once show() has built it, so the font is applied
		// after show().
		AppUtils.applyFontWithSizeOffset(
				dialog.findViewById(android.R.id.content),
				5);
	}
}
