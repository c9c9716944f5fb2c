/*
 * Plays a looping sequence of bitmaps on a UIView, holding each bitmap for its own duration. The
 * constructor turns the per-frame durations into running end times, sets their total as the
 * duration, repeats forever with a linear interpolator, and starts at once. applyTransformation
 * maps the elapsed time to a frame index and swaps the image only when the index changes. The
 * animation keeps no native id and does nothing when ended.
 */
package com.e1c.mobile.anim;

import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.e1c.mobile.UIView;

class FrameAnimation extends Animation implements ManagedAnimation {

    int currentFrame;
    Bitmap[] frames;
    int[] frameEnds;

    UIView view;

    FrameAnimation(UIView view, Bitmap[] frames, int[] frameEnds) {
        super();
        this.view = view;
        this.frames = frames;
        this.frameEnds = frameEnds;
        setFillAfter(false);
        setStartOffset(0);
        setRepeatCount(Animation.INFINITE);
        setRepeatMode(Animation.RESTART);
        setInterpolator(AnimationSet.linearInterpolator);
        int duration = 0;
        // This rewrites the caller's array in place: durations 100, 200 and 50 become 100, 300 and
        // 350, with a total of 350.
        for (int i = 0; i < frameEnds.length; i++) {
            duration += frameEnds[i];
            frameEnds[i] = duration;
        }
        setDuration(duration);
        start();
    }

    @Override
    public void setNativeId(long nativeId) { }

    @Override
    public long getNativeId() {
        return 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int k = 0;
        int duration = (int)(getDuration() * interpolatedTime);
        // The first end time at or above the elapsed time picks the frame. Elapsed 150 gives frame
        // 1, and exactly 100 gives frame 0.
        while (k < frameEnds.length && frameEnds[k] < duration) {
            ++k;
        }
        if (k != currentFrame) {
            view.setContentImage(frames[k]);
            currentFrame = k;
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
    public void endAnimation(AnimationSet setHost, boolean isEnded) { }

    @Override
    public int getKind() {
        return 128;
    }
}
