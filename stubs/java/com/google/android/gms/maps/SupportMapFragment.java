// Stand-in for Google Play services' maps (com.google.android.gms.maps.SupportMapFragment): a
// support-library fragment whose view is a stand-in MapView; its map exists from the start.
// Clicking the fragment's view clicks the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public SupportMapFragment() {
	}

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(inflater.getContext(), null, map);
	}

	// The fragment manager wraps the view in a layout that takes the fragment's id: clicking that
	// clicks the map too.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null)
			map.attachView(getView());
	}
}
