/*
 * Drives the restore password screen opened from the login's forgot link. A known email gets the
 * instructions view and is recorded as a restore request in the server's store. A malformed email
 * is refused on the phone, and an unknown one gets the server's error with no request recorded.
 * Setup clears saved credentials and starts the server, and teardown closes the activities before
 * stopping it.
 */
package pro.obmetix.app.account;

import static host.Phone.isShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pro.obmetix.app.account.Screens.forgetCredentials;
import static pro.obmetix.app.account.Screens.next;
import static pro.obmetix.app.account.Screens.start;
import static pro.obmetix.app.account.Screens.type;
import static pro.obmetix.app.account.Screens.until;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.TextView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.RestorePasswordActivity;
import pro.obmetix.app.managers.StringManager;

@RunWith(RobolectricTestRunner.class)
public class RestorePasswordTest {

	@Before
	public void startServer() throws Exception {
		forgetCredentials();
		server.Main.start();
	}

	@After
	public void stopServer() {
		Screens.closeAll();
		server.Main.stop();
	}

	@Test
	public void restoreFromTheLoginScreenSendsTheInstructions() throws Exception {
		MainActivity login = start(R.id.loginEditTextEmail);
		login.findViewById(R.id.loginTextViewForgetPassword).performClick();
		final RestorePasswordActivity restore = next(login);
		type(restore, R.id.Restore_Input, "anna@example.org");
		restore.findViewById(R.id.Restore_Confirm).performClick();
		// The congratulation button shows only after the server has answered, so this wait also
		// waits for the request.
		until(() -> isShown(restore, R.id.restoreCongratsButton));
		assertTrue(isShown(restore, R.id.passwordRecoveryInstructions));
		// The store records the email the request was made for.
		assertTrue(server.Main.store().restoreRequests.contains("anna@example.org"));
		restore.findViewById(R.id.restoreCongratsButton).performClick();
		// The congratulation button closes the restore screen.
		assertTrue(restore.isFinishing());
	}

	@Test
	public void aBadEmailIsNotSentAndAnUnknownOneGetsItsError() throws Exception {
		MainActivity login = start(R.id.loginEditTextEmail);
		login.findViewById(R.id.loginTextViewForgetPassword).performClick();
		final RestorePasswordActivity restore = next(login);
		type(restore, R.id.Restore_Input, "anna.example.org");
		restore.findViewById(R.id.Restore_Confirm).performClick();
		// The malformed address is refused before sending, and its text takes the fixed color.
		assertEquals(0xFFD32F2F, ((EditText) restore.findViewById(R.id.Restore_Input)).getCurrentTextColor());

		type(restore, R.id.Restore_Input, "nobody@example.org");
		restore.findViewById(R.id.Restore_Confirm).performClick();
		// The unknown address is sent, and the server's answer shows in the error view.
		until(() -> isShown(restore, R.id.Restore_Error));
		assertEquals(StringManager.getInstance().getStringByResID(R.string.unregisteredEmail), ((TextView) restore.findViewById(R.id.Restore_Error)).getText().toString());
		// Neither attempt left a request in the store.
		assertEquals(Collections.emptySet(), server.Main.store().restoreRequests);
		assertFalse(isShown(restore, R.id.restoreCongratsButton));
	}
}
