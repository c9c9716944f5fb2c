/*
 * Caps the zoom left by the bounds fit: on the next camera change, a zoom above 17 is reset to 17
 * around the same target, and then the map's camera listener is cleared.
 */
package com.e1c.mobile;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

// Limits the zoom after fitting the bounds once, then removes itself
class CameraZoomClamp implements GoogleMap.OnCameraChangeListener {
	final CameraBoundsFitter fitter;
	
	CameraZoomClamp(CameraBoundsFitter fitter) {
		this.fitter = fitter;
	}
	
	@Override
	public void onCameraChange(CameraPosition position) {
		if (position.zoom > 17) {
			fitter.owner.map.moveCamera(CameraUpdateFactory.newLatLngZoom(position.target, 17));
		}
		
		// Clearing the listener ends the chain, so zooming past 17 later is not capped.
		fitter.owner.map.setOnCameraChangeListener(null);
	}
}
