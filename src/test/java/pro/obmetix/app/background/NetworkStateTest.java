/*
 * Checks how the chat behaves when the network goes away. The first test logs in, removes the
 * active network and sends a message, expecting the no-internet alert with nothing stored. It then
 * restores the network and drops the server's STOMP links, expecting the message to be stored,
 * shown and updated through the new link. The second test calls the HTTP client directly with no
 * network and checks the handler's start, failure and finish callbacks. findItem searches the
 * server's stored items under the store's lock, and teardown closes the chat session and stops the
 * server.
 */
package pro.obmetix.app.background;

import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.managers.StringManager;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

	/**
	 * The controller is held in a field so teardown can close it even when the test fails midway.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopServer() {
		ChatSession.close(controller);
		server.Main.stop();
	}

	@Test
	public void lostNetworkStopsRequestsWithTheNoInternetAlertAndItsReturnReconnectsStomp() throws Exception {
		server.Main.start();
		controller = ChatSession.logIn("ivan@example.org", "ivan123");
		final MainActivity activity = controller.get();
		// The room has loaded when its participants have (their filter is enabled then).
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.roomParticipantsFilterEditText).isEnabled();
			}
		}, 15000));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network in use is kept so it can be put back later.
		NetworkInfo network = connectivity.getActiveNetworkInfo();

		// A null active network followed by the connectivity broadcast tells the app it is
		// offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		((EditText) activity.findViewById(R.id.editTextChatMessage)).setText("Sent while offline");
		activity.findViewById(R.id.buttonSendChatMessage).performClick();
		final String noInternet = StringManager.getInstance().getStringByResID(R.string.noInternetError);
		// The send shows the alert instead of reaching the server.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				return alert != null && alert.isShowing() && visibleTexts(alert.getWindow().getDecorView()).contains(noInternet);
			}
		}, 15000));
		// Nothing with this text reached the store.
		assertNull(findItem("Sent while offline"));

		// The STOMP link died with the network; its return is noticed and the link made again.
		server.Main.dropStompConnections();
		// The network comes back and the app is told of it by the same broadcast.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The alert is still the latest dialog, and its positive button is clicked before the
		// message is expected to arrive.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test needs both the stored item and its text on screen.
				return findItem("Sent while offline") != null && visibleTexts(activity.getWindow().getDecorView()).contains("Sent while offline");
			}
		}, 20000));
		// The edit is made on the server side, so the new text can reach the screen only through
		// the remade STOMP link.
		assertTrue(server.Main.editItem(findItem("Sent while offline").id, "Edited after the reconnect"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visibleTexts(activity.getWindow().getDecorView()).contains("Edited after the reconnect");
			}
		}, 10000));
	}

	@Test
	public void aRequestThatFindsNoNetworkFailsAsNoInternetAndEndsTheTaskItStarted() throws Exception {
		// No login here: the request goes straight through MAHttpClientManager on the
		// application's context.
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The connection manager is refreshed after the network is removed, and the client is set
		// up before the request.
		MainApplication.connectionManager.refreshData();
		MAHttpClientManager.init();
		final List<String> events = new ArrayList<String>();
		// The parseResponse stub is only there to satisfy the handler. The expected events are
		// start, failure with status 1001, and finish.
		MAHttpClientManager.doGetAsync(R.string.no_translate_countries, null, new MAJsonAsyncResponseHandler<Boolean>(MainUIHandler.getInstance()) {
			public void onTaskStart() {
				events.add("start");
			}

			public void onTaskFinish() {
				events.add("finish");
			}

			public void onSuccess(int statusCode, Header[] headers, Boolean response) {
				events.add("success");
			}

			public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString) {
				events.add("failure " + statusCode);
			}

			protected Boolean parseResponse(InputStream stream) {
				return true;
			}
		});
		// All three events must arrive, and their order is not checked.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return events.contains("start") && events.contains("failure 1001") && events.contains("finish");
			}
		}, 10000));
	}

	private static Store.Item findItem(String text) {
		Store store = server.Main.store();
		synchronized (store) {
			// The store's lock is held while iterating because the server changes the map while
			// the app talks to it.
			for (Store.Item item : store.items.values()) {
				// Any item whose data, as text, contains the wanted text matches, and the first
				// one found is returned.
				if (item.data != null && item.data.toString().contains(text)) {
					return item;
				}
			}
		}
		return null;
	}
}
