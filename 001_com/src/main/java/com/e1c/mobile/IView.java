/*
 * A Java view that mirrors a native view: the engine creates it with a handle, pushes its
 * properties through doSync and its children through doSyncChildren, and AnimationSet reads and
 * writes its animated values through these members. UIView and UIWeb implement it.
 */
package com.e1c.mobile;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Animation;

import androidx.annotation.Keep;

public interface IView {
	@Keep long getNativeView();

	@Keep void setVisible(boolean visible);

	@Keep void removeFromParent();

	@Keep void detachNative();

	@Keep boolean isEnabledRecursive();

	int getBackgroundColor();

	void setBackgroundColor(int color);

	int getBorderColor();

	void setBorderColor(int color);

	/** Places the view in its parent from its stored bounds and centre position. */
	void applyLayout();

	void setBounds(float scrollX, float scrollY, float width, float height);

	void setPosition(float x, float y);

	@Keep void getBounds(RectF rect);

	@Keep void getPosition(PointF point);

	void getPivot(PointF point);

	Animation getAnimation();

	@Keep void doSyncChildren(IView[] children);

	@Keep void doSync(boolean syncInteractive, boolean interactive, boolean syncEnabled, boolean enabled,
		boolean syncBorderColor, int borderColor, int borderWidth, boolean syncCornerRadius, float cornerRadius,
		boolean syncBackgroundColor, int backgroundColor, boolean syncBounds,
		float left, float top, float right, float bottom, boolean syncPosition, float x, float y,
		boolean syncRotation, float rotation, boolean syncScale, float scaleX, float scaleY,
		boolean syncAlpha, float alpha, boolean syncAnimatedBounds, boolean startAnimation,
		float dx, float dy, float scaleX2, float scaleY2,
		boolean syncImage, Object image, int[] frameNumbers,
		boolean syncTintColor, int tintColor,
		int srcLeft, int srcTop, int srcRight, int srcBottom,
		boolean syncPadding, int padLeft, int padTop, int padRight, int padBottom,
		boolean syncNativeFlags, int nativeFlags,
		boolean syncClipToBounds, boolean clipToBounds,
		boolean syncShadowRadius, float shadowRadius, int shadowColor,
		boolean syncClipChildren, boolean clipChildren);

	@Keep void traceViews(int level);
}
