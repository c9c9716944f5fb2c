/*
 * Moves a view in a straight line from a start point to an end point. Both coordinates are
 * computed from the interpolated time and passed to setPosition, with the latest values kept in
 * currentX and currentY. The constructor takes both x values before both y values. On end, the
 * owning AnimationSet applies the position, and native code is told once.
 */
package com.e1c.mobile.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class PositionAnimation extends Animation implements ManagedAnimation {

	long nativeId;

	private float startX;
	private float startY;
	private float endX;
	private float endY;

	float currentX;
	float currentY;

    IView view;

	public PositionAnimation(float sx, float ex, float sy, float ey, IView view) {
		super();
		startX = sx;
		currentX = sx;
		startY = sy;
		currentY = sy;
		endX = ex;
		endY = ey;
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
		// Going from 0 to 100, time 0.3 gives 30.
		currentX = startX + (endX - startX) * interpolatedTime;
		currentY = startY + (endY - startY) * interpolatedTime;
		view.setPosition(currentX, currentY);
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
		if (nativeId != 0) {
			setHost.applyPosition();
			UIView.NativeOnAnimationEnd(nativeId, isEnded);
			nativeId = 0;
		}
	}

	@Override
	public int getKind() {
		return AnimationSet.ANIM_KIND_POSITION;
	}
}
