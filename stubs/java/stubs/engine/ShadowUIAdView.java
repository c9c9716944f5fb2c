/*
 * Part of the native engine's stand-in (see Engine): answers UIAdView's native methods by recording
 * each call.
 */
package stubs.engine;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIAdView", isInAndroidSdk = false)
public class ShadowUIAdView extends ShadowUIView {
	private static final String CLS = "UIAdView";

	@Implementation
	protected void NativeOnAdViewStatusChanged(long nativeView, int status) {
		Engine.record(CLS, "NativeOnAdViewStatusChanged", nativeView, status);
	}
}
