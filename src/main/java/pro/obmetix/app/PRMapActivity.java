/*
 * Shows a map that either just displays a location or, when started for a result, lets the user
 * place one marker and return its coordinates. The starting extras may give an initial position as
 * text and whether to follow the device location; with no extras at all it follows the device
 * location. The location client is connected in onStart and disconnected in onStop. Once
 * connected, its last known fix or the fixed fallback MOSCOW_LAT_LNG moves the camera. The tick
 * button stays disabled until a marker exists.
 */
package pro.obmetix.app;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ctb.utils.com.objects.LogObject;

import pro.obmetix.app.interfaces.AbstractActivity;
import pro.obmetix.app.util.Constants;
import pro.obmetix.app.util.Utils;
import pro.obmetix.app.views.CustomTextView;

public class PRMapActivity extends AbstractActivity implements GoogleMap.OnMapClickListener, LocationListener {

	/**
	 * Extra key for the position; it is read through Utils.parseStringPosition on start and
	 * written back as comma-joined text in the result.
	 */
	public static final String ARGUMENT_LAT_LNG = "longLat";
	public static final String ARGUMENT_ENABLE_MY_LOCATION = "myLocation";
	private LocationClient locationClient;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private ImageView tickBtn;
	private Marker marker;
	private CustomTextView mapTitle;
	private boolean showMyLocation;
	private static final LatLng MOSCOW_LAT_LNG = new LatLng(55.7500, 37.6167);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		tickBtn = (ImageView) findViewById(R.id.tickBtn);
		tickBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				// The result is latitude then longitude joined by a comma, e.g. 12.5 and -3.25
				// give "12.5,-3.25"; marker is set here because the button is only enabled once a
				// marker has been created.
				in.putExtra(ARGUMENT_LAT_LNG, String.format("%1$s,%2$s", String.valueOf(marker.getPosition().latitude), String.valueOf(marker.getPosition().longitude)));
				setResult(RESULT_OK, in);
				finish();
			}
		});
		mapTitle = (CustomTextView) findViewById(R.id.chatTextViewTitle);
		CustomTextView ctv = (CustomTextView) findViewById(R.id.textView1);
		// With no calling activity the screen is view-only, so the confirm button and the hint
		// text are hidden.
		if(getCallingActivity() == null) {
			tickBtn.setVisibility(View.INVISIBLE);
			ctv.setVisibility(View.GONE);
		}
		stringManager.setTextToView(mapTitle, getCallingActivity() == null ? R.string.map : R.string.pointOnMap);
		stringManager.setTextToView(ctv, R.string.youCanPointYourOrganizationOnMap);
		mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
		map = mapFragment.getMap();
		map.setOnMapClickListener(this);
		MapsInitializer.initialize(this);
		Bundle extras = getIntent().getExtras();
		// Disabled until a marker exists; it is enabled again below when the extras carry a
		// position that parses.
		tickBtn.setEnabled(false);
		if(extras != null) {
			LatLng position = Utils.parseStringPosition(extras.getString(ARGUMENT_LAT_LNG, ""));
			showMyLocation = extras.getBoolean(ARGUMENT_ENABLE_MY_LOCATION, false);
			// The client is created only when following the device location, so every later use
			// checks it for null.
			if(showMyLocation) {
				locationClient = new LocationClient(this, this, this);
			}
			if(position != null) {
				tickBtn.setEnabled(true);
				initMarker(position);
				// When following the device location, onConnected moves the camera instead, so the
				// given position is only centred on otherwise.
				if(!showMyLocation) {
					moveCameraToLatLng(position);
				}
			}
		} else {
			// No extras: follow the device location by default.
			showMyLocation = true;
			locationClient = new LocationClient(this, this, this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onResume"));
		// Updates are requested only when the client is already connected at resume time; a fresh
		// connection only reads the last location in onConnected.
		if(locationClient != null && locationClient.isConnected()) {
			locationClient.requestLocationUpdates(LocationRequest.create(), this);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onPause"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(locationClient != null && locationClient.isConnected()) {
			// Pairs with the connect call in onStart, so the client is reconnected each time the
			// screen becomes visible again.
			locationClient.disconnect();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(locationClient != null) {
			locationClient.connect();
		}
		// Re-enables confirm when the screen returns with a marker already placed.
		if(marker != null) {
			tickBtn.setEnabled(true);
		}
	}
	
	@Override
	public void onMapClick(LatLng position) {
		// Taps only place or move the marker when a result is expected.
		if(getCallingActivity() != null) {
			// Only one marker is kept: the first tap creates it and later taps move it.
			if(marker == null) {
				initMarker(position);
			} else {
				marker.setPosition(position);
			}
			tickBtn.setEnabled(true);
		}
	}
	
	private void initMarker(LatLng position) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(position);
		markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker));
		marker = map.addMarker(markerOptions);
	}

	@Override
	public void onConnected(Bundle bundle) {
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onConnected"));
		// With Play services available, centre on the last known fix, which showNewLocation
		// handles when it is null; otherwise turn off the my-location layer and, if following,
		// show the fallback position.
		if(Utils.servicesConnected(instance)) {
			showNewLocation(locationClient.getLastLocation());
		} else {
			map.setMyLocationEnabled(false);
			if(showMyLocation) {
				logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "showDefault no service"));
				map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(MOSCOW_LAT_LNG, Constants.MAP_CAMERA_ZOOM, 10f, 0f)));
			}
		}
	}

	@Override
	public void onDisconnected() {
		logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "onDisconnected"));
	}

	@Override
	public void onLocationChanged(Location location) {
		showNewLocation(location);
	}

	private void showNewLocation(Location loc) {
		// A missing fix while following the device location falls back to the fixed default camera
		// position.
		if(loc == null && showMyLocation) {
			logger.writeLog(new LogObject(getClass(), true, LogObject.LOG_MODE.INFO, "showDefault"));
			map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(MOSCOW_LAT_LNG, Constants.MAP_CAMERA_ZOOM, 10f, 0f)));
		} else {
			map.setMyLocationEnabled(true);
			moveCameraToLatLng(new LatLng(loc.getLatitude(), loc.getLongitude()));
		}
	}

	private void moveCameraToLatLng(LatLng position) {
		// Shared camera setup: zoom from Constants.MAP_CAMERA_ZOOM, tilt 10 degrees, bearing 0.
		map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(position, Constants.MAP_CAMERA_ZOOM, 10f, 0f)));
	}
}
