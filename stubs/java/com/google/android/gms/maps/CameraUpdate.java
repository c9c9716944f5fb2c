/*
 * Stand-in for Google Maps (see GoogleMap): a camera move, worked out for a map of a given size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public interface CameraUpdate {
	CameraPosition apply(int widthPx, int heightPx);
}
