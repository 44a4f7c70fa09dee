/*
 * Base for a store purchase, keeping its SKU and purchase token. Subclasses add store fields and
 * extend toJSONObject and the JSONObject constructor with keys of their own, so both sides agree
 * on one JSON layout.
 */
package iabs.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IABPurchase
{
	private String	purchaseToken;
	private String	sku;

	// Keys used when persisting the purchase as JSON
	private final static String	TAG_TOKEN		= "iabToken";
	private final static String	TAG_SKU			= "iabSKU";

	public IABPurchase(final String aSKU, final String aPurchaseToken)
	{
		purchaseToken = aPurchaseToken;
		sku = aSKU;
	}

	public String getPurchaseToken()
	{
		return purchaseToken;
	}

	public String getSku()
	{
		return sku;
	}

	/**
	 * Returns null here. Subclasses that send purchases for validation override it to return their
	 * payload.
	 */
	public String getDataForValidation()
	{
		return null;
	}

	/**
	 * Matches any IABPurchase, including other subclasses, on SKU and token alone, ignoring case.
	 * Subclasses call this first before comparing their own fields.
	 */
	@Override
	public boolean equals(final Object aObject)
	{
		if(aObject instanceof IABPurchase)
		{
			final IABPurchase object = (IABPurchase) aObject;
			if(sku.equalsIgnoreCase(object.getSku()) && purchaseToken.equalsIgnoreCase(object.getPurchaseToken()))
				return true;
		}
		return false;
	}

	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject res = new JSONObject();
		res.put(TAG_TOKEN, purchaseToken);
		res.put(TAG_SKU, sku);
		return res;
	}

	/**
	 * Reads back the two keys written by toJSONObject. It throws JSONException if either key is
	 * missing.
	 */
	public IABPurchase(JSONObject aJSONObject) throws JSONException
	{
		purchaseToken = aJSONObject.getString(TAG_TOKEN);
		sku = aJSONObject.getString(TAG_SKU);
	}
}
