/*
 * The ViewGroup under every native view. Besides the group itself it keeps the view's animated
 * bounds: an offset and scale applied to the children when they are drawn, which the engine sets
 * through doSync and which, when started, eases back to none.
 */
package com.e1c.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.ViewGroup;

public abstract class BaseView extends ViewGroup {
	/** How long animated bounds take to ease back, in milliseconds. */
	static final long ANIMATED_BOUNDS_DURATION = 300;

	float boundsDx;
	float boundsDy;
	float boundsScaleX = 1f;
	float boundsScaleY = 1f;
	/** Share of the animated bounds still applied: 1 when set, down to 0 once eased back. */
	float boundsFraction;
	ValueAnimator boundsAnimator;

	public BaseView(Context context) {
		super(context);
	}

	/** Redraws the view after a change of its values. */
	void refresh() {
		invalidate();
	}

	/**
	 * Draws the children offset by (dx, dy) and scaled by (scaleX, scaleY) from the view's
	 * top-left corner. With start, that offset and scale then ease back to none.
	 */
	void setAnimatedBounds(boolean start, float dx, float dy, float scaleX, float scaleY) {
		if (boundsAnimator != null)
			boundsAnimator.cancel();
		boundsDx = dx;
		boundsDy = dy;
		boundsScaleX = scaleX;
		boundsScaleY = scaleY;
		boundsFraction = 1f;
		if (start) {
			boundsAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(ANIMATED_BOUNDS_DURATION);
			boundsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					boundsFraction = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			boundsAnimator.start();
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		float f = boundsFraction;
		if (f == 0f) {
			super.dispatchDraw(canvas);
			return;
		}
		int saved = canvas.save();
		canvas.translate(boundsDx * f, boundsDy * f);
		canvas.scale(1f + (boundsScaleX - 1f) * f, 1f + (boundsScaleY - 1f) * f);
		super.dispatchDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
