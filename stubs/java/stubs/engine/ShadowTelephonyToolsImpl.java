/*
 * Part of the native engine's stand-in (see Engine): answers TelephonyToolsImpl's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.TelephonyToolsImpl", isInAndroidSdk = false)
public class ShadowTelephonyToolsImpl {
	private static final String CLS = "TelephonyToolsImpl";

	@Implementation
	protected static void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int type) {
		Engine.record(CLS, "NativePhoneStateChanged", nativeHandle, number, time, state, type);
	}

	@Implementation
	protected static void NativeOnSmsReceive(long nativeHandle, String number, String text, long time) {
		Engine.record(CLS, "NativeOnSmsReceive", nativeHandle, number, text, time);
	}
}
