/*
 * Stand-in for Google Play services' geofencing request (see LocationServices): the geofences to
 * watch.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
	final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public static final class Builder {
		private final List<Geofence> geofences = new ArrayList<>();

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<>(geofences));
		}
	}
}
