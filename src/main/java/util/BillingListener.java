/*
 * Reports a purchase request's result together with its Purchase.
 */
package util;

public interface BillingListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
