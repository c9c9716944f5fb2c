/*
 * Animates a view's four edges from start bounds to end bounds, calling setBounds with the
 * interpolated rectangle on every frame. Edges whose start and end are equal are never recomputed
 * and keep their start value. The fields left, top, right and bottom always hold the latest
 * bounds. When the animation ends, the owning AnimationSet applies the bounds, and native code is
 * notified once under the id from setNativeId.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class BoundsAnimation extends Animation implements ManagedAnimation {

	long nativeId;

    private float startLeft;
	private float startTop;
	private float startRight;
	private float startBottom;
	private float endLeft;
	private float endTop;
	private float endRight;
	private float endBottom;

	float left;
	float top;
	float right;
	float bottom;

    IView view;

	public BoundsAnimation(float sl, float st, float sr, float sb,
                           float el, float et, float er, float eb,
                           IView view) {
		super();
        this.startLeft = sl;
		this.left = sl;
        this.startTop = st;
		this.top = st;
        this.startRight = sr;
		this.right = sr;
        this.startBottom = sb;
		this.bottom = sb;
        this.endLeft = el;
        this.endTop = et;
        this.endRight = er;
        this.endBottom = eb;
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

	/**
	 * Any fillAfter request is ignored, so the flag stays at the framework default.
	 */
	@Override
	public void setFillAfter(boolean fillAfter) {}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (startLeft != endLeft) {
			// With startLeft 10, endLeft 30 and time 0.25, left becomes 15.
			left = startLeft + (endLeft - startLeft) * interpolatedTime;
		}
		if (startTop != endTop) {
			top = startTop + (endTop - startTop) * interpolatedTime;
		}
		if (startRight != endRight) {
			right = startRight + (endRight - startRight) * interpolatedTime;
		}
		if (startBottom != endBottom) {
			bottom = startBottom + (endBottom - startBottom) * interpolatedTime;
		}

		view.setBounds(left, top, right, bottom);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		return false;
	}

	@Override
	public boolean keepsFinalValue() {
		return false;
	}

	@Override
	public void endAnimation(AnimationSet setHost, boolean isEnded) {
		// nativeId is reset to zero after notifying, so repeated end calls do nothing.
		if (nativeId != 0) {
			setHost.applyBounds();
			UIView.NativeOnAnimationEnd(nativeId, isEnded);
			nativeId = 0;
		}
	}

	@Override
	public int getKind() {
		return AnimationSet.ANIM_KIND_BOUNDS;
	}
}
