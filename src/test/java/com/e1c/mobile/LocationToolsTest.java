/*
 * Exercises LocationTools with Robolectric's location manager shadow and a geofencing API that the
 * tests drive directly, checking what reaches the engine. It covers fixes filtered by limits, and
 * geofences added, crossed, removed and restored after boot. It also covers provider status
 * changes and the notification for background tracking. setUp starts the App, enables the GPS
 * provider and builds the tools with handle 3, which each engine call then carries first.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationServices;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest {
	ActivityController<App> controller;
	LocationTools tools;
	ShadowLocationManager device;

	@Before
	public void setUp() throws Exception {
		controller = AppTestSupport.start();
		device = shadowOf(controller.get().getSystemService(LocationManager.class));
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		tools = new LocationTools(3);
	}

	static Location fix(long time, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		// The elapsed-realtime nanos come from the same milliseconds (1,000 ms gives 1,000,000,000
		// ns), so a fix's two times agree.
		location.setElapsedRealtimeNanos(time * 1_000_000);
		location.setLatitude(latitude);
		location.setLongitude(37.6);
		return location;
	}

	@Test
	public void fixesPastTheLimitsReachTheEngineWithTheirHandles() {
		assertTrue(tools.getEnabled());
		// Handler id 44, and the limits 100 and 5 are what the four fixes below are filtered
		// against.
		LocationTools.LocationChangeHandler handler = tools.startProvider(44, LocationManager.GPS_PROVIDER, 100, 5, false);
		// Each fix follows six more seconds of clock; only two are expected through, the second at
		// latitude 55.76.
		for (Location fix : List.of(fix(1_000, 55.75), fix(3_000, 55.76), fix(9_000, 55.7505), fix(15_000, 55.76))) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
			device.simulateLocation(fix);
		}
		AppTestSupport.idle();

		List<Engine.Call> fixes = Engine.calls("NativeOnLocationChanged");
		assertEquals(2, fixes.size());
		// Each call starts with the tools' handle 3 and the provider handle 44, and then the
		// Location.
		assertEquals(List.of(3L, 44L), fixes.get(0).args.subList(0, 2));
		assertEquals(55.76, ((Location) fixes.get(1).args.get(2)).getLatitude(), 1e-9);

		tools.stopProvider(handler);
		device.simulateLocation(fix(30_000, 56.0));
		AppTestSupport.idle();
		assertEquals(2, Engine.calls("NativeOnLocationChanged").size());
	}

	/** The system's part when a geofence's PendingIntent fires: it runs the service it names. */
	void runGeofenceService() {
		Intent started = shadowOf(controller.get().getApplication()).getNextStartedService();
		// Builds the IntentService from the intent the app started and handles it on this thread.
		Robolectric.buildIntentService(LocationTools.GeofenceTransitionsIntentService.class, started).create().handleIntent();
	}

	@Test
	public void geofencesAreAddedCrossedListedRemovedAndRestoredAfterBoot() throws Exception {
		LocationServices.GeofencingApi.reset();
		tools.connectGoogleApiClient();
		AppTestSupport.idle();
		tools.addMonitoredRegion("home", 55.75, 37.6, 100, "data", "Home", "base");
		AppTestSupport.idle();
		tools.addMonitoredRegion("work", 55.80, 37.6, 100, "data", "Work", "base");
		AppTestSupport.idle();
		// There is one NativeOnOperationFinished per step: the connect reports 0 and each add
		// reports 1.
		assertEquals(List.of(List.of(3L, true, 0), List.of(3L, true, 1), List.of(3L, true, 1)), AppTest.argsOf("NativeOnOperationFinished"));
		assertEquals(2, tools.getMonitoredRegions("base").length);

		// Moving next to home's centre fires a transition, whose intent the service then handles.
		LocationServices.GeofencingApi.moveTo(controller.get(), 55.7501, 37.6);
		runGeofenceService();
		List<Object> crossed = Engine.calls("NativeOnGeofenceBorderCrossed").get(0).args;
		assertEquals("home", ((LocationTools.SimpleGeofence) crossed.get(1)).getGeofenceID());
		assertEquals(List.of(0, "base"), crossed.subList(2, 4));

		tools.removeMonitoredRegion(new String[] {"work"});
		AppTestSupport.idle();
		assertEquals(List.of("home"), LocationServices.GeofencingApi.watched());
		assertEquals(1, tools.getMonitoredRegions("base").length);

		LocationServices.GeofencingApi.reset();
		// The boot receiver adds back the stored regions, so only home is watched again after the
		// reset.
		new BootCompleteReceiver().onReceive(controller.get(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppTestSupport.idle();
		assertEquals(List.of("home"), LocationServices.GeofencingApi.watched());

		// with the device's location off the service takes and drops no region, and the engine hears so
		device.setLocationEnabled(false);
		tools.addMonitoredRegion("gym", 55.70, 37.6, 100, "data", "Gym", "base");
		AppTestSupport.idle();
		tools.removeMonitoredRegion(new String[] {"home"});
		AppTestSupport.idle();
		List<List<Object>> finished = AppTest.argsOf("NativeOnOperationFinished");
		// Both operations report false with 1, and the stored count stays at one.
		assertEquals(List.of(List.of(3L, false, 1), List.of(3L, false, 1)), finished.subList(finished.size() - 2, finished.size()));
		assertEquals(1, tools.getMonitoredRegions("base").length);
	}

	@Test
	public void providerStatusChangesReachTheEngine() {
		tools.startProviderStatusListener();
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppTestSupport.idle();
		List<List<Object>> statuses = AppTest.argsOf("NativeOnProviderStatusChanged");
		// Only the last two reports are compared, one for the disable and one for the enable.
		assertEquals(List.of(List.of(3L, "gps", false), List.of(3L, "gps", true)), statuses.subList(statuses.size() - 2, statuses.size()));
		tools.stopProviderStatusListener();
	}

	@Test
	public void backgroundTrackingShowsItsNotificationWhileTheAppIsAway() {
		App app = controller.get();
		// The permission is granted before startProvider asks for background tracking with its
		// last argument true.
		shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
		// the system's part of binding: the service it starts for the app
		LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class).create().get();
		// Binding to LocationForegroundService resolves to this built instance, so its
		// notification can be read.
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, LocationForegroundService.class), service.onBind(null));
		tools.startProvider(45, LocationManager.GPS_PROVIDER, 0, 0, true);
		AppTestSupport.idle();

		// Pausing the activity brings the service to the foreground with its notification, and
		// resuming stops it.
		controller.pause();
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertEquals("1c_mobile_location_channel", shown.getChannelId());
		controller.resume();
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
