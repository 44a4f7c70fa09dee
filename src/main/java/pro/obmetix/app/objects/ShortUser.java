/*
 * Models a user's short profile and fills it from three sources: a streamed server response read
 * through readField, a JSONObject written earlier by toJSON, or plain setters such as updateUser.
 * updateAvatar fetches the profile again by userID in the background. It copies only the avatar
 * link of the parsed copy into this instance, then tells the listener. Identity is the id alone,
 * so equals and hashCode change whenever userID changes.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import ctb.utils.com.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.R;
import pro.obmetix.app.connection.MAHttpClientManager;
import pro.obmetix.app.connection.MAJsonAsyncResponseHandler;
import pro.obmetix.app.managers.HeadersManager;
import pro.obmetix.app.managers.MainUIHandler;

/**
 * A user's short profile: {"id":int,"fullName":str,"company":str,"job":str,"avatarUrl":str,
 * "clientId":str}. Two users are equal when their ids are.
 */
public class ShortUser {

	/**
	 * Told on the UI thread once the avatar link of the user has been fetched.
	 */
	public interface AvatarDownloadInteractionListener {
		void onAvatarPathFetched(ShortUser user);
	}

	/**
	 * Wrapper key of a list response. The other tags name both the wire keys and the keys toJSON
	 * writes.
	 */
	private static final String TAG_RESULTS = "results";
	private static final String TAG_ID = "id";
	private static final String TAG_FULL_NAME = "fullName";
	private static final String TAG_COMPANY = "company";
	private static final String TAG_JOB = "job";
	private static final String TAG_AVATAR = "avatarUrl";
	private static final String TAG_CLIENT_ID = "clientId";

	/**
	 * Stays 0 when no id key is read, and every user with id 0 equals every other such user.
	 */
	private int userID;
	private String userName;
	private String company;
	private String position;
	private String clientID;
	private String avatarLink;

	public ShortUser() {
	}

	public ShortUser(int userID) {
		this.userID = userID;
	}

