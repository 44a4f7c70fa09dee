/*
 * Every flow here runs in a fixed order: logIn first clears what earlier tests left in the app's
 * singletons, then starts server.Main, then drives the login screen; stop clears those singletons
 * again while the backend still runs and stops it last. Waits poll the UI through
 * host.Phone.waitFor with a timeout, while settle simply lets time pass. call and the helpers
 * built on it act as a separate HTTP client of the backend, so tests can change server state that
 * the app must then pick up.
 */
package pro.obmetix.app.chat;

import static host.Phone.isShown;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.PrivateChatActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.KeepRoomLockedManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StompManager;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerPMDialog;

/**
 * Steps that the chat job tests share: logging in on the login screen, opening a private dialog
 * from the left drawer, reading the message list, and another user who talks to the backend
 * replacement over plain HTTP.
 */
final class ChatSteps {

	/**
	 * Not instantiable; all steps are static.
	 */
	private ChatSteps() {
	}

	/**
	 * Starts the backend, logs in on the login screen and waits until the first room shows. The
	 * screen is in touch mode, as a finger leaves it.
	 */
	static ActivityController<MainActivity> logIn(String email, String password) throws Exception {
		// Cleared before the backend starts, so nothing from an earlier test acts on the new one.
		forgetEarlierRuns();
		server.Main.start();
		// Set before the activity is built, so its views start in touch mode.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		// Up to 30 seconds for the email field to appear before anything is typed.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isShown(activity, R.id.loginEditTextEmail);
			}
		}, 30000));
		((EditText) activity.findViewById(R.id.loginEditTextEmail)).setText(email);
		((EditText) activity.findViewById(R.id.loginEditTextPassword)).setText(password);
		activity.findViewById(R.id.loginBtnLogin).performClick();
		// A first row in the message list marks that the first room has loaded; the wait gives up
		// after 40 seconds.
		assertTrue(waitForRows(activity, 1));
		return controller;
	}

	/** Ends the app's presence thread and STOMP session while the backend still runs, then stops it. */
	static void stop() throws Exception {
		// The finally block stops the backend even when resetting the app throws.
		try {
			forgetEarlierRuns();
		} finally {
			server.Main.stop();
		}
	}

	/**
	 * The app's singletons outlive a test in this JVM as they never outlive a process on a phone:
	 * no saved password logs in by itself, no presence thread runs, no STOMP manager keeps an old
	 * session.
	 */
	private static void forgetEarlierRuns() throws Exception {
		SettingsManager.getInstance(RuntimeEnvironment.getApplication()).savePassword(null);
		KeepRoomLockedManager.getInstance("").endThread();
		// StompManager keeps its singleton in a private static field; it is read by reflection,
		// its thread is ended, and the field is set to null so no later test finds the old
		// manager.
		Field stomp = StompManager.class.getDeclaredField("instance");
		stomp.setAccessible(true);
		if (stomp.get(null) != null) {
			((StompManager) stomp.get(null)).endThread(null, null);
			stomp.set(null, null);
		}
	}

	/** Opens the drawer, its private messages group and the dialog with that user. */
	static PrivateChatActivity openPrivateChat(MainActivity main, int userId) throws Exception {
		main.findViewById(R.id.chatImageViewMenu).performClick();
		ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.mainFragmentProfileActions);
		// Flat position 0 is the first group, the private messages, which this click expands.
		drawer.performItemClick(null, 0, 0);
		// Walks group 0's children until one has the given user ID; that user must be among them.
		int child = 0;
		while (((LeftDrawerPMDialog) drawer.getExpandableListAdapter().getChild(0, child)).getUser().getUserID() != userId) {
			child++;
		}
		// performItemClick takes flat positions, so the child's packed position is turned into the
		// flat one, which shifts with expanded groups.
		drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
		// Robolectric does not launch the started activity; its intent is checked and the activity
		// is built by hand.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivateChatActivity.class.getName(), intent.getComponent().getClassName());
		PrivateChatActivity chat = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup().get();
		assertTrue(waitForRows(chat, 1));
		return chat;
	}

	static ListView messages(Activity activity) {
		return (ListView) activity.findViewById(R.id.messages_list);
	}

	/** The text of the message in that row. */
	static String text(ListView list, int row) {
		// The row is an adapter position, not a child index.
		return ((ServerMessage) list.getItemAtPosition(row)).getSpecialData().getMessageText().toString();
	}

	static boolean waitForRows(final Activity activity, final int rows) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Uses at least rather than equal to, so more rows arriving meanwhile do not fail
				// the wait.
				return isShown(activity, R.id.messages_list) && messages(activity).getCount() >= rows;
			}
		}, 40000);
	}

	/** Lets the app run for a while. */
	static void settle(long millis) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Never true, so waitFor runs for the whole period while the app's work proceeds;
				// its result is ignored.
				return false;
			}
		}, millis);
	}

	/** Types the text and taps Send. */
	static void send(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.editTextChatMessage)).setText(text);
		activity.findViewById(R.id.buttonSendChatMessage).performClick();
	}

	/** Another user's session, from the login link. */
	static String sessionOf(String email, String password) throws Exception {
		// A form-encoded login; the SessionToken field of the JSON answer is returned.
		return call("POST", "api/login", null, "email=" + email + "&password=" + password).get("SessionToken").getAsString();
	}

	/** Oleg, who is in no room, posts that many messages "Pine board lot N" to the room. */
	static void postLots(int roomId, int count) throws Exception {
		String oleg = sessionOf("oleg@example.org", "oleg123");
		// Lots are numbered from 1, so the highest number is the newest message.
		for (int i = 1; i <= count; i++) {
			call("POST", "api/rooms/" + roomId + "/post", oleg, "{\"text\":\"Pine board lot " + i + "\"}");
		}
	}

	/** One call to the backend replacement as another client makes it; the JSON answer. */
	static JsonObject call(String method, String path, String session, String body) throws Exception {
		// BASE is joined directly to the path, so paths are given without a leading slash.
		HttpURLConnection connection = (HttpURLConnection) new URL(server.Main.BASE + path).openConnection();
		connection.setRequestMethod(method);
		if (session != null) {
			// The session token travels in the X-Session header whenever one is given.
			connection.setRequestProperty("X-Session", session);
		}
		if (body != null) {
			// Output is enabled and a body written only when there is one, so GET calls send none.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// Any status but 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
