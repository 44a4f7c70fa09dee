/*
 * Product details built from Amazon item data. Besides the fields of IABItem, it keeps the Amazon
 * item type and a small icon URL. toString adds only the item type.
 */
package iabs.connectors.amazon;

import com.amazon.inapp.purchasing.Item;

import iabs.interfaces.IABItem;

public class AmazonIABItem extends IABItem
{

	private Item.ItemType itemType;

	private String smallIconURL;

	public AmazonIABItem(int imageId, String description, String value, String googlePlayID, String name, Item.ItemType itemType, String smallIconUrl)
	{
		super(imageId, description, value, googlePlayID, name);
		this.itemType = itemType;
		this.smallIconURL = smallIconUrl;
	}

	public Item.ItemType getItemType()
	{
		return itemType;
	}

	public String getSmallIconURL()
	{
		return smallIconURL;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		result.append("ItemType[").append(itemType).append("]\n");
		return result.toString();
	}

}
