/*
 * Part of the native engine's stand-in (see Engine): answers Clipboard's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Clipboard", isInAndroidSdk = false)
public class ShadowClipboard {
	private static final String CLS = "Clipboard";

	@Implementation
	protected static void NativeOnClipboardChange() {
		Engine.record(CLS, "NativeOnClipboardChange");
	}
}
