/*
 * Hosts a native client inside a single Android activity. The native side drives the UI through
 * static @Keep methods, and the activity forwards lifecycle, key, orientation, locale, media and
 * permission events back through native methods. Startup runs in three stages: onCreate shows a
 * splash and starts run() on a worker thread, run() loads the native libraries and initializes
 * them on the UI thread, and the first setRootContent call replaces the splash with real content.
 * sActivity always points at the newest instance, so static helpers reach the live window.
 * Blocking helpers such as startIntent park the calling thread on a ThreadSignal until
 * onActivityResult releases it.
 */
package com.e1c.mobile;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class App extends Activity implements Runnable {
	/**
	 * Current activity instance. onCreate reassigns it, and onDestroy clears it only if it still
	 * refers to the destroyed instance. Many static helpers dereference it without checking, so
	 * they may only be called while an activity exists.
	 */
	@SuppressLint("StaticFieldLeak") @Keep static App sActivity;
	@Keep public static Object sStatisticsAppMetricaObject;
	/**
	 * Orientation debounce state. sPendingOrientation is the latest sensor reading,
	 * sStableOrientation is the last committed orientation, and this field holds the time the
	 * pending value last changed. A value of 0 here means no change is waiting to be committed,
	 * and -1 in the orientation fields means not yet known.
	 */
	static long sLastOrientationChangeTime;
	static int sStableOrientation = -1;
	static int sPendingOrientation = -1;
	/**
	 * Battery cache used by isLowBattery. It is refreshed at most once every 30 seconds.
	 */
	static long sLastBatteryCheckTime;
	static float sLastBatteryLevel;
	/**
	 * Carries the intent from the thread calling startIntent to the runnable it posts to the UI
	 * thread. That runnable clears it after the launch attempt.
	 */
	static Intent pendingIntent;
	/**
	 * Blocks a forResult startIntent call until onActivityResult, or a failed launch, calls
	 * notifyWaiter.
	 */
	static final ThreadSignal activityResultSignal = new ThreadSignal();
	private static int pendingRequestCode;
	/**
	 * Lifecycle listeners belong to each instance. When a replacement instance is created, it
	 * starts with an empty list and does not copy this one.
	 */
	ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();
	/**
	 * The activityResult fields are reset by startDeviceApplication, filled by onActivityResult
	 * for request code 2000 and read back after the caller wakes. activityNotFound is set by a
	 * failed launch.
	 */
	private static boolean activityNotFound;
	private static int activityResultCode;
	private static String activityResultData;
	/**
	 * Permission requests waiting for the system's answer. onRequestPermissionsResult matches them
	 * by request code, and PermissionDenyListener removes them when the in-app dialog is refused.
	 */
	static ArrayList<PermissionRequest> pendingPermissionRequests = new ArrayList<>();
	private static Bundle activityResultExtras;
	/**
	 * Stays null until the first setRootContent call. Most native callbacks are skipped while it
	 * is null, because the native UI is not up yet.
	 */
	ViewGroup contentView;
	UIView rootView;
	/**
	 * Shown until the first content arrives. setRootContent then moves it into that content and
	 * clears this reference.
	 */
	View splashView;
	/**
	 * Mirrors the system ACCELEROMETER_ROTATION setting, where 0 means auto-rotate is off. It is
	 * read by OrientationListener and refreshed by autoRotateObserver.
	 */
	boolean autoRotateDisabled;
	OrientationListener orientationListener;
	/**
	 * Fetched in every onStart and used by downloadFileWithUrl.
	 */
	private static DownloadManager downloadManager;

	/**
	 * Pairs an Android permission request code with the native request id, so the asynchronous
	 * answer can be routed back with NativeOnPermission.
	 */
	interface PermissionRequest {
		int getRequestCode();
		long getRequestId();
	}

	/**
	 * Callbacks mirroring the activity lifecycle. onPause2 and onStop2 run before the superclass
	 * call, and onResume2 and onStart2 run after it. onConfigurationChanged2 fires only when the
	 * orientation actually changes.
	 */
	interface LifecycleListener {
		void onPause2();
		void onResume2();
		void onStop2();
		void onStart2();
		void onDestroy2();
		void onConfigurationChanged2();
	}

	interface IActionModeCallback2 extends ActionMode.Callback {
		@Keep void onGetContentRect(ActionMode actionMode, View view, Rect outRect);
	}

	/**
	 * Protocol: call arm() before posting work, then call awaitSignal(). notifyWaiter() clears the
	 * flag and wakes the waiter only while the signal is armed. If the notification arrives before
	 * the wait, for example when a launch fails immediately, the flag is already false and
	 * awaitSignal returns without blocking.
	 */
	public static class ThreadSignal {
		// lets the calling thread wait until an activity result arrives

		boolean signaled;

		synchronized void arm() {
			signaled = true;
		}

		synchronized void notifyWaiter() {
			if (signaled) {
				signaled = false;
				super.notify();
			}
		}

		synchronized void awaitSignal() {
			if (signaled) {
				try {
					// An interrupt also ends the wait. The flag is then cleared, so the signal
					// cannot stay armed for the next caller.
					super.wait();
				} catch (InterruptedException ignored) {
				}
				signaled = false;
			}
		}
	}

	/**
	 * Ids of DownloadManager requests still in progress. downloadReceiver is registered exactly
	 * while this list is non-empty. All access synchronizes on the list itself.
	 */
	private static final List<Long> downloadIds = new ArrayList<>();

	@Keep public void addLifecycleListener(LifecycleListener l) {
		lifecycleListeners.add(l);
	}

	@Keep public void removeLifecycleListener(LifecycleListener l) {
		lifecycleListeners.remove(l);
	}

	/**
	 * Clearing focus normally lets Android hand focus to another focusable descendant. Blocking
	 * descendants on the root for the duration of clearFocus leaves focus on the root instead, and
	 * the previous focusability mode is then restored. Returns false when there is no activity or
	 * root view yet.
	 */
	static boolean clearFocusForView(View view) {
		App activity = sActivity;
		if (activity == null || activity.rootView == null)
			return false;
		activity.rootView.setFocusableInTouchMode(true);
		activity.rootView.setFocusable(true);
		int oldFlags = activity.rootView.getDescendantFocusability();
		activity.rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		view.clearFocus();
		activity.rootView.setDescendantFocusability(oldFlags);
		return true;
	}

	/**
	 * Installs a new content view under a single long-lived root view. Any animation still running
	 * on the old content is cancelled first so it cannot keep drawing the detached view.
	 */
	void setRootContent(ViewGroup content) {
		if (contentView != null) {
			Animation oldAnimation = contentView.getAnimation();
			if (oldAnimation != null)
				oldAnimation.cancel();
		}

		if (rootView == null) {
			// The root is created lazily, once per process, and is shared with replacement
			// activity instances through onCreate.
			rootView = (UIView) UIView.create(0);
			rootView.setScrollContainer(true);
			rootView.interactive = true;
			rootView.nativeFlags = 4096;
			rootView.setClipChildren(true);
		}
		rootView.removeAllViews();
		rootView.addView(content);

		// The first content ever shown gets the splash view on top of it, sized like the splash.
		// The splash therefore stays visible until the content covers or removes it, instead of
		// the window going blank. This relies on splashView being non-null, which onCreate
		// guarantees.
		if (contentView == null) {
			setContentView(rootView);
			content.layout(0, 0, splashView.getWidth(), splashView.getHeight());
			content.addView(splashView);
			splashView.layout(0, 0, splashView.getWidth(), splashView.getHeight());
			splashView = null;
		}

		contentView = content;
		// Native code is first told the foreground state here, because onStart skips that call
		// while contentView is still null.
		if (contentView != null)
			NativeApplicationStateChanged(isForeground);
	}

	/**
	 * Delegates every ActionMode.Callback call to the wrapped callback. It also refits the window
	 * decor to system insets around prepare and destroy, and it clears App's action-mode state
	 * when the mode ends. Both optional methods are looked up once by reflection and are simply
	 * skipped when absent.
	 */
	private class ActionModeCallbackWrapper implements IActionModeCallback2 {
		private final ActionMode.Callback callback;
		private final App activity;
		private Method fitSystemWindowsMethod;
		private Method contentRectMethod;

		ActionModeCallbackWrapper(ActionMode.Callback cb) {
			activity = App.this;
			callback = cb;
			try {
				fitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
			} catch (Throwable ignored) {
			}
			try {
				// Looked up on the wrapped callback's runtime class, so any callback that declares
				// a matching onGetContentRect is honoured even if it does not implement
				// IActionModeCallback2.
				contentRectMethod = cb.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
			} catch (Throwable ignored) {
			}
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return callback.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (fitSystemWindowsMethod != null) {
				try {
					fitSystemWindowsMethod.invoke(activity.getWindow().getDecorView());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return callback.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return callback.onActionItemClicked(mode, item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			callback.onDestroyActionMode(mode);
			// Releases the bar and the pre-draw listener and drops the controller before notifying
			// the window. A later startActionModeForView then begins from a clean state.
			activity.clearActionMode();
			activity.actionModeController = null;

			Window wnd = activity.getWindow();
			boolean isDetached = false;
			try {
				// Window.isDestroyed is looked up reflectively. If the lookup fails, the window is
				// treated as alive.
				isDetached = (Boolean) Window.class.getMethod("isDestroyed").invoke(wnd);
			} catch (Throwable t) {
			}
			if (wnd.getCallback() != null && !isDetached) {
				try {
					// AbstractMethodError is swallowed for window callbacks that do not implement
					// onActionModeFinished.
					wnd.getCallback().onActionModeFinished(mode);
				} catch (AbstractMethodError ignored) {
				}
			}

			if (fitSystemWindowsMethod != null) {
				try {
					fitSystemWindowsMethod.invoke(wnd.getDecorView());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
			if (contentRectMethod != null) {
				try {
					contentRectMethod.invoke(callback, mode, view, outRect);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else if (view != null) {
				outRect.set(0, 0, view.getWidth(), view.getHeight());
			} else {
				outRect.set(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Turns raw sensor degrees into debounced interface orientations. The constructor locks the
	 * requested orientation to the current device orientation and seeds both the pending and
	 * stable values with it. It also starts following the auto-rotate setting and stays disabled
	 * while that setting is off.
	 */
	private class OrientationListener extends OrientationEventListener {
		OrientationListener(Activity context) {
			super(context);

			int deviceOrientation = Utils.getCurrentOrientation();
			sPendingOrientation = deviceOrientation;
			sStableOrientation = deviceOrientation;
			setRequestedOrientation(deviceOrientation);

			// отслеживание настройки "Автоматический поворот экрана"
			ContentResolver resolver = getContentResolver();
			autoRotateDisabled = (Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
			resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, autoRotateObserver);
			if (autoRotateDisabled)
				disable();
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != ORIENTATION_UNKNOWN) {
				// Maps degrees to a rotation index from 0 to 3 with 45 degree boundaries. For
				// example, 10 gives (395 % 360) / 90 = 0, 90 gives 315 / 90 = 3, 180 gives 2 and
				// 270 gives 1. A reading of 46 already gives 359 / 90 = 3.
				orientation = (((405 - orientation) % 360) / 90);
				final int o = Utils.rotationToOrientation(orientation);
				if (sPendingOrientation != o) {
					sLastOrientationChangeTime = System.currentTimeMillis();
					sPendingOrientation = o;
				}
			} else {
				// An unknown reading, such as when the device lies flat, pulls the pending value
				// back to the stable one. This cancels a half-finished turn.
				if (sPendingOrientation != sStableOrientation) {
					sLastOrientationChangeTime = System.currentTimeMillis();
					sPendingOrientation = sStableOrientation;
				}
			}

			// A change is committed only after the pending value has held for more than 555 ms.
			// The check runs on the next sensor callback. Once content exists, native code decides
			// how to rotate; before that, the requested orientation is set directly.
			if (sLastOrientationChangeTime != 0 && System.currentTimeMillis() - sLastOrientationChangeTime > 555) {
				sLastOrientationChangeTime = 0;
				if (sStableOrientation != sPendingOrientation) {
					if (contentView != null) {
						sStableOrientation = sPendingOrientation;
						NativeOnOrientationChanged(sPendingOrientation);
					} else {
						sStableOrientation = sPendingOrientation;
						setInterfaceOrientation(sPendingOrientation);
					}
				}
			}
		}

		@Override
		public void enable() {
			if (!autoRotateDisabled)
				super.enable();
		}
	}

	/**
	 * Registered by the OrientationListener constructor and removed in onDestroy. It flips the
	 * listener only when the setting value actually changes.
	 */
	ContentObserver autoRotateObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (orientationListener != null) {
				boolean oldValue = autoRotateDisabled;
				autoRotateDisabled = (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0);
				if (autoRotateDisabled != oldValue) {
					if (autoRotateDisabled)
						orientationListener.disable();
					else
						orientationListener.enable();
				}
			}
		}
	};

	/**
	 * Fires for external images and video, reported to native as type 0. Changes are reported only
	 * once content exists.
	 */
	ContentObserver mediaContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (contentView != null) {
				notifyMultimediaChanged(0);
			}
		}
	};

	/**
	 * Fires for external audio, reported to native as type 2.
	 */
	ContentObserver audioContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (contentView != null) {
				notifyMultimediaChanged(2);
			}
		}
	};

	// загрузчик нативной части клиента

	private void loadNativeLibrary(final String library) {
		try {
			System.loadLibrary(library);
		} catch (UnsatisfiedLinkError e) {
			Utils.log("Exception loading library " + library + ": " + e.toString());
		}
	}

	public void showLibraryError() {
		runOnUiThread(new LibraryErrorDialog(this));
	}

	/**
	 * A VIEW intent with data is stored as a deep link in Starter. It is consumed after native
	 * initialization in run(), or right away below if this instance inherits live content.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Utils.log(this + ".onCreate() " + intent);

		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
			Starter.savedAction = data.toString();
			Starter.savedExtras = intent.getExtras();
		}

		if (!UIView.isPreLollipop)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		Configuration configuration = getResources().getConfiguration();
		// Baselines for the orientation and locale comparisons in onConfigurationChanged.
		lastOrientation = configuration.orientation;
		lastLocale = configuration.locale;
		// The first instance in the process resets layer state, shows the splash and starts the
		// library loader in run().
		if (sActivity == null) {
			UIView.resetLayerType();
			sActivity = this;

			splashView = App.createSplashView(this);
			setContentView(splashView);

			new Thread(this).start();
		} else {
			App previous = sActivity;
			// A view can have only one parent. Replacing the previous activity's content releases
			// rootView so it can be attached to this window.
			previous.setContentView(new View(previous));

			splashView = previous.splashView;

			View previousRootView = previous.rootView;
			rootView = previous.rootView;
			this.contentView = previous.contentView;

			sActivity = this;
			// With live content, notifications and deep links are handled at once, because native
			// code is already running.
			if (previousRootView != null) {
				setContentView(rootView);
				PushNotificationService.storeNotificationFromIntent(getIntent());
				if (Starter.savedAction != null) {
					Starter.startWithDeepLink(Starter.savedAction, false, Starter.savedExtras);
					Starter.savedAction = null;
					Starter.savedExtras = null;
				}
			} else {
				setContentView(splashView);
			}
			// The older instance is finished. Its onDestroy skips the global cleanup and the
			// process exit because sActivity no longer points at it.
			previous.finish();
		}

		orientationListener = new OrientationListener(this);

		ContentResolver resolver = getContentResolver();
		resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
		resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaContentObserver);
		resolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioContentObserver);

		// The statistics object is created once per process by reflection and started with its
		// start() method. Any failure, including a missing class, is ignored.
		if (sStatisticsAppMetricaObject == null) {
			try {
				String className = "com.e1c.mobile.statistics.StatisticsAppMetrica";
				Class<?> clazz = Class.forName(className);

				Constructor<?> constructor = clazz.getDeclaredConstructor(Activity.class);

				sStatisticsAppMetricaObject = constructor.newInstance(this);

				Method method = clazz.getMethod("start");
				method.invoke(sStatisticsAppMetricaObject);
			} catch (Throwable ignored) {}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Utils.log(this + ".onNewIntent() " + intent);
		
		try {
			PushNotificationService.NativeFake(); // check for native library presence
		} catch (Throwable t) {
			// native part is not available: restart the activity with this intent
			setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}

		// The intent is passed to the superclass only once native code is known to be loaded.
		super.onNewIntent(intent);

		PushNotificationService.processNotificationIntent(intent);

		Uri data = intent.getData();
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null) {
			Starter.savedAction = data.toString();
			Starter.savedExtras = intent.getExtras();
			// Without content, the deep link stays saved for the startup path in run() to pick up.
			if (contentView != null) {
				Starter.startWithDeepLink(Starter.savedAction, false, Starter.savedExtras);
				Starter.savedAction = null;
				Starter.savedExtras = null;
			}
		}
	}

	static native void NativeAppInit(String cmdLine);

	@Override
	protected void onPause() {
		for (LifecycleListener listener : lifecycleListeners)
			listener.onPause2();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (LifecycleListener listener : lifecycleListeners)
			listener.onResume2();
	}

	private static native void NativeApplicationDestroy();

	private static native void NativeApplicationStateChanged(boolean foreground);

	private static native void NativeOnMultimediaContentChanged(int type);

	boolean isForeground;

	/**
	 * Order: stop orientation tracking, notify listeners, then tell native the app is in the
	 * background, and only after that call the superclass.
	 */
	@Override
	protected void onStop() {
		if (orientationListener != null)
			orientationListener.disable();

		for (LifecycleListener listener : lifecycleListeners)
			listener.onStop2();

		isForeground = false;
		if (contentView != null)
			NativeApplicationStateChanged(isForeground);

		super.onStop();
	}

	@Override
	@SuppressLint("InlinedApi")
	protected void onStart() {
		super.onStart();
		for (LifecycleListener listener : lifecycleListeners)
			listener.onStart2();

		if (orientationListener != null)
			orientationListener.enable();

		isForeground = true;
		// Fetched through sActivity, the newest instance, rather than through this instance.
		downloadManager = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		if (contentView != null)
			NativeApplicationStateChanged(isForeground);
	}

	/**
	 * Per-instance cleanup always runs. Process-wide cleanup runs only when this is still the
	 * current instance.
	 */
	@Override
	protected void onDestroy() {
		if (orientationListener != null)
			orientationListener.disable();
		orientationListener = null;

		getContentResolver().unregisterContentObserver(autoRotateObserver);
		getContentResolver().unregisterContentObserver(mediaContentObserver);
		getContentResolver().unregisterContentObserver(audioContentObserver);

		for (LifecycleListener listener : lifecycleListeners)
			listener.onDestroy2();

		if (contentView != null)
			NativeApplicationDestroy();

		if (sActivity == this) {
			TelephonyToolsImpl.unregisterAllReceivers();
			CryptoStore.clear();
			HTTPConnectionImpl.clearSslCache();
			// Matches downloadFileWithUrl, which keeps the receiver registered only while
			// downloads are outstanding.
			if (!downloadIds.isEmpty())
				getApplicationContext().unregisterReceiver(downloadReceiver);
			sActivity = null;
		}

		super.onDestroy();

		// When no activity remains, the process is ended outright, so native state does not
		// outlive the last window.
		if (sActivity == null) try {
			System.exit(0);
		} catch (Throwable ignored) {}
	}

	boolean keyHandled;

	/**
	 * The framework gets the event first. A DOWN records whether the framework handled it, and the
	 * matching UP then counts as handled too, so native code never sees a lone UP. Any other
	 * action is treated as handled. Unhandled events go to native code, for example an unhandled
	 * DOWN followed by an unhandled UP. Events with the checked flag bit are returned as the
	 * framework answered, without touching keyHandled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		boolean res = super.dispatchKeyEvent(event);
		Utils.log(this + ".dispatchKeyEvent(" + event + "), res = " + res);

		if ((event.getFlags() & 0x40000000) != 0) {
			return res;
		} else if (action == KeyEvent.ACTION_DOWN) {
			keyHandled = res;
		} else if (action == KeyEvent.ACTION_UP) {
			if (keyHandled)
				res = true;
			keyHandled = false;
		} else {
			res = true;
		}

		if (!res) {
			NativeOnKeyEvent(
					event.getAction(),
					event.getKeyCode(),
					event.getMetaState(),
					event.getUnicodeChar());
		}
		return res;
	}

	/**
	 * An open action mode consumes Back first. Native code gets Back only when no mode was open
	 * and content exists. The superclass is never called, so the activity is never finished by
	 * Back here.
	 */
	@Override
	public void onBackPressed() {
		if (!finishActionMode()) {
			if (contentView != null)
				NativeOnBack();
		}
	}

	static native void NativeOnBack();

	static native void NativeOnKeyEvent(int action, int keyValue, int metaState, int unicodeValue);

	public static native void NativeOnDesktopVisibleAreaChanged(int x, int y, int flags);

	static native void NativeOnLowMemory();

	static native void NativeSetProcessResult(long requestId, int resultCode);

	/**
	 * Called from native code to swap the visible content. It requires a live activity.
	 */
	@Keep public static void show(IView view) {
		sActivity.setRootContent((ViewGroup) view);
	}

	/**
	 * Teardown runs on the UI thread in a fixed order: native termination, executor shutdown,
	 * library unload and graphics release, and then finish() triggers onDestroy.
	 */
	@Keep public static void exit() {
		Activity activity = sActivity;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NativeAppTerm();
					UIThread.shutdownExecutor();
					NativeUnLoadLibs();
					GraphicsImpl.releaseResources();
					sActivity.finish();
					UIEdit.sCurrentEdit = null;
				}
			});
		}
	}

	@Keep public static void setInterfaceOrientation(final int orientation) {
		if (isInterfaceOrientationSupported(orientation))
			sActivity.setRequestedOrientation(orientation);
	}

	/**
	 * Any orientation value is accepted whenever an activity exists.
	 */
	@Keep public static boolean isInterfaceOrientationSupported(final int orientation) {
        return sActivity != null;
	}

	/**
	 * Lazily initializes the stable orientation from the device when no listener has set it yet.
	 */
	@Keep public static int getDeviceOrientation() {
		return sStableOrientation == -1
				? sStableOrientation = Utils.getCurrentOrientation()
				: sStableOrientation;
	}

	int lastOrientation;
	Locale lastLocale;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Before any content exists, the splash is rebuilt so it matches the new screen size.
		if (contentView == null)
			setContentView(splashView = createSplashView(this));

		if (lastOrientation != newConfig.orientation) {
			for (LifecycleListener listener : lifecycleListeners)
				listener.onConfigurationChanged2();
			lastOrientation = newConfig.orientation;
		}

		// Locale changes are forwarded to native code. The comparison is skipped if no locale was
		// recorded in onCreate.
		if (lastLocale != null && !lastLocale.equals(newConfig.locale)) {
			lastLocale = newConfig.locale;
			NativeOnLocaleChanged();
		}
	}

	static native void NativeOnLocaleChanged();

	static native void NativeAppTerm();

	static native boolean NativeLoadLibs();

	static native void NativeUnLoadLibs();

	/**
	 * Runs on the thread started in onCreate. Required libraries load in order, and NativeLoadLibs
	 * must return true before the main and optional libraries are loaded. Initialization is then
	 * run on the UI thread while this thread waits on startupLock. Any Throwable, such as
	 * UnsatisfiedLinkError, ends in the library-error dialog.
	 */
	@SuppressLint("ShowToast") @Override
	public void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException ignored) {}

		try {
			System.loadLibrary("c++_shared");

			System.loadLibrary("starter");

			if (NativeLoadLibs()) {
				System.loadLibrary("1cem");

				loadNativeLibrary("stts");
				loadNativeLibrary("ads");
				loadNativeLibrary("inappbilling");
				loadNativeLibrary("uitest");

				final Object startupLock = new Object();
				// Set with the notify, so a notify before this thread waits is not lost.
				final boolean[] initialized = {false};
				runOnUiThread(new Runnable() {
					@Override
					@SuppressLint("UnsafeDynamicallyLoadedCode")
					public void run() {
						// The UI executor must exist before NativeAppInit, and the pending command
						// line is consumed exactly once.
						UIThread.createExecutor();

						NativeAppInit(Starter.sCmdLine);
						Starter.sCmdLine = null;

						PushNotificationService.storeNotificationFromIntent(getIntent());
						if (Starter.savedAction != null) {
							Starter.startWithDeepLink(Starter.savedAction, true, Starter.savedExtras);
							Starter.savedAction = null;
							Starter.savedExtras = null;
						}
						try {
							ApplicationInfo appInfo = App.this.getPackageManager().getApplicationInfo(
									App.this.getPackageName(), PackageManager.GET_META_DATA);
							// The ads app id comes from manifest meta-data. Ads are initialized
							// only for a non-empty value. Any exception, including missing
							// meta-data, is ignored.
							String adMobAppId = appInfo.metaData.getString("com.e1c.mobile.admob.appid");
							Utils.log(this + ".run() adMobAppId = " + adMobAppId);
							if (adMobAppId != null && adMobAppId.length() > 0)
								MobileAds.initialize(App.sActivity, adMobAppId);
						} catch (Exception ignored) {}

						synchronized (startupLock) {
							initialized[0] = true;
							startupLock.notify();
						}
					}
				});
				synchronized (startupLock) {
					try {
						while (!initialized[0])
							startupLock.wait();
					} catch (InterruptedException ignored) {}
				}
			} else {
				showLibraryError();
			}
		} catch (Throwable t) {
			showLibraryError();
		}
	}

	static native void NativeOnOrientationChanged(int orientation);

	/**
	 * Ring buffer of native request ids for openURLWithType. Slot i is launched with request code
	 * 1000 + i, and the index wraps at 100, so each slot is overwritten after 100 further
	 * launches.
	 */
	private final long[] pendingResultIds = new long[100];
	private int resultIndex;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Codes 1000 to 1099 return straight to native code and skip the waiter notification,
		// because openURLWithType does not block.
		if (requestCode >= 1000 && requestCode < 1000 + pendingResultIds.length) {
			NativeSetProcessResult(pendingResultIds[requestCode - 1000], resultCode);
			return;
		} else if (requestCode == 2000) {
			// For 2000, data and extras are updated only when an intent comes back.
			// startDeviceApplication clears them before launching, so a null intent leaves them
			// null.
			activityResultCode = resultCode;
			if (intent != null) {
				activityResultData = intent.getDataString();
				activityResultExtras = intent.getExtras();
			}
		} else if (requestCode == 3000) {
			BluetoothConnection.noOp();
		} else if (requestCode == 6000) {
			Biometrics.onActivityResult(intent, resultCode);
		} else if (requestCode == 5000) {
			if (intent != null) try {
				// Login results are dispatched by reflection. If the class or method is missing,
				// the result is dropped.
				Class<?> clazz = Class.forName("com.e1c.mobile.OAuth2LoginImpl");
				Method method = clazz.getMethod("onLoginResult", Integer.TYPE, Intent.class);
				method.invoke(null, resultCode, intent);
			} catch (Throwable notFound) {
			}
		} else if (requestCode == 7000 || requestCode == 8000) {
			FilePicker.onActivityResult(requestCode, resultCode, intent);
		}
		// Every code other than 1000 to 1099 releases a thread blocked in startIntent.
		// notifyWaiter does nothing when no wait is armed.
		activityResultSignal.notifyWaiter();
	}

	@Override
	public void onLowMemory() {
		NativeOnLowMemory();
		super.onLowMemory();
	}

	static native void NativeOnPermission(long requestId, boolean granted);

	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first request with a matching code is answered. Returning right after the
		// removal avoids modifying the list while it is still being iterated.
		for (PermissionRequest request : pendingPermissionRequests) {
			if (requestCode == request.getRequestCode()) {
				long requestId = request.getRequestId();
				// An empty results array, as when the request is interrupted, counts as a denial.
				// Otherwise every entry must be granted.
				boolean granted = grantResults.length > 0;
				for (int r : grantResults)
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}

				if (granted) {
					Utils.savePermissions(permissions);
				} else {
					Utils.removeSavedPermissions(permissions);
				}

				NativeOnPermission(requestId, granted);
				pendingPermissionRequests.remove(request);
				return;
			}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns true only when the permissions can be used now. On a false result, the answer
	 * arrives later through NativeOnPermission. Below Android M it always returns true. On M and
	 * later, a permission not granted by the system sends the user to a rationale dialog or a
	 * direct system request. When checkSavedPermissions is set and the system grant is not
	 * recorded by Utils, the in-app allow/deny dialog is shown first. In every false case, a
	 * PermissionRequest is queued first so the answer can be matched.
	 */
	@SuppressLint("NewApi")
	private static boolean requestPermissionsFor(final long requestId,
			final String[] permissions, final String message, final int requestCode, final boolean checkSavedPermissions) {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean doShowRationale = false;
			for (String permission : permissions) {
				if (sActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					result = false;
					// A rationale is shown if any denied permission asks for one.
					if (sActivity.shouldShowRequestPermissionRationale(permission))
						doShowRationale = true;
				}
			}

			if (checkSavedPermissions && result && !Utils.checkSavedPermissions(permissions)) {
				Utils.log("App.requestPermission() granted && !Utils.checkSavedPermissions(aPermissions)");
				result = false;
				PermissionRequest request = new PermissionRequest() {
					@Override
					public int getRequestCode() {
						return requestCode;
					}

					@Override
					public long getRequestId() {
						return requestId;
					}
				};
				App.pendingPermissionRequests.add(request);
				sActivity.runOnUiThread(new PermissionDialog(message, permissions, requestCode, requestId, request));
			} else if (!result) {
				PermissionRequest request = new PermissionRequest() {
					@Override
					public int getRequestCode() {
						return requestCode;
					}

					@Override
					public long getRequestId() {
						return requestId;
					}
				};
				App.pendingPermissionRequests.add(request);
				if (doShowRationale) {
					Utils.log("App.requestPermission() shouldShowRequestPermissionRationale = true");
					sActivity.runOnUiThread(new PermissionRationaleDialog(message, permissions, requestCode));
				} else {
					Utils.log("App.requestPermission() shouldShowRequestPermissionRationale = false");
					sActivity.requestPermissions(permissions, requestCode);
				}
			}
		}
		return result;
	}

	/**
	 * Returns null when no string resource has that name, which getIdentifier reports as id 0.
	 */
	static String getStringResourceByName(String name) {
		Resources resources = sActivity.getResources();
		int resId = resources.getIdentifier(name, "string", sActivity.getPackageName());
		if (resId > 0) {
			return resources.getString(resId);
		}
		return null;
	}

	/**
	 * Prefers an app string resource and falls back to the native string table.
	 */
	static String getLocalizedString(String permission, String defaultString) {
		String res = getStringResourceByName(permission);
		if (res == null)
			res = Utils.NativeLoadString(defaultString);
		return res;
	}

	/**
	 * Each request kind uses its own request code so onRequestPermissionsResult can tell them
	 * apart. Geolocation and background geolocation share a code.
	 */
	@Keep static boolean requestCameraPermission(long requestId) {
		final String[] permissions = {Manifest.permission.CAMERA};
		String message = getLocalizedString("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA");
		return requestPermissionsFor(requestId, permissions, message, 0x3039, false);
	}

	@Keep static boolean requestMicrophonePermission(long requestId) {
		final String[] permissions = {Manifest.permission.RECORD_AUDIO};
		String message = getLocalizedString("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE");
		return requestPermissionsFor(requestId, permissions, message, 0x303a, false);
	}

	@Keep static boolean requestCalendarPermission(long requestId) {
		final String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.GET_ACCOUNTS};
		String message = getLocalizedString("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR");
		return requestPermissionsFor(requestId, permissions, message, 0x303b, false);
	}

	@Keep static boolean requestContactsPermission(long requestId) {
		final String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
		String message = getLocalizedString("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS");
		return requestPermissionsFor(requestId, permissions, message, 0x303c, false);
	}

	@Keep static boolean requestGeolocationPermission(long requestId) {
		final String[] permissions = {"com.google.android.providers.gsf.permission.READ_GSERVICES",
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE,
		};
		String message = getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION");
		return requestPermissionsFor(requestId, permissions, message, 0x303d, false);
	}

	/**
	 * Before Android Q there is no separate background location permission, so it counts as
	 * granted.
	 */
	@Keep static boolean backgroundGeolocationPermissionGranted() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q /*29*/
				|| App.sActivity.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	@Keep static boolean requestBackgroundGeolocationPermission(long requestId) {
		// Only on Android Q exactly is background location requested together with the foreground
		// set. Every other version delegates to requestGeolocationPermission.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
			String[] permissions = {"com.google.android.providers.gsf.permission.READ_GSERVICES",
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
					Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.ACCESS_WIFI_STATE,
					"android.permission.ACCESS_BACKGROUND_LOCATION"
			};
			String message = getLocalizedString("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION");
			return requestPermissionsFor(requestId, permissions, message, 0x303d, false);
		}
		return requestGeolocationPermission(requestId);
	}

	/**
	 * Used when the app supplies its own SMS rationale string. It then requests all three SMS
	 * permissions under a single code.
	 */
	static boolean requestSmsPermissionWithRationale(long requestId, String message) {
		final String[] permissions = {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
		return requestPermissionsFor(requestId, permissions, message, 0x3045, true);
	}

	@Keep static boolean requestSendSMSPermission(long requestId) {
		// With an app-supplied rationale, the combined SMS set is requested. Otherwise only the
		// one permission is requested, with its native message and its own code. The same pattern
		// is used for the other SMS and call-log requests below.
		String rationale = getStringResourceByName("permission_request_sms");
		if (rationale != null) {
			return requestSmsPermissionWithRationale(requestId, rationale);
		} else {
			final String[] permissions = {Manifest.permission.SEND_SMS};
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_SEND_SMS");
			return requestPermissionsFor(requestId, permissions, message, 0x3042, true);
		}
	}

	@Keep static boolean requestReceiveSMSPermission(long requestId) {
		String rationale = getStringResourceByName("permission_request_sms");
		if (rationale != null) {
			return requestSmsPermissionWithRationale(requestId, rationale);
		} else {
			final String[] permissions = {Manifest.permission.RECEIVE_SMS};
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_RECEIVE_SMS");
			return requestPermissionsFor(requestId, permissions, message, 0x3043, true);
		}
	}

	@Keep static boolean requestReadSMSLogPermission(long requestId) {
		String rationale = getStringResourceByName("permission_request_sms");
		if (rationale != null) {
			return requestSmsPermissionWithRationale(requestId, rationale);
		} else {
			final String[] permissions = {Manifest.permission.READ_SMS};
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_SMS_LOG");
			return requestPermissionsFor(requestId, permissions, message, 0x3044, true);
		}
	}

	static boolean requestCallLogPermissionWithRationale(long requestId, String message) {
		final String[] permissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE};
		return requestPermissionsFor(requestId, permissions, message, 0x3046, true);
	}

	/**
	 * Always requests only CALL_PHONE, taking the message from the app resource and falling back
	 * to the native string.
	 */
	@Keep static boolean requestDialNumberPermission(long requestId) {
		final String[] permissions = {Manifest.permission.CALL_PHONE};
		String rationale = getStringResourceByName("permission_request_phone");
		if (rationale == null)
			rationale = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE");
		return requestPermissionsFor(requestId, permissions, rationale, 0x303f, true);
	}

	@Keep static boolean requestHandlePhoneCallsPermission(long requestId) {
		String rationale = getStringResourceByName("permission_request_call_log");
		if (rationale != null) {
			return requestCallLogPermissionWithRationale(requestId, rationale);
		} else {
			final String[] permissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_PHONE_STATE};
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS");
			return requestPermissionsFor(requestId, permissions, message, 0x3040, true);
		}
	}

	@Keep static boolean requestReadCallLogPermission(long requestId) {
		String rationale = getStringResourceByName("permission_request_call_log");
		if (rationale != null) {
			return requestCallLogPermissionWithRationale(requestId, rationale);
		} else {
			final String[] permissions = {Manifest.permission.READ_CALL_LOG};
			String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG");
			return requestPermissionsFor(requestId, permissions, message, 0x3041, true);
		}
	}

	@Keep static boolean requestStoragePermission(long requestId) {
		final String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE};
		String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_STORAGE");
		return requestPermissionsFor(requestId, permissions, message, 0x303e, false);
	}

	// экшн-бар

	private FloatingActionMode actionModeController;
	/**
	 * The anchor view carries preDrawListener, so both must be removed together. clearActionMode
	 * does this.
	 */
	private View actionModeView; // contextual action bar anchor view
	private FloatingMenu actionModeBar;
	private ViewTreeObserver.OnPreDrawListener preDrawListener;

	/**
	 * Ends any open mode and clears its bar before building a controller anchored to targetView.
	 * The pre-draw listener repositions the controller every frame. The bar, controller and
	 * listener are installed only if the callback's onCreateActionMode accepts the mode; otherwise
	 * null is returned and nothing stays attached. The window callback is then told the mode
	 * started, unless the window is destroyed.
	 */
	ActionMode startActionModeForView(View targetView, ActionMode.Callback original) {
		ActionModeCallbackWrapper callback = new ActionModeCallbackWrapper(original);
		Window window = getWindow();
		boolean isDetached = false;
		try {
			isDetached = (Boolean) Window.class.getMethod("isDestroyed").invoke(window);
		} catch (Throwable t) {
		}
		if (actionModeController != null)
			actionModeController.finish();
		clearActionMode();
		FloatingActionMode newMode = new FloatingActionMode(this, callback, targetView);
		FloatingActionMode res = newMode;
		actionModeView = targetView;
		preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				newMode.refreshLocation();
				return true;
			}
		};

		if (callback.onCreateActionMode(newMode, newMode.getMenu())) {
			actionModeController = res;
			actionModeBar = new FloatingMenu(this, window, rootView);
			actionModeController.attach(actionModeBar);
			actionModeController.invalidate();

			actionModeView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		} else {
			res = null;
		}

		if (res != null) {
			if (window.getCallback() != null && !isDetached) {
				try {
					window.getCallback().onActionModeStarted(res);
				} catch (AbstractMethodError ignored) {
				}
			}
		}

		return res;
	}

	/**
	 * Undoes startActionModeForView's attachments. It is safe to call repeatedly, because each
	 * part is nulled after release.
	 */
	private void clearActionMode() {
		if (actionModeBar != null) {
			actionModeBar.release();
			actionModeBar = null;
		}

		if (actionModeView != null) {
			if (preDrawListener != null) {
				actionModeView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
				preDrawListener = null;
			}
			actionModeView = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (actionModeController != null)
			actionModeController.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Returns true if a mode was open, which lets onBackPressed consume Back.
	 */
	boolean finishActionMode() {
		if (actionModeController != null) {
			actionModeController.finish();
			actionModeController = null;
			return true;
		}
		return false;
	}

	@Override
	public void onDetachedFromWindow() {
		finishActionMode();
		super.onDetachedFromWindow();
	}

	/**
	 * An action mode anchored to a UIWeb is left open, while every other mode is finished.
	 */
	void onTouchDown() {
		if (actionModeController != null && !(actionModeView instanceof UIWeb))
			finishActionMode();
	}

	// splash и лого для Android

	@SuppressLint("SetTextI18n")
	static View createSplashView(Activity context) {
		Rect area = Utils.getWorkArea();
		assert area != null;
		int width = area.width();
		int height = area.height();

		String name = Utils.chooseSplash(width, height);
		if (name != null) {
			UIView imageView = (UIView) UIView.create(0);
			imageView.setContentImage(Utils.loadImage(context, name));
			imageView.nativeFlags = 13;
			imageView.layout(0, 0, width, height);
			return imageView;
		}
		TextView emptyView = new TextView(context);
		emptyView.setText("There is no logo image.");
		emptyView.setBackgroundColor(Color.BLACK);
		emptyView.setTextColor(Color.WHITE);
		emptyView.layout(0, 0, width, height);
		return emptyView;
	}

	@SuppressLint("DefaultLocale")
	@Keep public static boolean openURLWithType(String url, String type, long pRequestId) {
		Utils.log("FormImpl.openURLWithType( " + url + ", " + type + " )");
		if (sActivity != null) {
			Intent intent = new Intent();
			// The "tel" type opens the dialer, and every other type uses a VIEW intent. The
			// comparison ignores case.
			intent.setAction(type.equalsIgnoreCase("tel")
				? Intent.ACTION_DIAL
				: Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			Uri uri = ExFileProvider.getUriForPath(sActivity, url);

			int dotIndex;
			// For "file" types, the MIME type comes from the text after the last dot, which must
			// not be at index 0. For example, "/a/report.PDF" gives "pdf". Without such an
			// extension, only the URI is set.
			if (type.equalsIgnoreCase("file")
				&& (dotIndex = url.lastIndexOf('.')) > 0) {
					String shortName = url.substring(dotIndex + 1).toLowerCase();
					intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(shortName));
			} else {
				intent.setData(uri);
			}

			try {
					// The native request id is stored in the current ring slot before launch, and
					// the index advances only after startActivityForResult returns. A failed
					// launch therefore leaves the slot to be reused. Returns true when the launch
					// did not throw, and the outcome arrives later through NativeSetProcessResult.
					sActivity.pendingResultIds[sActivity.resultIndex] = pRequestId;
					sActivity.startActivityForResult(intent, 1000 + sActivity.resultIndex);
					sActivity.resultIndex = (sActivity.resultIndex + 1) % sActivity.pendingResultIds.length;
					return true;
			} catch (Throwable t) {
				System.out.println("Activity not found: " + pendingIntent);
				System.out.println("error: " + t.toString());
				return false;
			}
		}
		return false;
	}

	@Keep public static String[] getElementsKeys(Bundle bundle) {
		// Copies the key set into an array in its iteration order. The bundle must be non-null.
		Set<String> keySet = bundle.keySet();
		String[] keys = new String[keySet.size()];
		keySet.toArray(keys);
		return keys;
	}

	@Keep public static Object getElementValue(Bundle bundle, String key) {
		return bundle.get(key);
	}

	/*
		TYPE_BYTE = 0;
		TYPE_CHAR = 1;
		TYPE_DOUBLE = 2;
		TYPE_FLOAT = 3;
		TYPE_INT = 4;
		TYPE_LONG = 5;
		TYPE_SHORT = 6;
		TYPE_BOOLEAN = 7;
		TYPE_STRING = 8;
		TYPE_BUNDLE = 9;
		TYPE_URI = 10;
		TYPE_BITMAP = 11;
		TYPE_ACCOUNT = 12;
		TYPE_ADDRESS = 13;
		TYPE_LOCATION = 14;
		TYPE_BYTE_ARRAY = 20;
		TYPE_CHAR_ARRAY = 21;
		TYPE_DOUBLE_ARRAY = 22;
		TYPE_FLOAT_ARRAY = 23;
		TYPE_INT_ARRAY = 24;
		TYPE_LONG_ARRAY = 25;
		TYPE_SHORT_ARRAY = 26;
		TYPE_BOOLEAN_ARRAY = 27;
		TYPE_STRING_ARRAY = 28;
	*/
	@Keep public static int getElementTypeCode(Object data) {
		Class<?> elementType = data.getClass();
		if (elementType.equals(Byte.class))
			return 0;
		else if (elementType.equals(Character.class))
			return 1;
		else if (elementType.equals(Double.class))
			return 2;
		else if (elementType.equals(Float.class))
			return 3;
		else if (elementType.equals(Integer.class))
			return 4;
		else if (elementType.equals(Long.class))
			return 5;
		else if (elementType.equals(Short.class))
			return 6;
		else if (elementType.equals(Boolean.class))
			return 7;
		else if (elementType.equals(String.class))
			return 8;
		else if (elementType.equals(Bundle.class))
			return 9;
		else if (data instanceof Uri)
			return 10;
		else if (elementType.equals(Bitmap.class))
			return 11;
		else if (elementType.equals(Account.class))
			return 12;
		else if (elementType.equals(Address.class))
			return 13;
		else if (elementType.equals(Location.class))
			return 14;
		else if (elementType.equals(byte[].class))
			return 20;
		else if (elementType.equals(char[].class))
			return 21;
		else if (elementType.equals(double[].class))
			return 22;
		else if (elementType.equals(float[].class))
			return 23;
		else if (elementType.equals(int[].class))
			return 24;
		else if (elementType.equals(long[].class))
			return 25;
		else if (elementType.equals(short[].class))
			return 26;
		else if (elementType.equals(boolean[].class))
			return 27;
		else if (elementType.equals(String[].class))
			return 28;

		return -1;
	}

	/**
	 * Both getters are valid after a forResult startDeviceApplication call and reflect the last
	 * result with request code 2000.
	 */
	@Keep public static Bundle getActivityResultExtrasData() {
		return activityResultExtras;
	}

	@Keep public static String getActivityResultData() {
		return activityResultData;
	}

	/**
	 * Builds and launches an intent from plain strings. pkg, className and category must be
	 * non-null, and an empty string means "not set". An empty className targets only the package.
	 * With forResult, the call blocks until onActivityResult and returns its result code.
	 * Otherwise it returns 1 on a successful launch. A failed launch, or no activity, gives
	 * RESULT_CANCELED.
	 */
	@Keep public static int startDeviceApplication(String action, String dataUri, String pkg, String className, String category,
			 String mimeType, Bundle extras, boolean forResult) {
		// Reset first so that a canceled or failed launch cannot return the previous call's
		// result.
		activityResultCode = Activity.RESULT_CANCELED;
		activityResultData = null;
		activityResultExtras = null;
		if (sActivity != null) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			if (!pkg.isEmpty()) {
				if (className.isEmpty())
					intent.setPackage(pkg);
				else
					intent.setClassName(pkg, className);
			}
			if (!category.isEmpty())
				intent.addCategory(category);

			boolean useType = mimeType != null && !mimeType.isEmpty();
			boolean useData = (dataUri != null && !dataUri.isEmpty());

			// setDataAndType is needed when both are present, because Intent.setData and
			// Intent.setType each clear the other.
			if (useType && useData) {
				Uri uri = ExFileProvider.getUriForPath(sActivity, dataUri);
				intent.setDataAndType(uri, mimeType);
			} else if (useType) {
				intent.setType(mimeType);
			} else if (useData) {
				Uri uri = ExFileProvider.getUriForPath(sActivity, dataUri);
				intent.setData(uri);
			}
			if (extras != null && extras.size() > 0) {
				intent.putExtras(extras);
			}
			if (startIntent(intent, forResult, 2000)){
				return activityResultCode;
			} else
				return Activity.RESULT_CANCELED;
		}
		return Activity.RESULT_CANCELED;
	}

	/**
	 * With forResult, it records the intent and code, arms the signal, launches on the UI thread
	 * and blocks until onActivityResult or a launch failure wakes it. That mode must not be called
	 * on the UI thread, which has to stay free to deliver onActivityResult. Returns false when no
	 * activity handled the intent.
	 */
	public static boolean startIntent(Intent intent, boolean forResult, int requestCode){
		activityNotFound = false;
		if (forResult) {
			pendingIntent = intent;
			pendingRequestCode = requestCode;

			final ThreadSignal signal = activityResultSignal;
			signal.arm();

			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						sActivity.startActivityForResult(pendingIntent, pendingRequestCode);
					} catch (Throwable activityNotFound) {
						System.out.println("Activity not found: " + pendingIntent);
						System.out.println("error: " + activityNotFound.toString());
						App.activityNotFound = true;
						activityResultSignal.notifyWaiter();
					}
					pendingIntent = null;
				}
			});
			signal.awaitSignal();
		} else {
			try {
				sActivity.startActivity(intent);
				// A plain launch has no result, so 1 is stored as the success code returned by
				// startDeviceApplication.
				activityResultCode = 1;
			} catch (ActivityNotFoundException activityNotFound) {
				System.out.println("Activity not found: " + intent);
				App.activityNotFound = true;
			}
		}
		return !activityNotFound;
	}

	/**
	 * Renders the current content into an ARGB_8888 bitmap at the content's size. Returns null
	 * when there is no activity or content, or when a dimension is 0.
	 */
	@Keep public static Bitmap createSnapshot() {
		App activity = sActivity;
		if (activity != null && activity.contentView != null) {
			ViewGroup content = activity.contentView;
			Utils.log("App.createSnapshot() content = " + content);
			if (content.getWidth() > 0 && content.getHeight() > 0) {
				Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				content.draw(canvas);
				return bitmap;
			}
		}
		return null;
	}

	@Keep public static boolean isLowBattery() {
		long currentTime = System.currentTimeMillis();
		// Registering a null receiver for the sticky battery broadcast only returns the last
		// battery intent, without registering anything. The reading is cached for 30 seconds, and
		// a reading is stored only when both the level and the scale are present.
		if (sActivity != null && (sLastBatteryCheckTime == 0 || (currentTime - sLastBatteryCheckTime) >= 30 * 1000)) {
			Intent batteryStatus = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryStatus != null) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

				if (level >= 0 && scale >= 0) {
					sLastBatteryLevel = level / (float)scale;
					sLastBatteryCheckTime = currentTime;
					Utils.log("App.isLowBattery() sLastBatteryPercent = " + sLastBatteryLevel);
				}
			}
		}
		// Low means 11 % or less. For example, level 10 on scale 100 gives 0.10, which counts as
		// low.
		return sLastBatteryLevel <= 11 / 100.0F;
	}

	@Keep public static void hideContextMenu()
	{
		if (sActivity != null)
		{
			sActivity.finishActionMode();
		}
	}

	@Keep @SuppressLint("NewApi")
	public static void keepScreenOn(final boolean on) {
		if (on) {
			sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Keep public static void openSystemSetting(int type) {
		 // Only type 0, app notification settings, is handled, and other values do nothing. The
		 // package is supplied under both extra keys so either one the settings screen reads is
		 // present.
		 if (type == 0) { // notifications
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra("android.provider.extra.APP_PACKAGE", sActivity.getPackageName());

			sActivity.startActivity(intent);
		 }
	}

	@Keep public static String getLastScreenshotLocation() {
		String absolutePathOfScreenshot = "";

		// Checks DCIM/Screenshots before Pictures/Screenshots and returns the newest file in the
		// first folder that has one. Returns an empty string if neither folder has files.
		String[] paths = new String[]
		{
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Screenshots",
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Screenshots",
		};
		for (int i = 0; i < paths.length; i++) {
			absolutePathOfScreenshot = findLatestScreenshot(new File(paths[i]));
			if (!absolutePathOfScreenshot.isEmpty()) break;
		}

		return absolutePathOfScreenshot;
	}

	/**
	 * Returns the path of the entry with the greatest lastModified, keeping the earlier entry on
	 * ties. A missing, empty or unlistable directory gives an empty string. Directories inside are
	 * not filtered out.
	 */
	private static String findLatestScreenshot(File screenshotDirectory) {
		if (!screenshotDirectory.exists()) {
			return "";
		}

		File[] files = screenshotDirectory.listFiles();
		if (files == null || files.length == 0) {
			return "";
		}


		File latest = files[0];
		for (int i = 1; i < files.length; i++)
			if (latest.lastModified() < files[i].lastModified()) {
				latest = files[i];
		}

		return latest.getAbsolutePath();
	}

	static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (downloadIds) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// downloadId is a long, so it is boxed and the list removes it by value, not by
				// index. An id that is not in the list leaves the list unchanged.
				downloadIds.remove(downloadId);
				if (downloadIds.isEmpty()) {
					context.getApplicationContext().unregisterReceiver(downloadReceiver);
				}
				NativeDownloadTaskComplete(downloadId);
			}
		}
	};

	/**
	 * The receiver is registered when the first outstanding download is added, once its enqueue
	 * has succeeded, and with the application, so a download outlives the activity that started
	 * it. The request allows mobile and Wi-Fi but not roaming, shows a notification on
	 * completion and writes to the given file. Returns the DownloadManager id, or 0 if enqueueing
	 * threw, in which case nothing is added to the list.
	 */
	@Keep public static long downloadFileWithUrl(String url, String filePath) {
		long downloadRequestId = 0;
		synchronized (downloadIds) {
			try {
				downloadRequestId = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
						.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
						.setAllowedOverRoaming(false)
						.setVisibleInDownloadsUi(true)
						.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
						.setDestinationUri(Uri.fromFile(new File(filePath))));
				if (downloadIds.isEmpty()) {
					sActivity.getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				downloadIds.add(downloadRequestId);
			} catch (Exception e) {
				Utils.log("Error: "+ e.getMessage());
			}
		}
		return downloadRequestId;
	}

	private static native void NativeDownloadTaskComplete(long requestId);

	/**
	 * Any keyboard type other than undefined or "no keys" counts as a hardware keyboard.
	 */
	@Keep public static boolean isHardKeyboardConnected() {
		int keyboard = sActivity.getResources().getConfiguration().keyboard;
		return keyboard != Configuration.KEYBOARD_UNDEFINED
			&& keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	// sensors:

	static final private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 32;
	private static PowerManager.WakeLock proximityWakeLock = null;
	private static Sensor proximitySensor = null;
	private static SensorEventListener proximityListener = null;

	static native void NativeOnProximityStateChanged(boolean newStateIsFar);

	/**
	 * Activating registers a proximity listener on the default sensor. On API 21 and later it also
	 * acquires a proximity wake lock. Without a sensor it only logs and returns, which leaves
	 * proximitySensor null so a later deactivate does nothing. Deactivating unregisters the
	 * listener, releases a held lock and clears all three fields.
	 */
	@Keep public static void makeProximitySensorActive(boolean requestIsActive) {
		if (requestIsActive) {
			SensorManager sm = (SensorManager)sActivity.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			proximitySensor = sensor;
			if (proximitySensor == null) {
				Utils.log("proximitySensor = null");
				return;
			}

			proximityListener = new SensorEventListener() {
				public void onAccuracyChanged(Sensor changedSensor, int accuracy) {}
				public void onSensorChanged(SensorEvent event) {
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
						// Passes true exactly when the first sensor value is 0.
						NativeOnProximityStateChanged(event.values[0] == 0);
					}
				}
			};

			sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				PowerManager powerManager = (PowerManager)sActivity.getSystemService(Context.POWER_SERVICE);
				proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
				if (!proximityWakeLock.isHeld()) {
					proximityWakeLock.acquire();
				}
			}
		}
		else {
			if (proximitySensor == null) return;

			SensorManager sm = (SensorManager)sActivity.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(proximityListener, proximitySensor);

			if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
			}

			proximitySensor = null;
			proximityWakeLock = null;
			proximityListener = null;
		}
	}

	static void notifyMultimediaChanged(int type) {
		NativeOnMultimediaContentChanged(type);
	}
}
