/*
 * Hands a Canvas to the engine, which draws text and pages on it through this object. Instances
 * for views come from a small pool (obtain, free); printing makes its own (fromCanvas).
 */
package com.e1c.mobile;

import android.graphics.Canvas;

import androidx.annotation.Keep;

import java.util.ArrayList;

public class GraphicsImpl {
	private static final ArrayList<GraphicsImpl> pool = new ArrayList<>();

	/** The canvas the engine draws on. */
	@Keep Canvas canvas;

	private GraphicsImpl(Canvas canvas) {
		this.canvas = canvas;
	}

	@Keep public Canvas getCanvas() {
		return canvas;
	}

	static GraphicsImpl fromCanvas(Canvas canvas) {
		return new GraphicsImpl(canvas);
	}

	static GraphicsImpl obtain(Canvas canvas) {
		synchronized (pool) {
			if (!pool.isEmpty()) {
				GraphicsImpl gfx = pool.remove(pool.size() - 1);
				gfx.canvas = canvas;
				return gfx;
			}
		}
		return new GraphicsImpl(canvas);
	}

	/** Returns this object to the pool; the canvas is let go. */
	void free() {
		canvas = null;
		synchronized (pool) {
			pool.add(this);
		}
	}

	static void releaseResources() {
		synchronized (pool) {
			pool.clear();
		}
	}
}
