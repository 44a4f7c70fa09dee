package iabs.connectors.amazon;

import com.amazon.inapp.purchasing.Item;

import iabs.interfaces.IABPurchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is amazon's specific purchase class.
 */
public class AmazonIABPurchase extends IABPurchase {
	
	/**
	 * Constant used in JSON array
	 */
	private static final String JSON_TAG_USER_ID = "userId";
	/**
	 * Constant used in JSON array
	 */
	private static final String JSON_TAG_PURCHASE_TOKEN = "purchaseToken";

	/**
	 * Constant used in JSON array for the item type
	 */
	private static final String TAG_ITEM_TYPE = "itemType";
	
	/**
	 * itemType of Amazon product
	 */
	private Item.ItemType itemType;
	
	/**
	 * Amazon user identification
	 */
	private String userID;
	
	/**
	 * Constructor of Amazon purchase
	 * @param sku - the store keeping product unique identification
	 * @param purchaseToken - the token of the purchase
	 * @param itemType - item type of product
	 * @param userID - Amazon GUID of user
	 */
	public AmazonIABPurchase(String sku, String purchaseToken, Item.ItemType itemType,
			String userID) {
		super(sku, purchaseToken);
		this.itemType = itemType;
		this.userID = userID;	
	}
	
	/**
	 * Constructor of Amazon purchase from JSON representation
	 * @param jsonObject - object that will be used to create purchase object
	 * @throws JSONException - passed
	 */
	public AmazonIABPurchase(JSONObject jsonObject) throws JSONException {
		// Only the superclass fields are read from the JSON here. itemType and userID stay null in
		// an object built this way.
		super(jsonObject);
	}

	/**
	 * @return the itemType
	 */
	public Item.ItemType getItemType() {
		return itemType;
	}


	/**
	 * @return the userID
	 */
	public String getUserID() {
		return userID;
	}

	@Override
	public boolean equals(Object o) {
		boolean sumOfParrent = super.equals(o);
		if(sumOfParrent && o instanceof AmazonIABPurchase){
			AmazonIABPurchase toCheck = (AmazonIABPurchase) o;
			// Both superclass equality and the subtype are required. Item types are compared by
			// identity with ==, and user IDs are compared ignoring case.
			return (itemType == toCheck.getItemType() && userID.equalsIgnoreCase(toCheck.getUserID()));
		}
		return false;
	}
	
	@Override
	public String getDataForValidation(){
		// The validation payload holds only the purchase token and the user ID. If a put throws,
		// the partly filled object is still returned.
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_TAG_PURCHASE_TOKEN, getPurchaseToken());
			json.put(JSON_TAG_USER_ID, userID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		// Only the item type and the user ID are written. None of the superclass fields go into
		// this JSON.
		json.put(TAG_ITEM_TYPE, itemType);
		json.put(JSON_TAG_USER_ID, userID);
		return json;
	}
	
}
