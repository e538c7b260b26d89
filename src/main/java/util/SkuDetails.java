/*
 * Parses a product JSON string into its id, type, price, title and description, keeping the raw
 * text and the given source. Missing keys become empty strings through optString; malformed JSON
 * makes the constructor throw JSONException.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
	String source;
	String json;
	String productId;
	String type;
	String price;
	String title;
	String description;

	public SkuDetails(final String source, final String json) throws JSONException {
		this.source = source;
		this.json = json;
		final JSONObject jsonObject = new JSONObject(this.json);
		productId = jsonObject.optString("productId");
		type = jsonObject.optString("type");
		price = jsonObject.optString("price");
		title = jsonObject.optString("title");
		description = jsonObject.optString("description");
	}

	@Override
	public String toString() {
		return "SkuDetails:" + json;
	}
}
