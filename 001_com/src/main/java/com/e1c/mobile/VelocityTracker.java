/*
 * Estimates fling velocity per axis from timestamped scroll distances. addMovement accumulates
 * distance, and on each new timestamp halves both the stored distance and the elapsed window so
 * older movement fades. A change of direction restarts that axis. The compute methods turn
 * distance over the window into a clamped velocity, and return zero when it is not above the
 * platform's minimum fling speed.
 */
package com.e1c.mobile;

import android.view.ViewConfiguration;

class VelocityTracker {

    long xStartTime;
    long yStartTime;
    long lastTime;
    float xVelocity;
    float yVelocity;
    boolean tracking;
    int minFlingVelocity;
    int maxFlingVelocity;

	VelocityTracker(ViewConfiguration config) {
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

    void reset(long nowTime) {
        this.lastTime = nowTime;
        this.xStartTime = nowTime;
        this.yStartTime = nowTime;
        this.xVelocity = 0;
        this.yVelocity = 0;
        this.tracking = true;
    }

    void stop() {
        this.tracking = false;
    }

	/**
	 * The first movement after stop, or after construction since tracking starts false, resets the
	 * state. For example, a start of 0, a last time of 100 and 40 accumulated become a start of 50
	 * and 20 accumulated.
	 */
	void addMovement(long nowTime, float distanceX, float distanceY) {
        if (!this.tracking) {
            reset(nowTime);
        } else if (nowTime != this.lastTime) {
            this.xStartTime = (this.lastTime + this.xStartTime) / 2;
            this.xVelocity = this.xVelocity / 2;
            this.yStartTime = (this.lastTime + this.yStartTime) / 2;
            this.yVelocity = this.yVelocity / 2;
        }
        if ((this.xVelocity < 0 && distanceX > 0) || (this.xVelocity > 0 && distanceX < 0)) {
            this.xVelocity = distanceX;
            this.xStartTime = this.lastTime;
        } else {
            this.xVelocity = this.xVelocity + distanceX;
        }
        if ((this.yVelocity < 0 && distanceY > 0) || (this.yVelocity > 0 && distanceY < 0)) {
            this.yVelocity = distanceY;
            this.yStartTime = this.lastTime;
        } else {
            this.yVelocity = this.yVelocity + distanceY;
        }
        this.lastTime = nowTime;
    }

	float computeXVelocity() {
        long dT = this.lastTime - this.xStartTime;
        // For example, 20 px over a 50 ms window gives 800. A zero window yields positive
        // maxFlingVelocity. The result is then clamped to ±max and zeroed if not above min.
        float vX = (dT > 0) ? this.xVelocity * 2000 / dT : this.maxFlingVelocity;
        if (Math.abs(vX) > this.maxFlingVelocity) {
            vX = vX > 0 ? this.maxFlingVelocity : -this.maxFlingVelocity;
        }
		return Math.abs(vX) > this.minFlingVelocity ? vX : 0;
	}

	float computeYVelocity() {
        long dT = this.lastTime - this.yStartTime;
        float vY = (dT > 0) ? this.yVelocity * 2000 / dT : this.maxFlingVelocity;
        if (Math.abs(vY) > this.maxFlingVelocity) {
            vY = vY > 0 ? this.maxFlingVelocity : -this.maxFlingVelocity;
        }
        return Math.abs(vY) > this.minFlingVelocity ? vY : 0;
	}
}
