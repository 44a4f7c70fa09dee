/*
 * Builds a user profile from server JSON: the String constructor parses it into a RoomUser, and
 * updateUser streams a second JSON document to fill the contact fields. Names in that stream that
 * are not contact fields go to parseUserData, which rewrites the RoomUser's company, position or
 * full name, or records the tax id. Because updateUser writes through the user field, it depends
 * on the String constructor having set it first.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import ctb.utils.com.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class FullUserProfile {
	private String coordinates;
	private String interests;
	private String country;
	private String city;
	private String mobileNumber;
	private String phoneNumber;
	private String fax;
	private String webSite;
	private String skypeAccount;
	private String email;
	private String icqNumber;
	private RoomUser user;
	private String taxId;

	private static final String TAG_RESULTS = "results";
	private static final String TAG_RATINGS = "ratings";
	private static final String TAG_COORDINATES = "coordinates";
	private static final String TAG_ITERESTS = "interests";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_CITY = "city";
	private static final String TAG_MOBILE = "mobile";
	private static final String TAG_PHONE = "phone";
	private static final String TAG_SKYPEACCOUNT = "skypeAccount";
	private static final String TAG_FAX = "fax";
	private static final String TAG_WEBSITE = "website";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_ICQ = "icq";

	public FullUserProfile(String rawJSONData) throws JSONException {
		JSONObject rawJOSN = new JSONObject(rawJSONData);
		user = new RoomUser(rawJOSN);
	}

	public FullUserProfile(JSONObject rawJSON) {

	}

	/**
	 * Accepts either {"results":[{...},{...}]} or one flat object. It returns false only when
	 * UTF-8 is unsupported, and any other IOException propagates to the caller. Closing the reader
	 * in finally also closes the source stream.
	 */
	public boolean updateUser(InputStream source) throws IOException {
		JsonReader reader = null;
		try {
			reader = new JsonReader(new BufferedReader(new InputStreamReader(
					source, "UTF-8")));
			reader.beginObject();
			String tokenName = reader.nextName();
			// For {"city":"Oslo"}, the first name is "city", so the else branch parses that same
			// object with "city" already pending.
			if (tokenName.equalsIgnoreCase(TAG_RESULTS)) {
				reader.beginArray();
				while (reader.peek() != JsonToken.END_ARRAY) {
					reader.beginObject();
					tokenName = reader.nextName();
					// Each element's first name is read here, so parseAditionalInfo always starts
					// with a name whose value has not been read yet.
					parseAditionalInfo(reader, tokenName);
					reader.endObject();
				}
				reader.endArray();
			} else {
				parseAditionalInfo(reader, tokenName);
			}
			reader.endObject();

		} catch (UnsupportedEncodingException ueee) {
			ueee.printStackTrace();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * tokenName holds the name whose value is next in the stream. Every branch must consume
	 * exactly one value; otherwise the following peek sees leftover data and values get assigned
	 * to the wrong fields. Example: {"city":"Oslo","x":1} sets city, the loop then reads the name
	 * "x", and parseUserData skips the 1.
	 */
	private void parseAditionalInfo(JsonReader reader, String token)
			throws IOException {
		String tokenName = token;
		while (reader.hasNext()) {
			JsonToken type = reader.peek();
			if (type != JsonToken.NAME) {
				if (tokenName.equalsIgnoreCase(TAG_RATINGS)) {
					// UserRating reads the ratings value straight from the stream and must leave
					// the reader just past it.
					UserRating ratings = new UserRating(reader);
					user.setRatings(ratings);
				} else if (tokenName.equalsIgnoreCase(TAG_COORDINATES)) {
					coordinates = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_COUNTRY)) {
					country = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_CITY)) {
					city = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_EMAIL)) {
					email = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_FAX)) {
					fax = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_ICQ)) {
					icqNumber = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_ITERESTS)) {
					interests = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_MOBILE)) {
					mobileNumber = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_PHONE)) {
					phoneNumber = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_WEBSITE)) {
					webSite = reader.nextString();
				} else if (tokenName.equalsIgnoreCase(TAG_SKYPEACCOUNT)) {
					skypeAccount = reader.nextString();
				} else {
					parseUserData(reader, tokenName);
				}
			} else {
				tokenName = reader.nextName();
			}
		}
	}

	/**
	 * Each recognised name changes one field by calling updateUser with the user's current values
	 * for every other argument. Unknown names are skipped so the stream stays aligned.
	 */
	private void parseUserData(JsonReader reader, String tokenName)
			throws IOException {
		if (tokenName.equalsIgnoreCase("company")) {
			user.updateUser(user.getClientID(), reader.nextString(),
					user.getUserName(), user.getPosition(), user.getUserID());
		} else if (tokenName.equalsIgnoreCase("job")) {
			user.updateUser(user.getClientID(), user.getCompany(),
					user.getUserName(), reader.nextString(), user.getUserID());

		} else if (tokenName.equalsIgnoreCase("taxId")) {
			// The tax id is kept on the profile, not on the RoomUser.
			taxId = reader.nextString();
		} else if (tokenName.equalsIgnoreCase("fullName")) {
			user.updateUser(user.getClientID(), user.getCompany(), reader.nextString(), user.getPosition(), user.getUserID());
		} else {
			reader.skipValue();
		}
	}

	public String getCity() {
		return city;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public String getCountry() {
		return country;
	}

	public String getEmail() {
		return email;
	}

	public String getFax() {
		return fax;
	}

	public String getIcqNumber() {
		return icqNumber;
	}

	public String getInterests() {
		return interests;
	}

	/**
	 * A null or empty phone number comes back as "", while the other getters return their field as
	 * stored.
	 */
	public String getPhoneNumber() {
		if (!StringUtils.isNullOrEmpty(phoneNumber)) {
			return phoneNumber;
		} else
			return "";
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getWebSite() {
		return webSite;
	}

	public RoomUser getUser() {
		return user;
	}

	public String getTaxId() {
		return taxId;
	}

	public String getSkypeAccount() {
		return skypeAccount;
	}

	public JSONObject toJSON() {
		return null;

	}
}
