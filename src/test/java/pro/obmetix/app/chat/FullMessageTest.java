/*
 * Shows a message containing a quote in FullMessageActivity and checks what its WebView is given.
 * The test class itself serves as the message's listener, returning a fresh user with empty
 * ratings for any ID. The message is parsed from JSON, handed over through
 * MainApplication.setChatMessageToView before the activity is built, and the shadow's last
 * loadDataWithBaseURL call is inspected.
 */
package pro.obmetix.app.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import android.content.Intent;
import android.util.JsonReader;
import android.webkit.WebView;
import host.Phone;
import pro.obmetix.app.FullMessageActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.UserRating;

/** A message in full view, as the continue dots of a long message open it. */
@RunWith(RobolectricTestRunner.class)
public class FullMessageTest implements ServerMessage.ServerMessageInteractionListener {

	@Override
	public RoomUser getUserById(int userID) {
		// Every ID gets a new user with empty ratings, so building the message needs no backend.
		RoomUser user = new RoomUser(false, userID);
		user.setRatings(new UserRating(new JSONObject()));
		return user;
	}

	/**
	 * The second overload ignores addToParticipants and answers the same way.
	 */
	@Override
	public RoomUser getUserById(int userID, boolean addToParticipants) {
		return getUserById(userID);
	}

	@Test
	public void quoteShowsAsAStyledPageThatRunsNoScriptAndReadsNoLocalFile() throws Exception {
		// the quotes' style sheet is read from the assets as the app starts
		assertTrue(Phone.waitFor(() -> StringManager.getInstance().getQuotedText("").toString().contains("border-left"), 10000));
		// The htmlText holds a quote element, with its author and timestamp, followed by the reply
		// text.
		MainApplication.setChatMessageToView(new ServerMessage(new JsonReader(new StringReader("{\"id\":11,\"itemType\":\"ChatMessage\",\"userId\":2,"
				+ "\"createdDate\":\"2016-01-20T16:07:10Z\",\"data\":{\"htmlText\":\"<xmsg><quote authorname=\\\"Ivan\\\" timestamp=\\\"1453306055\\\">old</quote>reply</xmsg>\"}}")), false, this));
		// The activity is started with CAN_SEND_MESSAGE set to true.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullMessageActivity.class).putExtra(FullMessageActivity.CAN_SEND_MESSAGE, true);
		WebView page = Robolectric.buildActivity(FullMessageActivity.class, intent).setup().get().findViewById(R.id.chatMessageQuoteWebView);

		// The shadow records the last loadDataWithBaseURL call, giving both the HTML and the base
		// URL.
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		// The HTML itself is the failure message, so a mismatch shows what was loaded.
		assertTrue(shown.data, shown.data.contains("quote_container") && shown.data.contains("Ivan") && shown.data.contains("reply") && shown.data.contains("border-left"));
		assertFalse(page.getSettings().getJavaScriptEnabled());
		assertFalse(page.getSettings().getAllowFileAccess());
		assertNull(shown.baseUrl);
	}
}
