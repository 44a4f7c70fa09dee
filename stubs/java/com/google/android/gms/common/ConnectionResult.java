// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the result
// codes that the app compares and the failure that a Play services client reports.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** No Play services app here, so no failure has a resolution screen. */
	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		// Always throws; the library returns quietly when there is no resolution.
		throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
	}
}
