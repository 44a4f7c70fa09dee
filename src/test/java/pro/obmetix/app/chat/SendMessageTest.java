/*
 * Robolectric tests of the send button in the first room, each from a fresh login through
 * RoomScreen. The first test follows the full round trip: the input clears at once, sending
 * disables the button and shows Chat_Sending_Layout, and once the button is enabled again the list
 * holds exactly one new row with the text, drawn with its author's profile. The second checks that
 * blank input is refused on the spot.
 */
package pro.obmetix.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.EditText;
import host.Phone;
import pro.obmetix.app.R;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {

	private RoomScreen screen;
	/**
	 * Looked up once after login and reused by both tests.
	 */
	private EditText input;
	private View send;

	@Before
	public void logIn() throws Exception {
		screen = RoomScreen.logIn("ivan@example.org", "ivan123");
		input = (EditText) screen.activity.findViewById(R.id.editTextChatMessage);
		send = screen.activity.findViewById(R.id.buttonSendChatMessage);
	}

	@After
	public void closeApp() {
		RoomScreen.close(screen);
	}

	@Test
	public void sentTextAppearsOnceWhenItComesBackAndSendIsEnabledAgain() throws Exception {
		final int before = screen.messages().getCount();
		input.setText("Pine boards 50x150, 10 cubic metres");
		send.performClick();
		// The input is emptied on the click itself, before the server answers.
		assertEquals("", input.getText().toString());
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return !send.isEnabled() && screen.activity.findViewById(R.id.Chat_Sending_Layout).isShown();
			}
		});
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return send.isEnabled() && screen.messages().getCount() > before;
			}
		});
		assertFalse(screen.activity.findViewById(R.id.Chat_Sending_Layout).isShown());
		assertEquals(before + 1, screen.messages().getCount());
		screen.awaitRow("Ivan Petrov", "Stroymontazh LLC", "12", "1", "5", "3", "Pine boards 50x150, 10 cubic metres");
		// The text shows only once, so the local row and the copy coming back from the server are
		// not both listed.
		assertEquals(1, Collections.frequency(Phone.visibleTexts(screen.messages()), "Pine boards 50x150, 10 cubic metres"));
	}

	@Test
	public void emptyMessageIsNotSent() throws Exception {
		final int items = server.Main.store().items.size();
		input.setText("   ");
		send.performClick();
		assertEquals(screen.activity.getString(R.string.editTextErrorNotEmpty), String.valueOf(input.getError()));
		// The wait ends early if the button gets disabled or the store grows; otherwise 2.5 s
		// pass, and the asserts below show neither happened.
		Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !send.isEnabled() || server.Main.store().items.size() != items;
			}
		}, 2500);
		assertTrue(send.isEnabled());
		assertEquals(items, server.Main.store().items.size());
		// The room still shows only its one message.
		assertEquals(1, screen.messages().getCount());
	}
}
