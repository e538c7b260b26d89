/*
 * Finishes billing setup. On failure it clears the activity's billing helper, and then it runs the
 * optional follow-up Runnable.
 */
package com.cyrinex.wikileitner;

import util.BillingResult;
import util.SetupFinishedListener;

final class PurchaseSetupCallback implements
		SetupFinishedListener {

	final SettingsActivity activity;
	final Runnable onDone;

	PurchaseSetupCallback(SettingsActivity activity,
			Runnable onDone) {
		this.activity = activity;
		this.onDone = onDone;
	}

	@Override
	public final void onSetupFinished(BillingResult result) {
		if (!result.isSuccess()) {
			// A null helper is what BazaarPurchaseRunnable and BillingCheckRunnable test to choose
			// their no-billing paths.
			activity.billingHelper = null;
		}
		// onDone runs after both success and failure, and only once the helper field is settled.
		if (this.onDone != null)
			this.onDone.run();

	}
}
