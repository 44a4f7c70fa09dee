// Stand-in for Google Play services' maps (com.google.android.gms.maps.model.Marker): a marker
// that a stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

public final class Marker {

	private volatile LatLng position;

	public Marker(MarkerOptions options) {
		position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
