/*
 * Decides whether to offer the upgrade. With a billing helper, it queries owned items through
 * OwnedItemsListener; without one, it shows the upgrade dialog at once.
 */
package com.cyrinex.wikileitner;

final class BillingCheckRunnable implements Runnable {

	final SettingsActivity activity;

	BillingCheckRunnable(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.billingHelper != null) {
			activity.billingHelper.queryInventoryAsync(new OwnedItemsListener(
					this));
		} else {
			activity.showUpgradeDialog();
		}
	}
}
