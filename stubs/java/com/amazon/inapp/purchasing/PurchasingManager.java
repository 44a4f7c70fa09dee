/*
 * Stand-in for Amazon In-App Purchasing v1's PurchasingManager (com.amazon.inapp.purchasing).
 * There is no Amazon Appstore here: it answers as a store with one signed-in user where nothing
 * was bought, as the Google billing stand-in does. The user-id request succeeds, an item-data request
 * lists the SKUs asked for (price unknown), purchase updates find nothing, and a purchase never pays
 * (FAILED, which a toast tells the user). Each answer goes to the registered observer on the main
 * thread, after the request returns its id.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {

	private static final AtomicInteger			requests	= new AtomicInteger();

	/** The one user signed in to this store. */
	private static final String					USER_ID		= "local-user";

	private static volatile BasePurchasingObserver	observer;

	private PurchasingManager() {
	}

	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			@Override
			public void run() {
				// Always reports a live store, not sandbox mode, though no Appstore is reached.
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	public static String initiateGetUserIdRequest() {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
		return nextRequestId();
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final HashMap<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus) {
			// Every SKU comes back as CONSUMABLE, titled with its own SKU and priced "", whatever
			// the catalog says; none is ever unavailable.
			items.put(sku, new Item(sku, Item.ItemType.CONSUMABLE, "", sku, "", null));
		}
		post(new Runnable() {
			@Override
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL,
						new HashSet<String>(), items));
			}
		});
		return nextRequestId();
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(observer.context, "Billing unavailable: no payment was made.", Toast.LENGTH_LONG).show();
				observer.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null, USER_ID));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL));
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
