// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil.
// The other Play services stand-ins (GCM, maps, location, billing) are there, so the availability
// check answers SUCCESS unless a test's own call to setAvailabilityForTests changes the answer.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private static volatile int availability = ConnectionResult.SUCCESS;

	private GooglePlayServicesUtil() {
	}

	/**
	 * The context is unused; the library checks the installed Play services app through it.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return availability;
	}

	/** Only tests call this; the app never does. */
	public static void setAvailabilityForTests(int connectionResult) {
		availability = connectionResult;
	}

	/** No install or update screen exists to offer, so there is no dialog. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return null;
	}
}
