/*
 * Marks the scanner as in use: each start (when the scanner starts and whenever a barcode is
 * decoded) restarts the idle countdown of the scanner's FrameListener.
 */
package barcode.lib.core.ui.scan;

import com.google.zxing.client.android.CaptureActivity;

public final class InactivityTimer {
    public final CaptureActivity activity;

    public InactivityTimer(CaptureActivity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.batteryMonitor.start();
    }
}
