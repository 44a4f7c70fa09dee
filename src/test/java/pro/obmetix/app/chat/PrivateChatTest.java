/*
 * Robolectric tests of the one-to-one chat between the logged-in user (id 1) and user 2. User 1
 * works the app's screens, while user 2 is played from the test side: a CustomStompClient
 * subscribed to user 2's private exchange, and direct API calls made with user 2's session. The
 * first test follows a message each way and then checks that leaving the chat clears the unread
 * marker on the main screen. The second removes user 2 from the server's store and checks the
 * error dialog and the return of the send button. The store is only read or changed while holding
 * its monitor, and ChatSteps.stop runs after each test.
 */
package pro.obmetix.app.chat;

import static host.Phone.isShown;
import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pro.obmetix.app.chat.ChatSteps.messages;
import static pro.obmetix.app.chat.ChatSteps.text;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import net.ser1.stomp.Listener;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.PrivateChatActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.objects.stomp.CustomStompClient;

@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

	@After
	public void stop() throws Exception {
		ChatSteps.stop();
	}

	@Test
	public void privateMessagesReachBothSidesOverStomp() throws Exception {
		final ActivityController<MainActivity> main = ChatSteps.logIn("ivan@example.org", "ivan123");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The unread marker has to be up before the chat opens, or the final check that it
				// is gone would prove nothing about reading the dialog.
				return isShown(main.get(), R.id.menuPMUnread);
			}
		}, 5000));
		String annaSession = ChatSteps.sessionOf("anna@example.org", "anna123");
		final List<String> annaReceived = new CopyOnWriteArrayList<String>();
		// Joins the broker as user 2 with the session that sessionOf returned, so whatever the app
		// sends to user 2 can be read outside the app.
		CustomStompClient anna = new CustomStompClient(server.Main.HOST, server.Main.STOMP_PORT, "{\"namespaces\":[\"obmetix\"],\"userId\":2}",
				"{\"session\":\"" + annaSession + "\"}", "/");
		// A CopyOnWriteArrayList lets this listener add bodies while the waits below read them,
		// without any lock.
		anna.addListener(CustomStompClient.PrivateMessage, new Listener() {
			public void message(Map headers, String body) {
				annaReceived.add(body);
			}
		});
		anna.connect();
		// The trailing # takes every routing key under PrivateMessage on user 2's private
		// exchange.
		anna.subscribe("/exchange/obmetix.private.2/PrivateMessage.#");
		// The client is disconnected in finally, so a failed assertion does not leave its
		// connection open for the next test.
		try {
			final PrivateChatActivity chat = ChatSteps.openPrivateChat(main.get(), 2);
			assertEquals(2, messages(chat).getCount());
			assertEquals("Ivan, can you deliver 10 000 bricks by Friday?", text(messages(chat), 0));
			// Opening the dialog alone must report it read up to user 2's newest message.
			assertTrue(waitForMarkAsRead(10000));

			ChatSteps.send(chat, "Offer sent by e-mail");
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The send button stays disabled until the send completes, so the row count
					// and the button are awaited together.
					return messages(chat).getCount() == 3 && chat.findViewById(R.id.buttonSendChatMessage).isEnabled();
				}
			}, 20000));
			assertEquals("Offer sent by e-mail", text(messages(chat), 2));
			// The same text must also reach user 2 over STOMP, exactly once.
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return annaReceived.size() == 1 && annaReceived.get(0).contains("Offer sent by e-mail");
				}
			}, 10000));

			// Posts as user 2 through the API; the open chat must show the reply as a fourth row
			// without any action in the app.
			ChatSteps.call("POST", "api/private/1/send", annaSession, "{\"text\":\"Thank you, got it\"}");
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return messages(chat).getCount() == 4;
				}
			}, 10000));
			assertEquals("Thank you, got it", text(messages(chat), 3));

			chat.finish();
			// The main screen is paused and resumed after the chat closes, and the unread marker
			// must then be gone.
			final MainActivity back = main.pause().resume().get();
			assertTrue(waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !isShown(back, R.id.menuPMUnread);
				}
			}, 5000));
		} finally {
			anna.disconnect();
		}
	}

	@Test
	public void messageToAGoneAccountShowsTheErrorAndGivesTheInputBack() throws Exception {
		final PrivateChatActivity chat = ChatSteps.openPrivateChat(ChatSteps.logIn("ivan@example.org", "ivan123").get(), 2);
		// the screen marks the dialog read once its messages are in and again once their authors'
		// profiles are; both are done before the account goes
		assertTrue(waitForMarkAsRead(10000));
		// Clearing lastRead and waiting again catches the second mark, so it cannot land after
		// user 2 is removed. If that mark came before the clear, the 5 s wait simply runs out,
		// which is why its result is ignored.
		synchronized (server.Main.store()) {
			server.Main.store().users.get(1).lastRead.clear();
		}
		waitForMarkAsRead(5000);
		synchronized (server.Main.store()) {
			// With user 2 gone the server answers the send with 404, and the alert must show that
			// code.
			server.Main.store().users.remove(2);
		}
		ChatSteps.send(chat, "Are you still there?");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		}, 20000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(visibleTexts(alert.getWindow().getDecorView()).contains(chat.getString(R.string.dialogErrorMessage) + " 404"));
		// The send button stays disabled while the error is up.
		assertFalse(chat.findViewById(R.id.buttonSendChatMessage).isEnabled());

		// Dismissing with the negative button gives the input back, and the failed text is not
		// added to the two rows.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.findViewById(R.id.buttonSendChatMessage).isEnabled();
			}
		}, 5000));
		assertEquals(2, messages(chat).getCount());
	}

	/** Waits until Ivan's dialog with Anna is marked read up to her newest message on the server. */
	private static boolean waitForMarkAsRead(long millis) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int newest = 0;
				synchronized (server.Main.store()) {
					for (server.Store.Item item : server.Main.store().items.values()) {
						// Only private items (roomId 0) sent by user 2 to user 1 count. For
						// example, items 5 and 7 give 7, and the wait ends once lastRead holds 7
						// for user 2. A missing entry makes equals false, and with no such items
						// only a stored 0 matches.
						if (item.roomId == 0 && item.userId == 2 && item.toUserId == 1) {
							newest = Math.max(newest, item.id);
						}
					}
					return Integer.valueOf(newest).equals(server.Main.store().users.get(1).lastRead.get(2));
				}
			}
		}, millis);
	}
}
