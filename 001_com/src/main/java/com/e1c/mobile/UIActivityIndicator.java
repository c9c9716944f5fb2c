/*
 * Draws a twelve-stroke radial activity indicator for a natively owned view. It either spins with
 * fading trails or, when not animating, acts as a progress gauge that shows the strokes up to the
 * current fraction. Native code pushes settings through doAISync or syncHourglassAI, and
 * setAnimating starts or stops a main-looper timer that calls run every 50 ms. run fades the
 * strokes, lights the next one, advances and slows the rotation, then requests a redraw. onDraw
 * paints the strokes and clears dirty, so run advances only after a frame has been drawn.
 */
package com.e1c.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

class UIActivityIndicator extends UIView implements Runnable {
	boolean	spinning;
	float	angleOffset; // радианы
	float	angularSpeed;
	/**
	 * One alpha value (0..255) per stroke, with the twelve strokes 30 degrees apart; stroke 0
	 * starts fully opaque.
	 */
	int[]	segmentAlphas = new int[12];
	int		currentSegment;
	Handler	handler;
	boolean	dirty;

	/**
	 * When set, the starting angle offset is pi instead of 0, so the first stroke points down
	 * rather than up.
	 */
	boolean reversed;
	int		color;
	float	strokeWidth;
	/**
	 * Defaults to 1 so the ratio progress / progressMax is defined before the first sync.
	 */
	float	progressMax = 1;
	float	progress;

	@Keep
	public static IView create(long nativePointer) {
		return new UIActivityIndicator(nativePointer);
	}

	@Keep
	public UIActivityIndicator(long nativePointer) {
		super.nativeView = nativePointer;
		segmentAlphas[0] = 0xFF;
	}

	/**
	 * Starting removes any pending callback before posting one, so only one timer chain runs. It
	 * resets the rotation to 0 (or pi when reversed) at pi/30 per tick and sets dirty so the first
	 * tick waits for a draw. Stopping drops the handler, which ends the run loop, and zeroes every
	 * stroke alpha.
	 */
	public void setAnimating(boolean value) {
		spinning = value;
		if (spinning) {
			if (handler == null)
				handler = new Handler(Looper.getMainLooper());
			else
				handler.removeCallbacks(this);
			handler.postDelayed(this, 50);
			currentSegment = 0;
			angleOffset = reversed ? (float)Math.PI : 0;
			angularSpeed = (float)Math.PI / 30;
			dirty = true;
		}
		else {
			if (handler != null) {
				handler.removeCallbacks(this);
				handler = null;
			}
			angleOffset	= reversed ? (float)Math.PI : 0.f;
			angularSpeed = 0;
			for (int i = 0; i < segmentAlphas.length; i ++)
				segmentAlphas[i] = 0;
		}
	}

	@Keep
	public void doAISync(		
				 boolean updateStrokeWidth, float	strokeWidth
				,boolean updateProgress, float		progress, float progressMax
				,boolean updateAnimating, boolean	animating
				,boolean updateReversed, boolean	reversed
				,boolean updateColor, int color
		
			) {
		if (segmentPaint == null) {
			segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			segmentPaint.setStyle(Paint.Style.STROKE);
			segmentPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		if (updateStrokeWidth)
			this.strokeWidth = strokeWidth;
		
		if (updateColor)
			this.color = color;
		
		if (updateReversed)
			this.reversed = reversed;
		
		if (updateAnimating)
			setAnimating(animating);
		
		// When not spinning, the stroke at index (int)(11 * progress / progressMax) gets full
		// alpha, e.g. progress 0.5 of 1 gives index 5; lower strokes keep the alpha earlier
		// updates gave them. While spinning, only zero progress relights stroke 0.
		if (updateProgress) {
			this.progress = progress;
			this.progressMax = progressMax;
			if (!spinning) {
				segmentAlphas[(int)(11 * progress / progressMax)] = 0xFF;
			}
			else if (progress <= 0)
				segmentAlphas[0] = 0xFF;
		}
		
		invalidate();
		
	}

	
	@Keep
	public void syncHourglassAI(boolean updateAnimating, boolean animating) {
		if (updateAnimating)
			setAnimating(animating);
		
		invalidate();
	}
	@Override 
	public void removeFromParent() {
		super.removeFromParent();
		setAnimating(false); // для прекращения обработки таймера, иначе бесконечное прерывание таймера
	}
	
	// Runnable
	@Override
	public void run() {
		// Each tick fades every stroke by 20, clamped at 0, so a fully lit stroke vanishes after
		// 13 ticks (255 / 20 = 12.75). Speed starts at pi/30 = 24 * pi/720 and drops by pi/720 per
		// tick, so rotation stops after 24 ticks (1.2 s) while the trail keeps cycling.
		if (!dirty) {
			for (int i = 0; i < segmentAlphas.length; i ++)
				segmentAlphas[i] = Math.max(0, segmentAlphas[i] - 20);
			segmentAlphas[currentSegment] = 0xFF;
			
			currentSegment ++;
			if (currentSegment == segmentAlphas.length) currentSegment = 0;
			
			angleOffset += angularSpeed;
			angularSpeed = Math.max(0, angularSpeed - (float)Math.PI / 720);
			
			postInvalidate();
		}
		// Re-posting only while the handler exists lets setAnimating(false) end the loop by
		// nulling it.
		if (handler != null) {
			handler.postDelayed(this, 50);
		}
	}

	static Paint segmentPaint;
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Each stroke runs from a quarter to a half of the shorter side minus the stroke width,
		// e.g. 100x100 with stroke 4 gives inner 24 and outer 48.
		float rInner = (Math.min(width, height) - strokeWidth) / 4; // от центра до очередного штриха r, облегчение 
		float rOuter = (Math.min(width, height) - strokeWidth) / 2; // от центра до очередного штриха R
		float cx = width / 2;	// координаты центра
		float cy = height / 2;

		// When not spinning, strokes 0..shiftSegment are drawn, so progress 0.5 of 1 draws six
		// strokes (indices 0..5).
		int shiftSegment = spinning ? 0 : (int)(11 * progress / progressMax);
		int visigleSegments = spinning ? 12 : shiftSegment + 1;
		
		segmentPaint.setStrokeWidth(strokeWidth);
		for (int i = 0; i < visigleSegments; i++) {
			// угол для i отрезка
			double a = angleOffset + (float)i * ((float)Math.PI / 6f);
			
			// Keeps the RGB of the stored color and replaces its alpha byte with this stroke's
			// alpha.
			color = (color & 0xFFFFFF) + (segmentAlphas[i] << 24);		
			
			segmentPaint.setColor(color);
			// Angles run clockwise from twelve o'clock: x adds sin, and y subtracts cos because
			// screen y grows downward.
			canvas.drawLine(cx + rInner * (float)Math.sin(a), cy - rInner * (float)Math.cos(a), 
					cx + rOuter * (float)Math.sin(a), cy - rOuter * (float)Math.cos(a), 
					segmentPaint);
		}
		
		dirty = false;
	}
}
