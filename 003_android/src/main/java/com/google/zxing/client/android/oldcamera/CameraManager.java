/*
 * The open camera of a scanner and its state, which CaptureActivity sets up in onStart and tears
 * down in onStop. It works out the framing rectangle (a centred square on the screen and the same
 * square in the preview frame), hands single preview frames to the decoder, follows rotations and
 * switches the torch.
 */
package com.google.zxing.client.android.oldcamera;

import barcode.lib.core.ui.scan.AmbientLightManager;
import barcode.lib.core.ui.scan.camera.AutoFocusManager;
import barcode.lib.core.ui.scan.camera.CameraConfigurationManager;
import barcode.lib.core.ui.scan.camera.PreviewFrameCallback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;

public final class CameraManager implements CaptureActivity.ScanCallback, SurfaceHolder.Callback {
    public final Context context;
    public final CameraConfigurationManager configManager;
    public final AmbientLightManager ambientLightManager;
    public final PreviewFrameCallback previewCallback;
    public Camera camera;
    public int cameraId = -1;
    public AutoFocusManager autoFocusManager;
    public boolean previewing;
    public SurfaceView surfaceView;
    /** The scanner's CaptureHandler, which sets itself here. */
    public Handler handler;
    /** Empty until first asked for, and emptied again when the camera or rotation changes. */
    public final Rect framingRect = new Rect();
    public final Rect framingRectInPreview = new Rect();

    public CameraManager(Activity activity, AmbientLightManager ambientLightManager) {
        context = activity;
        this.ambientLightManager = ambientLightManager;
        configManager = new CameraConfigurationManager(activity);
        previewCallback = new PreviewFrameCallback(configManager);
    }

    /** The first back-facing camera, else the first camera, or -1 when there is none. */
    public int getCameraIndex() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /** The clockwise turn that shows the camera's picture upright at the display's rotation. */
    public int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    public synchronized void handleConfigurationChange() {
        if (camera != null) {
            camera.setDisplayOrientation(getDisplayOrientation());
        }
        framingRect.setEmpty();
        framingRectInPreview.setEmpty();
    }

    /** A centred square of five eighths of the screen's short side, in screen coordinates. */
    public synchronized Rect getFramingRect() {
        if (framingRect.isEmpty()) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect.set(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /** The framing square in the preview frame; being a centred square, it is the same at any rotation. */
    public synchronized Rect getFramingRectInPreview() {
        Point preview = configManager.cameraResolution;
        if (framingRectInPreview.isEmpty() && preview != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = getFramingRect().width() * Math.min(preview.x, preview.y) / Math.min(metrics.widthPixels, metrics.heightPixels);
            int left = (preview.x - side) / 2;
            int top = (preview.y - side) / 2;
            framingRectInPreview.set(left, top, left + side, top + side);
        }
        return framingRectInPreview;
    }

    /** Asks for the next preview frame, which arrives at handler as message what. */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewCallback.previewHandler = handler;
            previewCallback.previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            configManager.setTorch(camera, on);
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.w("CameraManager", "Preview display refused", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
