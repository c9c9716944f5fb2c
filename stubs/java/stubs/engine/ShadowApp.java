/*
 * Part of the native engine's stand-in (see Engine): answers App's native methods by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.shadows.ShadowActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.App", isInAndroidSdk = false)
public class ShadowApp extends ShadowActivity {
	private static final String CLS = "App";

	@Implementation
	protected static void NativeAppInit(String cmdLine) {
		Engine.record(CLS, "NativeAppInit", cmdLine);
		Engine.showFirstScreen();
	}

	@Implementation
	protected static void NativeApplicationDestroy() {
		Engine.record(CLS, "NativeApplicationDestroy");
	}

	@Implementation
	protected static void NativeApplicationStateChanged(boolean foreground) {
		Engine.record(CLS, "NativeApplicationStateChanged", foreground);
	}

	@Implementation
	protected static void NativeOnMultimediaContentChanged(int type) {
		Engine.record(CLS, "NativeOnMultimediaContentChanged", type);
	}

	@Implementation
	protected static void NativeOnBack() {
		Engine.record(CLS, "NativeOnBack");
	}

	@Implementation
	protected static void NativeOnKeyEvent(int action, int keyValue, int metaState, int unicodeValue) {
		Engine.record(CLS, "NativeOnKeyEvent", action, keyValue, metaState, unicodeValue);
	}

	@Implementation
	protected static void NativeOnDesktopVisibleAreaChanged(int x, int y, int flags) {
		Engine.record(CLS, "NativeOnDesktopVisibleAreaChanged", x, y, flags);
		Engine.fillArea(x, y);
	}

	@Implementation
	protected static void NativeOnLowMemory() {
		Engine.record(CLS, "NativeOnLowMemory");
	}

	@Implementation
	protected static void NativeSetProcessResult(long requestId, int resultCode) {
		Engine.record(CLS, "NativeSetProcessResult", requestId, resultCode);
	}

	@Implementation
	protected static void NativeOnLocaleChanged() {
		Engine.record(CLS, "NativeOnLocaleChanged");
	}

	@Implementation
	protected static void NativeAppTerm() {
		Engine.record(CLS, "NativeAppTerm");
	}

	@Implementation
	protected static boolean NativeLoadLibs() {
		Engine.record(CLS, "NativeLoadLibs");
		return Engine.loadLibs;
	}

	@Implementation
	protected static void NativeUnLoadLibs() {
		Engine.record(CLS, "NativeUnLoadLibs");
	}

	@Implementation
	protected static void NativeOnOrientationChanged(int orientation) {
		Engine.record(CLS, "NativeOnOrientationChanged", orientation);
	}

	@Implementation
	protected static void NativeOnPermission(long requestId, boolean granted) {
		Engine.record(CLS, "NativeOnPermission", requestId, granted);
	}

	@Implementation
	protected static void NativeDownloadTaskComplete(long requestId) {
		Engine.record(CLS, "NativeDownloadTaskComplete", requestId);
	}

	@Implementation
	protected static void NativeOnProximityStateChanged(boolean newStateIsFar) {
		Engine.record(CLS, "NativeOnProximityStateChanged", newStateIsFar);
	}
}
