/*
 * A TextView whose text has a black outline, so that the scanner's result message stays readable
 * over any camera picture.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public final class StrokeTextView extends TextView {
    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The text is drawn twice: first as a black stroke, then normally by super.onDraw on top, so
     * the fill sits inside the outline.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            // The outline scales with the text; for example, 36 px text gets a 6 px stroke.
            paint.setStrokeWidth(getTextSize() / 6);
            paint.setColor(Color.BLACK);
            canvas.save();
            // Moves to the same origin TextView uses for its layout, so the outline lines up with
            // the fill.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // FILL is restored before super.onDraw, so the normal pass does not draw a second
            // stroke.
            paint.setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }
}
