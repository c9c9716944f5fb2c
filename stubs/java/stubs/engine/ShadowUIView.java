/*
 * Part of the native engine's stand-in (see Engine): answers UIView's native methods by recording
 * each call.
 */
package stubs.engine;

import org.robolectric.shadows.ShadowViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIView", isInAndroidSdk = false)
public class ShadowUIView extends ShadowViewGroup {
	private static final String CLS = "UIView";

	@Implementation
	protected static void NativeOnTouchEvent(long view, int type, long millis, int pointerId, int points, int[] ids, float[] x, float[] y, boolean isKeyEvent) {
		Engine.record(CLS, "NativeOnTouchEvent", view, type, millis, pointerId, points, ids, x, y, isKeyEvent);
	}

	@Implementation
	protected static void NativeOnAnimationEnd(long view, boolean appear) {
		Engine.record(CLS, "NativeOnAnimationEnd", view, appear);
	}

	@Implementation
	protected static void NativeActionItemClicked(long nativeView, int id) {
		Engine.record(CLS, "NativeActionItemClicked", nativeView, id);
	}
}
