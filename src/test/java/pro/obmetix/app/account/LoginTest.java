/*
 * Drives the login screen end to end against the server started by server.Main. It covers a valid
 * login that reaches the chat, survives a turn of the phone and is remembered on the next start.
 * It also covers bad and wrong input that is refused, and the reading of a login answer that
 * carries an extra field. Every test starts with no saved credentials and a running server, and
 * closeAll runs before the server stops so the chat can end its sessions while the server still
 * answers.
 */
package pro.obmetix.app.account;

import static host.Phone.isShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pro.obmetix.app.account.Screens.forgetCredentials;
import static pro.obmetix.app.account.Screens.seen;
import static pro.obmetix.app.account.Screens.logIn;
import static pro.obmetix.app.account.Screens.start;
import static pro.obmetix.app.account.Screens.until;
import static pro.obmetix.app.account.Screens.untilChatShown;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.widget.EditText;
import android.widget.TextView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AppClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	/**
	 * Credentials are cleared before the server starts, so start stops at the login screen instead
	 * of logging in by itself.
	 */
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
	public void loginOpensTheChatWithTheUsersRoomsAndTheNextStartLogsInByItself() throws Exception {
		// The login email field shows only because setup left no saved login.
		MainActivity activity = start(R.id.loginEditTextEmail);
		logIn(activity, "ivan@example.org", "ivan123");
		untilChatShown(activity);
		// Opening the menu shows the side panel with the user's rooms, which seen reads after a
		// frame has passed and the screen has been drawn.
		activity.findViewById(R.id.chatImageViewMenu).performClick();
		final MainActivity chat = activity;
		until(() -> seen(chat).containsAll(Arrays.asList("My branches", "Bricks", "Sawn timber")));
		// turning the phone on the chat screen logs in again, connects and gives the chat back
		final MainActivity turned = Screens.turn(chat);
		untilChatShown(turned);
		// The turned activity counts as ready only when it holds a client again and the latest
		// dialog is no longer showing.
		until(() -> turned.getClient() != null && !ShadowDialog.getLatestDialog().isShowing());

		// This second start waits for the messages list, not the login field, because the login
		// saved by the first run logs in by itself.
		Screens.closeAll();
		activity = start(R.id.messages_list);
		untilChatShown(activity);
		assertEquals("ivan@example.org", SettingsManager.getInstance(activity).getSavedLogin());
	}

	@Test
	public void badInputSendsNothingAndAWrongPasswordShowsItsAlert() throws Exception {
		final MainActivity activity = start(R.id.loginEditTextEmail);
		final EditText email = activity.findViewById(R.id.loginEditTextEmail);
		EditText password = activity.findViewById(R.id.loginEditTextPassword);
		logIn(activity, "ivan.example.org", "ivan123");
		// A malformed address is refused on the phone, and the email text takes this fixed color.
		assertEquals(0xFFD32F2F, email.getCurrentTextColor());
		logIn(activity, "ivan@example.org", "");
		assertEquals(activity.getString(R.string.editTextErrorNotEmpty), String.valueOf(password.getError()));
		assertTrue(email.isEnabled() && password.isEnabled());
		// No login was saved, so neither bad input got a login through.
		assertEquals("", SettingsManager.getInstance(activity).getSavedLogin());

		// A password one character off reaches the server. Its refusal shows in the error view,
		// and both fields stay usable for another try.
		logIn(activity, "ivan@example.org", "ivan12");
		until(() -> isShown(activity, R.id.loginTextViewErrorMessage));
		assertEquals(StringManager.getInstance().getStringByResID(R.string.wrongLoginPassword),
				((TextView) activity.findViewById(R.id.loginTextViewErrorMessage)).getText().toString());
		assertTrue(email.isEnabled() && password.isEnabled());
		assertTrue(isShown(activity, R.id.loginBtnLogin));
	}

	@Test
	public void aLoginAnswerWithAFieldTheAppDoesNotReadStillGivesTheSession() throws Exception {
		// read as the login handler reads the answer
		AppClient client = new AppClient(new InputStreamReader(new ByteArrayInputStream(
				"{\"ServerTime\":1453306055015,\"FullName\":\"Ivan Petrov\",\"IsModerator\":true,\"SessionToken\":\"s-1\",\"UserId\":96,\"Status\":\"ok\"}"
						.getBytes("UTF-8")), "UTF-8"));
		// The extra ServerTime field does not keep the known fields from being read.
		assertEquals("s-1", client.getSesionToken());
		assertEquals(96, client.getUserID());
		assertTrue(client.isModerator());
	}
}
