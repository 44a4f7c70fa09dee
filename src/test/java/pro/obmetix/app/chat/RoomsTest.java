/*
 * Robolectric tests of the room list in the left drawer and of loading a room. Each test starts
 * from a fresh login through RoomScreen in @Before and is closed by RoomScreen.close in @After.
 * The first two tests tap the drawer like a user and read the message and participant lists. The
 * third builds a LeftDrawerListAdapter by hand from the groups and rooms the real drawer shows, to
 * check where child rows land when there is more than one branch group.
 */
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
import android.util.SparseArray;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import host.Phone;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.LeftDrawerListAdapter;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerChildren;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerGroup;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;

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
		// Once the drawer is open it lists the other room as well.
		assertTrue(screen.shows(R.id.mainFragmentProfileActions, "Sawn timber"));
		screen.tapRow(R.id.mainFragmentProfileActions, "Bricks");
		screen.await(R.id.messages_list, "Good afternoon! Who sells red brick in Moscow?");
		assertTrue(screen.shows(R.id.chatTextViewTitle, "Bricks"));
		// each author's rows draw whole once the profiles are in: name, company, the four ratings, then the text
		screen.awaitRow("Anna Smirnova", "Baltic Timber", "7", "0", "2", "2", "Good afternoon! Who sells red brick in Moscow?");
		screen.awaitRow("Ivan Petrov", "Stroymontazh LLC", "12", "1", "5", "3", "We have M150 brick in stock, 12 roubles apiece.");
		// The room holds exactly three messages.
		assertEquals(3, screen.messages().getCount());
		ListView participants = (ListView) screen.activity.findViewById(R.id.roomParticipantsList);
		// The participant list holds both authors, in this order.
		assertEquals(2, participants.getCount());
		assertEquals("Ivan Petrov", ((RoomUser) participants.getItemAtPosition(0)).getUserName());
		assertEquals("Anna Smirnova", ((RoomUser) participants.getItemAtPosition(1)).getUserName());
	}

	@Test
	public void aRoomThatCannotBeLoadedShowsTheError() throws Exception {
		// The test relies on 11 being the Bricks room's id; with it gone from the store, loading
		// the room fails with 404.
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
		// The message list ends up empty rather than still showing the room that was open before.
		assertEquals(0, screen.messages().getCount());
	}

	@Test
	public void eachBranchGroupOfTheDrawerShowsItsRoomsBelowTheAddBranchRow() throws Exception {
		screen.openDrawer(R.id.chatImageViewMenu, R.id.mainFragmentProfileActions, "Bricks");
		ExpandableListView drawer = (ExpandableListView) screen.activity.findViewById(R.id.mainFragmentProfileActions);
		ExpandableListAdapter shown = drawer.getExpandableListAdapter();
		// the same rooms as a second branch group
		SparseArray<LeftDrawerGroup> groups = new SparseArray<LeftDrawerGroup>();
		SparseArray<SparseArray<LeftDrawerChildren>> children = new SparseArray<SparseArray<LeftDrawerChildren>>();
		SparseArray<LeftDrawerChildren> rooms = new SparseArray<LeftDrawerChildren>();
		// The first two children of the shown drawer's group 1 serve as the rooms of both branch
		// groups.
		rooms.put(0, (LeftDrawerChildren) shown.getChild(1, 0));
		rooms.put(1, (LeftDrawerChildren) shown.getChild(1, 1));
		children.put(0, new SparseArray<LeftDrawerChildren>());
		// Group 0 copies the shown group 0 and has no children; groups 1 and 2 both copy the shown
		// group 1 and share the same two rooms.
		for (int group = 0; group < 3; group++) {
			groups.put(group, (LeftDrawerGroup) shown.getGroup(Math.min(group, 1)));
			if (group > 0) {
				children.put(group, rooms);
			}
		}
		LeftDrawerListAdapter adapter = new LeftDrawerListAdapter(screen.activity, groups, children, null);
		for (int group = 1; group < 3; group++) {
			// Each branch group has three child rows: the add-branch row at 0, then the two rooms.
			assertEquals(3, adapter.getChildrenCount(group));
			for (int row = 1; row < 3; row++) {
				// Row r shows room r - 1; for example, row 2 of group 2 shows rooms.get(1) and is
				// passed as the last child.
				assertEquals(((LeftDrawerRoom) rooms.get(row - 1)).getText(), ((TextView) adapter.getChildView(group, row, row == 2, null, drawer).findViewById(R.id.leftDrawerChildTitle)).getText().toString());
			}
		}
	}
}
