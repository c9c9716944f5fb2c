/*
 * Stand-in for Google Maps, which can't be had here (this package and .model): a map keeps its
 * markers and camera and draws no tiles; its fragment shows a plain placeholder. Camera changes,
 * the first once a listener is set, reach the listener later on the main looper, as the map's do.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final View view;
	private final Handler main = new Handler(Looper.getMainLooper());
	/** The markers added, in order. */
	public final List<MarkerOptions> markers = new ArrayList<>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener listener;

	GoogleMap(View view) {
		this.view = view;
	}

	public MarkerOptions addMarker(MarkerOptions marker) {
		markers.add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		this.listener = listener;
		if (listener != null)
			changed();
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(view.getWidth(), view.getHeight());
		changed();
	}

	private void changed() {
		CameraPosition now = camera;
		main.post(() -> {
			if (listener != null)
				listener.onCameraChange(now);
		});
	}
}
