/*
 * Stand-in for WebRTC's Camera1Enumerator: names the device's cameras (from android.hardware.Camera)
 * and makes capturers for them. A capturer is the device's camera, not rebuilt here: it reports
 * one frame of its size, turned by the camera's mounting, when it starts or changes format.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Capturers made here always report a successful start, then one pixel-less frame of the requested
 * size per start or format change; WebRTC's capturers stream camera frames steadily.
 */
public class Camera1Enumerator {
    /**
     * The texture flag is ignored.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names.add("Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation);
        }
        return names.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        return deviceName.contains("Facing front");
    }

    public boolean isBackFacing(String deviceName) {
        return deviceName.contains("Facing back");
    }

    /**
     * The events handler is dropped, so it hears no camera events.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        final int orientation = Integer.parseInt(deviceName.substring(deviceName.lastIndexOf(' ') + 1));
        return new CameraVideoCapturer() {
            private CapturerObserver observer;
            private boolean capturing;

            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                capturing = true;
                observer.onCapturerStarted(true);
                changeCaptureFormat(width, height, framerate);
            }

            @Override
            public void stopCapture() {
                if (capturing) {
                    capturing = false;
                    observer.onCapturerStopped();
                }
            }

            @Override
            public void changeCaptureFormat(final int width, final int height, int framerate) {
                if (capturing) {
                    observer.onFrameCaptured(new VideoFrame(new VideoFrame.Buffer() {
                        @Override
                        public int getWidth() {
                            return width;
                        }

                        @Override
                        public int getHeight() {
                            return height;
                        }
                    }, orientation, System.nanoTime()));
                }
            }

            @Override
            public void dispose() {
                stopCapture();
            }
        };
    }
}
