/*
 * Checks the map activity and geocoding. MapImpl.show does not draw anything itself; it starts the
 * MapImpl activity with an intent, which the test builds with Robolectric. The test then lets the
 * main looper run before it reads the activity's GoogleMap for markers and the camera. Finishing
 * the activity reports the map's id to the engine. For geocoding, the test fills
 * ShadowDeviceGeocoder with addresses and looks them up in both directions.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowDeviceGeocoder;


@RunWith(RobolectricTestRunner.class)
public class MapImplTest {
	@Test
	public void mapShowsAMarkerPerPointAndFitsTheCameraAroundThem() throws Exception {
		App app = AppTestSupport.start().get();
		assertTrue(MapImpl.checkPlayServices());
		// The points come as flat latitude and longitude pairs: A at 55.70, 37.60, B at 55.80,
		// 37.70 and C at 55.75, 37.50. The id 9 comes back on finish.
		MapImpl.show(9, new String[] {"A", "B", "C"}, new double[] {55.70, 37.60, 55.80, 37.70, 55.75, 37.50});
		Intent started = shadowOf(app).getNextStartedActivity();
		ActivityController<MapImpl> controller = Robolectric.buildActivity(MapImpl.class, started).setup();
		// Advances the main looper 100 ms so the work the activity posted during setup runs before
		// the map is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		GoogleMap map = controller.get().map;
		assertEquals(List.of("A", "B", "C"), map.markers.stream().map(MarkerOptions::getTitle).collect(Collectors.toList()));
		CameraPosition camera = map.getCameraPosition();
		// The camera centres on the middle of the points' bounding box: latitude (55.70 + 55.80) /
		// 2 = 55.75 and longitude (37.50 + 37.70) / 2 = 37.60.
		assertEquals(55.75, camera.target.latitude, 1e-9);
		assertEquals(37.60, camera.target.longitude, 1e-9);
		assertTrue(camera.zoom > 2 && camera.zoom <= 17);
		assertEquals(null, ReflectionHelpers.getField(map, "listener"));

		controller.get().finish();
		// Finishing reports the id once, as a long, to NativeOnFinish.
		assertEquals(List.of(List.of(9L)), AppTest.argsOf("NativeOnFinish"));
	}

	@Test
	public void aSinglePointIsNotZoomedPastSeventeen() throws Exception {
		App app = AppTestSupport.start().get();
		MapImpl.show(10, new String[] {"Only"}, new double[] {55.75, 37.62});
		MapImpl map = Robolectric.buildActivity(MapImpl.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A single point spans no area, so the fitted zoom is held at 17 rather than growing
		// without bound.
		assertEquals(17f, map.map.getCameraPosition().zoom, 0);
	}

	@Test
	public void geocodingGoesBothWays() throws Exception {
		// Only the running app is needed here, not its activity.
		AppTestSupport.start();
		Geocoder geocoder = MapImpl.getGeoCoder();
		Address square = new Address(Locale.ROOT);
		square.setAddressLine(0, "Red Square, Moscow");
		square.setLatitude(55.7539);
		square.setLongitude(37.6208);
		Address station = new Address(Locale.ROOT);
		station.setAddressLine(0, "Kursky station, Moscow");
		station.setLatitude(55.7575);
		station.setLongitude(37.6590);
		// The station is listed before the square, so a match on "red square" shows that the
		// lookup compares text case-insensitively rather than taking the first address.
		ShadowDeviceGeocoder.addresses.addAll(List.of(station, square));

		Address found = MapImpl.getLocationByAddress(geocoder, "red square");
		assertEquals(55.7539, found.getLatitude(), 1e-9);
		// A point 0.001 degrees north of the square is nearer to it than to the station, so the
		// square's address comes back.
		assertEquals("Red Square, Moscow", MapImpl.getAddressByLocation(geocoder, found.getLatitude() + 0.001, found.getLongitude()).getAddressLine(0));
		assertEquals(null, MapImpl.getLocationByAddress(geocoder, "Nowhere"));
	}
}
