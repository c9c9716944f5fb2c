/*
 * Stand-in for Google Maps' fragment (see GoogleMap): its view is a plain placeholder, and the map
 * is handed over once that view is laid out.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
	public static final int BACKGROUND = 0xffa8d5a2;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		view.setText("Map");
		view.setGravity(Gravity.CENTER);
		view.setBackgroundColor(BACKGROUND);
		map = new GoogleMap(view);
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		getView().post(() -> callback.onMapReady(map));
	}
}
