/*
 * Part of the native engine's stand-in (see Engine): answers Utils's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.Utils", isInAndroidSdk = false)
public class ShadowUtils {
	private static final String CLS = "Utils";

	@Implementation
	protected static String NativeLoadString(String key) {
		Engine.record(CLS, "NativeLoadString", key);
		return key;
	}

	@Implementation
	protected static String NativeLoadStringWithParam(String key, String param) {
		Engine.record(CLS, "NativeLoadStringWithParam", key, param);
		return key + " " + param;
	}
}
