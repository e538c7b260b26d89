/*
 * Stand-in for the store's (Bazaar's) in-app billing service, which can't be had here. It is
 * not the store: setup succeeds only while the store app com.farsitel.bazaar is installed,
 * inventories hold no purchase, and a purchase flow always answers "not paid". Only a test's own
 * call to recordPurchase puts an item in the inventory.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class BillingHelper {
	static final String STORE_PACKAGE = "com.farsitel.bazaar";
	static final List<Purchase> recorded = new ArrayList<Purchase>();

	final Context context;

	public BillingHelper(Context context) {
		this.context = context;
	}

	/** For tests only: the store answers that this item is owned. */
	public static void recordPurchase(String sku) {
		recorded.add(new Purchase(sku));
	}

	/** For tests only: the store forgets every recorded item. */
	public static void clearPurchases() {
		recorded.clear();
	}

	boolean storeInstalled() {
		try {
			context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(storeInstalled() ? new BillingResult(0, "Setup successful.")
				: new BillingResult(3, "Billing service unavailable on device."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		if (!storeInstalled()) {
			listener.onQueryInventoryFinished(new BillingResult(6, "Error refreshing inventory."), null);
			return;
		}
		Inventory inventory = new Inventory();
		for (Purchase purchase : recorded)
			inventory.addPurchase(purchase);
		listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, BillingListener listener) {
		listener.onPurchaseFinished(new BillingResult(1, "User canceled."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
