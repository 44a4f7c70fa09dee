/*
 * Describes one store product by SKU, title, description and price text, plus an integer item ID.
 * Unlike the other fields, the item ID can be changed after construction through setItemID.
 */
package iabs.interfaces;

public abstract class IABItem
{
	private String	description;
	private String	price;
	private String	sku;
	private String	title;
	private int		itemID;

	/**
	 * Parameter order differs from the field order: the item ID comes first, then description,
	 * price, SKU and title, so the SKU comes before the title.
	 */
	public IABItem(int aItemID, String aDescription, String aPrice, String aSKU, String aTitle)
	{
		description = aDescription;
		price = aPrice;
		sku = aSKU;
		title = aTitle;
		itemID = aItemID;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @return the price
	 */
	public String getPrice()
	{
		return price;
	}

	/**
	 * @return the SKU
	 */
	public String getSku()
	{
		return sku;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @return the itemID
	 */
	public int getItemID()
	{
		return itemID;
	}

	public void setItemID(final int aItemID)
	{
		itemID = aItemID;
	}

	/**
	 * Writes each field on its own line as name[value]. A null field shows as name[null] instead
	 * of throwing.
	 */
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("itemID[").append(itemID).append("]\n");
		result.append("description[").append(description).append("]\n");
		result.append("price[").append(price).append("]\n");
		result.append("sku[").append(sku).append("]\n");
		result.append("title[").append(title).append("]\n");
		return result.toString();
	}
}
