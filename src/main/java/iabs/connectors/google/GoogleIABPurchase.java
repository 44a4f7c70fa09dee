/*
 * Holds one Google Play purchase: the store fields copied from an iabsutils Purchase, on top of
 * the SKU and token kept by IABPurchase. toJSONObject saves it, and the JSONObject constructor
 * rebuilds it by reading back the same keys that the base class and this class write.
 * getDataForValidation builds a separate payload of the signature and the parsed original JSON.
 * equals compares every field of both classes.
 */
package iabs.connectors.google;

import iabs.interfaces.IABPurchase;

import iabsutils.iab.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIABPurchase extends IABPurchase
{

	private String	developerPayload;
	private String	itemType;
	private String	orderId;
	private String	originalJson;
	private String	packageName;
	private int		purchaseState;
	private long	purchaseTime;
	private String	signature;

	// Keys used when persisting the purchase as JSON
	private static final String	TAG_ORDER_ID					= "iabOrderID";
	private static final String	TAG_PACKAGE_NAME				= "iabPackageName";
	private static final String	TAG_PURCHASE_STATE				= "iabPurchaseState";
	private static final String	TAG_PURCHASE_TIME				= "iabPurchaseTime";
	private static final String	TAG_ORIGINAL_JSON				= "iabOriginalJSON";
	private static final String	TAG_DEVELOPER_PAYLOAD			= "iabDeveloperPayload";
	private static final String	TAG_ITEM_TYPE					= "iabItemType";
	private static final String	TAG_SIGNATURE					= "iabSignature";

	// Keys used in the validation payload
	private static final String	JSON_SIGNATURE				= "signature";
	private static final String	JSON_DATA						= "data";

	/**
	 * Builds from a purchase returned by the store library. The token and SKU go to the base
	 * constructor, and the other store fields are copied one by one here.
	 */
	public GoogleIABPurchase(Purchase aPurchase)
	{
		super(aPurchase.getToken(), aPurchase.getSku());
		itemType = aPurchase.getItemType();
		orderId = aPurchase.getOrderId();
		packageName = aPurchase.getPackageName();
		developerPayload = aPurchase.getDeveloperPayload();
		originalJson = aPurchase.getOriginalJson();
		signature = aPurchase.getSignature();
		purchaseTime = aPurchase.getPurchaseTime();
		purchaseState = aPurchase.getPurchaseState();

	}

	/**
	 * Rebuilds a purchase saved by toJSONObject. Each getter throws JSONException when its key is
	 * missing, so a record missing any field fails as a whole instead of loading partly.
	 */
	public GoogleIABPurchase(JSONObject aJSONObject) throws JSONException
	{
		super(aJSONObject);
		itemType = aJSONObject.getString(TAG_ITEM_TYPE);
		orderId = aJSONObject.getString(TAG_ORDER_ID);
		packageName = aJSONObject.getString(TAG_PACKAGE_NAME);
		developerPayload = aJSONObject.getString(TAG_DEVELOPER_PAYLOAD);
		originalJson = aJSONObject.getString(TAG_ORIGINAL_JSON);
		signature = aJSONObject.getString(TAG_SIGNATURE);
		purchaseTime = aJSONObject.getLong(TAG_PURCHASE_TIME);
		purchaseState = aJSONObject.getInt(TAG_PURCHASE_STATE);
	}

	public String getDeveloperPayload()
	{
		return developerPayload;
	}

	public String getItemType()
	{
		return itemType;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public int getPurchaseState()
	{
		return purchaseState;
	}

	public long getPurchaseTime()
	{
		return purchaseTime;
	}

	public String getSignature()
	{
		return signature;
	}

	/**
	 * Equal only when the base SKU and token match and every Google field matches too. Text fields
	 * are compared ignoring case, while state and time must match exactly.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(super.equals(o))
			if(o instanceof GoogleIABPurchase)
			{
				GoogleIABPurchase other = (GoogleIABPurchase) o;
				if(developerPayload.equalsIgnoreCase(other.getDeveloperPayload()) && itemType.equalsIgnoreCase(other.getItemType())
						&& orderId.equalsIgnoreCase(other.getOrderId()) && originalJson.equalsIgnoreCase(other.getOriginalJson())
						&& packageName.equalsIgnoreCase(other.getPackageName()) && purchaseState == other.getPurchaseState()
						&& purchaseTime == other.getPurchaseTime() && signature.equalsIgnoreCase(other.getSignature()))
					return true;
			}
		return false;
	}

	@Override
	public JSONObject toJSONObject() throws JSONException
	{
		// Starts from the base object so the token and SKU keys sit in the same JSON as the fields
		// below, which is the layout the JSONObject constructor reads back.
		JSONObject res = super.toJSONObject();
		res.put(TAG_PACKAGE_NAME, packageName);
		res.put(TAG_DEVELOPER_PAYLOAD, developerPayload);
		res.put(TAG_ITEM_TYPE, itemType);
		res.put(TAG_ORDER_ID, orderId);
		res.put(TAG_ORIGINAL_JSON, originalJson);
		res.put(TAG_PURCHASE_STATE, purchaseState);
		res.put(TAG_PURCHASE_TIME, purchaseTime);
		res.put(TAG_SIGNATURE, signature);
		return res;
	}

	@Override
	public String getDataForValidation()
	{
		JSONObject res = new JSONObject();
		try
		{
			res.put(JSON_SIGNATURE, signature);
			// The original JSON is parsed so it nests under data as an object rather than an
			// escaped string. If it does not parse, the catch lets the payload go out holding only
			// the signature.
			res.put(JSON_DATA, new JSONObject(originalJson));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return res.toString();
	}
}
