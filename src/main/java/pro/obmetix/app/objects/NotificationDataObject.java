/*
 * Parses a JSON string whose "notificationTarget" object holds the numeric id and the type of the
 * item to be notified about. The type text is mapped case-insensitively to the enum.
 */
package pro.obmetix.app.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the data about the object which was choosen to get notification.
 * 
 */
public class NotificationDataObject {

	private static final String TOKEN_NOTIFICATIONTARGET = "notificationTarget";
	private static final String TOKEN_ID = "id";
	private static final String TOKEN_TYPE = "type";

	public static enum NOTIFICATION_TYPE {
		ROOM, USER;
		/**
		 * Matches constant names ignoring case, so "room" gives ROOM. Unknown text, or null, gives
		 * null.
		 */
		public static NOTIFICATION_TYPE getTypeByString(String val) {
			NOTIFICATION_TYPE[] types = NOTIFICATION_TYPE.values();
			NOTIFICATION_TYPE retVal = null;
			for (NOTIFICATION_TYPE type : types) {
				if (type.name().equalsIgnoreCase(val)) {
					retVal = type;
					break;
				}
			}
			return retVal;
		}
	}

	private int id;
	private NOTIFICATION_TYPE type;

	/**
	 * Throws JSONException if notificationTarget, id or type is missing. An unrecognised type
	 * string leaves type null rather than throwing.
	 */
	public NotificationDataObject(String rawData) throws JSONException {
		JSONObject json = new JSONObject(rawData).getJSONObject(TOKEN_NOTIFICATIONTARGET);
		id = json.getInt(TOKEN_ID);
		type = NOTIFICATION_TYPE.getTypeByString(json.getString(TOKEN_TYPE));
	}

	public int getId() {
		return id;
	}

	public NOTIFICATION_TYPE getType() {
		return type;
	}

}
