/*
 * Collects static helpers used across the app. The JSON helpers wrap streams in UTF-8 JsonReaders,
 * and closeJsonReaderSafe later closes them. App lifecycle goes through MainActivity intents.
 * restartApp starts a fresh task, killApp sends the close argument that checkKillActivities acts
 * on, and prepareAndRestart unregisters the push id before dropping the HTTP client and
 * restarting. The remaining methods are independent text, list, file, location and clipboard
 * utilities with no shared state.
 */
package pro.obmetix.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.JsonReader;
import android.util.Patterns;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.interfaces.IRequestHandle;

import ctb.utils.com.utils.StringUtils;
import ctb.utils.com.utils.UtilsAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;

import pro.obmetix.app.MainActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.SettingsManager;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.messagedata.MessageData;

/**
 * Static helpers of the app: JSON readers, app restart and close, push registration, files and
 * small text utilities.
 */
public final class Utils {

	/** Extra of the MainActivity intent: start without the splash screen. */
	public static final String NO_SPLASH = "NO_SPLASH";

	/** Sub-folder of the public pictures folder for camera shots and saved attachments. */
	private static final String PICTURES_FOLDER = "ObmeTix";

	private Utils() {
	}

	public static JsonReader openReaderSafe(InputStream in) throws UnsupportedEncodingException {
		// The reader owns the stream from here on, so closing it through closeJsonReaderSafe
		// closes the stream too. The UnsupportedEncodingException comes from naming the charset.
		return new JsonReader(new InputStreamReader(in, "UTF-8"));
	}

	public static JsonReader openReaderSafe(Reader reader) {
		return new JsonReader(reader);
	}

	/**
	 * Called from finally blocks, so a null reader (a failed open) is accepted.
	 */
	public static void closeJsonReaderSafe(JsonReader reader) {
		if (reader != null) {
			try {
				// A failure to close is only printed, so it never replaces an exception already
				// leaving the caller's try block.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole stream and closes it.
	 */
	public static byte[] processResponse(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 4096-byte chunks until read returns -1; an empty stream gives an empty
			// array.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading throws.
			in.close();
		}
	}

	public static String md5(String text) {
		return UtilsAPI.md5(text);
	}

	public static void logD(boolean show, String message) {
		UtilsAPI.logD(show, message);
	}

	/**
	 * Starts MainActivity again in a cleared task. The splash (which loads the app configuration)
	 * is skipped when the configuration is already loaded.
	 */
	public static void restartApp(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK lets a context that is not an Activity start the activity, and CLEAR_TASK ends
		// every activity of the old task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(NO_SPLASH, MainApplication.appConfiguration != null);
		context.startActivity(intent);
	}

	/**
	 * Closes every activity: the activities above MainActivity are cleared, and MainActivity
	 * finishes on the close argument (in onNewIntent, or through checkKillActivities when it is
	 * created anew).
	 */
	public static void killApp(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MainActivity.CLOSE_APP_ARGUMENT, true);
		context.startActivity(intent);
	}

	/**
	 * Called from onResume: an activity started to close the app finishes here. Returns true when
	 * the activity is finishing, so the caller skips its UI work.
	 */
	public static boolean checkKillActivities(Activity activity) {
		Intent intent = activity.getIntent();
		if (intent != null && intent.getBooleanExtra(MainActivity.CLOSE_APP_ARGUMENT, false)) {
			activity.finish();
		}
		// Also returns true when the activity was already finishing for some other reason.
		return activity.isFinishing();
	}

	/**
	 * Log-out: forgets the saved password, unregisters this device's push id from the server,
	 * then drops the session and restarts at the login screen.
	 */
	public static void prepareAndRestart(Activity activity) {
		final Context context = activity.getApplicationContext();
		// The password is cleared first, so it is gone whatever the server answers.
		SettingsManager.getInstance(context).savePassword(null);
		MAJsonAsyncResponseHandler<Boolean> restartHandler = new MAJsonAsyncResponseHandler<Boolean>(null) {

			@Override
			protected Boolean parseResponse(InputStream rawJsonData) throws Throwable {
				// The response body is never read, so any success counts.
				return true;
			}

			@Override
			public void onTaskStart() {
			}

			@Override
			public void onTaskFinish() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, Boolean response) {
				dropSessionAndRestart(context);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, String responseString) {
				// A failed unregister still logs out, so the user is not left in the session.
				dropSessionAndRestart(context);
			}
		};
		// The session header must still go with the unregister request, so it is dropped after.
		if (StringUtils.isBlank(MainApplication.gcmRegId) || unregisterPushNotification(restartHandler, MainApplication.gcmRegId) == null) {
			dropSessionAndRestart(context);
		}
	}

