/*
 * Stand-in for Google Maps (see GoogleMap): told when the map can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
