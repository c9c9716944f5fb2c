/*
 * A SurfaceViewRenderer that records each frame's rotated size. When the size changes, it asks the
 * parent UIRTCVideoRendererView to update its layout on the UI thread, then renders the frame
 * normally.
 */
package com.e1c.mobile;

import android.content.Context;

import org.webrtc.Size;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

class FrameSizeRenderer extends SurfaceViewRenderer{

    Size frameSize;

    FrameSizeRenderer(Context context) {
        super(context);
        frameSize = new Size(0,0);
    }

    Size getFrameSize() {
        return frameSize;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        // The comparison avoids posting a layout update on every frame; the initial 0x0 makes the
        // first real frame trigger one.
        if (frameSize.width != width || frameSize.height != height) {
            frameSize.width = width;
            frameSize.height = height;
            final UIRTCVideoRendererView parent = (UIRTCVideoRendererView) getParent();
            if (parent != null) {
                App.sActivity.runOnUiThread(parent::updateLayout);
            }
        }
        super.onFrame(frame);
    }
}
