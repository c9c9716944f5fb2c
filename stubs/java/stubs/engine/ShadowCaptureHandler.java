/*
 * Part of the native engine's stand-in (see Engine): answers CaptureHandler's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "barcode.lib.core.ui.scan.CaptureHandler", isInAndroidSdk = false)
public class ShadowCaptureHandler {
	private static final String CLS = "CaptureHandler";

	@Implementation
	protected static void NativeOnBarcodeScanned(String text, String format) {
		Engine.record(CLS, "NativeOnBarcodeScanned", text, format);
	}
}
