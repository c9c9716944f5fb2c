/*
 * Holds the latest decoded bitmap and its frame info; each new bitmap is pushed to the listener,
 * and a listener set later receives the current bitmap immediately.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

class BitmapSlot {
    private FrameInfo info;
    private Bitmap bitmap;
    private BitmapListener listener;
    void setImage(Bitmap b) {
        bitmap = b;
        if (listener != null)
            listener.onBitmap(b);
    }

    void setInfo(FrameInfo f) {
        info = f;
    }

    FrameInfo getInfo() {
        return info;
    }

    void setListener(BitmapListener l) {
        listener = l;
        if (bitmap != null && l != null)
            l.onBitmap(bitmap);
    }
}
