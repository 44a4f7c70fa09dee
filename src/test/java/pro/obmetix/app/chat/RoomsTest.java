package pro.obmetix.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.widget.ListView;
import host.Phone;
import pro.obmetix.app.R;
import pro.obmetix.app.objects.RoomUser;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

	private RoomScreen screen;

	@Before
	public void logIn() throws Exception {
		screen = RoomScreen.logIn("ivan@example.org", "ivan123");
	}

	@After
	public void closeApp() {
		RoomScreen.close(screen);
	}

	@Test
	public void drawerListsRoomsAndPickingARoomLoadsItsMessagesAndParticipants() throws Exception {
		screen.openDrawer(R.id.chatImageViewMenu, R.id.mainFragmentProfileActions, "Bricks");
		assertTrue(screen.shows(R.id.mainFragmentProfileActions, "Sawn timber"));
		screen.tapRow(R.id.mainFragmentProfileActions, "Bricks");
		screen.await(R.id.messages_list, "Good afternoon! Who sells red brick in Moscow?");
		assertTrue(screen.shows(R.id.chatTextViewTitle, "Bricks"));
		// each author's rows draw whole once the profiles are in: name, company, the four ratings, then the text
		screen.awaitRow("Anna Smirnova", "Baltic Timber", "7", "0", "2", "2", "Good afternoon! Who sells red brick in Moscow?");
		screen.awaitRow("Ivan Petrov", "Stroymontazh LLC", "12", "1", "5", "3", "We have M150 brick in stock, 12 roubles apiece.");
		assertEquals(3, screen.messages().getCount());
		ListView participants = (ListView) screen.activity.findViewById(R.id.roomParticipantsList);
		assertEquals(2, participants.getCount());
		assertEquals("Ivan Petrov", ((RoomUser) participants.getItemAtPosition(0)).getUserName());
		assertEquals("Anna Smirnova", ((RoomUser) participants.getItemAtPosition(1)).getUserName());
	}

	@Test
	public void aRoomThatCannotBeLoadedShowsTheError() throws Exception {
		server.Main.store().rooms.remove(11);
		screen.openDrawer(R.id.chatImageViewMenu, R.id.mainFragmentProfileActions, "Bricks");
		screen.tapRow(R.id.mainFragmentProfileActions, "Bricks");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(Phone.visibleTexts(alert.getWindow().getDecorView()).contains(screen.activity.getString(R.string.dialogErrorMessage) + " 404"));
		assertEquals(0, screen.messages().getCount());
	}
}
