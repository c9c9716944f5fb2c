/*
 * Stand-in for Google Play services' geofence (see LocationServices): a circle around a point,
 * watched for the transitions it names.
 */
package com.google.android.gms.location;

/**
 * Geofences never expire and build checks nothing, unlike Play services, which rejects a missing
 * id, region or transitions.
 */
public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String requestId;
		private double latitude;
		private double longitude;
		private float radius;
		private int transitions;

		public Builder setRequestId(String requestId) {
			this.requestId = requestId;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDuration(long duration) {
			return this;
		}

		public Builder setTransitionTypes(int transitions) {
			this.transitions = transitions;
			return this;
		}

		public Geofence build() {
			return new LocationServices.Circle(requestId, latitude, longitude, radius, transitions);
		}
	}
}
