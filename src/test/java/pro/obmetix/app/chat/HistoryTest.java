/*
 * Opens HistoryActivity from a chat and checks its pages of at most 50 messages. Room 21 is filled
 * through ChatSteps.postLots before the user logs in. Room 21 already holds one message, so 60
 * lots give 61 rows and 49 give exactly 50. A private history of a picked date is checked through
 * its progress dialog and title.
 */
package pro.obmetix.app.chat;

import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.chat.ChatSteps.text;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import pro.obmetix.app.HistoryActivity;
import pro.obmetix.app.R;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@After
	public void stop() throws Exception {
		ChatSteps.stop();
	}

	@Test
	public void roomHistoryOfThreeDaysComesFiftyAtATime() throws Exception {
		// 60 lots plus the room's own message make 61 rows, of which the first page shows 50.
		final HistoryActivity history = threeDaysOfRoom21(60);
		assertEquals(history.getString(R.string.threeDays), ((TextView) history.findViewById(R.id.historyTitle)).getText().toString());
		// Newest first, so lot 60 is row 0.
		assertEquals("Pine board lot 60", text(list(history), 0));

		// Selecting row 49, the last of the first page, brings in the next page.
		list(history).setSelection(49);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(history).getCount() == 61;
			}
		}, 20000));
		// Lot 1 sits at row 59, with the room's earlier message after it at row 60.
		assertEquals("Pine board lot 1", text(list(history), 59));
	}

	@Test
	public void roomHistoryOfExactlyFiftyEndsAtTheEmptyNextPage() throws Exception {
		// 49 lots plus the room's own message fill the first page exactly, so the next request
		// comes back empty.
		final HistoryActivity history = threeDaysOfRoom21(49);

		// the empty next page ends the history, and its loader goes
		list(history).setSelection(49);
		// There is no row to wait for, so the app is given two seconds before the loader and count
		// are checked.
		ChatSteps.settle(2000);
		assertEquals(View.GONE, history.findViewById(R.id.loader).getVisibility());
		assertEquals(50, list(history).getCount());
	}

	@Test
	public void privateHistoryOfAChosenDayWithoutMessagesShowsNone() throws Exception {
		// Opens the history of the private chat with user 2.
		final HistoryActivity history = openHistory(ChatSteps.openPrivateChat(ChatSteps.logIn("ivan@example.org", "ivan123").get(), 2));
		history.findViewById(R.id.History_Pick_Date).performClick();
		ChatSteps.settle(200);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Dialogs shown so far are counted, so the wait below looks only at one that comes after
		// the date is picked.
		final int shown = ShadowDialog.getShownDialogs().size();
		// Months count from 0, so this is 15 January 2020, shown in the title as 15.01.2020.
		picker.updateDate(2020, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the progress dialog comes up for the request and goes when its answer is in
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Dialog> dialogs = ShadowDialog.getShownDialogs();
				// getClass() == Dialog.class excludes the DatePickerDialog subclass; the newest
				// shown dialog being a plain Dialog that has closed means the request's answer is
				// in.
				return dialogs.size() > shown && dialogs.get(dialogs.size() - 1).getClass() == Dialog.class && !dialogs.get(dialogs.size() - 1).isShowing();
			}
		}, 20000));
		assertEquals("15.01.2020", ((TextView) history.findViewById(R.id.historyTitle)).getText().toString());
		assertEquals(0, list(history).getCount());
	}

	/** Posts that many lots to room 21, then Ivan opens its history of three days; its first 50. */
	private static HistoryActivity threeDaysOfRoom21(int lots) throws Exception {
		// The backend is started before the lots are posted, so they exist when the user logs in.
		server.Main.start();
		ChatSteps.postLots(21, lots);
		final HistoryActivity history = openHistory(ChatSteps.logIn("ivan@example.org", "ivan123").get());
		history.findViewById(R.id.History_Three_Days).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list is checked for null before its count is read.
				return list(history) != null && list(history).getCount() == 50;
			}
		}, 20000));
		return history;
	}

	/** Taps History in the chat; the history screen it starts. */
	private static HistoryActivity openHistory(Activity chat) {
		chat.findViewById(R.id.chatTextViewHistory).performClick();
		// The started intent is taken from the shadow and the history activity built from it by
		// hand.
		return Robolectric.buildActivity(HistoryActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
	}

	private static ListView list(Activity history) {
		return (ListView) history.findViewById(R.id.historyChat);
	}
}
