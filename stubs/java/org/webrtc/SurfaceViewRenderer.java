/*
 * Stand-in for WebRTC's SurfaceViewRenderer (a renderer, not rebuilt here): a SurfaceView that takes
 * a track's frames and shows a plain placeholder, grey until the first frame and blue after it.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public static final int WAITING_COLOR = Color.DKGRAY;
    public static final int VIDEO_COLOR = 0xff1e5aa0;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        setBackgroundColor(WAITING_COLOR);
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    public void release() {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        post(() -> setBackgroundColor(VIDEO_COLOR));
    }
}
