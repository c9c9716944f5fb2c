/*
 * Draws a text view for native code. A set content image is drawn inset by the border on each
 * side; otherwise native code paints through a GraphicsImpl obtained for the canvas and freed
 * after each draw. Before Lollipop the view gets a fixed layer type at creation.
 */
package com.e1c.mobile;

import android.graphics.Canvas;

import androidx.annotation.Keep;

class UIText extends UIView {
	@Keep
	public static IView create(long nativePointer) {
		UIText res = new UIText();
		if (UIView.isPreLollipop)
			res.setLayerType(layerType, layerPaint);
		res.nativeView = nativePointer;
		return res;
	}

	public UIText() {
	}

	// drawing
	@Override
	public void onDraw(Canvas canvas) {
		if (contentImage != null) {
			contentImage.draw(canvas, getWidth() - borderWidth * 2, getHeight() - borderWidth * 2, nativeFlags, tintFilter, borderWidth);
		}
		else {
			GraphicsImpl gfx = GraphicsImpl.obtain(canvas);
			NativeOnDraw(nativeView, gfx, getWidth(), getHeight());
			gfx.free();
		}
	}

	public static native void NativeOnDraw(long nativeView, GraphicsImpl gfx, int width, int height);

}
