/*
 * Part of the native engine's stand-in (see Engine): answers LocationTools's native methods by recording
 * each call.
 */
package stubs.engine;

import android.location.Location;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Records each of LocationTools's native calls, keeping the Location and geofence objects as
 * given, and keeps no other state.
 */
@Implements(className = "com.e1c.mobile.LocationTools", isInAndroidSdk = false)
public class ShadowLocationTools {
	private static final String CLS = "LocationTools";

	@Implementation
	protected static void NativeOnLocationChanged(long handle, long nativeListener, Location location) {
		Engine.record(CLS, "NativeOnLocationChanged", handle, nativeListener, location);
	}

	@Implementation
	protected static void NativeOnProviderStatusChanged(long handle, String provider, boolean enabled) {
		Engine.record(CLS, "NativeOnProviderStatusChanged", handle, provider, enabled);
	}

	@Implementation
	protected static void NativeOnOperationFinished(long handle, boolean successful, int operation) {
		Engine.record(CLS, "NativeOnOperationFinished", handle, successful, operation);
	}

	@Implementation
	protected static void NativeOnGeofenceBorderCrossed(long handle, @ClassName("com.e1c.mobile.LocationTools$SimpleGeofence") Object region, int enter, String base) {
		Engine.record(CLS, "NativeOnGeofenceBorderCrossed", handle, region, enter, base);
	}
}
