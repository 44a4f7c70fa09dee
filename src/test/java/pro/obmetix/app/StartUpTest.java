/*
 * Robolectric tests that launch MainActivity against the local server.Main and follow the splash
 * screen. One expects the config and server strings to load and the login form to appear. The
 * other sets the server's minimum version above the app's and expects an update alert the app does
 * not get past. With no application given in @Config, Robolectric builds the manifest's
 * application.
 */
package pro.obmetix.app;

import static host.Phone.isShown;
import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import pro.obmetix.app.managers.StringManager;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@After
	public void stopServer() {
		// minimumVersion and currentVersion are static on server.Main, so they go back to 1.0 for
		// tests that do not set them.
		server.Main.minimumVersion = "1.0";
		server.Main.currentVersion = "1.0";
		server.Main.stop();
	}

	@Test
	public void splashFetchesConfigAndStringsThenShowsLogin() throws Exception {
		server.Main.start();
		// a lone tilde is plain text, not the start of a placeholder
		server.Main.store().strings.getAsJsonObject("en").addProperty("passwordForgotten", "Forgot your password? ~1 min");
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Either view being shown counts as the splash.
		assertTrue(isShown(activity, R.id.splashProgress) || isShown(activity, R.id.Project_Version));

		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The login field alone is not enough; the saved strings must also reach version 1
				// before the later checks read them.
				return isShown(activity, R.id.loginEditTextEmail) && "1".equals(StringManager.getInstance().getSavedStrings().getVersion());
			}
		}, 30000));
		assertNotNull(MainApplication.appConfiguration.getAppStompConfig());
		// the server's English strings replace the app's own
		assertEquals("Sign up", StringManager.getInstance().getStringByResID(R.string.registration));
		assertEquals("Forgot your password? ~1 min", StringManager.getInstance().getStringByResID(R.string.passwordForgotten));
	}

	@Test
	public void appBelowTheMinimumVersionStopsAtTheUpdateAlert() throws Exception {
		server.Main.minimumVersion = "2.0";
		server.Main.currentVersion = "2.0";
		server.Main.start();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 30000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(visibleTexts(alert.getWindow().getDecorView()).contains(activity.getString(R.string.popupUpdate)));
		// The condition never holds, so this call only waits, up to 2000 ms, before checking that
		// the app stayed on the alert.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return false;
			}
		}, 2000);
		assertFalse(isShown(activity, R.id.loginEditTextEmail));
	}
}
