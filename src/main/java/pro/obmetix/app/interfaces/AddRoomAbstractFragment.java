/*
 * Base fragment for adding rooms: it POSTs a list of room IDs and streams the JSON reply into
 * AddBranchServerBranch items. getRoomsToBuy sends {"ids":[...]} through MAHttpClientManager using
 * getBranchesHandler. parseResponse reads the "rooms" array and builds each entry with
 * parseServerBranch from "names", "id" and optional "links.children". onSuccess then passes the
 * list to the onBranchesToBuyFetched hook. Parsing relies on the host activity set as listener in
 * onAttach: it decides whether children are read and whether the user already has each room.
 */
package pro.obmetix.app.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.SparseBooleanArray;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.AddRoomActivity;
import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.objects.AddBranchServerBranch;
import pro.obmetix.app.objects.AlertButtonObject;
import pro.obmetix.app.objects.AlertDialogObject;
import pro.obmetix.app.objects.FreezerConfigObject;
import pro.obmetix.app.objects.adapters.leftdrawer.LeftDrawerRoom;
import pro.obmetix.app.util.AlertObjectUtils;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;

public abstract class AddRoomAbstractFragment extends AbstractFragment {

	/**
	 * JSON keys: "rooms" is the top-level array, and "links" is a per-room object that holds the
	 * "children" ID array.
	 */
	protected final static String TAG_ROOMS = "rooms";
	protected final static String TAG_LINKS = "links";
	protected final static String TAG_JSON_ARRAY_ROOMS = "ru";
	protected final static String TAG_CHILDREN = "children";
	/*
	 * names
	 */
	private final static String TAG_NAMES = "names";
	/*
	 * room ID
	 */
	private final static String TAG_ID = "id";
	protected Resources resources;
	protected Context context;

	public interface AddBranchFragmentInteractionlistener {
		void addRoomClicked(AddBranchServerBranch item);

		void changePushState();

		void onFailToGetRoomsClickListener();

		void onPersonalRoomClicked(AddBranchServerBranch curentItem);

		void resetStates();

		void showChildrenFor(AddBranchServerBranch parent);

		boolean userHasRoom(int branchID);

		FreezerConfigObject getFreezerConfig();

		boolean canParseChildren();
	}

	/**
	 * Obtained in onAttach, so it is null before the fragment is attached, while the handler
	 * callbacks below use it.
	 */
	protected AppLogs logger;
	protected AddBranchFragmentInteractionlistener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public abstract void notifyAdapter();

	public abstract String getTitle();

	public abstract void getInformation();

