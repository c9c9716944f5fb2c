/*
 * Part of the native engine's stand-in (see Engine): answers UIWeb's native methods by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.shadows.ShadowWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIWeb", isInAndroidSdk = false)
public class ShadowUIWeb extends ShadowWebView {
	private static final String CLS = "UIWeb";

	@Implementation
	protected static void NativeOnLoadStarting(long nv, String url) {
		Engine.record(CLS, "NativeOnLoadStarting", nv, url);
	}

	@Implementation
	protected static void NativeOnLoadComplete(long nv, String url) {
		Engine.record(CLS, "NativeOnLoadComplete", nv, url);
	}

	@Implementation
	protected static void NativeOnFocusChanged(long nv, boolean v) {
		Engine.record(CLS, "NativeOnFocusChanged", nv, v);
	}

	@Implementation
	protected static void NativeOnJSResult(long nv, String result) {
		Engine.record(CLS, "NativeOnJSResult", nv, result);
	}
}
