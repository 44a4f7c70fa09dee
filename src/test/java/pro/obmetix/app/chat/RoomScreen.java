/*
 * Drives MainActivity under Robolectric the way a user would, and reads back what the screen
 * shows. logIn starts server.Main, clears singleton state left in the JVM by earlier tests, builds
 * the activity, fills the login form and waits for the first room. close must follow, tearing the
 * activity down before the server stops. Reading goes through visible text only: shows checks a
 * subtree, rowOf checks adapter rows drawn afresh, and find and row locate something to tap. Every
 * wait goes through Phone.waitFor with a 20 s limit and fails the test on timeout.
 */
package pro.obmetix.app.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import host.Phone;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.KeepRoomLockedManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StompManager;

/** The main chat screen as a user reaches it: log in, tap rows, and act as another user through the server's API. */
final class RoomScreen {

	/**
	 * Kept for the lifecycle calls in close; activity is the same object, read once at
	 * construction.
	 */
	final ActivityController<MainActivity> controller;
	final MainActivity activity;

	private RoomScreen(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/** Starts the server and the app, logs in through the login screen and waits until the first room shows its messages. */
	static RoomScreen logIn(String email, String password) throws Exception {
		// The server must be up before the activity is built, because the login goes to it.
		server.Main.start();
		// Runs before the activity is built, so the new activity meets none of the previous test's
		// saved login, presence thread or STOMP manager.
		forgetEarlierRuns();
		// setup() takes the activity through create, start and resume, so the login form can be
		// awaited straight away.
		final RoomScreen screen = new RoomScreen(Robolectric.buildActivity(MainActivity.class).setup());
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.isShown(screen.activity, R.id.loginEditTextEmail);
			}
		});
		((EditText) screen.activity.findViewById(R.id.loginEditTextEmail)).setText(email);
		((EditText) screen.activity.findViewById(R.id.loginEditTextPassword)).setText(password);
		screen.activity.findViewById(R.id.loginBtnLogin).performClick();
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				// messages() is null until the layout holds messages_list. The author name is
				// fixed, so this wait only ends for a first room that shows a row by that author,
				// whatever email was given.
				return screen.messages() != null && screen.shows(R.id.messages_list, "Ivan Petrov");
			}
		});
		return screen;
	}

	/** Closes the screen while the server still runs, so the STOMP session and the presence thread end; then stops the server. */
	static void close(RoomScreen screen) {
		try {
			// screen is null when logIn failed in @Before; the server is still stopped in finally.
			if (screen != null) {
				// Destroying the activity while the server still runs lets the STOMP session end
				// against a live server; endThread then stops the presence thread.
				screen.controller.pause().stop().destroy();
				KeepRoomLockedManager.getInstance("").endThread();
			}
		} finally {
			// finally stops the server even when the teardown throws, so a failed teardown does
			// not leave it running.
			server.Main.stop();
		}
	}

	/**
	 * The app's singletons outlive a test in this JVM as they never outlive a process on a phone: no saved password
	 * logs in by itself, no presence thread of another client runs, and no STOMP manager holds an old session.
	 */
	private static void forgetEarlierRuns() throws Exception {
		SettingsManager.getInstance(RuntimeEnvironment.getApplication()).savePassword(null);
		KeepRoomLockedManager.getInstance("").endThread();
		// Clears StompManager's static instance field; setAccessible lets the write through
		// whatever access the field declares.
		Field stomp = StompManager.class.getDeclaredField("instance");
		stomp.setAccessible(true);
		stomp.set(null, null);
	}

	void await(Callable<Boolean> condition) throws Exception {
		// Every wait is capped at 20 s, and a timeout fails the test through assertTrue instead of
		// returning false.
		assertTrue(Phone.waitFor(condition, 20000));
	}

	/** Waits until a shown text view under the view with this id has exactly this text. */
	void await(final int id, final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shows(id, text);
			}
		});
	}

	/** Waits until a row of the message list, as its adapter draws it, shows these texts one after another. */
	void awaitRow(final String... texts) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rowOf(texts) >= 0;
			}
		});
	}

	/** The position of the first message row that shows these texts one after another, -1 when none does. */
	int rowOf(String... texts) {
		ListView list = messages();
		// The adapter is checked on every pass because it may not be set yet. getView with a null
		// convertView builds a fresh row for each position, so rows scrolled out of view are
		// searched too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			List<String> shown = new ArrayList<String>();
			collect(list.getAdapter().getView(i, null, list), shown);
			// indexOfSubList needs the texts consecutive and in drawing order. A row yielding
			// [name, company, 7, 0, 2, 2, text] matches awaitRow of that sequence, but a row that
			// leaves out the company does not.
			if (Collections.indexOfSubList(shown, Arrays.asList(texts)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	private static void collect(View view, List<String> texts) {
		// INVISIBLE and GONE views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are dropped, so a blank field does not break the run that indexOfSubList
		// looks for.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the button of a drawer, lets it slide open and waits until the drawer's list shows the text. */
	void openDrawer(int buttonId, int listId, String text) throws Exception {
		activity.findViewById(buttonId).performClick();
		frames();
		await(listId, text);
	}

	/** Lets a second of frames pass; drawing them moves the drawers, as the screen's own frames would. */
	private void frames() {
		View decor = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so the canvas is at least 1×1 even before
		// the decor view is laid out.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		// 60 steps of 16 ms move the main looper's clock by 960 ms, with a draw after each step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	ListView messages() {
		return (ListView) activity.findViewById(R.id.messages_list);
	}

	/** True when a shown text view under the view with this id has exactly this text. */
	boolean shows(int id, String text) {
		return Phone.visibleTexts(activity.findViewById(id)).contains(text);
	}

	/** Taps the row of an adapter view that shows the text, as a finger would. */
	void tapRow(int listId, String text) {
		AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
		// position and id come from the list itself, so performItemClick reaches the item click
		// listener as a tap would.
		View row = row(listId, text);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** The row of an adapter view that shows the text, null when none does. */
	View row(int listId, String text) {
		View list = activity.findViewById(listId);
		View row = find(list, text);
		// Climbs from the matched text view to the ancestor that is a direct child of the list,
		// which is the view getPositionForView expects.
		while (row != null && row.getParent() != list) {
			row = (View) row.getParent();
		}
		return row;
	}

	/** Opens the room of the left drawer that has this name and waits until its messages show. */
	void pickRoom(String name, String firstMessage) throws Exception {
		openDrawer(R.id.chatImageViewMenu, R.id.mainFragmentProfileActions, name);
		tapRow(R.id.mainFragmentProfileActions, name);
		await(R.id.messages_list, firstMessage);
	}

	private static View find(View view, String text) {
		// Depth-first, so the first shown text view with exactly this text wins; isShown also
		// requires every ancestor to be visible.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Calls the server's API as the user of the session and gives the answer's body. */
	static String call(String method, String path, String session, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.Main.BASE + path).openConnection();
		connection.setRequestMethod(method);
		// The session goes in the X-Session header only when one is given; with null the API is
		// called without one.
		if (session != null) {
			connection.setRequestProperty("X-Session", session);
		}
		if (body != null) {
			// setDoOutput must be set before getOutputStream, and the body is sent as UTF-8.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws an IOException for error statuses, so a failed call ends the test
		// instead of returning an error body.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
