/*
 * Stand-in for WebRTC's SurfaceTextureHelper: the texture a camera draws into (a renderer's part,
 * not rebuilt here).
 */
package org.webrtc;

public class SurfaceTextureHelper {
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
