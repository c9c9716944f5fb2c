/*
 * Stand-in for WebRTC's EglBase: the shared rendering context (a renderer, not rebuilt here) is a
 * plain token.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };
    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
