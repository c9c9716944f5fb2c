/*
 * Robolectric tests of the static App services that the engine calls, each run against a new App
 * launched by AppTestSupport.start in setUp. Most tests call a service, then read back what the
 * shadowed platform recorded: started intents, download requests, sensor listeners and window
 * flags. Where a result flows back, the test feeds it to onActivityResult or sends a broadcast,
 * then checks the native callback that the Engine stub recorded, using AppTest.argsOf. Checks that
 * depend on posted work need the main looper idled first, as in the download and exit tests.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppServicesTest {
	App app;

	@Before
	public void setUp() throws Exception {
		// start clears the statics that the sandbox keeps between tests and launches a new App, so
		// each test begins with no recorded Engine calls.
		app = AppTestSupport.start().get();
	}

	@Test
	public void openUrlStartsTheRightAppAndItsResultReachesTheEngine() {
		// The third argument is an id the engine gets back: the result of this launch is expected
		// to reach NativeSetProcessResult as 77 together with the result code.
		assertTrue(App.openURLWithType("https://example.org/", "url", 77));
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals(Uri.parse("https://example.org/"), started.intent.getData());
		app.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
		assertEquals(List.of(List.of(77L, Activity.RESULT_OK)), AppTest.argsOf("NativeSetProcessResult"));

		// The type is matched whatever its case, since "TEL" still gives a dial intent.
		App.openURLWithType("tel:+100", "TEL", 78);
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivityForResult().intent.getAction());

		// A plain path of type file is expected to go out as a content URI of the app's file
		// provider, with the MIME type taken from the extension even in capitals: report.PDF gives
		// application/pdf.
		App.openURLWithType("/data/report.PDF", "file", 79);
		Intent file = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("application/pdf", file.getType());
		assertEquals("content://com.e1c.mobile.exfileprovider/data/report.PDF", file.getData().toString());
	}

	@Test
	public void startDeviceApplicationWaitsForTheResultOffTheUiThread() throws Exception {
		Bundle extras = new Bundle();
		extras.putInt("n", 5);
		// With the last argument false the call returns at once, and 1 is the value the test
		// expects for this launch.
		assertEquals(1, App.startDeviceApplication("com.example.SHOW", "", "com.example", "", "", null, extras, false));
		// taken from the list that awaitStartedForResult reads, so that only the next launch is found there
		Intent plain = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals("com.example", plain.getPackage());
		assertEquals(5, plain.getIntExtra("n", 0));

		// With the last argument true the call blocks until the result arrives, so it runs on a
		// pool thread while the test thread turns the main looper and delivers the result.
		CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() ->
				App.startDeviceApplication("com.example.PICK", "", "com.example", "com.example.Picker", "", "text/plain", null, true));
		// awaitStartedForResult idles the looper for up to about two seconds (200 rounds of 10 ms)
		// until the launch shows up; if it finds none, the next line fails on null.
		ShadowActivity.IntentForResult started = AppTestSupport.awaitStartedForResult(app);
		assertEquals(2000, started.requestCode);
		// The caller must still be blocked here, because no result has been delivered yet.
		assertFalse(result.isDone());
		Bundle back = new Bundle();
		back.putString("picked", "b.txt");
		// Delivering a result under the same request code 2000 releases the waiting call, and the
		// data URI and extras become readable through the static getters below.
		app.onActivityResult(2000, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///b.txt")).putExtras(back));

		// The five-second bound stops a call that never wakes from hanging the run.
		assertEquals(Activity.RESULT_OK, (int) result.get(5, TimeUnit.SECONDS));
		assertEquals("file:///b.txt", App.getActivityResultData());
		Bundle got = App.getActivityResultExtrasData();
		assertEquals("picked", App.getElementsKeys(got)[0]);
		assertEquals("b.txt", App.getElementValue(got, "picked"));
		// The test expects 8 as the type code of a String value and 24 as the type code of an int
		// array.
		assertEquals(8, App.getElementTypeCode(App.getElementValue(got, "picked")));
		assertEquals(24, App.getElementTypeCode(new int[0]));
	}

	@Test
	public void biometricAndFilePickerResultsReachTheEngine() {
		// Four results are delivered under different request codes. The checks below expect
		// exactly one authentication callback, carrying true, and two file-picker callbacks, the
		// first for 8000.
		app.onActivityResult(6000, Activity.RESULT_OK, null);
		Intent picked = new Intent();
		// The picked documents travel as ClipData items, and their URIs are expected in item
		// order.
		picked.setClipData(ClipData.newRawUri("a", Uri.parse("content://docs/1")));
		picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://docs/2")));
		app.onActivityResult(8000, Activity.RESULT_OK, picked);
		app.onActivityResult(7000, Activity.RESULT_CANCELED, null);
		app.onActivityResult(5000, Activity.RESULT_OK, new Intent());

		assertEquals(List.of(List.of(true)), AppTest.argsOf("NativeOnAuthenticationResult"));
		List<Engine.Call> files = Engine.calls("NativeOnFilesPicked");
		assertEquals(8000, files.get(0).args.get(0));
		assertEquals(List.of("content://docs/1", "content://docs/2"), List.of((String[]) files.get(0).args.get(1)));
		// The second file-picker callback carries an empty array, so a result with no picked items
		// still reaches the engine.
		assertEquals(0, ((String[]) files.get(1).args.get(1)).length);
	}

	@Test
	public void deviceStateAnswersFromTheDevice() throws Exception {
		// The snapshot is expected to be as wide as the content view and to show the engine's
		// first-screen colour two pixels in from the bottom-right corner.
		Bitmap snapshot = App.createSnapshot();
		assertEquals(app.contentView.getWidth(), snapshot.getWidth());
		assertEquals(Engine.FIRST_SCREEN_COLOR, snapshot.getPixel(snapshot.getWidth() - 2, snapshot.getHeight() - 2));

		// The last check time is cleared before the sticky battery broadcast is sent; a level of
		// 10 on a scale of 100 is expected to count as low.
		App.sLastBatteryCheckTime = 0;
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertTrue(App.isLowBattery());

		App.keepScreenOn(true);
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Setting 0 is expected to open the app's notification settings, with this package named
		// in the extra.
		App.openSystemSetting(0);
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

		// Two files in Pictures/Screenshots are given modification times of 1000 and 2000 ms; the
		// returned location must be that of the newer file, b.png.
		File shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
		shots.mkdirs();
		File older = new File(shots, "a.png");
		File newer = new File(shots, "b.png");
		older.createNewFile();
		newer.createNewFile();
		older.setLastModified(1000);
		newer.setLastModified(2000);
		assertEquals(newer.getAbsolutePath(), App.getLastScreenshotLocation());
		assertFalse(App.isHardKeyboardConnected());
	}

	@Test
	public void finishedDownloadReachesTheEngine() {
		// a URL the download manager refuses leaves no receiver behind
		assertEquals(0, App.downloadFileWithUrl("ftp://example.org/f.bin", new File(app.getFilesDir(), "f.bin").getPath()));
		// An accepted URL returns the id of the DownloadManager request, which lets the test look
		// up the request and its URI.
		long id = App.downloadFileWithUrl("https://example.org/f.bin", new File(app.getFilesDir(), "f.bin").getPath());
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequest(id);
		assertEquals(Uri.parse("https://example.org/f.bin"), shadowOf(request).getUri());

		// The completion broadcast is handled on the main looper, so the looper must be idled
		// before the engine call appears; the id passes through unchanged.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		AppTestSupport.idle();
		assertEquals(List.of(List.of(id)), AppTest.argsOf("NativeDownloadTaskComplete"));
	}

	@Test
	public void proximitySensorReportsNearUntilDeactivated() {
		// A proximity sensor is added to the shadow sensor manager, so that activation has a
		// sensor to listen to.
		SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadow.addSensor(proximity);

		App.makeProximitySensorActive(true);
		// A distance of 0 is expected to read as near (true) and 5 as far (false), and both are
		// sent to the engine in order.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build());
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5}).build());
		assertEquals(List.of(List.of(true), List.of(false)), AppTest.argsOf("NativeOnProximityStateChanged"));

		App.makeProximitySensorActive(false);
		// Deactivation must unregister the listener from the sensor manager.
		assertTrue(shadow.getListeners().isEmpty());
	}

	@Test
	public void exitEndsTheEngineAndFinishes() {
		// exit posts its work, so the looper is idled before checking four things: the engine was
		// terminated once, its libraries were unloaded once, the activity is finishing and no
		// current edit remains.
		App.exit();
		AppTestSupport.idle();
		assertEquals(1, Engine.calls("NativeAppTerm").size());
		assertEquals(1, Engine.calls("NativeUnLoadLibs").size());
		assertTrue(app.isFinishing());
		assertNull(UIEdit.sCurrentEdit);
	}
}
