/*
 * Rebuilds a shared screen from its JPEG tiles. The picture is kept between frames, since a frame
 * carries only the tiles that changed; setDimensions starts a new, black picture when the size
 * changes, and build returns a copy of the picture as it stands.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.nio.ByteBuffer;

class FrameBuilder {
    private Bitmap picture;
    private Canvas canvas;

    void setDimensions(short width, short height) {
        if (picture == null || picture.getWidth() != width || picture.getHeight() != height) {
            picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLACK);
            canvas = new Canvas(picture);
        }
    }

    /** Draws one tile with its top left corner at (x, y); the buffer's remaining bytes are its JPEG. */
    void addChunk(short x, short y, ByteBuffer data) {
        byte[] jpeg = new byte[data.remaining()];
        data.get(jpeg);
        Bitmap tile = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (canvas != null && tile != null) {
            canvas.drawBitmap(tile, x, y, null);
            tile.recycle();
        }
    }

    Bitmap build() {
        return picture == null ? null : picture.copy(Bitmap.Config.ARGB_8888, false);
    }
}
