/*
 * Keeps a camera in auto or macro focus mode refocusing: after each focus it waits two seconds on
 * outstandingTask and focuses again, until CaptureActivity clears active.
 */
package barcode.lib.core.ui.scan.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

public final class AutoFocusManager implements Camera.AutoFocusCallback {
    public static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    public final Camera camera;
    public final boolean useAutoFocus;
    public AsyncTask<?, ?, ?> outstandingTask;
    public boolean active = true;

    public AutoFocusManager(Camera camera) {
        this.camera = camera;
        String focusMode = camera.getParameters().getFocusMode();
        // Only auto and macro modes are cycled; for any other focus mode, focus never calls
        // autoFocus.
        useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
        // This first focus starts the cycle: focus calls onAutoFocus, which starts a task that
        // sleeps and then calls focus again.
        focus();
    }

    /**
     * synchronized because focus runs both from the constructor and from an AsyncTask worker
     * thread, while onAutoFocus arrives from the camera.
     */
    public synchronized void focus() {
        outstandingTask = null;
        if (useAutoFocus && active) {
            try {
                // If autoFocus throws, no callback comes and the refocus cycle stops.
                camera.autoFocus(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        // Once active is false, the next callback schedules no task, so the cycle ends after at
        // most one more focus.
        if (active) {
            outstandingTask = new AutoFocusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... voids) {
            try {
                Thread.sleep(AUTO_FOCUS_INTERVAL_MS);
            } catch (InterruptedException ignored) {
                // An interrupted wait returns without focusing again.
                return null;
            }
            focus();
            return null;
        }
    }
}
