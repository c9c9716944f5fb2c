/*
 * Shows a WebRTC video track inside a native view through a single FrameSizeRenderer child.
 * addVideoTrack builds the renderer on the shared EGL context when there is no child, moves it
 * from the previous track to the new one, and remembers the track id. That lets setVisible(true)
 * reattach, while hiding or detaching removes the sink and releases the renderer. setBounds
 * resizes the view, and updateLayout either stretches the renderer over the bounds or fits the
 * frame's aspect ratio centered.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import org.webrtc.Size;
import org.webrtc.VideoTrack;

public class UIRTCVideoRendererView extends UIView {

    private FrameSizeRenderer renderer;
    /**
     * Mode 1 stretches the renderer over the whole bounds; any other value fits the frame's aspect
     * ratio inside them.
     */
    private int videoMode = 1;
    /**
     * -1 means no track has been added yet, so setVisible(true) has nothing to reattach.
     */
    private int trackId = -1;
    private boolean mirror = false;

    public UIRTCVideoRendererView(long nativePointer) {
        super(App.sActivity.getApplicationContext());
        // The result is discarded; the call only makes sure the manager's EGL base has been
        // requested before any renderer needs its context.
        RtcVideoManager.getInstance().getEglBase();
        super.nativeView = nativePointer;
    }

    @Keep
    public static IView create(long nativePointer) {
        Utils.log("UIRTCVideoRenderer.create( " + Long.toHexString(nativePointer) + " )");
        return new UIRTCVideoRendererView(nativePointer);
    }

    @Keep
    public void addVideoTrack(long UUID) {
        if (this.getChildCount() == 0) {
            renderer = new FrameSizeRenderer(App.sActivity.getApplicationContext());
            renderer.init(RtcVideoManager.getInstance().getEglBase().getEglBaseContext(), null);
            // The renderer of the active track goes into the media overlay layer so it sits above
            // other surfaces.
            if (RtcVideoManager.getInstance().isActiveTrack((int) UUID)) {
                renderer.setZOrderMediaOverlay(true);
            }
            addView(renderer);
            // Applies the stored flag so a mirror value set before the renderer existed still
            // takes effect.
            renderer.setMirror(mirror);
        }
        VideoTrack previous = RtcVideoManager.getInstance().getVideoTrack(trackId);
        // The old track is detached only when switching to a different id.
        if (previous != null && trackId != (int) UUID) {
            previous.removeSink(renderer);
        }
        trackId = (int) UUID;
        VideoTrack track = RtcVideoManager.getInstance().getVideoTrack(trackId);
        if (track != null) {
            track.addSink(renderer);
        }
        renderer.requestLayout();
    }

    @Keep
    public void setMirror(boolean isMirror) {
        mirror = isMirror;
        if (renderer != null) {
            renderer.setMirror(isMirror);
        }
    }

    @Keep
    public void setVideoMode(int value) {
        videoMode = value;
        updateLayout();
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        // Showing re-runs addVideoTrack, which rebuilds the renderer if hiding released it.
        if (value && trackId != -1) {
            addVideoTrack(trackId);
        }
        if (!value && renderer != null) {
            VideoTrack track = RtcVideoManager.getInstance().getVideoTrack(trackId);
            if (track != null) {
                track.removeSink(renderer);
            }
            removeView(renderer);
            renderer.release();
            renderer = null;
        }
    }

    @Override
    public void detachNative() {
        // The renderer is the only child, so a count of 1 means it is still live and must be
        // detached and released.
        if (getChildCount() == 1) {
            VideoTrack track = RtcVideoManager.getInstance().getVideoTrack(trackId);
            if (track != null) {
                track.removeSink(renderer);
            }
            removeView(renderer);
            renderer.release();
            renderer = null;
        }
        super.detachNative();
    }

    // not used for this view
    @Override
    public void traceViews(int level) {

    }

    // not used for this view
    @Override
    public void doSyncChildren(IView[] newChildren) {

    }

    @Override
    public void setBounds(float scrollOffsetX, float scrollOffsetY, float width, float height) {
        Utils.log(this + ".setBounds( " + scrollOffsetX + ", " + scrollOffsetY + ", " + width + ", " + height + " )");
        // Layout work happens only when the size changes; the scroll offset is applied every time.
        if (super.width != width || super.height != height) {
            super.width = width;
            super.height = height;
            // Before Lollipop the view lays itself out with posX/posY as its center, e.g. posX 200
            // and width 100 give left 150 and right 250.
            if (UIView.isPreLollipop) {
                int l = Math.round(super.posX - width / 2);
                int t = Math.round(super.posY - height / 2);
                int r = l + Math.round(super.width);
                int b = t + Math.round(super.height);

                layout(l, t, r, b);
                if (getChildCount() > 0) {
                    Utils.log("mVideo.setBounds( " + width + ", " + height + " )");
                    updateLayout();
                    renderer.requestLayout();
                }
            } else if (getChildCount() > 0) {
                Utils.log("mVideo.setBounds( " + width + ", " + height + " )");
                updateLayout();
                renderer.requestLayout();
            }
        }

        super.scrollOffsetX = scrollOffsetX;
        scrollTo(Math.round(scrollOffsetX), Math.round(super.scrollOffsetY = scrollOffsetY));
    }

    void updateLayout() {
        if (renderer == null) {
            return;
        }

        if (videoMode == 1) {
            renderer.layout(0, 0, Math.round(super.width), Math.round(super.height));
        } else {
            int l = 0;
            int t = 0;
            int r = 0;
            int b = 0;

            Size size = renderer.getFrameSize();
            float w = size.width;
            float h = size.height;
            // If the frame is wider than the bounds it takes the full width and is centered
            // vertically, e.g. bounds 400x400 and frame 640x480 give height 300, t 50, b 350.
            // Otherwise it takes the full height and is centered horizontally.
            if (w / h > super.width / super.height) {
                t = Math.round((super.height - super.width / (w / h)) / 2);
                b = t + Math.round(super.width / (w / h));
                r = l + Math.round(super.width);
            } else {
                l = Math.round((super.width - super.height * (w / h)) / 2);
                r = l + Math.round(super.height * (w / h));
                b = t + Math.round(super.height);
            }
            renderer.layout(l, t, r, b);
        }
    }
}
