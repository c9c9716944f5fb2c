/*
 * Stand-in for Google Maps (see GoogleMap): camera moves. Fitting bounds takes the largest zoom (of
 * the 256-pixel Web Mercator tiles, 21 at most) at which the box, less the padding, fits the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	static final float MAX_ZOOM = 21;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return (width, height) -> new CameraPosition(target, zoom);
	}

	private static double mercatorY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return (width, height) -> {
			double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
			double latFraction = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
			double zoomX = Math.log((width - 2 * padding) / 256.0 / lngFraction) / Math.log(2);
			double zoomY = Math.log((height - 2 * padding) / 256.0 / latFraction) / Math.log(2);
			float zoom = (float) Math.min(MAX_ZOOM, Math.min(zoomX, zoomY));
			return new CameraPosition(bounds.getCenter(), zoom);
		};
	}
}
