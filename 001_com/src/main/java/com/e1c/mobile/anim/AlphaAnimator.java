/*
 * Changes a view's alpha linearly from a start to an end value as a child of AnimationSet,
 * exposing currentAlpha so a new animation can continue from it. The two-argument constructor
 * makes a one-off animation. The one-argument form makes a persistent holder whose start equals
 * its end, and restartFrom updates it. endAnimation reports to native code only once per handle,
 * then restores the set's alpha.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class AlphaAnimator extends Animation implements ManagedAnimation {

	long nativeHandle;
	float currentAlpha;
	private float startAlpha;
	private float endAlpha;

	AlphaAnimator(float start, float end) {
		startAlpha = start;
		currentAlpha = start;
		endAlpha = end;
		// Nothing is applied before a start offset runs out, so the view keeps its alpha until
		// then.
		setFillBefore(false);
	}
	
	AlphaAnimator(float alpha) {
		// The persistent holder keeps its constant value after finishing, so the alpha stays on
		// screen.
		setFillAfter(true);
		setInterpolator(AnimationSet.linearInterpolator);
		restartFrom(alpha);
	}

	@Override
	public void setNativeId(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}

	public long getNativeId() {
		return nativeHandle;
	}

	/**
	 * Start and end are equal, so the animation holds a constant alpha from now on.
	 */
	void restartFrom(float start) {
		endAlpha = start;
		startAlpha = start;
		currentAlpha = start;
		start();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: start 0.2, end 1.0, interpolated time 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
		currentAlpha = startAlpha + ((endAlpha - startAlpha) * interpolatedTime);
		t.setAlpha(currentAlpha);
	}
	
	@Override
	public void endAnimation(AnimationSet animSet,boolean endValue) {
		// A zero handle means there is nothing to report, as with persistent holders. Clearing the
		// handle prevents a second report.
		if(nativeHandle != 0) {
			animSet.applyAlpha();
			UIView.NativeOnAnimationEnd(nativeHandle, endValue);
			nativeHandle = 0;
		}
	}


	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean willChangeBounds() {
		return false;
	}

	@Override
	public boolean keepsFinalValue() {
		return true;
	}

	@Override
	public int getKind() {
		return AnimationSet.ANIM_KIND_ALPHA;
	}

}
