/*
 * Stand-in for Google Play services' location part, which can't be had here. GeofencingApi keeps
 * the geofences it is given with their PendingIntent; when the host says where the device is
 * (moveTo), each geofence whose side of its circle changed fires its PendingIntent with the
 * transition, as GeofencingEvent reads it back. While the device's location is off, adding and
 * removing fail with the service's "not available" status, 1000.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	/** A watched circle and the side of it the device was last on. */
	static final class Circle implements Geofence {
		final String id;
		final double latitude;
		final double longitude;
		final float radius;
		final int transitions;
		PendingIntent intent;
		boolean inside;

		Circle(String id, double latitude, double longitude, float radius, int transitions) {
			this.id = id;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.transitions = transitions;
		}

		@Override
		public String getRequestId() {
			return id;
		}
	}

	public static final class GeofencingApi {
		private final Map<String, Circle> watched = new LinkedHashMap<>();

		private static boolean available(GoogleApiClient client) {
			return client.getContext().getSystemService(LocationManager.class).isLocationEnabled();
		}

		public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
			if (!available(client))
				return new PendingResult<>(new Status(1000));
			for (Geofence geofence : request.geofences) {
				Circle circle = (Circle) geofence;
				circle.intent = intent;
				watched.put(circle.id, circle);
			}
			return new PendingResult<>(new Status(0));
		}

		public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
			if (!available(client))
				return new PendingResult<>(new Status(1000));
			watched.keySet().removeAll(ids);
			return new PendingResult<>(new Status(0));
		}

		/** The ids watched now. */
		public synchronized List<String> watched() {
			return List.copyOf(watched.keySet());
		}

		/** The host's part: the device is now at this point. */
		public synchronized void moveTo(Context context, double latitude, double longitude) throws PendingIntent.CanceledException {
			for (Circle circle : watched.values()) {
				float[] distance = new float[1];
				Location.distanceBetween(latitude, longitude, circle.latitude, circle.longitude, distance);
				boolean inside = distance[0] <= circle.radius;
				if (inside == circle.inside)
					continue;
				circle.inside = inside;
				int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if ((circle.transitions & transition) != 0)
					circle.intent.send(context, 0, new Intent().putExtra(GeofencingEvent.TRANSITION, transition)
							.putExtra(GeofencingEvent.IDS, new String[] {circle.id}));
			}
		}

		/** A new device: nothing watched. */
		public synchronized void reset() {
			watched.clear();
		}
	}
}
