/*
 * Draws a view's content image. The source rect picks the part of the bitmap (all of it when
 * empty); padding sets the mask, the unstretched margins of a nine-part image. Without a mask the
 * image is placed by the view's flags: the low two bits choose stretch (0), fit (1), fill (2) or
 * its own size (3), and bits 4 and 8 centre it across and down.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

class CanvasPainter {
	static final int FLAG_FIT = 1;
	static final int FLAG_FILL = 2;
	static final int FLAG_ORIGINAL = 3;
	static final int FLAG_CENTER_X = 4;
	static final int FLAG_CENTER_Y = 8;

	Bitmap image;
	/** Unstretched margins (left, top, right, bottom) in image pixels; null for a plain image. */
	Rect mask;
	final Rect source = new Rect();
	final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	void setImage(Bitmap bitmap) {
		image = bitmap;
	}

	void setPadding(int left, int top, int right, int bottom) {
		mask = new Rect(left, top, right, bottom);
	}

	void setSourceRect(int left, int top, int right, int bottom) {
		source.set(left, top, right, bottom);
	}

	/** Draws into the area (borderWidth, borderWidth, width, height) of the canvas. */
	void draw(Canvas canvas, int width, int height, int flags, PorterDuffColorFilter tint, int borderWidth) {
		if (image == null || image.isRecycled() || width <= 0 || height <= 0)
			return;
		Rect src = source.isEmpty() ? new Rect(0, 0, image.getWidth(), image.getHeight()) : new Rect(source);
		paint.setColorFilter(tint);
		canvas.save();
		canvas.translate(borderWidth, borderWidth);
		if (mask != null) {
			drawNinePart(canvas, src, width, height);
		} else {
			canvas.drawBitmap(image, src, place(src.width(), src.height(), width, height, flags), paint);
		}
		canvas.restore();
	}

	static RectF place(float w, float h, float width, float height, int flags) {
		float sx = width / w;
		float sy = height / h;
		switch (flags & 3) {
			case FLAG_FIT:
				sx = sy = Math.min(sx, sy);
				break;
			case FLAG_FILL:
				sx = sy = Math.max(sx, sy);
				break;
			case FLAG_ORIGINAL:
				sx = sy = 1f;
				break;
		}
		float dw = w * sx;
		float dh = h * sy;
		float left = (flags & FLAG_CENTER_X) != 0 ? (width - dw) / 2f : 0f;
		float top = (flags & FLAG_CENTER_Y) != 0 ? (height - dh) / 2f : 0f;
		return new RectF(left, top, left + dw, top + dh);
	}

	/** Corners keep their size, edges stretch one way, the middle both ways. */
	private void drawNinePart(Canvas canvas, Rect src, int width, int height) {
		int[] sx = {src.left, src.left + mask.left, src.right - mask.right, src.right};
		int[] sy = {src.top, src.top + mask.top, src.bottom - mask.bottom, src.bottom};
		int[] dx = {0, mask.left, width - mask.right, width};
		int[] dy = {0, mask.top, height - mask.bottom, height};
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++)
				if (sx[col + 1] > sx[col] && sy[row + 1] > sy[row] && dx[col + 1] > dx[col] && dy[row + 1] > dy[row])
					canvas.drawBitmap(image, new Rect(sx[col], sy[row], sx[col + 1], sy[row + 1]),
							new Rect(dx[col], dy[row], dx[col + 1], dy[row + 1]), paint);
	}
}
