/*
 * Passes one preview frame to previewHandler as previewMessage, with the frame's width and height
 * in arg1 and arg2, then forgets the handler until the next request.
 */
package barcode.lib.core.ui.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

public final class PreviewFrameCallback implements Camera.PreviewCallback {
    public final CameraConfigurationManager configManager;
    public Handler previewHandler;
    public int previewMessage;

    public PreviewFrameCallback(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point resolution = configManager.cameraResolution;
        Handler handler = previewHandler;
        if (resolution != null && handler != null) {
            handler.obtainMessage(previewMessage, resolution.x, resolution.y, data).sendToTarget();
            previewHandler = null;
        }
    }
}
