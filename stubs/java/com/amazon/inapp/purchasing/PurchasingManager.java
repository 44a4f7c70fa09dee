/*
 * Stand-in for Amazon In-App Purchasing v1's PurchasingManager (com.amazon.inapp.purchasing).
 * There is no Amazon Appstore here: it answers as a store with no signed-in user, where nothing
 * was bought. The user-id, item-data, purchase and purchase-updates requests all answer FAILED.
 * Each answer goes to the registered observer on the main thread, after the request returns its id.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {

	private static final AtomicInteger			requests	= new AtomicInteger();

	private static volatile BasePurchasingObserver	observer;

	private PurchasingManager() {
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			@Override
			public void run() {
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.FAILED, null));
			}
		});
		return nextRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.FAILED,
						new HashSet<String>(), new HashMap<String, Item>()));
			}
		});
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED));
			}
		});
		return nextRequestId();
	}

	private static String nextRequestId() {
		return "request-" + requests.incrementAndGet();
	}

	private static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
