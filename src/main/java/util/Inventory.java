/*
 * Each Purchase is keyed by its sku, so a second purchase of the same sku replaces the first, and
 * hasPurchase checks only the key.
 */
package util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku.
 */
public final class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}
}
