/*
 * Starts a purchase. When there is no billing helper, it dismisses the progress dialog and points
 * the user to install the store app or to reinstall this app. Otherwise it queries the inventory
 * asynchronously, and InAppQueryListener handles the result and dismisses the same dialog.
 */
package com.cyrinex.wikileitner;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyrinex.AppUtils;

import java.io.File;

final class BazaarPurchaseRunnable implements Runnable {

	final SettingsActivity activity;
	final ProgressDialog dialog;

	BazaarPurchaseRunnable(SettingsActivity activity, ProgressDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		// PurchaseSetupCallback nulls the helper when billing setup fails. With no query to start,
		// no listener will dismiss the dialog, so it is dismissed here.
		if (activity.billingHelper == null) {
			dialog.dismiss();
			if (!activity.isPackageInstalled("com.farsitel.bazaar")) {
				AppUtils
						.showToastWithSizeOffset(activity,
								"آخرین نسخه کافه بازار نصب نیست! لطفا آنرا نصب نمایید",
								5);

				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://cafebazaar.ir"));
				try {
					// Starting the browser can fail, for example when no activity handles the
					// Intent; the catch turns that into a toast.
					activity.startActivity(i);
				} catch (Exception ex) {
					AppUtils
							.showToastWithSizeOffset(activity,
									"خطا: " + ex.getMessage(), 5);
				}
			} else if (activity
					.checkCallingOrSelfPermission("com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR") != PackageManager.PERMISSION_GRANTED) {
				// The store package is installed, but this app lacks its pay permission, so the
				// user is prompted to reinstall this app's own APK, found at its package code
				// path.
				AppUtils
						.showToastWithSizeOffset(activity,
								"کافه بازار بعد از ویجت نصب شده است. ویجت باید دوباره نصب شود!",
								5);
				Intent promptInstall = new Intent(Intent.ACTION_VIEW);

				promptInstall.setDataAndType(
						Uri.fromFile(new File(activity.getPackageCodePath())),
						"application/vnd.android.package-archive");
				// The APK Intent is started with NEW_TASK so the installer opens as its own task.
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(promptInstall);// install your apk
			}
		} else {
			// The listener keeps this runnable so it can reach both the activity and the dialog
			// when the query returns.
			activity.billingHelper.queryInventoryAsync(new InAppQueryListener(this));
		}
	}
}
