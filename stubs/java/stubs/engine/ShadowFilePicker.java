/*
 * Part of the native engine's stand-in (see Engine): answers FilePicker's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.FilePicker", isInAndroidSdk = false)
public class ShadowFilePicker {
	private static final String CLS = "FilePicker";

	@Implementation
	protected static void NativeOnFilesPicked(int requestCode, String[] uris) {
		Engine.record(CLS, "NativeOnFilesPicked", requestCode, uris);
	}
}
