/*
 * Stand-in for WebRTC's RendererCommon: only the renderer events type that renderers take.
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }
}
