/*
 * Draws the scanner's viewfinder over the camera preview: the screen outside the framing
 * rectangle is dimmed and the rectangle itself is outlined.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.oldcamera.CameraManager;

public final class ViewfinderView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // Redraw, because onDraw paints nothing until a camera manager is set.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        // A translucent black for the dimmed area outside the frame.
        paint.setColor(0x60000000);
        // The four bands (a full-width top band, strips to the left and right of the frame, and a
        // full-width bottom band) do not overlap, so the dimming is even. On a 1080 by 1920 view
        // the frame is 202, 622, 877, 1297, so the top band runs from 0 to 622.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The 4 px white stroke is centred on the frame's edge, so it reaches 2 px into the dimmed
        // area.
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }
}
