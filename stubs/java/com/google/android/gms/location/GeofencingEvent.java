/*
 * Stand-in for Google Play services' geofencing event (see LocationServices): read back from the
 * intent the stand-in fired, its transition and the ids of the geofences crossed.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
	static final String TRANSITION = "com.google.android.gms.location.TRANSITION";
	static final String IDS = "com.google.android.gms.location.IDS";

	private final int transition;
	private final List<Geofence> triggering = new ArrayList<>();

	private GeofencingEvent(int transition, String[] ids) {
		this.transition = transition;
		for (String id : ids)
			triggering.add(() -> id);
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		String[] ids = intent.getStringArrayExtra(IDS);
		return ids == null ? null : new GeofencingEvent(intent.getIntExtra(TRANSITION, -1), ids);
	}

	public boolean hasError() {
		return transition < 0;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
