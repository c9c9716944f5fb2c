/*
 * Drives a scanner's decoding on the main thread. restart_preview asks the camera for a frame,
 * which decodeWorker decodes on its own thread within the framing rectangle; a decoded barcode
 * goes to the engine as its text and format and scanning goes on a second later, while a frame
 * without one is followed by the next frame at once. barcodeType selects the formats: 0 linear
 * codes, 1 two-dimensional codes, any other value all that the reader knows.
 */
package barcode.lib.core.ui.scan;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The handler runs on the main looper, so every state change below happens on one thread; only
 * decodeWorker's decode runs elsewhere, and it reports back by sending messages here.
 */
public final class CaptureHandler extends Handler {
    /**
     * The pause between reporting a barcode to the engine and posting restart_preview to ask for
     * the next frame.
     */
    public static final long SCAN_AGAIN_DELAY_MS = 1000L;

    /**
     * PREVIEW means a frame has been requested or is being decoded, SUCCESS means the decoder is
     * idle after a result, and DONE makes handleMessage drop every message.
     */
    public enum State {
        PREVIEW, SUCCESS, DONE
    }

    public final CaptureActivity activity;
    public final CaptureActivity.ScanCallback cameraManager;
    public final DecodeWorker decodeWorker;
    /**
     * Starts as SUCCESS because restart_preview acts only from SUCCESS, so the first
     * restart_preview is what starts the frame loop.
     */
    public State state = State.SUCCESS;

    public CaptureHandler(CaptureActivity activity, CaptureActivity.ScanCallback cameraManager, int barcodeType) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // The worker is started here, and getHandler blocks until its looper handler exists, so
        // the first frame request never gets a null target.
        decodeWorker = new DecodeWorker(this, formatsFor(barcodeType));
        decodeWorker.start();
        ((CameraManager) cameraManager).handler = this;
    }

    /**
     * For example, 0 gives the ten linear formats, 1 gives the four two-dimensional ones, and 2 or
     * -1 give every BarcodeFormat.
     */
    public static Set<BarcodeFormat> formatsFor(int barcodeType) {
        switch (barcodeType) {
            case 0:
                return EnumSet.of(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39,
                        BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.RSS_14);
            case 1:
                return EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.AZTEC, BarcodeFormat.PDF_417);
            default:
                return EnumSet.allOf(BarcodeFormat.class);
        }
    }

    @Override
    public void handleMessage(Message message) {
        // Once DONE, late decode results and the delayed restart are all ignored.
        if (state == State.DONE) {
            return;
        }
        if (message.what == R.id.restart_preview) {
            // A restart that arrives while a frame is already requested (PREVIEW) is dropped, so
            // only one chain of frame requests runs at a time.
            if (state == State.SUCCESS) {
                state = State.PREVIEW;
                ((CameraManager) cameraManager).requestPreviewFrame(decodeWorker.getHandler(), R.id.decode);
            }
        } else if (message.what == R.id.decode_succeeded) {
            // SUCCESS is set before the delayed restart_preview is posted, so that restart is
            // accepted a second later.
            state = State.SUCCESS;
            Result result = (Result) message.obj;
            NativeOnBarcodeScanned(result.getText(), result.getBarcodeFormat().name());
            // Each decoded barcode restarts the idle countdown, so the scanner closes only after
            // five minutes with no result.
            activity.inactivityTimer.start();
            sendEmptyMessageDelayed(R.id.restart_preview, SCAN_AGAIN_DELAY_MS);
        } else if (message.what == R.id.decode_failed) {
            // A failed frame asks for the next frame at once; requestPreviewFrame does nothing
            // when the camera is gone or not previewing, which ends the loop.
            state = State.PREVIEW;
            ((CameraManager) cameraManager).requestPreviewFrame(decodeWorker.getHandler(), R.id.decode);
        }
    }

    static native void NativeOnBarcodeScanned(String text, String format);

    /** The decode thread: a looper of its own whose handler takes decode and quit messages. */
    public static final class DecodeWorker extends Thread {
        public final CaptureHandler captureHandler;
        public final MultiFormatReader reader = new MultiFormatReader();
        /**
         * Counted down once in run, after handler is assigned, so getHandler's callers see the
         * handler.
         */
        public final CountDownLatch ready = new CountDownLatch(1);
        public Handler handler;

        public DecodeWorker(CaptureHandler captureHandler, Set<BarcodeFormat> formats) {
            super("DecodeWorker");
            this.captureHandler = captureHandler;
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            // The hints are set once here, and decodeWithState reuses them for every frame.
            reader.setHints(hints);
        }

        /**
         * Called on the main thread; if the wait is interrupted, the flag is restored and the
         * handler may still be null.
         */
        public Handler getHandler() {
            try {
                ready.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return handler;
        }

        @Override
        public void run() {
            // Looper.prepare must come before the Handler is built on this thread, or the Handler
            // has no looper to attach to.
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == R.id.decode) {
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == R.id.quit) {
                        // quit ends Looper.loop, after which run returns and the thread finishes.
                        Looper.myLooper().quit();
                    }
                }
            };
            ready.countDown();
            Looper.loop();
        }

        /** Decodes the luminance (Y) plane of a YUV preview frame within the framing rectangle. */
        public void decode(byte[] data, int width, int height) {
            // The crop is in preview-frame coordinates, so only the centred square under the
            // viewfinder is searched.
            Rect rect = ((CameraManager) captureHandler.cameraManager).getFramingRectInPreview();
            Result result = null;
            try {
                // PlanarYUVLuminanceSource throws IllegalArgumentException when the crop does not
                // fit inside width by height; that case is treated like a frame with no barcode.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException ignored) {
            } finally {
                // reset runs whether or not a barcode was found, so the reader keeps no state from
                // one frame to the next.
                reader.reset();
            }
            if (result != null) {
                // Every frame produces exactly one reply, either succeeded or failed, and that
                // reply keeps the main-thread loop going.
                Message.obtain(captureHandler, R.id.decode_succeeded, result).sendToTarget();
            } else {
                Message.obtain(captureHandler, R.id.decode_failed).sendToTarget();
            }
        }
    }
}
