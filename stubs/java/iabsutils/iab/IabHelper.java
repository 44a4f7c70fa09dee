/*
 * Stand-in for the Google Play in-app billing helper IabHelper (package iabsutils.iab). There is
 * no Play store here: the store answers as one where nothing was bought. Setup succeeds, an
 * inventory query lists the SKUs asked for (price unknown) and finds no owned item, and a purchase
 * flow never pays (response 3, billing unavailable, which the purchase screen tells the user)
 * unless a test's own call to setPurchaseForTest has set the purchase it ends with. An owned
 * purchase is held until it is consumed. Every answer comes back on the main thread.
 */
package iabsutils.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

	/** Purchases the store holds and that are not consumed yet, by SKU. */
	private static final Map<String, Purchase>	owned	= new HashMap<String, Purchase>();

	/** The purchase that the next purchase flow for its SKU ends with; set only by tests. */
	private static Purchase						testPurchase;

	private final Handler						handler	= new Handler(Looper.getMainLooper());

	private boolean								setupDone;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * The key is ignored, so nothing is verified. The real helper uses it to check the signature
	 * of each purchase.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/** Only tests call this: the next purchase flow for the purchase's SKU succeeds with it. */
	public static synchronized void setPurchaseForTest(Purchase purchase) {
		testPurchase = purchase;
	}

	public void enableDebugLogging(boolean enable) {
	}

	/**
	 * No billing service is bound, so setup always reports success. The real helper first connects
	 * to the Play billing service and can report that it is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		setupDone = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public void dispose() {
		setupDone = false;
	}

	/** No operation is left running here, so there is no flag to clear. */
	public void flagEndAsync() {
	}

	/**
	 * This stub does not check that setup is done or that no other operation is running. The real
	 * helper checks both, starts the Play purchase screen, and reports the outcome through
	 * handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
		final IabResult result;
		Purchase purchase = null;
		synchronized (IabHelper.class) {
			if (owned.containsKey(sku)) {
				result = new IabResult(7, "Item already owned.");
			} else if (testPurchase != null && testPurchase.getSku().equals(sku)) {
				purchase = testPurchase;
				testPurchase = null;
				owned.put(sku, purchase);
				result = new IabResult(0, "Success.");
			} else {
				result = new IabResult(3, "Billing unavailable: no payment was made.");
			}
		}
		final Purchase info = purchase;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (info == null) {
					Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
				}
				listener.onIabPurchaseFinished(result, info);
			}
		});
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = consume(purchase);
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : owned.values()) {
				inventory.addPurchase(purchase);
			}
			// The store offers every SKU asked for; their price is not known here.
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					inventory.addSkuDetails(new SkuDetails("inapp", sku, "", ""));
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** An owned purchase with the same token is consumed once; anything else is not owned (response 8). */
	private static synchronized IabResult consume(Purchase purchase) {
		Purchase ownedPurchase = owned.get(purchase.getSku());
		if (ownedPurchase == null || !ownedPurchase.getToken().equals(purchase.getToken())) {
			return new IabResult(8, "Item not owned.");
		}
		owned.remove(purchase.getSku());
		return new IabResult(0, "Successful consume of sku " + purchase.getSku());
	}
}
