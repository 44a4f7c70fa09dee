/*
 * Drives AddRoomActivity against the in-process server, which starts before each test and stops
 * after it. Each test logs in with ProfileTest's helpers, builds the room screen from the intent
 * MainActivity queued, and works its rows and dialogs. It then checks both the screen and the
 * rooms and push maps the server store keeps per user. Billing is faked through
 * IabHelper.setPurchaseForTest and cleared after each test. The last tests check a row holder on
 * its own and that no chat thread outlives the app.
 */
package pro.obmetix.app.profile;

import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.profile.ProfileTest.logIn;
import static pro.obmetix.app.profile.ProfileTest.openDrawer;
import static pro.obmetix.app.profile.ProfileTest.tapRow;
import static pro.obmetix.app.profile.ProfileTest.until;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Switch;
import android.widget.TextView;
import iabsutils.iab.IabHelper;
import iabsutils.iab.Purchase;
import pro.obmetix.app.AddRoomActivity;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.BranchesAbstractChildHolder;
import pro.obmetix.app.fragments.FragmentChatMain;
import pro.obmetix.app.interfaces.AddRoomAbstractFragment.AddBranchFragmentInteractionlistener;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;

/** Room jobs from AddRoomActivity: the free first room, a bought further room, push per room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddRoomTest {

	private ActivityController<MainActivity> app;

	@Before
	public void startServer() throws Exception {
		server.Main.start();
	}

	@After
	public void stopServer() {
		// The app is closed first, while the server still answers, and only then is the server
		// stopped.
		ProfileTest.close(app);
		// Clears any faked purchase, so the next test starts unpaid.
		IabHelper.setPurchaseForTest(null);
		server.Main.stop();
	}

	@Test
	public void firstRoomIsFreeAndThenShowsInTheLeftDrawer() throws Exception {
		// This account has no rooms; the store keeps it under key 3.
		final MainActivity main = (app = logIn("oleg@example.org", "oleg123")).get();
		// a user without rooms is sent to the room tree
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Taking the intent off the queue keeps it for the receiveResult call at the end.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		final AddRoomActivity add = open(started);
		// The screen must state both that the first choice is free and that all others are paid.
		assertTrue(visibleTexts(add.getWindow().getDecorView()).containsAll(Arrays.asList(add.getString(R.string.firstChoiceFree), add.getString(R.string.allOtherPaid))));

		tapRow(add.getWindow().getDecorView(), "Construction");
		// The tap loads the branch's page, so wait until its Cement row exists.
		until(() -> row(add, "Cement") != null);
		row(add, "Cement").findViewById(R.id.Add_Branch_Button).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepts the confirmation that the add button raised.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The tick is enabled once the room is added, and by then the store holds just room 12.
		until(() -> add.findViewById(R.id.tickImageView).isEnabled());
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(12)), server.Main.store().users.get(3).rooms);
		// the new room is listed among the user's own, and a tap on it asks to save first
		final AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		// Back leaves the branch page for the list of the user's own rooms.
		add.onBackPressed();
		tapRow(add.findViewById(R.id.Add_Room_List), "Cement");
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != buy);
		// Declines the question with its negative button; the tick below then saves and closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		add.findViewById(R.id.tickImageView).performClick();
		until(() -> add.isFinishing());
		// Robolectric doesn't carry a result between separately built activities, so the room
		// screen's result code and intent are handed to MainActivity by hand.
		shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// Cement shows in the drawer only after MainActivity handled that result.
		until(() -> openDrawer(main).contains("Cement"));
	}

	@Test
	public void furtherRoomIsRefusedUnpaidAndAddedOnceBought() throws Exception {
		// This account, kept under key 1, already owns rooms 11 and 21.
		final MainActivity main = (app = logIn("ivan@example.org", "ivan123")).get();
		IntentForResult started = openFromDrawer(main);
		final AddRoomActivity add = open(started);
		tapRow(add.getWindow().getDecorView(), "Construction");
		until(() -> row(add, "Cement") != null);

		row(add, "Cement").findViewById(R.id.Add_Branch_Button).performClick();
		// With no purchase faked, billing fails and says so in a toast.
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Billing unavailable: no payment was made.", ShadowToast.getTextOfLatestToast());
		// the connector polls for the store's answer once a second before the screen hears of it
		waitFor(() -> false, 2500);
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(11, 21)), server.Main.store().users.get(1).rooms);
		// The tick stays disabled because nothing was added.
		assertFalse(add.findViewById(R.id.tickImageView).isEnabled());

		// The fake purchase the billing helper hands back on the next attempt.
		IabHelper.setPurchaseForTest(new Purchase("inapp", "{\"productId\":\"com.promarketpro.obmetix.chatpurchase\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\"}", "sig"));
		row(add, "Cement").findViewById(R.id.Add_Branch_Button).performClick();
		until(() -> server.Main.store().users.get(1).rooms.contains(12));
		// Set equality ignores order, so this checks only that room 12 joined 11 and 21.
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(11, 21, 12)), server.Main.store().users.get(1).rooms);
		// Once owned, the row is rebuilt with a push switch.
		until(() -> row(add, "Cement").findViewById(R.id.Add_Room_Push_Switch) != null);
		// The first back leaves the branch page and the second leaves the screen.
		add.onBackPressed();
		add.onBackPressed();
		until(() -> add.isFinishing());
		shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		until(() -> openDrawer(main).contains("Cement"));
	}

	@Test
	public void pushTogglesAreKeptByTheServerAndShownOnReopening() throws Exception {
		MainActivity main = (app = logIn("ivan@example.org", "ivan123")).get();
		final AddRoomActivity add = open(openFromDrawer(main));
		Switch bricks = (Switch) row(add, "Bricks").findViewById(R.id.Add_Room_Push_Switch);
		// Push starts on for an owned room.
		assertTrue(bricks.isChecked());
		bricks.performClick();
		add.findViewById(R.id.tickImageView).performClick();
		until(() -> add.isFinishing());
		// Saving stores an explicit false for room 11, not just a missing entry.
		assertEquals(Boolean.FALSE, server.Main.store().users.get(1).push.get(11));

		// The reopened screen is rebuilt from the server, so Bricks must stay off and Sawn timber,
		// never touched, stay on.
		AddRoomActivity again = open(openFromDrawer(main));
		assertFalse(((Switch) row(again, "Bricks").findViewById(R.id.Add_Room_Push_Switch)).isChecked());
		assertTrue(((Switch) row(again, "Sawn timber").findViewById(R.id.Add_Room_Push_Switch)).isChecked());
	}

	@Test
	public void turningThePhoneOnARoomPageShowsTheRoomTreeAgain() throws Exception {
		MainActivity main = (app = logIn("ivan@example.org", "ivan123")).get();
		// Built through a controller rather than open(), so that recreate() can be called.
		ActivityController<AddRoomActivity> screen = Robolectric.buildActivity(AddRoomActivity.class, openFromDrawer(main).intent).setup();
		until(() -> row(screen.get(), "Timber") != null);
		tapRow(screen.get().getWindow().getDecorView(), "Construction");
		until(() -> row(screen.get(), "Cement") != null);
		// Destroys and rebuilds the activity as a turn of the phone does; the rebuilt screen must
		// list rooms again.
		screen.recreate();
		until(() -> row(screen.get(), "Bricks") != null);
	}

	@Test
	public void aReusedRowTakesTheNextRoomsPushStateWithoutReportingAToggle() throws Exception {
		// A bare Activity is enough to inflate the row layout; no server or login is used.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = LayoutInflater.from(activity).inflate(R.layout.fragment_add_room_branch_my, null);
		BranchesAbstractChildHolder holder = new BranchesAbstractChildHolder(view);
		final int[] toggles = {0};
		// The proxy counts changePushState calls and answers false to boolean methods and null to
		// every other method.
		holder.setListener((AddBranchFragmentInteractionlistener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AddBranchFragmentInteractionlistener.class}, (proxy, method, args) -> {
					toggles[0] += method.getName().equals("changePushState") ? 1 : 0;
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		AddBranchServerBranch on = new AddBranchServerBranch(new LeftDrawerRoom(), false);
		on.setPushEnabled(true);
		AddBranchServerBranch off = new AddBranchServerBranch(new LeftDrawerRoom(), false);
		Switch push = (Switch) view.findViewById(R.id.Add_Room_Push_Switch);

		// The same holder is bound twice, as a list reuses a row, so the switch flips from on to
		// off.
		holder.configure(on, false);
		holder.configure(off, false);
		assertFalse(push.isChecked());
		// Binding the second room reported no toggle.
		assertEquals(0, toggles[0]);
		// A real click counts once and lands on the item bound last.
		push.performClick();
		assertEquals(1, toggles[0]);
		assertTrue(off.isPushEnabled());
	}

	@Test
	public void userWithoutRoomsWhoLeavesTheRoomTreeLeavesNoChatThreadRunning() throws Exception {
		// This account has no rooms, so MainActivity opens the room tree for a result.
		final MainActivity main = (app = logIn("oleg@example.org", "oleg123")).get();
		until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Closes the app while it waits on the room tree; app is nulled so @After doesn't close it
		// twice.
		ProfileTest.close(app);
		app = null;
		// Scans every live thread's stack and passes only when no frame's class name starts with
		// FragmentChatMain's, which also covers its nested and anonymous classes.
		until(() -> {
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement frame : stack) {
					if (frame.getClassName().startsWith(FragmentChatMain.class.getName())) {
						return false;
					}
				}
			}
			return true;
		});
	}

	/**
	 * Waits for the drawer's add button, taps it, and takes the intent it queued off the queue.
	 */
	private static IntentForResult openFromDrawer(final MainActivity main) throws Exception {
		until(() -> main.findViewById(R.id.leftDrawerAddBranchButton) != null);
		main.findViewById(R.id.leftDrawerAddBranchButton).performClick();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The room screen, once the tree's top level is listed. */
	private static AddRoomActivity open(IntentForResult started) throws Exception {
		// Timber is on the tree's top level, so its row shows the first load is done.
		final AddRoomActivity add = Robolectric.buildActivity(AddRoomActivity.class, started.intent).setup().get();
		until(() -> row(add, "Timber") != null);
		return add;
	}

	/** The list row of the room with that name, on any page of the room screen. */
	private static View row(AddRoomActivity add, String name) {
		// Null when no row shows the name; otherwise the walk climbs to the direct child of the
		// list, which is the row.
		View text = find(add.getWindow().getDecorView(), name);
		while (text != null && !(text.getParent() instanceof AbsListView)) {
			text = (View) text.getParent();
		}
		return text;
	}

	private static View find(View root, String name) {
		// Matches only Add_Branch_Text views with exactly this text and doesn't check visibility,
		// so rows on pages not shown are found too.
		if (root.getId() == R.id.Add_Branch_Text && ((TextView) root).getText().toString().equals(name)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			// Depth-first in child order; the first match wins.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
