package iabs.objects;

import iabs.interfaces.IABPurchase;

/**
 * Result of a buy: code -1 carries the purchase, any other code carries the error message and no
 * purchase.
 */
public class BuyItemResult {

	private final int			resultCode;
	private final IABPurchase	purchase;
	private final String		erroMessage;

	public BuyItemResult(int resultCode, String erroMessage) {
		this.resultCode = resultCode;
		this.purchase = null;
		this.erroMessage = erroMessage;
	}

	public BuyItemResult(int resultCode, IABPurchase purchase) {
		this.resultCode = resultCode;
		this.purchase = purchase;
		this.erroMessage = null;
	}

	public int getResultCode() {
		return resultCode;
	}

	public IABPurchase getPurchase() {
		return purchase;
	}

	public String getErroMessage() {
		return erroMessage;
	}
}
