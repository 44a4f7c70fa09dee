package iabs.objects;

import iabs.interfaces.IABPurchase;

/**
 * Result of consuming a purchase: code -1 carries the consumed purchase, any other code carries
 * the error message.
 */
public class ConsumeItemResponse<T extends IABPurchase> {

	private final int		resultCode;
	private final T			purchase;
	private final String	message;

	public ConsumeItemResponse(int resultCode, T purchase) {
		this.resultCode = resultCode;
		this.purchase = purchase;
		this.message = null;
	}

	public ConsumeItemResponse(int resultCode, String message) {
		this.resultCode = resultCode;
		this.purchase = null;
		this.message = message;
	}

	public int getResultCode() {
		return resultCode;
	}
}
