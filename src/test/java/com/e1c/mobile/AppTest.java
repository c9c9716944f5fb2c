/*
 * Robolectric tests of App's start-up and its failure path, and of how lifecycle, input,
 * configuration, orientation and deep-link events reach the engine, checked through the calls that
 * the Engine stub records. Most tests start from AppTestSupport.start, which clears statics and
 * launches the app the way the launcher does. The deep-link test instead builds the activity with
 * its own intent and waits for engine init itself. argsOf, which the other test classes use too,
 * turns the recorded calls of one native method into their argument lists.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.OrientationEventListener;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Launcher;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
	@Test
	public void startShowsTheEnginesFirstScreen() throws Exception {
		App app = AppTestSupport.start().get();

		// A plain launcher start passes null as the first NativeAppInit argument.
		assertNull(Engine.calls("NativeAppInit").get(0).args.get(0));
		assertSame(app.rootView, ((android.view.View) Engine.firstScreen).getParent());
		assertEquals(List.of(true), Engine.calls("NativeApplicationStateChanged").get(0).args);
		// The pixel at the screen's centre must have the engine's first-screen colour, which shows
		// the first screen is actually drawn and not just attached.
		Bitmap screen = Launcher.screenshot(app);
		assertEquals(Engine.FIRST_SCREEN_COLOR, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
	}

	@Test
	public void refusedLibrariesKeepTheSplashAndShowTheErrorDialogWhoseExitFinishes() throws Exception {
		// Launcher.start is called directly, so no second reset follows the loadLibs setting.
		AppTestSupport.reset();
		Engine.loadLibs = false;
		App app = (App) Launcher.start().get();

		UIView splash = (UIView) app.splashView;
		assertNotNull(splash.contentImage.image);
		// When the libraries are refused, the splash keeps its image and its flags stay at 13.
		assertEquals(13, splash.nativeFlags);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.err_libs), shadowOf(dialog).getMessage().toString());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// With the libraries refused, the engine is never initialised.
		assertTrue(Engine.calls("NativeAppInit").isEmpty());

		// Clicking Exit and idling the looper must leave the activity finishing.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppTestSupport.idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void lifecycleAndInputReachTheEngine() throws Exception {
		ActivityController<App> controller = AppTestSupport.start();
		App app = controller.get();

		// Pausing and stopping, then starting and resuming, is expected to give three state
		// changes in all: true from the launch, then false, then true.
		controller.pause().stop();
		controller.start().resume();
		assertEquals(List.of(List.of(true), List.of(false), List.of(true)), argsOf("NativeApplicationStateChanged"));

		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5));
		// Only the down event's arguments are compared, but both events must reach the engine.
		assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5, 0, 0), Engine.calls("NativeOnKeyEvent").get(0).args);
		assertEquals(2, Engine.calls("NativeOnKeyEvent").size());

		app.onBackPressed();
		assertEquals(1, Engine.calls("NativeOnBack").size());

		app.onLowMemory();
		assertEquals(1, Engine.calls("NativeOnLowMemory").size());

		// The test works on a copy of the current configuration so that each change differs from
		// the last in one setting, starting with the locale.
		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(Locale.FRENCH);
		controller.configurationChange(config);
		assertEquals(1, Engine.calls("NativeOnLocaleChanged").size());
		// a larger font, the dark mode and bold text leave the running activity in place
		config.fontScale = 1.3f;
		config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
		controller.configurationChange(config);
		assertSame(app, controller.get());
		// Bold text is checked as its own change, and the activity must still be the same instance
		// afterwards.
		config.fontWeightAdjustment = 300;
		controller.configurationChange(config);
		assertSame(app, controller.get());

		// Image and audio changes are expected to be reported as 0 and 2, once the looper has run
		// the content observers.
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		app.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
		AppTestSupport.idle();
		assertEquals(List.of(List.of(0), List.of(2)), argsOf("NativeOnMultimediaContentChanged"));
	}

	@Test
	public void orientationIsSentOnlyAfterItHeldPastTheDebounce() throws Exception {
		App app = AppTestSupport.start().get();
		// The cast goes through Object because a direct cast from the field's declared type would
		// not compile.
		OrientationEventListener listener = (OrientationEventListener) (Object) app.orientationListener;

		// Readings 300 ms apart fall within the debounce, so nothing is sent yet.
		listener.onOrientationChanged(90);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		listener.onOrientationChanged(92);
		assertTrue(Engine.calls("NativeOnOrientationChanged").isEmpty());

		// After a further 600 ms near 90 degrees the reading has held long enough, and 90 degrees
		// is expected to map to reverse landscape.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		listener.onOrientationChanged(91);
		assertEquals(List.of(List.of(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)), argsOf("NativeOnOrientationChanged"));

		// Unknown readings send nothing more, even when held past the debounce.
		listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(1, Engine.calls("NativeOnOrientationChanged").size());
	}

	@Test
	public void deepLinksReachTheEngineAtInitAndLater() throws Exception {
		AppTestSupport.reset();
		Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://open/first"));
		// The activity is built with its own ACTION_VIEW intent rather than through Launcher, so
		// the test itself waits up to ten seconds for NativeAppInit, idling the looper every 20
		// ms.
		ActivityController<App> controller = Robolectric.buildActivity(App.class, first).setup();
		long end = System.currentTimeMillis() + 10000;
		while (Engine.calls("NativeAppInit").isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The link given at start is expected with true and a later link from newIntent with
		// false; only the first two arguments are compared.
		assertEquals(List.of("e1c://open/first", true), Engine.calls("startWithDeepLink").get(0).args.subList(0, 2));

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("e1c://open/second")));
		assertEquals(List.of("e1c://open/second", false), Engine.calls("startWithDeepLink").get(1).args.subList(0, 2));
	}

	/**
	 * Returns one argument list per recorded call, in call order, and an empty list if the method
	 * was never called.
	 */
	static List<List<Object>> argsOf(String method) {
		return Engine.calls(method).stream().map(call -> call.args).collect(java.util.stream.Collectors.toList());
	}
}
