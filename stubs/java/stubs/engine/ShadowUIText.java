/*
 * Part of the native engine's stand-in (see Engine): answers UIText's native methods by recording
 * each call.
 */
package stubs.engine;

import com.e1c.mobile.GraphicsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText", isInAndroidSdk = false)
public class ShadowUIText extends ShadowUIView {
	private static final String CLS = "UIText";

	@Implementation
	protected static void NativeOnDraw(long nativeView, GraphicsImpl gfx, int width, int height) {
		Engine.record(CLS, "NativeOnDraw", nativeView, gfx, width, height);
	}
}
