/*
 * Checks how Starter handles start commands that other apps send as ordered broadcasts. deliver()
 * confirms the manifest routes the intent to Starter, then calls onReceive with an ordered pending
 * result so the result code and abort can be read afterwards. A command sent while the app runs is
 * passed at once to the engine's startCmd. A command sent before start is held and handed to
 * NativeAppInit when the app launches.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Launcher;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class StarterTest {
	/**
	 * Delivers the command as Android does an outside app's ordered broadcast: resolved through the
	 * manifest, then handed to the receiver with an ordered result (which Robolectric's own ordered
	 * broadcasts drop once the receiver aborts).
	 */
	static Starter deliver(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		// The package is set so only this app's manifest is searched; get(0) fails if no receiver
		// matches.
		List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(
				new Intent(intent).setPackage(context.getPackageName()), 0);
		assertEquals(Starter.class.getName(), found.get(0).activityInfo.name);
		Starter starter = new Starter();
		// The result starts as RESULT_CANCELED and is marked ordered, so setting a result code and
		// aborting take effect.
		starter.setPendingResult(new BroadcastReceiver.PendingResult(Activity.RESULT_CANCELED, null, null, 0, true, false, null, 0, 0));
		starter.onReceive(context, intent);
		return starter;
	}

	@Test
	public void templateCommandRunsAtOnceWhenContentExists() throws Exception {
		AppTestSupport.start();
		Starter starter = deliver(new Intent("com.e1c.mobile.START_TEMPLATE")
				.putExtra("templatepath", "/data/t.1cd").putExtra("debugUrl", "http://127.0.0.1:1550"));

		// The running app answers 12345 and aborts the broadcast, so no other receiver gets it.
		assertEquals(12345, starter.getResultCode());
		assertTrue(shadowOf(starter).isBroadcastAborted());
		// The template path becomes a file URI after /U, and the debug URL follows /DEBUGGERURL,
		// separated by a space.
		assertEquals(List.of("/Ufile:///data/t.1cd /DEBUGGERURLhttp://127.0.0.1:1550"), Engine.calls("startCmd").get(0).args);
	}

	@Test
	public void commandBeforeStartIsKeptForInit() throws Exception {
		// Resets the app to its state before start, with nothing running.
		AppTestSupport.reset();

		// Before start the answer is 123456, and the command is only kept.
		assertEquals(123456, deliver(new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/N user")).getResultCode());
		assertTrue(Engine.calls("startCmd").isEmpty());

		Launcher.start();
		// Launching passes the kept command to NativeAppInit.
		assertEquals(List.of("/N user"), Engine.calls("NativeAppInit").get(0).args);
	}
}
