/*
 * Checks which thread each UIThread entry point uses to call the engine: work items run off the
 * main thread, timers fire after their delay, and ucall and the hourglass sync run on the main
 * looper.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class UIThreadTest {
	@Test
	public void callbacksComeOnTheirThreads() throws Exception {
		AppTestSupport.start();
		Thread main = Looper.getMainLooper().getThread();

		UIThread.dispatchWorkItem(11);
		Engine.Call work = Engine.await("workItemCallback", 1, 5000).get(0);
		assertEquals(List.of(11L), work.args);
		assertNotSame(main, work.thread);

		// nanoTime is read before dispatching, so the measured gap covers the whole 200 ms delay.
		long started = System.nanoTime();
		UIThread.dispatchTimer(12, 200);
		Engine.Call timer = Engine.await("timerCallback", 1, 5000).get(0);
		assertEquals(List.of(12L), timer.args);
		assertTrue(System.nanoTime() - started >= 200_000_000L);

		UIThread.ucall(13);
		UIThread.syncHourglassOnUIThread();
		// Both calls are posted to the main looper, which must be idled before their recordings
		// exist.
		AppTestSupport.idle();
		assertEquals(List.of(13L), Engine.calls("PerformOnSystemThread").get(0).args);
		assertSame(main, Engine.calls("PerformOnSystemThread").get(0).thread);
		assertSame(main, Engine.calls("NativeHourglassSync").get(0).thread);
	}
}
