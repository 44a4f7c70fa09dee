/*
 * Stand-in for Amazon In-App Purchasing v1's PurchaseUpdatesResponse
 * (com.amazon.inapp.purchasing): the answer to a purchase-updates request.
 */
package com.amazon.inapp.purchasing;

/**
 * Status only, without the SDK's receipts and offset.
 */
public class PurchaseUpdatesResponse {

	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus status;

	public PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status) {
		this.status = status;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}
}
