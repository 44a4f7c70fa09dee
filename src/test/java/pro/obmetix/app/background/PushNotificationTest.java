/*
 * Checks how push broadcasts are handled. While MainActivity is in front a push makes no
 * notification. While it is stopped a push becomes a notification, whose intent opens the room or
 * starts a private chat. push sends the app's broadcast as the push service delivers it, and
 * showsRoom compares the chat title with the room's names in the server store. The test logs in
 * through ChatSession and closes it in teardown.
 */
package pro.obmetix.app.background;

import static host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.google.gson.JsonElement;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.PrivateChatActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.util.Constants;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

	/**
	 * The controller is kept as a field so teardown can close the session after a failure.
	 */
	private ActivityController<MainActivity> controller;

	@After
	public void stopServer() {
		ChatSession.close(controller);
		server.Main.stop();
	}

	@Test
	public void pushIsStoppedInFrontAndInTheBackgroundItsNotificationOpensTheRoomOrDialog() throws Exception {
		server.Main.start();
		controller = ChatSession.logIn("ivan@example.org", "ivan123");
		final MainActivity activity = controller.get();
		final Store.User ivan = server.Main.store().users.get(1);
		// Pushes are sent only after the server holds this device's GCM id for Ivan.
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ivan.pushIds.contains("GCM:" + MainApplication.gcmRegId);
			}
		}, 10000));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// Room 11 is not shown yet, so showing it later is the notification's doing.
		assertFalse(showsRoom(activity, 11));

		// In front: the activity's NoNotificationReceiver stops the push.
		push(activity, "room", 11, "New offer in your branch");
		// While the activity is in front, no notification is posted.
		assertEquals(0, notifications.size());

		// In the background the push becomes a notification; opening it opens that room.
		controller.pause().stop();
		push(activity, "room", 11, "New offer in your branch");
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("New offer in your branch", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's saved intent is delivered to the same activity as a new intent, which
		// is then brought back to the front.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return showsRoom(activity, 11);
			}
		}, 20000));

		// A push for a private dialog opens the chat with that user.
		controller.pause().stop();
		push(activity, "user", 2, "Anna wrote to you");
		// There are now two, because the room's notification is still posted.
		assertEquals(2, notifications.size());
		// The dialog's notification is found with no tag and the id "user2".hashCode(), which is
		// the push type joined with its id.
		controller.newIntent(shadowOf(notifications.getNotification(null, "user2".hashCode()).contentIntent).getSavedIntent()).restart().resume();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent started = shadowOf(activity).peekNextStartedActivity();
				return started != null && PrivateChatActivity.class.getName().equals(started.getComponent().getClassName());
			}
		}, 10000));
		// PrivateChatActivity is started for user 2, the id sent in the push.
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("interlocutorId", 0));
	}

	private static boolean showsRoom(MainActivity activity, int roomId) {
		String title = ((TextView) activity.findViewById(R.id.chatTextViewTitle)).getText().toString();
		// Any of the room's stored names may match the title.
		for (Map.Entry<String, JsonElement> name : server.Main.store().rooms.get(roomId).names.entrySet()) {
			if (name.getValue().getAsString().equals(title)) {
				return true;
			}
		}
		return false;
	}

	/** A push as the push service delivers it: the app's ordered broadcast with its data. */
	private static void push(Context context, String type, int id, String alert) {
		Intent push = new Intent(Constants.BROAD_CAST_ACTION);
		push.putExtra("alert", alert);
		// The extra is JSON text naming the target's type and numeric id.
		push.putExtra("extra", "{\"notificationTarget\":{\"type\":\"" + type + "\",\"id\":" + id + "}}");
		// The broadcast is sent ordered, so receivers run one after another and one may abort it.
		context.sendOrderedBroadcast(push, null);
		// Idling the main looper delivers the broadcast before the caller counts notifications.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
