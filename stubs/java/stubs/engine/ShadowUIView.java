/*
 * Part of the native engine's stand-in (see Engine): answers UIView's native methods by recording
 * each call.
 */
package stubs.engine;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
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
	protected static boolean setDrawn(View layout) {
		Engine.record(CLS, "setDrawn", layout);
		return false;
	}

	@Implementation
	protected static void clearInvalidateRequiredFlag(ViewGroup layout) {
		Engine.record(CLS, "clearInvalidateRequiredFlag", layout);
	}

	@Implementation
	protected static boolean isInvalidateRequired(ViewGroup layout) {
		Engine.record(CLS, "isInvalidateRequired", layout);
		return false;
	}

	@Implementation
	protected static boolean optimizedInvalidate(ViewGroup layout) {
		Engine.record(CLS, "optimizedInvalidate", layout);
		return false;
	}

	@Implementation
	protected static void initAnimation(Animation animation, View view, int width, int height) {
		Engine.record(CLS, "initAnimation", animation, view, width, height);
	}

	@Implementation
	protected static void invalidateRegion(ViewGroup layout, Animation animation, int w, int h, RectF dirty, Transformation transformation) {
		Engine.record(CLS, "invalidateRegion", layout, animation, w, h, dirty, transformation);
	}

	@Implementation
	protected static void NativeActionItemClicked(long nativeView, int id) {
		Engine.record(CLS, "NativeActionItemClicked", nativeView, id);
	}
}
