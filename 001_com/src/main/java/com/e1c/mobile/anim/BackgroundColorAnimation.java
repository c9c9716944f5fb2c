/*
 * Animates a view's background color by interpolating each ARGB channel in a straight line between
 * a start and an end color, and pushes every step to the view. The last color applied stays in
 * currentColor. When the animation finishes, endAnimation makes the owning AnimationSet apply the
 * background color and then reports the end to native code once, under the id given through
 * setNativeId.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BackgroundColorAnimation extends Animation implements ManagedAnimation {

	long nativeId;

    private int startColor;
	int currentColor;
	private int endColor;

	IView view;

	public BackgroundColorAnimation(int startColor, int endColor, IView view) {
		super();
		this.startColor = startColor;
		this.currentColor = startColor;
		this.endColor = endColor;
		this.view = view;
		setFillBefore(false);
	}

	@Override
	public void setNativeId(long nativeId) {
		this.nativeId = nativeId;
	}

	@Override
	public long getNativeId() {
		return nativeId;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Alpha uses an unsigned shift so that an alpha of 0x80 or more stays positive. The other
		// channels are masked to 0 to 255.
		final int sa = startColor >>> 24;
		final int sr = startColor >> 16 & 0xFF;
		final int sg = startColor >> 8 & 0xFF;
		final int sb = startColor & 0xFF;

		final int ea = endColor >>> 24;
		final int er = endColor >> 16 & 0xFF;
		final int eg = endColor >> 8 & 0xFF;
		final int eb = endColor & 0xFF;

		// Each channel is truncated, so black to white at time 0.5 gives 127, not 128.
		currentColor = Color.argb(
				(int) (sa + (ea - sa) * interpolatedTime),
				(int) (sr + (er - sr) * interpolatedTime),
				(int) (sg + (eg - sg) * interpolatedTime),
				(int) (sb + (eb - sb) * interpolatedTime));

		view.setBackgroundColor(currentColor);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return !UIView.keepsBoundsOnColorChange;
	}

	@Override
	public boolean keepsFinalValue() {
		return true;
	}

	@Override
	public void endAnimation(AnimationSet setHost, boolean isEnded) {
		// nativeId is cleared after the call, so a second end call does nothing.
		if (nativeId != 0) {
			setHost.applyBackgroundColor();
			UIView.NativeOnAnimationEnd(nativeId, isEnded);
			nativeId = 0;
		}
	}

	@Override
	public int getKind() {
		return AnimationSet.ANIM_KIND_BACKGROUND_COLOR;
	}
}
