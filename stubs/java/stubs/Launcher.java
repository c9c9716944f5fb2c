/*
 * The host's part: starts the app as a launcher does, under Robolectric in native graphics mode.
 * The activity comes from the package's launcher intent; it runs until the engine stand-in has been
 * initialised (or the app has shown a dialog), then the recorded native calls are printed and a
 * screenshot of the window is written to target/launcher.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher activity and waits up to ten seconds for the engine's init or a dialog. */
	public static ActivityController<? extends Activity> start() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		// the device's calendar, which Robolectric lacks
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activityClass;
		try {
			activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("the launcher activity is not built", e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		long end = System.currentTimeMillis() + 10000;
		while (Engine.calls("NativeAppInit").isEmpty() && ShadowDialog.getLatestDialog() == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Draws the activity's window, and the newest dialog over it, into a bitmap. */
	public static Bitmap screenshot(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		Activity activity = start().get();
		System.out.println("Native calls recorded by the engine stand-in:");
		for (Engine.Call call : Engine.calls())
			System.out.println("  " + call);
		try (OutputStream out = new FileOutputStream("target/launcher.png")) {
			screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/launcher.png");
	}
}