	/**
	 * Created with the fragment instance and reused for every getRoomsToBuy request.
	 */
	protected MAJsonAsyncResponseHandler<ArrayList<AddBranchServerBranch>> getBranchesHandler = new MAJsonAsyncResponseHandler<ArrayList<AddBranchServerBranch>>(
			mainHandler) {

		@Override
		protected ArrayList<AddBranchServerBranch> parseResponse(InputStream rawJsonData) throws Throwable {
			ArrayList<AddBranchServerBranch> rooms = new ArrayList<AddBranchServerBranch>();
			try {
				// Only the top-level "rooms" array is read and other keys are skipped; a reply
				// without it yields an empty list, which still goes to onSuccess.
				JsonReader reader = Utils.openReaderSafe(rawJsonData);
				reader.beginObject();
				while (reader.hasNext()) {
					if (reader.nextName().equals(TAG_ROOMS)) {
						reader.beginArray();
						while (reader.hasNext()) {
							rooms.add(parseServerBranch(reader));
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (UnsupportedEncodingException e1) {
			}
			return rooms;
		}

		@Override
		public void onTaskStart() {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onTaskStart get info"));
		}

		@Override
		public void onTaskFinish() {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onTaskFinish get info"));

		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, ArrayList<AddBranchServerBranch> response) {
			onBranchesToBuyFetched(response);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
			// Both the retry and the error alerts use this listener, which only closes the dialog,
			// so no new request is made from here.
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			AlertDialogObject object;
			if (throwable instanceof SocketException) {
				object = AlertObjectUtils.getObjectOfRetry(clickListener);
			} else {
				object = AlertObjectUtils.getObjectOfRequestError(statusCode, throwable, new AlertButtonObject(AlertDialogObject.BUTTONS_TYPE.NEGATIVE_BUTTON,
						R.string.dialogRetryButtonClose, clickListener));
			}
			logger.writeLog(new LogObject(AddRoomActivity.class, true, LogObject.LOG_MODE.INFO, "failure getRootRoomsListener " + failureMessage + " "
					+ statusCode));
			mainHandler.showAlert(object);
		}
	};

	/**
	 * Empty hook; subclasses override it to use the fetched rooms.
	 */
	protected void onBranchesToBuyFetched(ArrayList<AddBranchServerBranch> response) {
	}

	/**
	 * Reads one room object in any key order and then asks the listener whether the user already
	 * has this room's ID. childrenIds stays null when "links" is missing or skipped.
	 */
	protected AddBranchServerBranch parseServerBranch(JsonReader reader) throws IOException {
		reader.beginObject();
		LeftDrawerRoom room = new LeftDrawerRoom();
		ArrayList<Integer> childrenIds = null;
		while (reader.hasNext()) {
			String name = reader.nextName();
			// Children are parsed only when listener.canParseChildren() is true; otherwise "links"
			// falls through to skipValue.
			if (name.equalsIgnoreCase(TAG_LINKS) && listener.canParseChildren()) {
				childrenIds = (ArrayList<Integer>) parseChildren(reader);
			} else if (name.equalsIgnoreCase(TAG_NAMES)) {
				room.addTitlesToRoom(parseRoomTitles(reader));
				// The language is set from stringManager right after the titles are added.
				room.changeLanguage(stringManager.getCurrentLanguage());
			} else if (name.equals(TAG_ID)) {
				room.setRoomID(reader.nextInt());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		AddBranchServerBranch serverBranch = new AddBranchServerBranch(room, listener.userHasRoom(room.getRoomID()));
		serverBranch.addChildren(childrenIds);
		return serverBranch;
	}

	/**
	 * Collects the integers in the "children" array of a links object and skips other keys, so the
	 * list is empty when "children" is absent. The value is an ArrayList, which parseServerBranch
	 * relies on when it casts.
	 */
	protected Collection<? extends Integer> parseChildren(JsonReader reader) throws IOException {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals(TAG_CHILDREN)) {
				reader.beginArray();
				while (reader.hasNext()) {
					ids.add(reader.nextInt());
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return ids;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		logger = AppLogs.getInstance(Constants.MAX_APP_LOGS_LIST);
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onAttach " + getArguments()));
		context = activity.getApplicationContext();
		resources = activity.getResources();
		// If the host does not implement the interface, listener stays null, yet parseServerBranch
		// calls it, so hosts of subclasses that fetch rooms must implement it.
		try {
			listener = (AddBranchFragmentInteractionlistener) activity;
		} catch (ClassCastException e) {
		}
	}

	protected void getRoomsToBuy(ArrayList<Integer> roomsToBuyIDS) {
		// A null or empty list only logs a warning. For example, [12, 7] posts the body
		// {"ids":[12,7]} with the X_COMPAT_VERSION_2 header.
		if (roomsToBuyIDS != null && !roomsToBuyIDS.isEmpty()) {
			JSONArray jsonArray = new JSONArray();
			for (int roomID : roomsToBuyIDS) {
				jsonArray.put(roomID);
			}
			try {
				JSONObject json = new JSONObject();
				json.put("ids", jsonArray);
				MAHttpClientManager.doPostAsyncEntity(R.string.no_translate_room_info_batch, new StringEntity(json.toString()),
						getBranchesHandler, HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.WARN, "roomToBuy is empty"));
		}
	}

	/**
	 * Empty hook for subclasses.
	 */
	public void updateUserRoomsNotification(SparseBooleanArray userBranchesNotifications) {

	}
}
