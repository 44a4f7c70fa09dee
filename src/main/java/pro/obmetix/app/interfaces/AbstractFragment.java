/*
 * Base fragment that loads room lists and handles taps coming from message adapters. A shared
 * response handler streams a JSON object into LeftDrawerRoom items and reports success, retry or
 * failure through empty hooks that subclasses override; subclasses also receive unknown JSON keys
 * through parseOtherData. Attachment taps open an image preview or start a save task whose
 * progress is shown by the handler's freezer and whose result ends in a toast. onAttach stores the
 * activity, resources and logger that these callbacks use, so it must have run before any of them
 * fires.
 */
package pro.obmetix.app.interfaces;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.JsonReader;
import android.view.View;
import android.widget.Toast;

import ctb.library.imagecachermanager.ImageManager;
import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;
import ctb.utils.com.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

import pro.obmetix.app.FullImagePreviewActivity;
import pro.obmetix.app.FullMessageActivity;
import pro.obmetix.app.MainApplication;
import pro.obmetix.app.PRMapActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.fragments.FragmentChatMain;
import pro.obmetix.app.managers.MainUIHandler;
import pro.obmetix.app.managers.SaveAttachmentTask;
import pro.obmetix.app.managers.StringManager;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.ObmeTixImage;

public abstract class AbstractFragment extends Fragment implements
		ObmeTixImage.ImageDownloadListener, MessageAdapterInteractionListener,
		SaveAttachmentTask.SaveAttachmentInteractionListener {
	private static final String TAG_ROOMS = "rooms";
	private static final String TAG_NAMES = "names";
	private static final String TAG_ID = "id";
	private static final String TAG_SEARCH_QUERIES = "recommendedSearchQueries";
	/**
	 * mainHandler and stringManager are set when the fragment is constructed; activity, resources
	 * and logger only in onAttach.
	 */
	protected MainUIHandler mainHandler = MainUIHandler.getInstance();
	protected Activity activity;
	protected AppLogs logger;
	protected StringManager stringManager = StringManager.getInstance();
	protected View mainView;
	/**
	 * Latest save task, kept so that cancelling the freezer can cancel it.
	 */
	private SaveAttachmentTask activeSaveTask;
	protected Resources resources;
	/**
	 * Parses a top-level object: each "rooms" element becomes a room, and any other top-level key
	 * goes to parseOtherData with a null room. Example: {"rooms":[{"id":3}],"x":1} yields one room
	 * with id 3, and "x" is skipped by default.
	 */
	protected MAJsonAsyncResponseHandler<ArrayList<LeftDrawerRoom>> getRoomsInfoListener = new MAJsonAsyncResponseHandler<ArrayList<LeftDrawerRoom>>(
			mainHandler) {

		@Override
		protected ArrayList<LeftDrawerRoom> parseResponse(
				InputStream rawJsonData) throws Throwable {
			ArrayList<LeftDrawerRoom> rooms = new ArrayList<LeftDrawerRoom>();
			try {
				JsonReader reader = Utils.openReaderSafe(rawJsonData);
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TAG_ROOMS)) {
						reader.beginArray();
						while (reader.hasNext()) {
							LeftDrawerRoom room = new LeftDrawerRoom();
							parseRoomInfo(room, reader);
							rooms.add(room);
						}
						reader.endArray();
					} else {
						parseOtherData(reader, name, null);
					}
				}
				reader.endObject();
			} catch (UnsupportedEncodingException e) {
			}
			return rooms;
		}

		@Override
		public void onTaskStart() {
		}

		@Override
		public void onTaskFinish() {
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				ArrayList<LeftDrawerRoom> response) {
			onSuccesGetRoomInfo(response);
		}

		@Override
		public void onFailure(final int statusCode, Header[] headers,
				Throwable throwable, final String failureMessage) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button retries; any other button, including the close button,
					// calls the failure hook.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						onRetryGetRoomInfo();
						break;
					default:
						onFailGetRoomInfo();
						break;
					}
				}
			};
			AlertDialogObject object;
			// A SocketException gets a retry dialog; any other error gets a request-error dialog
			// with a single close button.
			if (throwable instanceof SocketException) {
				object = AlertObjectUtils.getObjectOfRetry(clickListener);
			} else {
				object = AlertObjectUtils.getObjectOfRequestError(statusCode,
						throwable,
						new AlertButtonObject(
								AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON,
								R.string.dialogErrorButtonClose, clickListener));
			}
			// The log entry is tagged with FragmentChatMain whichever subclass is running.
			logger.writeLog(new LogObject(FragmentChatMain.class, throwable,
					true, LogObject.LOG_MODE.ERROR, "fail " + failureMessage));
			mainHandler.showAlert(object);
		}

	};

	public boolean onBackPressed() {
		return false;
	}

	/**
	 * By default the whole value is skipped, nested content included; an override must consume
	 * exactly one value for the name, or the reader loses its place.
	 */
	protected void parseOtherData(JsonReader reader, String name,
			LeftDrawerRoom room) throws IOException {
		reader.skipValue();
	}

	protected void onSuccesGetRoomInfo(ArrayList<LeftDrawerRoom> response) {
	}

	protected void onRetryGetRoomInfo() {
	}

	protected void onFailGetRoomInfo() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		resources = this.activity.getResources();
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
	}

	@Override
	public void onDownloadFailed(ImageManager.IMAGE_MANAGER_REQUEST_STATE reason) {
		// Only the cache failure state shows the restart alert; other reasons are ignored.
		if (reason == ImageManager.IMAGE_MANAGER_REQUEST_STATE.REQUEST_FAILED_CAN_NOT_USE_CACHE) {
			mainHandler.showAlert(AlertObjectUtils.getObjectOfLocalError(
					AlertObjectUtils.ALERT_TYPE.NEED_RESTART, new AlertButtonObject(
							R.string.dialogErrorMessageButtonAppConfig,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Open dialogs are dismissed before the app restarts.
									mainHandler.dismissAll();
									Utils.restartApp(activity);
								}
							})));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Texts are refreshed on each resume, so they follow a language change made elsewhere.
		updateTexts();
	}

	public void updateTexts() {
	}

	@Override
	public void onUserClicked(int userId) {
	}

	@Override
	public void onAttachmentDownloadClicked(String attachmentLink) {
		// Each click replaces the stored task, so a freezer cancel reaches only the newest save.
		activeSaveTask = new SaveAttachmentTask(this, activity);
		activeSaveTask.startTaskInParalell(new String[] { attachmentLink });
	}

	@Override
	public void onAttachmentClicked(String attachmentLink) {
		Intent in = new Intent(activity, FullImagePreviewActivity.class);
		in.putExtra(FullImagePreviewActivity.PARAM_IMAGE_LINK, attachmentLink);
		startActivity(in);
	}

	@Override
	public void onShowFullMessageClicked(ServerMessage message) {
		// Only messages with user info open the full view, always with sending enabled.
		if (message.hasUserInfo()) {
			showFullMessageActivity(message, true);
		}
	}

	protected void showFullMessageActivity(ServerMessage message,
			boolean canSendMessage) {
		// The message is handed over through a static holder in MainApplication, not as an intent
		// extra.
		MainApplication.setChatMessageToView(message);
		Intent in = new Intent(activity, FullMessageActivity.class);
		in.putExtra(FullMessageActivity.CAN_SEND_MESSAGE, canSendMessage);
		startActivity(in);
	}

	@Override
	public void onPorgress(int percent) {
	}

	@Override
	public void onSaveFinished(boolean result) {
		// The freezer is closed before the result toast appears.
		mainHandler.dismissUIFreezer();
		if (result) {
			Toast.makeText(activity, R.string.fileSaved, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(activity, R.string.unableToSave, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onWebPartLoaded() {
	}

	@Override
	public void onSaveStart() {
		mainHandler.showUIFreezer(new FreezerConfigObject(true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (activeSaveTask != null) {
							// A cancel of the freezer calls cancel(true) on the latest save task,
							// if one exists.
							activeSaveTask.cancel(true);
						}
					}
				}));
	}
	
	protected Intent prepareMapIntent(String latLong, boolean enableMyLocation) {
		Intent in = new Intent(getActivity(), PRMapActivity.class);
		// A blank latLong is left out of the intent; the location flag is always set.
		if(StringUtils.isNotBlank(latLong)){
			in.putExtra(PRMapActivity.ARGUMENT_LAT_LNG, latLong);
		}
		in.putExtra(PRMapActivity.ARGUMENT_ENABLE_MY_LOCATION, enableMyLocation);
		return in;
	}

	protected void parseRoomInfo(LeftDrawerRoom room, JsonReader reader)
			throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			// "recommendedSearchQueries" and "id" must match exactly, while "names" matches in any
			// case, so "Names" works too.
			if (name.equals(TAG_SEARCH_QUERIES)) {
				room.addRecomendedSearchWords(parseSearchWords(reader));
			} else if (name.equalsIgnoreCase(TAG_NAMES)) {
				room.addTitlesToRoom(parseRoomTitles(reader));
				// Once the titles are added, the room switches to the current app language.
				room.changeLanguage(stringManager.getCurrentLanguage());
			} else if (name.equals(TAG_ID)) {
				room.setRoomID(reader.nextInt());
			} else {
				parseOtherData(reader, name, room);
			}
		}
		reader.endObject();
	}

	protected Map<String, String> parseRoomTitles(JsonReader reader)
			throws IOException {
		Map<String, String> roomTitles = new HashMap<String, String>();
		reader.beginObject();
		while (reader.hasNext()) {
			// Every title value must be a JSON string; a repeated key keeps the last value.
			roomTitles.put(reader.nextName(), reader.nextString());
		}
		reader.endObject();
		return roomTitles;
	}

	private ArrayList<String> parseSearchWords(JsonReader reader)
			throws IOException {
		ArrayList<String> strings = new ArrayList<String>();
		reader.beginArray();
		while (reader.hasNext()) {
			// Every array element must be a JSON string, or nextString throws.
			strings.add(reader.nextString());
		}
		reader.endArray();
		return strings;
	}
}
