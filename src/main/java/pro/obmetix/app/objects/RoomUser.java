/*
 * A ShortUser with an online flag and optional ratings. The JSON constructor reads a nested
 * "ratings" object and toJSON writes it back under the same key, so ratings survive a round trip.
 */
package pro.obmetix.app.objects;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomUser extends ShortUser {

	private static final String TAG_ratings="ratings";
	
	private boolean online;
	private UserRating ratings;

	public RoomUser(boolean isUserOnline) {
		super();
		online = isUserOnline;
	}

	public RoomUser(boolean isUserOnline, int userID) {
		super(userID);
		online = isUserOnline;
	}

	public RoomUser(boolean isUserOnline, InputStream rawData) throws IOException {
		super(rawData);
		online = isUserOnline;
	}

	/**
	 * Leaves online false. ratings stays null when the key is absent or its value is not a JSON
	 * object.
	 */
	public RoomUser(JSONObject jsonObject){
		super(jsonObject);
		JSONObject ratingsJSON=jsonObject.optJSONObject(TAG_ratings);
		if(ratingsJSON!=null){
			ratings=new UserRating(ratingsJSON);
		}
	}
	
	public void setOnline(boolean isOnline) {
		online = isOnline;
	}

	public boolean isOnline() {
		return online;
	}
	
	public UserRating getRatings() {
		return ratings;
	}

	public void setRatings(UserRating ratings) {
		this.ratings = ratings;
	}
	
	/**
	 * The key is added only when ratings is set, so a user without ratings produces JSON with no
	 * "ratings" entry.
	 */
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		if(ratings!=null){
			json.put(TAG_ratings, ratings.toJSON());
		}
		return json;
	}

}
