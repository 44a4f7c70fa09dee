// Stand-in for Google Play services' maps (com.google.android.gms.maps.MapView): a plain
// FrameLayout in a map-like colour that holds a stand-in GoogleMap; clicking it clicks the map.
// The lifecycle calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private static final int MAP_COLOR = 0xFFD8E4C8;

	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null, new GoogleMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new GoogleMap());
	}

	MapView(Context context, AttributeSet attrs, GoogleMap map) {
		super(context, attrs);
		this.map = map;
		setBackgroundColor(MAP_COLOR);
		map.attachView(this);
	}

	/**
	 * Never null here, though the library's getMap can return null while the map is not ready.
	 */
	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onLowMemory() {
	}
}
