package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Launcher;
import stubs.engine.Engine;

/** Starts the app as the launcher does, from a clean process state (the sandbox keeps statics between tests). */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static void reset() {
		Engine.reset();
		App.sActivity = null;
		Starter.sCmdLine = null;
		Starter.savedAction = null;
		Starter.savedExtras = null;
		UIThread.shutdownExecutor();
	}

	@SuppressWarnings("unchecked")
	static ActivityController<App> start() throws InterruptedException {
		reset();
		return (ActivityController<App>) Launcher.start();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the app has started an activity for a result, asked for on another thread. */
	static ShadowActivity.IntentForResult awaitStartedForResult(App app) throws InterruptedException {
		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(10);
			idle();
			started = shadowOf(app).getNextStartedActivityForResult();
		}
		return started;
	}

	/** Lets the main looper run a frame: layout passes and anything due within it. */
	static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
