// Stand-in for Google Play services' maps (com.google.android.gms.maps.UiSettings): the stand-in
// map shows no controls and takes no gestures, so these settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
