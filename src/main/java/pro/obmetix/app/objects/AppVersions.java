/*
 * Reads the "versions" configuration object and keeps the current and minimum app versions from
 * its "Android" entry, skipping other platforms. needUpdate compares these with the running app's
 * MainApplication.version.
 */
package pro.obmetix.app.objects;

import android.util.JsonReader;
import android.util.JsonToken;

import ctb.utils.com.objects.AppLogs;
import ctb.utils.com.objects.LogObject;

import java.io.IOException;

import pro.obmetix.app.MainApplication;
import pro.obmetix.app.objects.AppConfiguration.APP_VERSION_STATUS;

public class AppVersions {
	private static final String TOKEN_CURRENT = "current";
	private static final String TOKEN_MINIMUM = "minimum";
	private static final String TOKEN_ANDROID = "Android";

	private String currentAppVersion;
	private String minAppVersion;
	
	public AppVersions(JsonReader reader) throws IOException{
		reader.beginObject(); //begin versions object
		
		// Peeking for END_OBJECT stops the loop at the close of the versions object, which is then
		// consumed below.
		while (reader.peek() != JsonToken.END_OBJECT) {
			String name = reader.nextName();
			// Logs each platform key as it is read.
			AppLogs.getInstance(14).writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "name "+name));
			// Key matching here is case-sensitive, unlike AppStompConfig.
			if (name.equals(TOKEN_ANDROID)){
				reader.beginObject(); //begin android object
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals(TOKEN_CURRENT)){
						currentAppVersion = reader.nextString(); //current
					}else if (name.equals(TOKEN_MINIMUM)){
						minAppVersion = reader.nextString(); //minimum
					}else{
						reader.skipValue();
					}
				}
				reader.endObject();
			}else{
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	public String getCurrentAppVersion(){
		return currentAppVersion;
	}

	public String getMinAppVersion(){
		return minAppVersion;
	}
	
	/**
	 * Parses all three versions as floats. Running below current but not below minimum gives
	 * NEED_UPDATE, running below minimum gives FORCE_UPDATE, and anything else gives UP_TO_DATE.
	 * With current 1.5 and minimum 1.3, running 1.2 gives FORCE_UPDATE, 1.4 gives NEED_UPDATE and
	 * 1.5 gives UP_TO_DATE. A version that is null or not numeric makes Float.parseFloat throw.
	 */
	public APP_VERSION_STATUS needUpdate(){
		APP_VERSION_STATUS status = null;
		
		float currentAppVersionF = Float.parseFloat(MainApplication.version);
		float minVersion = Float.parseFloat(minAppVersion);
		float currentVersion = Float.parseFloat(currentAppVersion);

		if (currentAppVersionF < currentVersion){
			if (currentAppVersionF < minVersion){
				status = APP_VERSION_STATUS.FORCE_UPDATE;
			}else{
				status = APP_VERSION_STATUS.NEED_UPDATE;
			}
		}else{
			status = APP_VERSION_STATUS.UP_TO_DATE;
		}
		return status;
	}
}
