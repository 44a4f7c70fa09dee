/*
 * Drives registration from the login screen through its two pages. The first page takes place,
 * company, name and position; the second takes phone, email and password, and the test checks what
 * reaches the server's store. In the first test, country, city and company come from chooser
 * activities through Screens.pick and Screens.choose. The second test types them instead, checks
 * the phone's own refusals before anything is sent, then checks the server's answer to an email
 * already in use. Each test starts with no saved credentials and a running server.
 */
package pro.obmetix.app.account;

import static host.Phone.isShown;
import static host.Phone.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.account.Screens.choose;
import static pro.obmetix.app.account.Screens.forgetCredentials;
import static pro.obmetix.app.account.Screens.logIn;
import static pro.obmetix.app.account.Screens.next;
import static pro.obmetix.app.account.Screens.pick;
import static pro.obmetix.app.account.Screens.start;
import static pro.obmetix.app.account.Screens.type;
import static pro.obmetix.app.account.Screens.until;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.EditText;
import pro.obmetix.app.AddRoomActivity;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.RegisterActivity;
import pro.obmetix.app.managers.StringManager;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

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
	public void registerFromTheLoginScreenThenLogInAsTheNewUser() throws Exception {
		final MainActivity login = start(R.id.loginEditTextEmail);
		login.findViewById(R.id.loginTextViewRegister).performClick();
		// The register link starts RegisterActivity, and next runs it with that same intent.
		final RegisterActivity register = next(login);
		register.findViewById(R.id.Register_Country).performClick();
		// The text "germ" is typed into the chooser's search and the row "Germany" is clicked, and
		// pick hands the chooser's result back to the form.
		pick(register, chooser -> choose(chooser, "germ", "Germany"));
		register.findViewById(R.id.Register_City).performClick();
		pick(register, chooser -> choose(chooser, "ham", "Hamburg"));
		register.findViewById(R.id.Register_Company).performClick();
		pick(register, chooser -> choose(chooser, "Nordic", "Nordic Steel AG"));
		type(register, R.id.Register_FullName, "Greta Klein");
		type(register, R.id.Register_Position, "Buyer");
		register.findViewById(R.id.Register_Button_Positive).performClick();

		// The first page is accepted once the email field of the second page shows.
		until(() -> isShown(register, R.id.Register_Email));
		type(register, R.id.Register_Phone, "+49 40 000-00-04");
		type(register, R.id.Register_Email, "greta@example.org");
		type(register, R.id.Register_Password, "greta123");
		type(register, R.id.Register_RepeatPassword, "greta123");
		register.findViewById(R.id.Register_Button_Positive).performClick();
		until(() -> isShown(register, R.id.Register_Congrats_Button));
		// The new user is expected under id 4. The other test shows the store holding three users
		// before any registration.
		Map<String, String> profile = server.Main.store().users.get(4).profile;
		// Joining the stored fields into one string lets a single assertion show all of them at
		// once.
		assertEquals("greta@example.org Greta Klein Nordic Steel AG Buyer Germany Hamburg",
				String.join(" ", profile.get("email"), profile.get("fullName"), profile.get("company"), profile.get("job"), profile.get("country"), profile.get("city")));
		register.findViewById(R.id.Register_Congrats_Button).performClick();
		// The congratulation button closes the form, which returns to the login screen that is
		// still open.
		assertTrue(register.isFinishing());

		// The new user has no room yet: the chat sends him to add one.
		logIn(login, "greta@example.org", "greta123");
		// For a user with no rooms, the login ends in a started activity instead of a filled chat.
		until(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(AddRoomActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gapsAndABadEmailAreNotSentAndATakenEmailGetsTheBackendsError() throws Exception {
		MainActivity login = start(R.id.loginEditTextEmail);
		login.findViewById(R.id.loginTextViewRegister).performClick();
		final RegisterActivity register = next(login);
		// An empty first page is refused: the full name's hint takes the fixed color and the page
		// does not move on.
		register.findViewById(R.id.Register_Button_Positive).performClick();
		assertEquals(0xFFD32F2F, ((EditText) register.findViewById(R.id.Register_FullName)).getCurrentHintTextColor());
		assertTrue(isShown(register, R.id.Register_FullName));

		// Here the country, city and company are typed straight into their fields instead of being
		// picked.
		type(register, R.id.Register_Country, "Russia");
		type(register, R.id.Register_City, "Kazan");
		type(register, R.id.Register_Company, "Volga Cement");
		type(register, R.id.Register_FullName, "Oleg Two");
		type(register, R.id.Register_Position, "Engineer");
		register.findViewById(R.id.Register_Button_Positive).performClick();
		until(() -> isShown(register, R.id.Register_Email));
		type(register, R.id.Register_Email, "oleg.example.org");
		type(register, R.id.Register_Password, "oleg123");
		type(register, R.id.Register_RepeatPassword, "oleg123");
		// The malformed email is refused on the phone, and its text takes the fixed color.
		register.findViewById(R.id.Register_Button_Positive).performClick();
		assertEquals(0xFFD32F2F, ((EditText) register.findViewById(R.id.Register_Email)).getCurrentTextColor());

		type(register, R.id.Register_Email, "oleg@example.org");
		register.findViewById(R.id.Register_Button_Positive).performClick();
		// The taken email reaches the server. The refusal comes back as an alert with the
		// mailRegistered text, and the form stays on the second page.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(visibleTexts(alert.getWindow().getDecorView()).contains(StringManager.getInstance().getStringByResID(R.string.mailRegistered)));
		assertTrue(isShown(register, R.id.Register_Email));
		// There are still three users, so the refused registration added none.
		assertEquals(3, server.Main.store().users.size());
	}
}
