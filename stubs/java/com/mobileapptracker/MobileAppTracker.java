// Stand-in for the MobileAppTracker attribution SDK (com.mobileapptracker.MobileAppTracker):
// records and sends nothing.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {

	private static MobileAppTracker instance;

	private MobileAppTracker() {
	}

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		if (instance == null)
			instance = new MobileAppTracker();
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
	}

	public void setAndroidId(String androidId) {
	}

	public void setReferralSources(Activity activity) {
	}

	/**
	 * This is empty in this stub. The real SDK records the session and sends it to its servers.
	 */
	public void measureSession() {
	}
}
