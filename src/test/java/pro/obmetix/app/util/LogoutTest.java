package pro.obmetix.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.objects.AppClient;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void logoutForgetsPasswordAndSessionAndRestartsAtLogin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingsManager settings = SettingsManager.getInstance(app);
		settings.saveLogin("ivan@example.com");
		settings.savePassword("secret");
		MainApplication.gcmRegId = null;
		MAHttpClientManager.reinit();
		MAHttpClientManager.setAppClient(new AppClient(new JSONObject("{\"ServerTime\":1,\"IsModerator\":false,\"SessionToken\":\"s1\",\"UserId\":7}")));
		assertEquals("s1", MAHttpClientManager.getClientSesion());

		Utils.prepareAndRestart(Robolectric.buildActivity(Activity.class).setup().get());

		assertEquals("", settings.getSavedPassowrd());
		assertEquals("ivan@example.com", settings.getSavedLogin());
		assertNull(MAHttpClientManager.getClientSesion());
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse(restart.getBooleanExtra(MainActivity.CLOSE_APP_ARGUMENT, false));
	}
}
