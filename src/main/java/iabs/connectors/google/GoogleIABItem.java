package iabs.connectors.google;

import iabs.interfaces.IABItem;

/**
 * Google Play item details; the item type is the market's type string (e.g. "inapp").
 */
public class GoogleIABItem extends IABItem {

	private String itemType;

	public GoogleIABItem(int itemID, String description, String price, String sku, String title, String itemType) {
		super(itemID, description, price, sku, title);
		this.itemType = itemType;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append("ItemType[").append(itemType).append("]\n");
		return result.toString();
	}
}
