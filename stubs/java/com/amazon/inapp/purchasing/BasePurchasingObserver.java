/*
 * Stand-in for Amazon In-App Purchasing v1's BasePurchasingObserver
 * (com.amazon.inapp.purchasing): the callbacks that PurchasingManager answers its requests on.
 * Each one does nothing until a subclass overrides it.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {

	/** The context that PurchasingManager shows its messages in. */
	final Context context;

	public BasePurchasingObserver(Context context) {
		this.context = context;
	}

	public void onSdkAvailable(boolean isSandboxMode) {
	}

	public void onGetUserIdResponse(GetUserIdResponse response) {
	}

	public void onItemDataResponse(ItemDataResponse response) {
	}

	public void onPurchaseResponse(PurchaseResponse response) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
