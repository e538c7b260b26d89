/*
 * Receives the result of an inventory query and the Inventory it produced.
 */
package util;

public interface QueryInventoryFinishedListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inv);
}
