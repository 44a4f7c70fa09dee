/*
 * Checks the participants drawer of the Bricks room. @Before logs in, opens the room and the
 * drawer, and keeps the filter field and list shared by the tests. The filter tests cover a
 * lower-case part of a name, a filter that matches nobody, and an adapter whose contents change
 * after it was first filtered. Opening a profile from a row is also checked. A last test builds
 * ObmeTixImage views directly: a row whose user is cleared before the avatar link arrives, a view
 * built in code, and one given a local drawable in its attributes.
 */
package pro.obmetix.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import host.Phone;
import pro.obmetix.app.ProfileActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.RoomParticipantsAdapter;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ShortUser;
import pro.obmetix.app.views.ObmeTixImage;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

	private RoomScreen screen;
	private EditText filter;
	private ListView participants;

	@Before
	public void openParticipants() throws Exception {
		// Fresh for every test; @After closes it even when the test fails.
		screen = RoomScreen.logIn("ivan@example.org", "ivan123");
		screen.pickRoom("Bricks", "Good afternoon! Who sells red brick in Moscow?");
		screen.openDrawer(R.id.chatImageViewPersons, R.id.roomParticipantsList, "Anna Smirnova");
		filter = (EditText) screen.activity.findViewById(R.id.roomParticipantsFilterEditText);
		participants = (ListView) screen.activity.findViewById(R.id.roomParticipantsList);
	}

	@After
	public void closeApp() {
		RoomScreen.close(screen);
	}

	@Test
	public void filterByNameShowsWhoIsOnlineAndOpensTheProfile() throws Exception {
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the app shows its own user online before the second user is checked.
				return screen.row(R.id.roomParticipantsList, "Ivan Petrov").findViewById(R.id.imageViewchatRoomParticipantStatus).isEnabled();
			}
		});
		assertFalse(screen.row(R.id.roomParticipantsList, "Anna Smirnova").findViewById(R.id.imageViewchatRoomParticipantStatus).isEnabled());

		// A lower-case part of the surname must still match, leaving one row.
		filter.setText("smir");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return participants.getCount() == 1 && !screen.shows(R.id.roomParticipantsList, "Ivan Petrov");
			}
		});
		// The matching row also shows the user's description text.
		assertTrue(screen.shows(R.id.roomParticipantsList, "Sales director Baltic Timber"));

		screen.tapRow(R.id.roomParticipantsList, "Anna Smirnova");
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		// The profile intent carries the user's JSON, here with ID 2.
		assertEquals(2, new JSONObject(intent.getStringExtra(ProfileActivity.USER_PARAM_DATA)).getInt("id"));
		final Activity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return Phone.visibleTexts(profile.getWindow().getDecorView()).contains("Anna Smirnova");
			}
		});
	}

	@Test
	public void filterThatMatchesNobodyShowsTheEmptyList() throws Exception {
		// No participant matches, so the list is empty and the empty view shows its text.
		filter.setText("Kuznetsov");
		screen.await(new Callable<Boolean>() {
			public Boolean call() {
				return participants.getCount() == 0 && screen.shows(R.id.empty_view, screen.activity.getString(R.string.empty_participants));
			}
		});
		filter.setText("");
		screen.await(R.id.roomParticipantsList, "Ivan Petrov");
		// Clearing the filter brings back both participants.
		assertEquals(2, participants.getCount());
	}

	@Test
	public void filterKeepsParticipantsThatTheListGetsAfterItsFirstUse() throws Exception {
		RoomParticipantsAdapter adapter = (RoomParticipantsAdapter) participants.getAdapter();
		RoomUser ivan = (RoomUser) participants.getItemAtPosition(0);
		RoomUser anna = (RoomUser) participants.getItemAtPosition(1);
		// A third user, built from JSON, who is not among the room's participants.
		RoomUser oleg = new RoomUser(new JSONObject("{\"id\":3,\"fullName\":\"Oleg Kuznetsov\"}"));
		filter.setText("smir");
		screen.await(() -> participants.getCount() == 1);

		// a participant added after the first filtering
		adapter.addAll(Arrays.asList(ivan, anna, oleg));
		filter.setText("");
		screen.await(() -> participants.getCount() == 3);

		// the list emptied and refilled
		adapter.clear();
		adapter.addAll(Arrays.asList(oleg));
		filter.setText("kuz");
		screen.await(() -> participants.getCount() == 1);
		assertEquals("Oleg Kuznetsov", ((RoomUser) participants.getItemAtPosition(0)).getUserName());
	}

	@Test
	public void avatarShowsItsPictureHoweverItIsBuiltAndIgnoresALinkForAUserNoLongerShown() throws Exception {
		// a row cleared while its user's avatar link is still being fetched
		ObmeTixImage row = new ObmeTixImage(screen.activity, null);
		ShortUser anna = new ShortUser(2);
		row.setUser(anna);
		// The user is cleared before the avatar fetch completes; once the link is known, the view
		// must still show nothing.
		row.setUser(null);
		screen.await(() -> anna.getAvatarLink() != null);
		assertNull(row.getImageDrawable());

		// a view built in code, without attributes
		ObmeTixImage plain = new ObmeTixImage(screen.activity, null);
		// A view built in code, given the link that the fetch above obtained.
		plain.setImageLink(anna.getAvatarLink(), false);
		screen.await(() -> plain.getImageDrawable() != null);

		// a picture given in the layout's attributes, before the view has a size
		ObmeTixImage local = new ObmeTixImage(screen.activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.localDrawable, "@drawable/contacts_mask").build());
		// Measured and laid out at exactly 40 by 40, so the drawable's bounds must follow the size
		// the view got after it was built.
		local.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		local.layout(0, 0, 40, 40);
		assertEquals(new Rect(0, 0, 40, 40), local.getImageDrawable().getBounds());
	}
}
