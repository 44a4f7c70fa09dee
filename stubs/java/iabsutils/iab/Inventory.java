/*
 * Stand-in for the Google Play billing helper's Inventory (package iabsutils.iab): the product
 * listings and the owned purchases that one inventory query returned, keyed by SKU.
 */
package iabsutils.iab;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails>	skuMap		= new HashMap<String, SkuDetails>();
	private final Map<String, Purchase>		purchaseMap	= new HashMap<String, Purchase>();

	Inventory() {
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		purchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails details) {
		skuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
