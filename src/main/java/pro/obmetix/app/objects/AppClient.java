/*
 * Login session data for the signed-in user: server time, moderator flag, session token and user
 * ID. One constructor streams the server's login response and throws UserLoginException when its
 * Status is not "ok". The other rebuilds the object from a JSONObject with the same keys that
 * toJSON writes, so a session can be saved and restored.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import pro.obmetix.app.exceptions.UserLoginException;

public class AppClient{
	
	private static final String TAG_IS_MODERATOR = "IsModerator"; //true
	private static final String TAG_SERVER_TIME = "ServerTime"; //1453306055015
	private static final String TAG_SESION_TOKEN = "SessionToken";
	private static final String TAG_USER_ID = "UserId"; //96
	
	private long serverTime;
	private boolean isModerator;
	private String sesionToken;
	private int userID;

	/**
	 * The reader is closed in every case. An IOException while parsing is only printed and leaves
	 * unread fields at their defaults, while a UserLoginException propagates after the close.
	 */
	public AppClient(InputStreamReader inReader) throws UserLoginException {
		JsonReader jReader = new JsonReader(inReader);
		try{
			updateData(jReader);
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				jReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keys match ignoring case, and unknown keys are skipped with skipValue so the reader stays
	 * aligned. Status is checked where it appears, so fields read before it may already be set
	 * when it fails. The loop ends at the end of the object without consuming it.
	 */
	private void updateData(JsonReader jsonReader) throws IOException, UserLoginException{
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String jsonReaderName = jsonReader.nextName();
			if (jsonReaderName.equalsIgnoreCase(TAG_SERVER_TIME)){
				serverTime = jsonReader.nextLong();
			}else if (jsonReaderName.equalsIgnoreCase(TAG_IS_MODERATOR)){
				isModerator = jsonReader.nextBoolean();
			}else if (jsonReaderName.equalsIgnoreCase(TAG_SESION_TOKEN)){
				sesionToken = jsonReader.nextString();
			}else if (jsonReaderName.equalsIgnoreCase(TAG_USER_ID)){
				userID = jsonReader.nextInt();
			}
			else if (jsonReaderName.equalsIgnoreCase("Status")){
				String statusValue = jsonReader.nextString();
				// Any status other than "ok", in any case, aborts the login with the status text
				// as the exception message.
				if (!statusValue.equalsIgnoreCase("ok")){
					throw new UserLoginException(statusValue);
				}
			}else{
				jsonReader.skipValue();
			}
		}
	}
	
	/**
	 * All four keys are required, and a missing or mistyped one throws JSONException; Status is
	 * not read here.
	 */
	public AppClient(JSONObject useInfoJSON) throws JSONException {
		serverTime = useInfoJSON.getLong(TAG_SERVER_TIME);
		isModerator = useInfoJSON.getBoolean(TAG_IS_MODERATOR);
		sesionToken = useInfoJSON.getString(TAG_SESION_TOKEN);
		userID = useInfoJSON.getInt(TAG_USER_ID);
	}
	
	public long getServerTime(){
		return serverTime;
	}
	
	public String getSesionToken(){
		return sesionToken;
	}
	
	public int getUserID(){
		return userID;
	}
	
	public boolean isModerator(){
		return isModerator;
	}
	
	public JSONObject toJSON() throws JSONException{
		JSONObject jsonInfo = new JSONObject();		
		jsonInfo.put(TAG_IS_MODERATOR, isModerator);
		jsonInfo.put(TAG_SERVER_TIME, serverTime);
		jsonInfo.put(TAG_SESION_TOKEN, sesionToken);
		jsonInfo.put(TAG_USER_ID, userID);
		return jsonInfo;
	}
	
	@Override
	public String toString() {
		// Falls back to a fixed text when serialization fails.
		String toPrint = null;
		try {
			toPrint = toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
			toPrint = "NO USER DATA";
		}
		return toPrint;
	}
}
