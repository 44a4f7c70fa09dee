/*
 * Stand-in for Amazon In-App Purchasing v1's PurchaseResponse (com.amazon.inapp.purchasing): the
 * answer to a purchase request, with the receipt when it succeeded.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String				requestId;
	private final PurchaseRequestStatus	status;
	private final Receipt				receipt;
	private final String				userId;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt, String userId) {
		this.requestId = requestId;
		this.status = status;
		this.receipt = receipt;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	public String getUserId() {
		return userId;
	}
}
