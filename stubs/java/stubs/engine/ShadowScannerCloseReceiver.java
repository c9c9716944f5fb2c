/*
 * Part of the native engine's stand-in (see Engine): answers ScannerCloseReceiver's native methods by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.shadows.ShadowBroadcastReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.zxing.client.android.ScannerCloseReceiver", isInAndroidSdk = false)
public class ShadowScannerCloseReceiver extends ShadowBroadcastReceiver {
	private static final String CLS = "ScannerCloseReceiver";

	@Implementation
	protected static void NativeOnScannerClosed() {
		Engine.record(CLS, "NativeOnScannerClosed");
	}
}
