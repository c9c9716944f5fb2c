/*
 * Holds the screen and preview sizes that CaptureActivity works out, and applies the preview size,
 * focus mode and torch to the camera.
 */
package barcode.lib.core.ui.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

public final class CameraConfigurationManager {
    public final Context context;
    /** The screen size as (long side, short side). */
    public Point screenResolution;
    /** The chosen preview size, in the camera's own width and height. */
    public Point cameraResolution;

    public CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /** safeMode leaves the focus mode alone, for cameras that refused the full settings. */
    public void setDesiredCameraParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        if (!safeMode) {
            String focusMode = findSupported(parameters.getSupportedFocusModes(),
                    Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO);
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
            }
        }
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        camera.setParameters(parameters);
    }

    public void setTorch(Camera camera, boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        String flashMode = on
                ? findSupported(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_ON)
                : findSupported(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF);
        if (flashMode != null && !flashMode.equals(parameters.getFlashMode())) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    public static String findSupported(List<String> supported, String... desired) {
        if (supported != null) {
            for (String value : desired) {
                if (supported.contains(value)) {
                    return value;
                }
            }
        }
        return null;
    }
}
