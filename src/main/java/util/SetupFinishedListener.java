/*
 * A one-method callback that receives the BillingResult when setup ends.
 */
package util;

public interface SetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
