// Stand-in for Google Play services' location (com.google.android.gms.location.LocationClient):
// it connects (onConnected comes on the main looper), but there is no device location here, so
// the last location is null and no update ever arrives.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

	private final ConnectionCallbacks callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean connected;

	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		// The failure listener is dropped: connecting never fails here.
		this.callbacks = callbacks;
	}

	@Override
	public void connect() {
		if (connected)
			return;
		connected = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (connected)
					callbacks.onConnected(null);
			}
		});
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		return null;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
	}
}
