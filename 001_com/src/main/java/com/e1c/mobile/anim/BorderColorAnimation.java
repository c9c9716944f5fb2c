/*
 * Animates a view's border color channel by channel, blending start and end ARGB values by the
 * interpolated time and passing each result to setBorderColor. currentColor records the latest
 * blend. At the end, the owning AnimationSet applies the border color, and native code is notified
 * a single time through the id stored by setNativeId.
 */
package com.e1c.mobile.anim;

import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BorderColorAnimation extends Animation implements ManagedAnimation {

	long nativeId;

    private int startColor;
	int currentColor;
	private int endColor;

    IView view;

	public BorderColorAnimation(int startColor, int endColor, IView view) {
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
		// The unsigned shift keeps a high alpha from turning negative. Masking limits red, green
		// and blue to 0 to 255.
		final int sa = startColor >>> 24;
		final int sr = startColor >> 16 & 0xFF;
		final int sg = startColor >> 8 & 0xFF;
		final int sb = startColor & 0xFF;

		final int ea = endColor >>> 24;
		final int er = endColor >> 16 & 0xFF;
		final int eg = endColor >> 8 & 0xFF;
		final int eb = endColor & 0xFF;

		// The cast truncates, so with red going from 0 to 255 at time 0.5 the result is 127.
		currentColor = Color.argb(
				(int) (sa + (ea - sa) * interpolatedTime),
				(int) (sr + (er - sr) * interpolatedTime),
				(int) (sg + (eg - sg) * interpolatedTime),
				(int) (sb + (eb - sb) * interpolatedTime));

		view.setBorderColor(currentColor);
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
		// A zero id skips both calls. Resetting the id afterwards keeps native code from being
		// told twice.
		if (nativeId != 0) {
			setHost.applyBorderColor();
			UIView.NativeOnAnimationEnd(nativeId, isEnded);
			nativeId = 0;
		}
	}

	@Override
	public int getKind() {
		return AnimationSet.ANIM_KIND_BORDER_COLOR;
	}
}
