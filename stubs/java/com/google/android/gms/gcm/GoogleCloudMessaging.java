// Stand-in for Google Play services' GCM (com.google.android.gms.gcm.GoogleCloudMessaging):
// register gives this app a registration id, kept in its private preferences until unregister,
// so the same id comes back on later starts. No push service is contacted.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_stand_in";
	private static final String KEY_ID = "registration_id";

	private static GoogleCloudMessaging instance;

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context);
		return instance;
	}

	/**
	 * The sender ids are ignored, so any list, even an empty one, gets the same stored id.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = "gcm-" + UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	public synchronized void unregister() throws IOException {
		prefs.edit().remove(KEY_ID).commit();
	}
}
