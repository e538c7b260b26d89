/*
 * Receives the purchase flow result. A failure shows a toast, and a successful purchase of
 * "Widget504SKU" refreshes the activity's upgrade status.
 */
package com.cyrinex.wikileitner;

import com.cyrinex.AppUtils;

import util.BillingListener;
import util.BillingResult;
import util.Purchase;

final class PurchaseResultListener implements BillingListener {

	final SettingsActivity activity;

	PurchaseResultListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPurchaseFinished(BillingResult result,
			Purchase purchase) {
		boolean failed = !result.isSuccess();
		// The failure check comes first, so getSku is called only on a successful result; a
		// successful purchase of another SKU does nothing.
		if (failed) {
			AppUtils.showToastWithSizeOffset(activity,
					"خرید ناموفق!",
					5);
		} else if (purchase.getSku().equals(
				"Widget504SKU")) {
			activity.checkUpgradeStatus();
		}
	}
}
