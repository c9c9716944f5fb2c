/*
 * Follows the light sensor while the camera is open: the torch goes on when it is dark and off
 * again when it is bright. CaptureActivity registers it and sets cameraManager and lightSensor.
 */
package barcode.lib.core.ui.scan;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.google.zxing.client.android.oldcamera.CameraManager;

public final class AmbientLightManager implements SensorEventListener {
    public static final float TOO_DARK_LUX = 45.0f;
    public static final float BRIGHT_ENOUGH_LUX = 450.0f;

    public final Context context;
    public CameraManager cameraManager;
    public Sensor lightSensor;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float lux = event.values[0];
        if (cameraManager != null) {
            if (lux <= TOO_DARK_LUX) {
                cameraManager.setTorch(true);
            } else if (lux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
