/*
 * Stand-in for WebRTC's Size: a width and height in pixels.
 */
package org.webrtc;

public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