	private static void dropSessionAndRestart(Context context) {
		// Clearing the client drops the session that the earlier requests were sent with.
		MAHttpClientManager.setAppClient(null);
		restartApp(context);
	}

	public static boolean servicesConnected(Activity activity) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
	}

	/**
	 * The saved GCM registration id, or "" when there is none or it was saved by another version
	 * of the app.
	 */
	public static String getRegistrationId(Context context) {
		SettingsManager settings = SettingsManager.getInstance(context);
		String regId = settings.getSavedGCMRegID();
		// Example: an id saved under version 12 while getAppVersion returns 13 gives "".
		if (StringUtils.isBlank(regId) || settings.getSavedAppVersion() != getAppVersion(context)) {
			return "";
		}
		return regId;
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package cannot normally be missing, so this failure is rethrown
			// unchecked rather than handled.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Removes the device's push registration on the server; the counterpart of the PUT on the
	 * same link. Returns null when the HTTP client is not set up.
	 */
	public static IRequestHandle unregisterPushNotification(MAJsonAsyncResponseHandler<Boolean> handler, String regId) {
		// The link resource gets "GCM" and the registration id as its two arguments.
		return MAHttpClientManager.doDeleteAsync(MAHttpClientManager.getStringLink(R.string.no_translate_push_notification, "GCM", regId), null, handler,
				HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
	}

	public static void goToMarket(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// Opens the store app when one handles this link scheme.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without a store app, the same intent, with its flags kept, goes to the store's web
			// page instead.
			intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			context.startActivity(intent);
		}
	}

	public static boolean isSkypeClientInstalled(Context context) {
		try {
			// getPackageInfo throws when the package is not installed, which is the false case.
			context.getPackageManager().getPackageInfo(Constants.SKYPE_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Parses "lat,lng"; null when the text is empty or not two numbers.
	 */
	public static LatLng parseStringPosition(String position) {
		if (StringUtils.isBlank(position)) {
			return null;
		}
		// Example: "55.75, 37.62" splits into two parts and gives LatLng(55.75, 37.62); "1,2,3" or
		// "a,b" gives null.
		String[] parts = position.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean isStringEmail(String text) {
		// Surrounding spaces are ignored, and null gives false.
		return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
	}

	/**
	 * Encodes each path segment of the link (spaces, non-ASCII names); the scheme, host and query
	 * are kept, and so is a segment that is already encoded.
	 */
	public static String getEncodedUrl(String url) throws UnsupportedEncodingException {
		int hostStart = url.indexOf("://");
		// Without a scheme the search starts at 0, so any text before the first slash is kept
		// unencoded.
		int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
		// A link with no path is returned unchanged.
		if (pathStart < 0) {
			return url;
		}
		int pathEnd = url.indexOf('?', pathStart);
		if (pathEnd < 0) {
			pathEnd = url.length();
		}
		StringBuilder result = new StringBuilder(url.substring(0, pathStart));
		// Limit -1 keeps empty segments, so "a//b" and a trailing slash survive.
		String[] segments = url.substring(pathStart + 1, pathEnd).split("/", -1);
		for (String segment : segments) {
			result.append('/');
			result.append(segment.indexOf('%') >= 0 ? segment : URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
		}
		// The query, from "?" on, is appended unchanged.
		return result.append(url.substring(pathEnd)).toString();
	}

	public static boolean hasHoneycomb() {
		// Honeycomb is API level 11.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean canUseExternal(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's folder under the public pictures folder; callers create it.
	 */
	public static File getPickFolder(Context context) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PICTURES_FOLDER);
	}

	public static File getFile(File folder, String fileName) {
		return new File(folder, fileName);
	}

	/**
	 * The EXIF orientation value for a clockwise rotation of 0, 90, 180 or 270 degrees.
	 */
	public static String getExifByAngle(int angle) {
		int orientation;
		// Any other angle, such as 45 or -90, gives ORIENTATION_NORMAL.
		switch (angle) {
		case 90:
			orientation = ExifInterface.ORIENTATION_ROTATE_90;
			break;
		case 180:
			orientation = ExifInterface.ORIENTATION_ROTATE_180;
			break;
		case 270:
			orientation = ExifInterface.ORIENTATION_ROTATE_270;
			break;
		default:
			orientation = ExifInterface.ORIENTATION_NORMAL;
			break;
		}
		return String.valueOf(orientation);
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is also used as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
		// The confirmation text comes from StringManager, so it follows the app's loaded strings.
		Toast.makeText(context, StringManager.getInstance().getStringByResID(R.string.copied), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Null when the position is outside the list.
	 */
	public static <T> T getItemOfList(List<T> list, int position) {
		// A null list also gives null.
		return list != null && position >= 0 && position < list.size() ? list.get(position) : null;
	}

	/**
	 * Removes the message with that item id; true if one was removed.
	 */
	public static boolean removeMessage(int itemId, List<ServerMessage> messages) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getItemId() == itemId) {
				// Only the first match is removed, and returning at once means the shifted indexes
				// are never read.
				messages.remove(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the message in place of the one with the same item id; true if one was found.
	 */
	public static boolean updateMessage(ServerMessage message, List<ServerMessage> messages) {
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).getItemId() == message.getItemId()) {
				// The replacement keeps the old message's position in the list.
				messages.set(i, message);
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks every occurrence of the searched text (ignoring case) in the message text.
	 */
	public static void addHighLight(ServerMessage message, String search) {
		MessageData data = message.getSpecialData();
		CharSequence text = data.getMessageText();
		// An empty search returns here, because with length 0 the step below would never move i
		// forward.
		if (text == null || StringUtils.isNullOrEmpty(search)) {
			return;
		}
		String plain = text.toString();
		// SpannableString keeps the spans already on the text, so earlier styling survives.
		SpannableString highlighted = new SpannableString(text);
		int length = search.length();
		for (int i = 0; i + length <= plain.length(); i++) {
			// Matching runs on the plain copy of the text, while the spans go on the spannable one
			// at the same indices.
			if (plain.regionMatches(true, i, search, 0, length)) {
				highlighted.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Together with the loop's i++, this jumps past the match, so matches never
				// overlap. Example: searching "aaaa" for "aa" marks 0 to 2 and 2 to 4.
				i += length - 1;
			}
		}
		data.setMessageText(highlighted);
	}

	/**
	 * Makes a message body ready for the SAX pass of ChatMessageData: line breaks become br tags
	 * and text outside an xmsg root is wrapped in one, so plain text is parsed as well. Applying it
	 * twice gives the same result.
	 */
	public static String cleaTags(String text) {
		// Null becomes empty. CRLF is folded first, so "Hi\r\nyou" becomes "Hi<br/>you" rather
		// than keeping a stray carriage return.
		String cleaned = text == null ? "" : text.trim().replace("\r\n", "\n").replace("\n", "<br/>");
		if (!cleaned.startsWith("<xmsg")) {
			// Example: "Hi" becomes "<xmsg>Hi</xmsg>", and null gives "<xmsg></xmsg>".
			cleaned = "<xmsg>" + cleaned + "</xmsg>";
		}
		return cleaned;
	}
}
