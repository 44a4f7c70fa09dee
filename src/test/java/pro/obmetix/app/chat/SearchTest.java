/*
 * Robolectric tests of message search in a room and in a private dialog. The search helper taps
 * Search on the chat, takes the intent the chat started for a result, and builds
 * SearchListActivity from it by hand. It then types the word, presses Done and feeds the result
 * back to the chat, as the system would. The first test checks paging of many hits; the second
 * checks the empty result and closing the search panel.
 */
package pro.obmetix.app.chat;

import static host.Phone.isShown;
import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.chat.ChatSteps.messages;
import static pro.obmetix.app.chat.ChatSteps.text;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.SearchListActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@After
	public void stop() throws Exception {
		ChatSteps.stop();
	}

	@Test
	public void roomSearchShowsItsHitsFiftyAtATime() throws Exception {
		// Started here so postLots can seed the hits before the app logs in.
		server.Main.start();
		ChatSteps.postLots(21, 60);
		MainActivity main = ChatSteps.logIn("ivan@example.org", "ivan123").get();
		List<String> suggestions = search(main, "lot");
		// The search screen lists its suggestions before anything is typed.
		assertTrue(suggestions.contains("board") && suggestions.contains("beam"));
		final ListView list = messages(main);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() > 0;
			}
		}, 20000));
		// Of the 60 hits only the newest 50 come first: lots 11 to 60 at positions 0 to 49.
		assertEquals(50, list.getCount());
		assertEquals("lot", ((TextView) main.findViewById(R.id.Chat_Search_Input)).getText().toString());
		assertEquals("Pine board lot 11", text(list, 0));
		assertEquals("Pine board lot 60", text(list, 49));
		// the list shows the newest hits; scrolling up to the oldest loads the next page
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list must have settled at its bottom before the jump to the top counts as a
				// scroll.
				return list.getFirstVisiblePosition() > 0 && list.getLastVisiblePosition() == list.getCount() - 1;
			}
		}, 5000));
		// Jumping to the oldest row asks for the next page; its 10 remaining hits go on top,
		// making 60 with lot 1 first.
		list.setSelection(0);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 60;
			}
		}, 20000));
		assertEquals("Pine board lot 1", text(list, 0));
	}

	@Test
	public void noHitInAPrivateDialogShowsTheEmptyResult() throws Exception {
		final Activity chat = ChatSteps.openPrivateChat(ChatSteps.logIn("ivan@example.org", "ivan123").get(), 2);
		search(chat, "cement");
		// One idle pass lets the result be handled, so the overlay can be seen while the search
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(isShown(chat, R.id.loadingOverlay));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !isShown(chat, R.id.loadingOverlay);
			}
		}, 20000));
		// An empty result keeps the search panel open with no rows.
		assertTrue(isShown(chat, R.id.Chat_Search_Panel));
		assertEquals(0, messages(chat).getCount());

		chat.findViewById(R.id.Chat_Search_Close_Image).performClick();
		// Closing the panel brings the dialog's two messages back at once, without a wait.
		assertEquals(2, messages(chat).getCount());
	}

	/**
	 * Taps Search, types the word on the search screen and presses Done; hands the search
	 * screen's result back to the chat. Returns the suggestions that the search screen showed.
	 */
	private static List<String> search(Activity chat, String word) throws Exception {
		chat.findViewById(R.id.chatTextViewSearch).performClick();
		// The same intent serves to build the search screen and to hand its result back to the
		// chat.
		ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
		SearchListActivity search = Robolectric.buildActivity(SearchListActivity.class, started.intent).setup().get();
		List<String> suggestions = new ArrayList<String>();
		for (int i = 0; i < search.getListAdapter().getCount(); i++) {
			suggestions.add(String.valueOf(search.getListAdapter().getItem(i)));
		}
		EditText editor = (EditText) search.findViewById(R.id.Activity_Chose_EditText);
		editor.setText(word);
		editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Done must finish the search screen, or there is no result to hand back.
		assertTrue(search.isFinishing());
		shadowOf(chat).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		return suggestions;
	}
}
