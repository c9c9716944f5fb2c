/*
 * Receives Bitmap objects from a producer through a single callback.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

interface BitmapListener {
    void onBitmap(Bitmap bitmap);
}
