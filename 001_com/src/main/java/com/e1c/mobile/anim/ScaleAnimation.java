/*
 * Scales a view by writing a scale into each frame's transformation matrix, around the view's
 * pivot multiplied by the factor the framework passes to getTransformation. One constructor
 * animates between start and end factors on each axis. The other holds fixed factors with
 * fill-after, starts at once, and can be reset by startTo. currentX and currentY keep the factors
 * last applied. On end, the owning AnimationSet applies the scale before native code is notified
 * once.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class ScaleAnimation extends Animation implements ManagedAnimation {

    IView view;

    /**
     * A shared scratch point, refilled from the view on every frame.
     */
    static PointF pivot = new PointF();

    private float scale = 1;

    long nativeId;

    float currentX;
    float currentY;

    private float startX;
    private float endX;
    private float startY;
    private float endY;

    ScaleAnimation(IView view, float sx, float ex, float sy, float ey) {
        super();
        this.view = view;
        this.startX = sx;
        this.currentX = sx;
        this.endX = ex;
        this.startY = sy;
        this.currentY = sy;
        this.endY = ey;
        setFillBefore(false);
    }

    ScaleAnimation(IView view, float scaleX, float scaleY) {
        super();

        this.view = view;

        setFillAfter(true);
        setInterpolator(AnimationSet.linearInterpolator);

        startTo(scaleX, scaleY);
    }

    @Override
    public void setNativeId(long nativeId) {
        this.nativeId = nativeId;
    }

    @Override
    public long getNativeId() {
        return nativeId;
    }

    void startTo(float scaleX, float scaleY) {
        // Setting start and end equal makes the animation hold one value for its whole run.
        endX = startX = currentX = scaleX;
        endY = startY = currentY = scaleY;
        start();
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        this.scale = scale;

        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float sx = 1;
        float sy = 1;

        view.getPivot(pivot);
        // An axis whose start and end are both 1 stays at 1. Otherwise, startX 1 and endX 2 at
        // time 0.25 give 1.25.
        if (startX != 1 || endX != 1) {
            sx = (startX + (endX - startX) * interpolatedTime);
        }
        if (startY != 1 || endY != 1) {
            sy = (startY + (endY - startY) * interpolatedTime);
        }
        if (pivot.x == 0 && pivot.y == 0) {
            t.getMatrix().setScale(sx, sy);
        } else {
            t.getMatrix().setScale(sx, sy, pivot.x * scale, pivot.y * scale);
        }
        currentX = sx;
        currentY = sy;
    }

    @Override
    public boolean keepsFinalValue() {
        return false;
    }

    @Override
    public void endAnimation(AnimationSet setHost, boolean isEnded) {
        if (nativeId != 0) {
            setHost.applyScale();
            UIView.NativeOnAnimationEnd(nativeId, isEnded);
            nativeId = 0;
        }
    }

    @Override
    public int getKind() {
        return AnimationSet.ANIM_KIND_SCALE;
    }
}
