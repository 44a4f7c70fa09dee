/*
 * Gives the account tests their user steps: starting activities, typing, logging in, waiting,
 * following an activity the app started, and running pickers that return a result. Every activity
 * is started through run, which records its controller in RUNNING. closeAll later destroys those
 * controllers newest first, and turn finds the one to recreate in the same list. Tests call
 * closeAll before the server stops. until fails the test when a condition is not met within 30
 * seconds.
 */
package pro.obmetix.app.account;

import static host.Phone.isShown;
import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import pro.obmetix.app.ChoseCompanyListActivity;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.SettingsManager;

/** Steps of the account tests, done as a user does them on the screens. */
final class Screens {

	/** The activities that a test has run, so that they close as the system would close them. */
	private static final List<ActivityController<? extends Activity>> RUNNING = new ArrayList<ActivityController<? extends Activity>>();

	private Screens() {
	}

	/**
	 * The controller is recorded before setup, so closeAll also reaches one whose setup threw.
	 */
	private static <T extends Activity> T run(ActivityController<T> controller) {
		RUNNING.add(controller);
		return controller.setup().get();
	}

	/**
	 * Closes the activities that the test has run, newest first (the chat ends its STOMP session
	 * and its presence thread then); call before the server stops.
	 */
	static void closeAll() {
		// Going backwards closes a started activity before its starter, as the system's back stack
		// would.
		for (int i = RUNNING.size() - 1; i >= 0; i--) {
			// A controller whose lifecycle step throws is skipped, so the rest still close.
			try {
				RUNNING.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
		// RUNNING is static, so it is cleared to keep the next test from seeing this test's
		// controllers.
		RUNNING.clear();
		// This runs what the destroy steps posted to the main looper while the server still
		// answers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(Callable<Boolean> condition) throws Exception {
		// waitFor returns false on timeout, and the assertion turns that into a failed test.
		assertTrue(waitFor(condition, 30000));
	}

	/**
	 * The texts on the screen after a frame's time has passed and the screen has been drawn
	 * (drawing moves sliding drawers along).
	 */
	static List<String> seen(Activity activity) {
		// This lets 100 ms of main-looper time pass, so posted frame work runs before the screen
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View screen = activity.getWindow().getDecorView();
		// Each side is at least 1 pixel, because Bitmap.createBitmap refuses a zero size from a
		// view not yet laid out.
		screen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888)));
		return visibleTexts(screen);
	}

	/** The app remembers no credentials: the next start stops at the login screen. */
	static void forgetCredentials() {
		SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
		// The login is reset here and the password on the next line, so neither is left for the
		// next start.
		settings.saveLogin("");
		settings.savePassword(null);
	}

	/** Starts the app and waits for the login screen, or for the chat when it logs in by itself. */
	static MainActivity start(final int screen) throws Exception {
		// The screen argument is the view id whose showing ends the wait, so each test states
		// which screen it expects.
		final MainActivity activity = run(Robolectric.buildActivity(MainActivity.class));
		until(() -> isShown(activity, screen));
		return activity;
	}

	/** Turns the phone: the system recreates the activity with its saved state. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T turn(T activity) {
		// Only activities started through run can be turned, and any other ends in the
		// AssertionError below.
		for (ActivityController<? extends Activity> controller : RUNNING) {
			if (controller.get() == activity) {
				// recreate replaces the activity, so callers must use the returned instance and
				// not the argument.
				return (T) controller.recreate().get();
			}
		}
		throw new AssertionError("not started by the test");
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The click runs the login handler at once, but the server's answer arrives later, so callers
	 * wait afterwards.
	 */
	static void logIn(MainActivity activity, String email, String password) {
		type(activity, R.id.loginEditTextEmail, email);
		type(activity, R.id.loginEditTextPassword, password);
		activity.findViewById(R.id.loginBtnLogin).performClick();
	}

	static void untilChatShown(final Activity activity) throws Exception {
		// The chat counts as shown only with at least one row, so a list still loading does not
		// end the wait.
		until(() -> isShown(activity, R.id.messages_list) && ((ListView) activity.findViewById(R.id.messages_list)).getCount() > 0);
	}

	/**
	 * Runs the activity that the app started last, with the intent it was started with (the app's
	 * starts are kept in two queues, with and without a request code: both are taken).
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		// Emptying the for-result queue keeps this start from being taken later by pick.
		shadowOf(from).getNextStartedActivityForResult();
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The activity is built from its class name with the very intent it was started with,
			// and is recorded in RUNNING.
			return run(Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent));
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the activity that the given one started for a result, lets pick do its part there, and
	 * hands the result back to the starter once the picker has finished.
	 */
	static void pick(Activity from, Picker pick) throws Exception {
		// The plain queue is emptied so a later next does not run the picker a second time.
		shadowOf(from).getNextStartedActivity();
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent);
		// The calling activity is set before setup, so the picker sees its caller from its first
		// lifecycle step.
		shadowOf(controller.get()).setCallingActivity(from.getComponentName());
		final Activity picker = run(controller);
		pick.on(picker);
		// The picker's finishing is the sign that its result has been set.
		until(() -> picker.isFinishing());
		// The result goes to the starter's onActivityResult with the picker's code and data.
		shadowOf(from).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	interface Picker {
		void on(Activity picker) throws Exception;
	}

	/**
	 * Types into a chooser's search field and clicks the row it then shows first. The country and
	 * city lists load in full and are filtered as one types; the company list is searched for.
	 */
	static void choose(Activity chooser, String search, final String row) throws Exception {
		final ListView list = chooser.findViewById(android.R.id.list);
		// The company list loads only after a search, so waiting for a non-empty list first would
		// never end for it.
		if (!(chooser instanceof ChoseCompanyListActivity)) {
			until(() -> list.getAdapter().getCount() > 0);
		}
		type(chooser, R.id.Activity_Chose_EditText, search);
		// The wait is for the first row to equal the expected text, since rows from before the
		// search can still be listed.
		until(() -> list.getAdapter().getCount() > 0 && row.equals(list.getAdapter().getItem(0)));
		// Clicking position 0 with no view still calls the list's item click listener.
		list.performItemClick(null, 0, 0);
	}
}
