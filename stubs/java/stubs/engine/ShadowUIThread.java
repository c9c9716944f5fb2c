/*
 * Part of the native engine's stand-in (see Engine): answers UIThread's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIThread", isInAndroidSdk = false)
public class ShadowUIThread {
	private static final String CLS = "UIThread";

	@Implementation
	protected static void NativeHourglassSync() {
		Engine.record(CLS, "NativeHourglassSync");
	}

	@Implementation
	protected static void workItemCallback(long handle) {
		Engine.record(CLS, "workItemCallback", handle);
	}

	@Implementation
	protected static void timerCallback(long handle) {
		Engine.record(CLS, "timerCallback", handle);
	}

	@Implementation
	protected static void PerformOnSystemThread(long handle) {
		Engine.record(CLS, "PerformOnSystemThread", handle);
	}
}
