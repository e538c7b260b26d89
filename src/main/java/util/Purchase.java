package util;

/**
 * One owned item of the store.
 */
public final class Purchase {
	/**
	 * Also the key under which Inventory stores this purchase.
	 */
	final String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
