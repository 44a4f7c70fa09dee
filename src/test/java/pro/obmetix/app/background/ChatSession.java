/*
 * Starts MainActivity from a clean state, logs in through the login screen and waits for a room's
 * messages. close then tears down the activity and the singletons it leaves running. Tests call
 * logIn after the server has started and close before it stops.
 */
package pro.obmetix.app.background;

import static host.Phone.isShown;
import static host.Phone.waitFor;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.widget.EditText;
import android.widget.ListView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.KeepRoomLockedManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StompManager;

/** The app started and logged in from its login screen, up to a room's messages; closed while the server runs. */
final class ChatSession {

	private ChatSession() {
	}

	static ActivityController<MainActivity> logIn(String email, String password) throws Exception {
		// The settings singleton outlives a test: saved credentials would log in by themselves.
		SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
		settings.saveLogin("");
		settings.savePassword(null);
		// So does a STOMP session that an earlier test left open: it would be taken up again.
		try {
			// Without a manager left by an earlier test, this call throws NullPointerException,
			// which is caught below.
			StompManager.getInstance().endThread(null, null);
		} catch (NullPointerException none) {
			// no session left
		}
		// setup runs create, start and resume, so the login screen can be waited for.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isShown(activity, R.id.loginEditTextEmail);
			}
		}, 30000));
		((EditText) activity.findViewById(R.id.loginEditTextEmail)).setText(email);
		((EditText) activity.findViewById(R.id.loginEditTextPassword)).setText(password);
		activity.findViewById(R.id.loginBtnLogin).performClick();
		// The wait ends when the messages list holds a row, and allows up to 40 seconds.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return isShown(activity, R.id.messages_list) && ((ListView) activity.findViewById(R.id.messages_list)).getCount() > 0;
			}
		}, 40000));
		return controller;
	}

	/** Ends the STOMP session and the presence thread, which are singletons, as leaving the app does. */
	static void close(ActivityController<MainActivity> controller) {
		// A null controller, from a test that failed before logging in, is skipped, and the
		// singletons below are ended anyway.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The presence thread lives on its singleton, not on the activity, so it is ended here
		// separately.
		KeepRoomLockedManager.getInstance("").endThread();
		// Clearing the active room keeps the next test from starting with this test's room set.
		MainApplication.setActiveChatRoom(null);
	}
}
