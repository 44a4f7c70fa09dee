/*
 * Covers leaving an account: a logout from the profile screen after a login, and a new login after
 * a logout that left the STOMP manager disconnected. The first test follows the app's own screens,
 * from the chat menu to the profile to the restart. It then checks the server's push ids, the HTTP
 * session and the saved credentials. The second test builds the leftover StompManager state
 * directly before logging in. Setup and teardown match LoginTest: no saved credentials, the server
 * running, and activities closed before the server stops.
 */
package pro.obmetix.app.account;

import static host.Phone.isShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.account.Screens.forgetCredentials;
import static pro.obmetix.app.account.Screens.logIn;
import static pro.obmetix.app.account.Screens.next;
import static pro.obmetix.app.account.Screens.start;
import static pro.obmetix.app.account.Screens.until;
import static pro.obmetix.app.account.Screens.untilChatShown;

import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StompManager;
import pro.obmetix.app.objects.AppStompConfig;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Before
	public void startServer() throws Exception {
		forgetCredentials();
		server.Main.start();
	}

	@After
	public void stopServer() {
		Screens.closeAll();
		server.Main.stop();
		forgetCredentials();
	}

	@Test
	public void logoutFromTheProfileForgetsTheSessionAndPushAndRestartsAtLogin() throws Exception {
		final MainActivity chat = start(R.id.loginEditTextEmail);
		logIn(chat, "ivan@example.org", "ivan123");
		untilChatShown(chat);
		// This is Ivan's live set of push ids in the server store, and the same reference is read
		// again after the logout.
		final Set<String> pushIds = server.Main.store().users.get(1).pushIds;
		// Login registers for push in the background, so the test waits for an id before logging
		// out.
		until(() -> !pushIds.isEmpty());

		chat.findViewById(R.id.chatImageViewMenu).performClick();
		chat.findViewById(R.id.mainFragmentProfileInfo).performClick();
		final ProfileActivity profile = next(chat);
		until(() -> isShown(profile, R.id.profileLogOut));
		profile.findViewById(R.id.profileLogOut).performClick();

		// The logout counts as done once the profile screen has started its next activity, and the
		// checks below rely on that.
		until(() -> shadowOf(profile).peekNextStartedActivity() != null);
		assertTrue(pushIds.isEmpty());
		assertNull(MAHttpClientManager.getClientSesion());
		SettingsManager settings = SettingsManager.getInstance(profile);
		// The password is cleared, but the login stays and prefills the email field below.
		assertEquals("", settings.getSavedPassowrd());
		final MainActivity restarted = next(profile);
		until(() -> isShown(restarted, R.id.loginEditTextEmail));
		assertEquals("ivan@example.org", ((EditText) restarted.findViewById(R.id.loginEditTextEmail)).getText().toString());
		assertEquals("", ((EditText) restarted.findViewById(R.id.loginEditTextPassword)).getText().toString());
	}

	@Test
	public void theNextUserGetsHisOwnStompSessionAfterALogoutWhileStompWasDown() throws Exception {
		MainActivity login = start(R.id.loginEditTextEmail);
		// What a log-out while the STOMP link was down leaves: Ivan's manager, not connected, with
		// his ended session.
		AppStompConfig stomp = MainApplication.appConfiguration.getAppStompConfig();
		// This builds a manager for user 1 with an ended session, as a logout while the link was
		// down would leave it.
		StompManager.newInstance(new JSONObject("{\"namespaces\":[\"" + stomp.getNameSpace() + "\"],\"userId\":1}"),
				new JSONObject("{\"session\":\"ended\"}"), stomp.getLink(), stomp.getHost());
		logIn(login, "anna@example.org", "anna123");
		untilChatShown(login);
		// The test passes only once the manager reports connected after Anna's login.
		until(() -> StompManager.getInstance().isConnected());
	}
}
