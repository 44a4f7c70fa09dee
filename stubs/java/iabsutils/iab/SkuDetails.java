/*
 * Stand-in for the Google Play billing helper's SkuDetails (package iabsutils.iab): the store's
 * listing of one product.
 */
package iabsutils.iab;

public class SkuDetails {

	private final String	type;
	private final String	sku;
	private final String	price;
	private final String	description;

	/**
	 * Takes plain values here; the helper's SkuDetails parses the store's JSON.
	 */
	SkuDetails(String type, String sku, String price, String description) {
		this.type = type;
		this.sku = sku;
		this.price = price;
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
