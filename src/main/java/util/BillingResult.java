package util;

/**
 * The store's answer to a billing request: response 0 is success.
 */
public final class BillingResult {
	final int response;
	final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		// Any non-zero response, negative ones included, counts as failure.
		return response == 0;
	}

	@Override
	public String toString() {
		// A null message prints as "null".
		return "BillingResult: " + message + " (" + response + ")";
	}
}
