/*
 * Drives the chat's attachment flows against the backend replacement. A photo picked through the
 * document picker is sent, and its downloaded preview is recognised by colour. An oversized pick
 * brings up the too-big alert and stores nothing on the server. SaveAttachmentTask saves a chunked
 * download served by a local HttpServer, and CameraView stays closed when its surface goes before
 * it opens. ChatSteps logs in for the chat tests, and the @After step resets the app's singletons
 * and stops the backend, so each test starts from nothing.
 */
package pro.obmetix.app.chat;

import static host.Phone.visibleTexts;
import static host.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.obmetix.app.chat.ChatSteps.messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import pro.obmetix.app.MainActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.managers.SaveAttachmentTask;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CameraView;
import pro.obmetix.app.views.ObmeTixImage;

/**
 * The photo comes from the gallery: Robolectric's device has no camera feature, no surface for
 * CameraView's preview and a ShadowCamera whose takePicture hands back an empty JPEG, so
 * CameraActivity can take no picture here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentTest {

	/**
	 * Runs even after a failed test, so neither the backend nor the app's threads carry into the
	 * next test.
	 */
	@After
	public void stop() throws Exception {
		ChatSteps.stop();
	}

	@Test
	public void galleryPhotoIsSentAndShowsItsPreview() throws Exception {
		final MainActivity main = ChatSteps.logIn("ivan@example.org", "ivan123").get();
		final ListView list = messages(main);
		// The row count before sending; the sent photo must add exactly one row.
		final int before = list.getCount();
		// A solid red 64 by 48 bitmap, compressed as JPEG at quality 90, keeps its colour through
		// upload and download, so one pixel of the preview identifies it.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 40, 40));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		pickFromGallery(main, new ByteArrayInputStream(jpeg.toByteArray()));

		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The row alone could appear before the upload ends; the send button being enabled
				// again is waited for as well.
				return list.getCount() == before + 1 && main.findViewById(R.id.buttonSendChatMessage).isEnabled();
			}
		}, 20000));
		// Scrolls the new row into view, so that its child view exists and its image gets loaded;
		// preview() reads only visible children.
		list.setSelection(before);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return preview(list) != null;
			}
		}, 10000));
		// the preview is the server's copy of the red picture
		Bitmap shown = ((BitmapDrawable) preview(list).getDrawable(1)).getBitmap();
		// The centre pixel is sampled, and the bounds 170 and 80 rather than the exact 200, 40, 40
		// leave room for JPEG loss.
		int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Color.red(pixel) > 170 && Color.green(pixel) < 80 && Color.blue(pixel) < 80);
	}

	@Test
	public void tooBigPhotoShowsImageTooBigAndSendsNothing() throws Exception {
		MainActivity main = ChatSteps.logIn("ivan@example.org", "ivan123").get();
		int before = messages(main).getCount();
		// 6 * 1024 * 1024 = 6,291,456 zero bytes, which the test expects the app to refuse as too
		// big.
		final AlertDialog send = pickFromGallery(main, new ByteArrayInputStream(new byte[6 * 1024 * 1024]));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The new alert must differ from the Send dialog that pickFromGallery returned, or
				// that still-latest dialog would end the wait at once.
				return ShadowAlertDialog.getLatestAlertDialog() != send && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		}, 30000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(visibleTexts(alert.getWindow().getDecorView()).contains(main.getString(R.string.imageToBig)));
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A second's pause lets any late send surface before the list and the server's file store
		// are checked.
		ChatSteps.settle(1000);
		assertEquals(before, messages(main).getCount());
		assertTrue(server.Main.store().files.isEmpty());
	}

	@Test
	public void attachmentSentInChunksWithoutALengthIsSaved() throws Exception {
		final byte[] picture = "a picture sent in chunks".getBytes("UTF-8");
		// Port 0 lets the system choose a free port, read back through getAddress().getPort() for
		// the URL.
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", exchange -> {
			// a length of 0 makes the answer chunked, with no Content-Length header
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(picture);
			}
		});
		chunked.start();
		try {
			// The task runs with Robolectric's external storage reported as mounted.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Null until onSaveFinished runs, so the wait can tell "not finished" apart from a
			// false result.
			final Boolean[] saved = new Boolean[1];
			new SaveAttachmentTask(new SaveAttachmentTask.SaveAttachmentInteractionListener() {
				public void onSaveStart() {
				}

				public void onPorgress(int progress) {
				}

				public void onSaveFinished(boolean result) {
					saved[0] = result;
				}
			}, RuntimeEnvironment.getApplication()).startTaskInParalell("http://127.0.0.1:" + chunked.getAddress().getPort() + "/api/files/5/chunks.jpg");
			assertTrue(waitFor(() -> saved[0] != null, 10000));
			assertTrue(saved[0]);
			assertArrayEquals(picture, Files.readAllBytes(new File(Utils.getPickFolder(RuntimeEnvironment.getApplication()), "chunks.jpg").toPath()));
		} finally {
			// Stopped in finally, so the server thread and port are released even when an
			// assertion fails.
			chunked.stop(0);
		}
	}

	@Test
	public void leavingTheCameraBeforeItOpensLeavesItClosed() throws Exception {
		CameraView camera = new CameraView(Robolectric.buildActivity(Activity.class).setup().get());
		// The surface is created and the view started, which makes the camera wait before it
		// opens.
		camera.surfaceCreated(camera.getHolder());
		camera.startView();
		// the user leaves during the second that the camera waits before it opens
		camera.surfaceDestroyed(camera.getHolder());
		// Three seconds outlast that wait, so a camera opened late would show in the field.
		ChatSteps.settle(3000);
		assertNull(camera.camera);
	}

	/**
	 * Photo, Gallery, the document picker answers with a content Uri of the picture, and Send in
	 * the dialog that asks; that dialog is returned.
	 */
	private static AlertDialog pickFromGallery(MainActivity main, InputStream picture) throws Exception {
		main.findViewById(R.id.Chat_Pick_Photo_Btn).performClick();
		main.findViewById(R.id.Select_Gallery_Button).performClick();
		// Robolectric records the picker request instead of launching it; its intent is used to
		// answer.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		// The shadow content resolver serves the given stream for this Uri, so the app reads the
		// test's bytes as the picked picture.
		shadowOf(main.getContentResolver()).registerInputStream(uri, picture);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Gives the app time to show its confirm dialog before it is looked up.
		ChatSteps.settle(300);
		AlertDialog send = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(visibleTexts(send.getWindow().getDecorView()).contains(main.getString(R.string.send)));
		send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return send;
	}

	/** The preview that the newest message's row shows, once downloaded. */
	private static TransitionDrawable preview(ListView list) {
		// ListView children are only the visible rows, so the adapter position is turned into a
		// child index: with 10 rows and the first visible at 7, the newest row is child 2. The
		// result is null when that row is not laid out.
		View row = list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
		ObmeTixImage image = row == null ? null : (ObmeTixImage) row.findViewById(R.id.chatMessageAttachmentImage);
		// Null until the image view is shown; layer 1 of the TransitionDrawable is the loaded
		// picture that the test reads.
		return image == null || !image.isShown() ? null : (TransitionDrawable) image.getImageDrawable();
	}
}
