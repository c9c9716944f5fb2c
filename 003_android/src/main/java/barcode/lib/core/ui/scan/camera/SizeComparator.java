/*
 * Orders preview sizes by how close their area is to the screen's, so that among sizes of equally
 * close shape the one nearest the screen's pixel count comes first.
 */
package barcode.lib.core.ui.scan.camera;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.Comparator;

public final class SizeComparator implements Comparator<Camera.Size> {
    public final CameraConfigurationManager configManager;

    public SizeComparator(CameraConfigurationManager configManager) {
        this.configManager = configManager;
    }

    @Override
    public int compare(Camera.Size a, Camera.Size b) {
        Point screen = configManager.screenResolution;
        long screenPixels = (long) screen.x * screen.y;
        return Long.compare(Math.abs((long) a.width * a.height - screenPixels), Math.abs((long) b.width * b.height - screenPixels));
    }
}
