/*
 * Handles the inventory query started by BazaarPurchaseRunnable and first dismisses that
 * runnable's progress dialog. If the item is owned, it refreshes the upgrade status and shows a
 * toast; if not, it starts the purchase flow. A failed query shows a different toast instead.
 */
package com.cyrinex.wikileitner;

import com.cyrinex.AppUtils;

import util.BillingResult;
import util.Inventory;
import util.QueryInventoryFinishedListener;

final class InAppQueryListener implements QueryInventoryFinishedListener {

	final BazaarPurchaseRunnable parent;

	InAppQueryListener(BazaarPurchaseRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onQueryInventoryFinished(BillingResult result, Inventory inv) {
		parent.dialog.dismiss();
		if (result.isSuccess()) {
			// "Widget504SKU" is the only SKU tested here, in OwnedItemsListener and in
			// PurchaseResultListener.
			if (inv.hasPurchase("Widget504SKU")) {
				parent.activity.checkUpgradeStatus();
				AppUtils.showToastWithSizeOffset(parent.activity,
						"نسخه طلایی قبلا خریداری شده است",
						5);
			} else {
				// The purchase result goes to the activity's billingListener, not to this class.
				parent.activity.billingHelper.launchPurchaseFlow(parent.activity,
						"Widget504SKU", "inapp", parent.activity.billingListener);
			}
		} else {
			AppUtils.showToastWithSizeOffset(parent.activity,
					"لطفا قبل از خرید در حساب کاربری خود در کافه بازار وارد شوید",
					5);
		}
	}
}
