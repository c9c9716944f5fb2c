/*
 * Shows a full-screen map activity with titled markers, started from native code through show,
 * which packs a native handle, titles and a flat coordinate array into the intent. onCreate reads
 * these extras into positions and markers and then requests the map asynchronously. When
 * onMapReady delivers the map, the markers are added, and if there are positions a chain of
 * one-shot camera listeners fits them all into view. finish hands the stored handle back to native
 * code before closing, and static helpers check Play Services and run geocoding lookups.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Handle received through the intent and passed back unchanged by NativeOnFinish; it stays 0
	 * when the intent carries no extras.
	 */
	private long           nativeHandle = 0l;
	GoogleMap              map;
	/**
	 * Package-private because CameraBoundsFitter reads it to build the bounds; it is filled in
	 * readExtras, one entry per marker.
	 */
	final ArrayList<LatLng> positions = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	@Keep
	public static void show(long nativeHandle, String[] titles, double[] coords) {
		// App.sActivity must already be set, since it is both the intent's context and the
		// starter. coords holds two numbers per title, latitude then longitude.
		Intent intent = new Intent(App.sActivity, MapImpl.class);
		Bundle bundle = new Bundle();
		
		bundle.putLong("native", nativeHandle);
		bundle.putStringArray("titles", titles);
		bundle.putDoubleArray("coords", coords);
		
		intent.putExtras(bundle);
		App.sActivity.startActivity(intent);
	}

	@Keep
	public static boolean checkPlayServices() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.sActivity.getApplicationContext());
		if (errorCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			// When the services are missing, a resolution dialog with request code 1 is shown over
			// App.sActivity, and the caller gets false.
			GooglePlayServicesUtil.getErrorDialog(errorCode,App.sActivity,1).show();
			return false;
		}
	}

	private void initMap() {
		// Once onMapReady has stored the map, a later onResume requests nothing more; before that,
		// each call asks the fragment for the map again.
		if (map == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}
	}

	private void addMapContent() {
		// With no positions, no listener is installed, because bounds built from no points cannot
		// be created.
		if (!positions.isEmpty()) {
			map.setOnCameraChangeListener(new CameraBoundsFitter(this));
		}
		
		for (MarkerOptions marker : markers) {
			map.addMarker(marker);
		}
	}
	
	@Keep
	public static Geocoder getGeoCoder() {
		return new Geocoder(App.sActivity);
	}
	
	@Keep
	public static Address getAddressByLocation(Geocoder geocoder,double latitude,double longitude)
	{
		try {
			// Asks for at most one match; the caller gets null both when nothing matches and when
			// the lookup throws.
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses.size() > 0)
				return addresses.get(0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Keep
	public static Address getLocationByAddress(Geocoder geocoder,String address)
	{
		try {
			// Only IOException is caught here, so other exceptions from the lookup reach the
			// caller.
			List<Address>  addresses = geocoder.getFromLocationName(address, 1);
			if (addresses.size() > 0)
				return addresses.get(0);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	void setupWindow() {
		// Must run before setContentView in onCreate, because window features have to be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	void readExtras() {
		Bundle bundle = getIntent().getExtras();
			
		if (bundle == null)
			return;
		
		// getLong returns 0 when the key is absent.
		nativeHandle = bundle.getLong("native");
		
		String [] titles = bundle.getStringArray("titles");
		double [] coords = bundle.getDoubleArray("coords");
		
		if (coords != null && coords.length > 0) {
			for (int i = 0; i < titles.length; ++i) {
				// Entry i reads coords[2*i] as latitude and coords[2*i+1] as longitude; for
				// example title 1 takes coords[2] and coords[3].
				LatLng ll = new LatLng(coords[2*i],coords[2*i+1]);
				positions.add(ll);
				markers.add(new MarkerOptions().position(ll).title(titles[i]));
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindow();
		setContentView(R.layout.map_impl);
		
		readExtras();
		// readExtras runs first so that positions and markers are filled before onMapReady can use
		// them.
		initMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initMap();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// onCreate and onResume may both ask before the map is ready; only the first answer fills it.
		if (map != null)
			return;
		map = googleMap;
		addMapContent();
	}
	
    @Override
    public void finish() {
		// Runs before super.finish so the native side learns of the close with the same handle it
		// passed to show.
		NativeOnFinish(nativeHandle);
        super.finish();
    }
	
	private native void NativeOnFinish(long handle);
}
