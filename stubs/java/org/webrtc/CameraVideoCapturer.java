/*
 * Stand-in for WebRTC's CameraVideoCapturer: a capturer on one of the device's cameras.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {
    }
}
