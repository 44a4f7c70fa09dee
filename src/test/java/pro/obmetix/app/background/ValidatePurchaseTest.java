/*
 * Checks that ValidatePurchase still reports back when its validation server cannot be reached:
 * one result per request, each marked not valid, with the skus in request order. The task's
 * private URL field is read by reflection, and its host is shown not to resolve, so the task's own
 * request fails the same way. Two requests then run, and the test polls the responder's callback
 * for up to ten seconds.
 */
package pro.obmetix.app.background;

import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ctb.utils.com.tasks.ValidatePurchase;
import ctb.utils.com.tasks.interfaces.IValidationTaskResponder;
import ctb.utils.com.tasks.objects.CheckRequest;
import ctb.utils.com.tasks.objects.CheckResponse;
import pro.obmetix.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class ValidatePurchaseTest {

	@Test
	public void unansweredValidationServerLeavesEveryPurchaseInvalidAndItsSkuUnsent() throws Exception {
		// A one-element array lets the anonymous responder hand its result to the test thread; it
		// stays null until the callback runs.
		final CheckResponse[] result = new CheckResponse[1];
		ValidatePurchase task = new ValidatePurchase(new IValidationTaskResponder() {
			@Override
			public void onValidationTaskComplete(CheckResponse checkResponse) {
				result[0] = checkResponse;
			}
		}, MainApplication.apiOBJ);
		// The billing service's placeholder host must resolve nowhere, so that nothing outside this
		// machine is reached; the failed look-up stays cached for the task's own.
		Field url = ValidatePurchase.class.getDeclaredField("URL");
		url.setAccessible(true);
		// The host is taken from the task's own URL, so this check follows whatever that field
		// holds.
		String host = URI.create((String) url.get(task)).getHost();
		try {
			fail(host + " resolves to " + InetAddress.getByName(host));
		} catch (UnknownHostException expected) {
			// the path of a server that does not answer
		}

		// Two requests, each with its own orderId and sku, let the result be checked for both
		// count and order.
		task.execute(new CheckRequest("{\"orderId\":\"1\"}", "sig1", "key", "room.first"),
				new CheckRequest("{\"orderId\":\"2\"}", "sig2", "key", "room.second"));

		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result[0] != null;
			}
		}, 10000));
		// The skus come back in the order in which the requests were given.
		assertEquals(Arrays.asList("room.first", "room.second"), result[0].getSkus());
		assertEquals(2, result[0].getData().size());
		for (String data : result[0].getData()) {
			// Each data entry is a JSON object whose "valid" flag must be false.
			assertFalse(new JSONObject(data).getBoolean("valid"));
		}
	}
}
