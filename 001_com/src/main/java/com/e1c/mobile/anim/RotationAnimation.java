/*
 * Rotates a view by writing a rotation into each frame's transformation matrix, around the view's
 * pivot scaled by the factor the framework passes in. One constructor animates between two angles.
 * The other holds a fixed angle with fill-after and starts at once, and startTo can later reset it
 * to a new angle. currentAngle keeps the last angle applied. On end, the owning AnimationSet
 * applies the rotation before native code is told once.
 */
package com.e1c.mobile.anim;

import android.graphics.PointF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

class RotationAnimation extends Animation implements ManagedAnimation {

    IView view;

    /**
     * Shared by all instances and refilled from the view before each use, so it holds no state
     * between calls.
     */
    static PointF pivot = new PointF();

    private float scale = 1;

    long nativeId;

    float currentAngle;

    private float startAngle;
    private float endAngle;

    RotationAnimation(IView view, float startAngle, float endAngle) {
        super();
        this.view = view;
        this.startAngle = startAngle;
        this.currentAngle = startAngle;
        this.endAngle = endAngle;
        setFillBefore(false);
    }

    RotationAnimation(IView view, float angle) {
        super();

        this.view = view;

        setFillAfter(true);
        setInterpolator(AnimationSet.linearInterpolator);

        startTo(angle);
    }

    @Override
    public void setNativeId(long nativeId) {
        this.nativeId = nativeId;
    }

    @Override
    public long getNativeId() {
        return nativeId;
    }

    void startTo(float angle) {
        endAngle = startAngle = currentAngle = angle;
        start();
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        this.scale = scale;

        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float angle = startAngle + (endAngle - startAngle) * interpolatedTime;

        view.getPivot(pivot);
        // A zero pivot uses the plain rotation, which matches rotating about the origin.
        if (pivot.x == 0 && pivot.y == 0) {
            t.getMatrix().setRotate(angle);
        } else {
            t.getMatrix().setRotate(angle, pivot.x * scale, pivot.y * scale);
        }
        currentAngle = angle;
    }

    @Override
    public boolean keepsFinalValue() {
        return false;
    }

    @Override
    public void endAnimation(AnimationSet setHost, boolean isEnded) {
        if (nativeId != 0) {
            setHost.applyRotation();
            UIView.NativeOnAnimationEnd(nativeId, isEnded);
            nativeId = 0;
        }
    }

    @Override
    public int getKind() {
        return AnimationSet.ANIM_KIND_ROTATE;
    }
}
