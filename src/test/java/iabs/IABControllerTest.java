/*
 * Robolectric tests for IABController choosing and driving a billing connector: Google when Play
 * services are available, AmazonIABConnector when they are missing and that store's package is
 * installed. Each test resets the singletons, starts the controller, then waits with await until a
 * listener's result arrives. IabHelper.setPurchaseForTest decides whether a buy returns a
 * purchase.
 */
package iabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import iabs.connectors.amazon.AmazonIABConnector;
import iabs.connectors.google.GoogleIABConnector;
import iabs.connectors.google.GoogleIABItem;
import iabs.connectors.google.GoogleIABPurchase;
import iabs.interfaces.BuyListener;
import iabs.interfaces.ConsumeListener;
import iabs.interfaces.GetItemsListListener;
import iabs.interfaces.IABDisposeFinishedListener;
import iabs.interfaces.IABInitFinishedListener;
import iabs.interfaces.IABPurchase;
import iabs.objects.BuyItemResult;
import iabs.objects.ConsumeItemResponse;
import iabs.objects.GetItemListResult;
import iabs.objects.InitialisationResult;

import iabsutils.iab.IabHelper;
import iabsutils.iab.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pro.obmetix.app.managers.IABPaymentManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IABControllerTest {

	private static final String		SKU		= "room.sku";

	private Activity				activity;
	private IABController			controller;
	/**
	 * Result code of every init callback, in order. initListener is reused, so a second start
	 * appends a second entry.
	 */
	private final List<Integer>		inits	= new ArrayList<Integer>();

	private final IABInitFinishedListener initListener = new IABInitFinishedListener() {
		@Override
		public void onInitialiseIabFinished(InitialisationResult result) {
			inits.add(result.getResultCode());
		}
	};

	@Before
	public void setUp() throws Exception {
		// The controller and connectors are singletons: each test starts from fresh ones.
		for (Class<?> c : new Class<?>[] { IABController.class, GoogleIABConnector.class, AmazonIABConnector.class }) {
			// Each class must keep its singleton in a static field named instance, or
			// getDeclaredField throws and setUp fails.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		controller = IABController.getInstance();
	}

	@After
	public void tearDown() {
		// These setters are static, so their values would otherwise carry into the next test.
		GooglePlayServicesUtil.setAvailabilityForTests(ConnectionResult.SUCCESS);
		IabHelper.setPurchaseForTest(null);
	}

	@Test
	public void googleConnectorReportsReadyAndStartsAgainAfterDispose() {
		startGoogle();
		loadItemList();
		assertTrue(controller.isIABReady());

		final boolean[] disposed = { false };
		controller.dispose(new IABDisposeFinishedListener() {
			@Override
			public void onDisposeIABFinished() {
				disposed[0] = true;
			}
		});
		await(() -> disposed[0]);
		assertFalse(controller.isIABReady());
		// let the first start task see its result (it polls every 500 ms) and end
		idleFor(1200);
		// Starting again after dispose must reach init a second time, with the same code -1 as the
		// first start.
		controller.startIABController(new IABControllerObject(activity, initListener, "key"));
		await(() -> inits.size() == 2);
		assertEquals(Integer.valueOf(-1), inits.get(1));
	}

	@Test
	public void buyComesBackUnpaidWithNoPurchase() {
		startGoogle();
		BuyItemResult result = buy();
		assertEquals(0, result.getResultCode());
		assertNull(result.getPurchase());
		loadItemList();
		// With nothing bought, the loaded item list yields no unconsumed purchase for the SKU.
		assertTrue(controller.getUnconsumedPurchases(Collections.singletonList(SKU)).isEmpty());
	}

	@Test
	public void purchaseSetByTestIsConsumedAndReportedOnce() throws Exception {
		// The purchase JSON names SKU as productId with order o1, which the buy result must carry
		// back.
		IabHelper.setPurchaseForTest(new Purchase("inapp", "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", "sig"));
		startGoogle();
		BuyItemResult bought = buy();
		assertEquals(-1, bought.getResultCode());
		assertEquals("o1", ((GoogleIABPurchase) bought.getPurchase()).getOrderId());

		final List<Integer> consumed = new ArrayList<Integer>();
		ConsumeListener listener = new ConsumeListener() {
			@Override
			public <T extends IABPurchase> void onConsumeFinish(ConsumeItemResponse<T> response) {
				consumed.add(response.getResultCode());
			}
		};
		controller.consumeItem(bought.getPurchase(), listener);
		await(() -> consumed.size() == 1);
		// Idling a little longer after the first callback lets a duplicate report show up before
		// checking that there is exactly one.
		idleFor(200);
		assertEquals(Collections.singletonList(-1), consumed);

		// consumed once: the store no longer owns it
		controller.consumeItem(bought.getPurchase(), listener);
		await(() -> consumed.size() == 2);
		// A second consume of the same purchase finishes with code 4 rather than -1.
		assertEquals(Integer.valueOf(4), consumed.get(1));
	}

	@Test
	public void amazonStoreListsTheRoomPurchaseAndABuyEndsUnpaid() {
		PackageInfo amazonStore = new PackageInfo();
		amazonStore.packageName = "com.amazon.venezia";
		// A package under the store's name plus SERVICE_MISSING from Play services is what leads
		// the controller to the Amazon connector.
		shadowOf(activity.getPackageManager()).installPackage(amazonStore);
		GooglePlayServicesUtil.setAvailabilityForTests(ConnectionResult.SERVICE_MISSING);

		final boolean[] prepared = { false };
		// The callback only flags that preparation finished; the state itself is read through
		// getIabPrepareState.
		IABPaymentManager payments = new IABPaymentManager(result -> prepared[0] = true);
		payments.startController(activity, "key");
		await(() -> prepared[0]);
		assertSame(AmazonIABConnector.class, controller.getIabConnectorClass());
		assertEquals(IABPaymentManager.PREPARE_STATE.READY, payments.getIabPrepareState());

		final List<BuyItemResult> results = new ArrayList<BuyItemResult>();
		payments.buyProduct(result -> results.add(result), activity);
		await(() -> !results.isEmpty());
		// The buy ends with code 0 and no purchase, the same outcome as an unpaid Google buy.
		assertEquals(0, results.get(0).getResultCode());
		assertNull(results.get(0).getPurchase());
	}

	private void startGoogle() {
		controller.startIABController(new IABControllerObject(activity, initListener, "key"));
		await(() -> !inits.isEmpty());
		// Exactly one init result is expected here, so startGoogle must run once per test, before
		// any second start.
		assertEquals(Collections.singletonList(-1), inits);
		assertSame(GoogleIABConnector.class, controller.getIabConnectorClass());
	}

	private void loadItemList() {
		final List<GetItemListResult> lists = new ArrayList<GetItemListResult>();
		controller.getSKUList(Collections.singletonList(SKU), new GetItemsListListener() {
			@Override
			public void onGetItemListFinished(GetItemListResult result) {
				lists.add(result);
			}
		});
		await(() -> !lists.isEmpty());
		assertEquals(-1, lists.get(0).getResultCode());
	}

	private BuyItemResult buy() {
		// A one-element array lets the anonymous listener hand its result back.
		final BuyItemResult[] result = new BuyItemResult[1];
		controller.buyItem(activity, new GoogleIABItem(-1, "room", "", SKU, SKU, "inapp"), new BuyListener() {
			@Override
			public void onBuyItemFinished(BuyItemResult r) {
				result[0] = r;
			}
		});
		await(() -> result[0] != null);
		return result[0];
	}

	/** Idles the paused main looper while background tasks run, for at most 10 seconds. */
	private static void await(BooleanSupplier done) {
		// Runs up to 200 rounds of idleFor(50), checking the condition before each round, so it
		// ends early once done holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			idleFor(50);
		}
		// The condition is checked once more so that a timeout fails the test instead of returning
		// quietly.
		assertTrue(done.getAsBoolean());
	}

	private static void idleFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while idles at least once, even for 0 ms; each 10 ms sleep gives background threads
		// time to post their results.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt becomes an AssertionError, so callers need no throws clause.
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
	}
}
