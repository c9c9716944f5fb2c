/*
 * Lets native code run callbacks identified by opaque handles. Work items and delayed timers run
 * on a shared 15-thread pool, and system calls and hourglass syncs run on the UI thread. Each
 * wrapper only passes its handle back to the matching native entry point. createExecutor must run
 * before dispatchWorkItem or dispatchTimer, and shutdownExecutor clears the pool so a later
 * createExecutor builds a new one.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class UIThread {

	private static ScheduledThreadPoolExecutor executor;

	private static native void NativeHourglassSync();

	static void syncHourglass() {
		NativeHourglassSync();
	}

	private static class WorkItemCallback implements Runnable {
		long handle;

		WorkItemCallback(long h) {
			handle = h;
		}

		@Override
		public void run() {
			workItemCallback(handle);
		}
	}

	private static class TimerCallback implements Runnable {
		long handle;
		TimerCallback(long h) {
			handle = h;
		}

		@Override
		public void run() {
			timerCallback(handle);
		}
	}

	private static class SystemCallback implements Runnable {
		long handle;

		void setHandle(long h) {
			handle = h;
		}

		@Override
		public void run() {
			PerformOnSystemThread(handle);
		}
	}

	@Keep
	public static void dispatchWorkItem(long handle) {
		executor.execute(new WorkItemCallback(handle));
	}

	@Keep
	public static void dispatchTimer(long handle, long milliseconds) {
		executor.schedule(new TimerCallback(handle), milliseconds, TimeUnit.MILLISECONDS);
	}

	/**
	 * One shared instance is reused, with the handle written just before posting.
	 */
	private static SystemCallback systemCallback = new SystemCallback();

	@Keep
	public static void ucall(long handle) {
		// Calls are dropped while no activity is set.
		if (App.sActivity != null) {
			systemCallback.setHandle(handle);
			App.sActivity.runOnUiThread(systemCallback);
		}
	}

	@Keep
	public static void syncHourglassOnUIThread() {
		if (App.sActivity != null) {
			App.sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					syncHourglass();
				}
			});
		}
	}
	
	public static void createExecutor() {
		if (executor == null) {
			// The pool keeps 15 core threads.
			executor = new ScheduledThreadPoolExecutor(15);
		}
	}
	
	public static void shutdownExecutor() {
		if (null != executor) {
			try {
				executor.shutdown();
				// Waits up to 10 s for queued and running tasks; interruption is ignored and the
				// reference is cleared either way.
				executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			executor = null;
		}
	}

	private static native void workItemCallback(long handle);

	private static native void timerCallback(long handle);

	private static native void PerformOnSystemThread(long handle);
}
