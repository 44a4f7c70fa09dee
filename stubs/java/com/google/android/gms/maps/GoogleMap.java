// Stand-in for Google Play services' maps (com.google.android.gms.maps.GoogleMap): no map is
// drawn; the map keeps its markers, camera and my-location flag. Clicking its view reports a
// map click at the camera's target.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	private boolean myLocationEnabled;
	private OnMapClickListener onMapClickListener;

	GoogleMap() {
	}

	void attachView(View view) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onMapClickListener != null)
					onMapClickListener.onMapClick(cameraPosition.target);
			}
		});
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** The markers added so far, oldest first (for tests: the stand-in draws none). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once with no animation, so getCameraPosition gives the new position right away.
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