	/**
	 * Reads a profile response, a flat object or {"results":[...]} whose first entry is taken. Keys
	 * match case-insensitively and unknown ones are skipped. The stream is closed.
	 */
	public ShortUser(InputStream rawData) throws IOException {
		// The reader owns the stream, so closing it in the finally below also closes rawData, even
		// when parsing throws.
		JsonReader reader = new JsonReader(new InputStreamReader(rawData, "UTF-8"));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// Only an array under results is unwrapped; a results key holding anything else
				// goes to readField, which skips it as unknown.
				if (name.equalsIgnoreCase(TAG_RESULTS) && reader.peek() == JsonToken.BEGIN_ARRAY) {
					reader.beginArray();
					// An empty array leaves every field at its default: id 0 and null strings.
					if (reader.hasNext()) {
						reader.beginObject();
						while (reader.hasNext()) {
							readField(reader, reader.nextName());
						}
						reader.endObject();
					}
					// Entries after the first are skipped so that endArray finds the reader at the
					// array's end. Example: {"results":[{"id":5},{"id":6}]} gives id 5.
					while (reader.hasNext()) {
						reader.skipValue();
					}
					reader.endArray();
				} else {
					// Top-level keys are read into the same fields, so a flat object works too;
					// when both forms appear, the one read last wins.
					readField(reader, name);
				}
			}
			reader.endObject();
		} finally {
			reader.close();
		}
	}

	/**
	 * Reads what toJSON writes.
	 */
	public ShortUser(JSONObject json) {
		userID = json.optInt(TAG_ID);
		// A key missing from the object gives null rather than an empty string, which matches
		// toJSON leaving null fields out.
		userName = json.optString(TAG_FULL_NAME, null);
		company = json.optString(TAG_COMPANY, null);
		position = json.optString(TAG_JOB, null);
		clientID = json.optString(TAG_CLIENT_ID, null);
		avatarLink = json.optString(TAG_AVATAR, null);
	}

	/**
	 * Reads or skips exactly one value for every name, so the caller's hasNext loop stays in step
	 * with the reader.
	 */
	private void readField(JsonReader reader, String name) throws IOException {
		if (name.equalsIgnoreCase(TAG_ID)) {
			userID = reader.nextInt();
		} else if (name.equalsIgnoreCase(TAG_FULL_NAME)) {
			userName = nextString(reader);
		} else if (name.equalsIgnoreCase(TAG_COMPANY)) {
			company = nextString(reader);
		} else if (name.equalsIgnoreCase(TAG_JOB)) {
			position = nextString(reader);
		} else if (name.equalsIgnoreCase(TAG_CLIENT_ID)) {
			clientID = nextString(reader);
		} else if (name.equalsIgnoreCase(TAG_AVATAR)) {
			avatarLink = nextString(reader);
		} else {
			reader.skipValue();
		}
	}

	/**
	 * JsonReader.nextString fails on a JSON null, so a null token is consumed here and mapped to a
	 * null field.
	 */
	private static String nextString(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		return reader.nextString();
	}

	/**
	 * Sets every field but the avatar link. Changing userID also changes equals and hashCode, so a
	 * user held as a hash key must be removed before the call and added again after it.
	 */
	public void updateUser(String clientID, String company, String userName, String position, int userID) {
		this.clientID = clientID;
		this.company = company;
		this.userName = userName;
		this.position = position;
		this.userID = userID;
	}

	/**
	 * Fetches this user's profile for its avatar link, made absolute against the server when it is
	 * a path, and then tells the listener. A failed fetch changes nothing.
	 */
	public void updateAvatar(final AvatarDownloadInteractionListener listener) {
		// The profile link is built from this userID, and the callbacks are posted through
		// MainUIHandler.
		MAHttpClientManager.doGetAsync(MAHttpClientManager.getStringLink(
				R.string.no_translate_any_profile, String.valueOf(userID)),
				null, new MAJsonAsyncResponseHandler<ShortUser>(MainUIHandler.getInstance()) {

					@Override
					protected ShortUser parseResponse(InputStream rawJsonData) throws Throwable {
						// The response is parsed into a separate ShortUser, and only its avatar
						// link is used.
						return new ShortUser(rawJsonData);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, ShortUser response) {
						String link = response.getAvatarLink();
						// A null or blank link is stored as it is; any other link is passed
						// through makeValidAvatarLink.
						setAvatarLink(StringUtils.isBlank(link) ? link : MAHttpClientManager.makeValidAvatarLink(link));
						if (listener != null) {
							// The listener gets this instance, not the parsed response.
							listener.onAvatarPathFetched(ShortUser.this);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, String failureMessage) {
					}

					@Override
					public void onTaskStart() {
					}

					@Override
					public void onTaskFinish() {
					}
				}, new HeadersManager.ADDITION_HEADER[] { HeadersManager.ADDITION_HEADER.X_COMPAT_VERSION_2 });
	}

	/**
	 * JSONObject.put with a null value removes the key, so null fields are left out and read back
	 * as null by the JSONObject constructor.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(TAG_ID, userID);
		json.put(TAG_FULL_NAME, userName);
		json.put(TAG_COMPANY, company);
		json.put(TAG_JOB, position);
		json.put(TAG_CLIENT_ID, clientID);
		json.put(TAG_AVATAR, avatarLink);
		return json;
	}

	public int getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public String getCompany() {
		return company;
	}

	public String getPosition() {
		return position;
	}

	public String getClientID() {
		return clientID;
	}

	public String getAvatarLink() {
		return avatarLink;
	}

	public void setAvatarLink(String avatarLink) {
		this.avatarLink = avatarLink;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ShortUser && ((ShortUser) o).userID == userID;
	}

	@Override
	public int hashCode() {
		return userID;
	}
}
