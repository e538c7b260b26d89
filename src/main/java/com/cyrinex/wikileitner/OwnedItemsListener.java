/*
 * Handles the owned-items query from BillingCheckRunnable and shows the upgrade dialog only when
 * the purchase is missing.
 */
package com.cyrinex.wikileitner;

import util.Inventory;
import util.BillingResult;
import util.QueryInventoryFinishedListener;

final class OwnedItemsListener implements
		QueryInventoryFinishedListener {

	final BillingCheckRunnable parent;

	OwnedItemsListener(BillingCheckRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onQueryInventoryFinished(BillingResult result,
			Inventory inv) {
		// A failed query shows nothing, so the dialog appears only after a successful query that
		// finds no "Widget504SKU" purchase.
		if (result.isSuccess() && !inv.hasPurchase("Widget504SKU")) {
			parent.activity.showUpgradeDialog();
		}
	}
}
