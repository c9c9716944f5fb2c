/*
 * Runs CaptureActivity under Robolectric with one back camera registered, feeding it hand-built
 * preview frames and reading what the scanner reports to the Engine recorder. Decoding runs on the
 * scanner's own thread, so the helpers poll the main looper in 10 ms steps, up to 500 rounds,
 * instead of waiting a fixed time. Each test opens the scanner through its static entry point and
 * closes it afterwards.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import stubs.Launcher;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private Activity app;
    private ActivityController<CaptureActivity> controller;

    @Before
    public void startAppWithABackCamera() throws Exception {
        Engine.reset();
        // activeInstance is static and outlives a test; clearing it keeps an earlier scanner out
        // of this one.
        CaptureActivity.activeInstance = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registers camera 0 as back-facing, turned 90 degrees, for the scanner to open.
        ShadowCamera.addCameraInfo(0, info);
        app = Launcher.start().get();
    }

    private ActivityController<CaptureActivity> open(String status, int barcodeType) {
        CaptureActivity.showScanner(app, status, barcodeType);
        // showScanner only starts an intent from app; the activity is built from that intent and
        // taken through create, start and resume.
        controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return controller;
    }

    /** Stops the scanner's decode thread, as closing it does. */
    @After
    public void closeScanner() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Waits, running the main looper, until the scanner has asked the camera for a frame, then gives it one. */
    private static void showFrame(CaptureActivity scanner, BitMatrix code) throws InterruptedException {
        CameraManager camera = (CameraManager) scanner.cameraManager;
        // previewHandler turning non-null marks that the scanner asked for a frame; each round
        // runs posted work.
        for (int i = 0; i < 500 && camera.previewCallback.previewHandler == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Point size = camera.configManager.cameraResolution;
        // Sized as a 4:2:0 YUV frame: width*height luminance bytes plus half as many colour bytes,
        // all grey 160.
        byte[] frame = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(frame, (byte) 160);
        for (int y = 0; code != null && y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Centres the code in the luminance plane, black for set modules; for example, at
                // 640x480 with the 220-pixel code, offset = 130*640 + 210 = 83410. The code must
                // fit inside the resolution.
                int offset = (size.y - code.getHeight()) / 2 * size.x + (size.x - code.getWidth()) / 2;
                frame[offset + y * size.x + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera.camera).invokePreviewCallback(frame);
    }

    /** Runs the main looper until the decode worker has answered the last frame. */
    private static void awaitAnswer(CaptureActivity scanner) throws InterruptedException {
        CameraManager camera = (CameraManager) scanner.cameraManager;
        // Returns once the preview callback has a handler, the worker asking for the next frame,
        // or once a scan is recorded.
        for (int i = 0; i < 500 && camera.previewCallback.previewHandler == null && Engine.calls("NativeOnBarcodeScanned").isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 220, 220);
    }

    @Test
    public void aQrCodeInThePreviewReachesTheEngineAndClosingIsHeard() throws Exception {
        // Type 2 lets the QR code through, unlike type 0 in the linear-only test.
        ActivityController<CaptureActivity> controller = open("Point at the code", 2);
        CaptureActivity scanner = controller.get();
        assertEquals("Point at the code", scanner.statusView.getText().toString());

        // A blank frame must produce no scan.
        showFrame(scanner, null);
        awaitAnswer(scanner);
        assertTrue(Engine.calls("NativeOnBarcodeScanned").isEmpty());

        showFrame(scanner, qr("INV-2026-0042"));
        awaitAnswer(scanner);
        assertEquals(List.of("INV-2026-0042", "QR_CODE"), Engine.calls("NativeOnBarcodeScanned").get(0).args);

        // awaitAnswer would return at once here, since a scan is already recorded, so the loop
        // below waits for the count to reach two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        showFrame(scanner, qr("second"));
        for (int i = 0; i < 500 && Engine.calls("NativeOnBarcodeScanned").size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("second", Engine.calls("NativeOnBarcodeScanned").get(1).args.get(0));

        // Finishes the active scanner; NativeOnScannerClosed is heard once it is destroyed and the
        // looper runs.
        CaptureActivity.closeScanner();
        assertTrue(scanner.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.calls("NativeOnScannerClosed").size());
        assertEquals(null, CaptureActivity.activeInstance);
        assertFalse(shadowOf(scanner.getContentResolver()).getContentObservers(Settings.System.getUriFor("accelerometer_rotation")).contains(scanner.accelerometerObserver));
    }

    @Test
    public void aLinearOnlyScannerPassesOverAQrCode() throws Exception {
        CaptureActivity scanner = open(null, 0).get();
        // A null status shows the default message; type 0 passes over the QR frame.
        assertEquals(app.getString(R.string.msg_default_status), scanner.statusView.getText().toString());
        showFrame(scanner, qr("not linear"));
        awaitAnswer(scanner);
        assertTrue(Engine.calls("NativeOnBarcodeScanned").isEmpty());
    }

    @Test
    public void resultMessagesTurnGreenOrBlinkRed() throws Exception {
        CaptureActivity scanner = open("Scan", 2).get();
        StrokeTextView result = scanner.resultMessageView;
        // A positive message starts white and, 400 ms later, shows its text in green.
        CaptureActivity.showResultMessage(true, "Accepted");
        assertEquals(Color.WHITE, result.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Accepted", result.getText().toString());
        assertEquals(Color.GREEN, result.getCurrentTextColor());

        // A negative one turns red, then blinks: hidden by 1400 ms, visible 333 ms later.
        CaptureActivity.showResultMessage(false, "Unknown code");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Color.RED, result.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.INVISIBLE, result.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
        assertEquals(View.VISIBLE, result.getVisibility());

        // A later positive message ends the blinking: after 3 s it is still visible and green.
        CaptureActivity.showResultMessage(true, "Accepted");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(Color.GREEN, result.getCurrentTextColor());
    }
}
