/*
 * Part of the native engine's stand-in (see Engine): answers AdvertisingManagerImpl's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.AdvertisingManagerImpl", isInAndroidSdk = false)
public class ShadowAdvertisingManagerImpl {
	private static final String CLS = "AdvertisingManagerImpl";

	@Implementation
	protected void NativeOnAdUnitChangedStatus(long handle, String bannerId, int status) {
		Engine.record(CLS, "NativeOnAdUnitChangedStatus", handle, bannerId, status);
	}

	@Implementation
	protected void NativeOnAdUnitClosed(long handle, String bannerId, int amount, String type) {
		Engine.record(CLS, "NativeOnAdUnitClosed", handle, bannerId, amount, type);
	}
}
