/*
 * Fits the camera around all of a MapImpl's positions: on the first camera change it builds bounds
 * from the owner's positions, moves the camera with 50 pixels of padding, and then replaces itself
 * with a CameraZoomClamp.
 */
package com.e1c.mobile;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

// Moves the camera once so that all positions are visible, then hands over to the zoom clamp
class CameraBoundsFitter implements GoogleMap.OnCameraChangeListener {
	final MapImpl owner;
	
	CameraBoundsFitter(MapImpl owner) {
		this.owner = owner;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		
		for (LatLng latlng : owner.positions) {
			boundsBuilder.include(latlng);
		}
		
		// With a single position the bounds have no extent, so the fitted zoom can be very high;
		// the clamp installed next caps it.
		owner.map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
		owner.map.setOnCameraChangeListener(new CameraZoomClamp(this));
	}
}
