/*
 * Shows bitmaps from an RTC screen-share renderer inside a native view. setScreenTrack registers
 * this view as the listener of the renderer found by the given id. Each delivered bitmap is handed
 * to setContentImage on the UI thread.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

public class UIRTCScreenRendererView extends UIView implements BitmapListener {

    public UIRTCScreenRendererView(long nativePointer) {
        super(App.sActivity.getApplicationContext());
        super.nativeView = nativePointer;
        // Enables onDraw so the content image gets painted.
        setWillNotDraw(false);
    }

    @Keep
    public static IView create(long nativePointer) {
        Utils.log("UIRTCScreenRenderer.create( " + Long.toHexString(nativePointer) + " )");
        return new UIRTCScreenRendererView(nativePointer);
    }

    @Keep
    public void setScreenTrack(long UUID) {
        Utils.log("UIRTCScreenRenderer.setScreenTrack " + UUID);
        // The long id is narrowed to int for the lookup.
        RtcVideoManager.getInstance().getRenderer((int) UUID).setListener(this);
    }

    @Override
    public void onBitmap(final Bitmap bitmap) {
        App.sActivity.runOnUiThread(() -> setContentImage(bitmap));
    }
}
