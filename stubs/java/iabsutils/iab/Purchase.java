/*
 * Stand-in for the Google Play billing helper's Purchase (package iabsutils.iab): one purchase,
 * read from the store's JSON purchase data (productId, purchaseToken, orderId, packageName,
 * purchaseTime, purchaseState, developerPayload) and its signature.
 */
package iabsutils.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String	itemType;
	private final String	originalJson;
	private final String	signature;
	private final String	sku;
	private final String	token;
	private final String	orderId;
	private final String	packageName;
	private final String	developerPayload;
	private final long		purchaseTime;
	private final int		purchaseState;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		sku = json.optString("productId");
		// Only purchaseToken is read here, unlike the billing helper's Purchase, which reads a
		// token key first and falls back to purchaseToken.
		token = json.optString("purchaseToken");
		orderId = json.optString("orderId");
		packageName = json.optString("packageName");
		developerPayload = json.optString("developerPayload");
		purchaseTime = json.optLong("purchaseTime");
		purchaseState = json.optInt("purchaseState");
	}

	public String getItemType() {
		return itemType;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}
}
