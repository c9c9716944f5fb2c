/*
 * The idle timer that closes the scanner after five minutes without a decoded barcode. While the
 * device is on external power (reported by batteryReceiver, which the activity registers for
 * battery changes) the countdown is held off.
 */
package barcode.lib.core.ui.scan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

public final class FrameListener {
    public static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            ((Activity) context).finish();
        }
    };
    public final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0) {
                cancel();
            } else {
                start();
            }
        }
    };

    public FrameListener(Activity activity) {
        context = activity;
    }

    public void start() {
        cancel();
        handler.postDelayed(closeTask, INACTIVITY_DELAY_MS);
    }

    public void cancel() {
        handler.removeCallbacks(closeTask);
    }
}
