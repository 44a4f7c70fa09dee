// Stand-in for Google Play services' location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

public final class LocationRequest {

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}
}
