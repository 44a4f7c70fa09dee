/*
 * Checks that an open room follows changes made on the server by another client: a posted, edited
 * and deleted message, and presence reported through api/presence/client-N with a list of room
 * IDs. Each test logs in through RoomScreen, opens Bricks and gets the second user's session
 * before running. Each state is checked both in the app's views and, where it matters, in the
 * server's participants answer, and every wait goes through screen.await.
 */
package pro.obmetix.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.objects.ChatDataBranch;
import pro.obmetix.app.objects.RoomUser;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdatesTest {

	private RoomScreen screen;
	/**
	 * The second user's session token, sent as X-Session on that user's calls.
	 */
	private String anna;

	@Before
	public void openBricks() throws Exception {
		screen = RoomScreen.logIn("ivan@example.org", "ivan123");
		screen.pickRoom("Bricks", "Good afternoon! Who sells red brick in Moscow?");
		anna = ChatSteps.sessionOf("anna@example.org", "anna123");
	}

	@After
	public void closeApp() {
		// Runs after every test, passed or failed.
		RoomScreen.close(screen);
	}

	@Test
	public void anotherUsersNewEditedAndDeletedMessageChangeTheOpenRoom() throws Exception {
		// The new item's ID is read from the answer, so the edit and delete target it.
		int id = new JSONObject(RoomScreen.call("POST", "api/rooms/11/post", anna, "{\"text\":\"Do you deliver to Kazan?\"}")).getInt("id");
		screen.awaitRow("Anna Smirnova", "Baltic Timber", "7", "0", "2", "2", "Do you deliver to Kazan?");
		// The room's three messages plus the new one.
		assertEquals(4, screen.messages().getCount());

		assertTrue(server.Main.editItem(id, "Do you deliver to Kazan and Samara?"));
		screen.awaitRow("Anna Smirnova", "Baltic Timber", "7", "0", "2", "2", "Do you deliver to Kazan and Samara?");
		// -1 means no row still shows the old text, so the edit replaced the row instead of adding
		// one.
		assertEquals(-1, screen.rowOf("Do you deliver to Kazan?"));
		assertEquals(4, screen.messages().getCount());

		assertTrue(server.Main.deleteItem(id));
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return screen.messages().getCount() == 3;
			}
		});
		assertEquals(-1, screen.rowOf("Do you deliver to Kazan and Samara?"));
	}

	@Test
	public void presenceMarksParticipantsOnlineAndOfflineAndThePingKeepsTheUserOnline() throws Exception {
		screen.openDrawer(R.id.chatImageViewPersons, R.id.roomParticipantsList, "Anna Smirnova");
		screen.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The app's status icon and the server's online list must both show user 1.
				return online("Ivan Petrov") && onlineInBricks().contains("{\"userId\":1}");
			}
		});
		// The second user is not online until that client reports presence.
		assertFalse(online("Anna Smirnova"));

		// Reporting room 11 under client-2 puts the second user online; an empty list below takes
		// them offline again.
		RoomScreen.call("POST", "api/presence/client-2", anna, "{\"roomIds\":[11]}");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return online("Anna Smirnova");
			}
		});
		RoomScreen.call("POST", "api/presence/client-2", anna, "{\"roomIds\":[]}");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return !online("Anna Smirnova");
			}
		});
		// The app's own user stays online throughout.
		assertTrue(online("Ivan Petrov"));
	}

	@Test
	public void userReportedOfflineReconnectsAndHisPingBringsHimBack() throws Exception {
		// the room's participants are listed before the reconnect
		screen.openDrawer(R.id.chatImageViewPersons, R.id.roomParticipantsList, "Anna Smirnova");
		// Kept for comparison: a reload puts a different object in place as the active room.
		final ChatDataBranch room = MainApplication.getActiveChatRoom();
		// An empty room list under client-1 with the app user's session reports that user offline
		// on the server.
		RoomScreen.call("POST", "api/presence/client-1", ChatSteps.sessionOf("ivan@example.org", "ivan123"), "{\"roomIds\":[]}");
		screen.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !onlineInBricks().contains("{\"userId\":1}");
			}
		});
		// told that he is offline, the app drops its STOMP session, connects again and reloads the room
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				// A new room object that shows a known message means the room was reloaded.
				return MainApplication.getActiveChatRoom() != room && screen.rowOf("We have M150 brick in stock, 12 roubles apiece.") >= 0;
			}
		});
		screen.await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The app's presence report puts user 1 back in the server's online list.
				return onlineInBricks().contains("{\"userId\":1}");
			}
		});
		RoomScreen.call("POST", "api/rooms/11/post", anna, "{\"text\":\"Are you back?\"}");
		// Live updates reach the app again after the reconnect.
		screen.awaitRow("Anna Smirnova", "Baltic Timber", "7", "0", "2", "2", "Are you back?");

		// the reloaded room lists its own participants, online ones first
		RoomScreen.call("POST", "api/presence/client-2", anna, "{\"roomIds\":[11]}");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				// The second user comes first once online; the app's user leads again after the
				// second user goes offline.
				return firstParticipant().equals("Anna Smirnova");
			}
		});
		RoomScreen.call("POST", "api/presence/client-2", anna, "{\"roomIds\":[]}");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return firstParticipant().equals("Ivan Petrov");
			}
		});
	}

	private String firstParticipant() {
		return ((RoomUser) ((ListView) screen.activity.findViewById(R.id.roomParticipantsList)).getItemAtPosition(0)).getUserName();
	}

	/** The users online in Bricks as the server tells another user. */
	private String onlineInBricks() throws Exception {
		// The online array under _embedded, as a string; callers search it for a fragment such as
		// {"userId":1}.
		return new JSONObject(RoomScreen.call("GET", "api/rooms/11/participants", anna, null)).getJSONObject("_embedded").getJSONArray("online").toString();
	}

	private boolean online(String name) {
		// An enabled status icon marks the participant as online.
		return screen.row(R.id.roomParticipantsList, name).findViewById(R.id.imageViewchatRoomParticipantStatus).isEnabled();
	}
}
