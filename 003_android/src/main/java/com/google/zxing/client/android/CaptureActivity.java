/*
 * Runs a full-screen barcode scanner that other code opens and closes through static entry points,
 * keeping the live instance in activeInstance. onCreate reads the status text and barcode type
 * from the launching intent and builds the views and helpers. onStart opens the camera, picks the
 * preview size closest to the screen, applies parameters, registers the light sensor and starts
 * the preview; onStop undoes each of these, and onDestroy broadcasts a close action. A
 * RotationListener applies a new screen orientation only after the sensor reading has settled, and
 * a ContentObserver follows the system auto-rotate setting to switch that listener on or off.
 * Result text starts white and is recolored after a delay by ResultColorUpdater, which can start a
 * PeriodicRunner that blinks a failure message.
 */
package com.google.zxing.client.android;

import barcode.lib.core.ui.scan.AmbientLightManager;
import barcode.lib.core.ui.scan.CaptureHandler;
import barcode.lib.core.ui.scan.FrameListener;
import barcode.lib.core.ui.scan.InactivityTimer;
import barcode.lib.core.ui.scan.camera.AutoFocusManager;
import barcode.lib.core.ui.scan.camera.CameraConfigurationManager;
import barcode.lib.core.ui.scan.camera.PreviewFrameCallback;
import barcode.lib.core.ui.scan.camera.SizeComparator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.oldcamera.CameraManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Its fields are public so that ResultColorUpdater, the inner classes and the static helpers can
 * reach its state directly.
 */
public final class CaptureActivity extends Activity {

    public RelativeLayout animationWrapper;

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public ViewfinderView viewfinderView;  //扫描取景框
    public TextView statusView; //扫描状态提示
    public StrokeTextView resultMessageView; //扫描结果提示
    /**
     * When null or empty, showStatusMessage keeps whatever text the layout already gives
     * statusView.
     */
    public String statusMessage = null; //扫描状态内容
    public String resultMessage = null; //扫描结果内容
    /**
     * Chooses between the steady green text and the blinking red text in ResultColorUpdater.
     */
    public boolean resultSuccess = true; //扫描结果
    /**
     * Keeps the value 2 only when the intent has no extras at all; if extras exist without
     * BARCODE_TYPE, Bundle.getInt yields 0.
     */
    public int barcodeType = 2; //扫描类型
    public InactivityTimer inactivityTimer;
    /**
     * Always holds a CameraManager built in onStart; every use casts it back to that type.
     */
    public ScanCallback cameraManager;
    /**
     * True from the end of onStart until onStop begins, and onConfigurationChanged acts only then.
     */
    public boolean resumed;
    public AmbientLightManager ambientLightManager; //光线强弱管理
    public FrameListener batteryMonitor;
    public CaptureHandler decodeThread; //子线程解码用
    public ImageView animationImage;
    public OrientationEventListener orientationListener;
    /**
     * Mirrors the system accelerometer_rotation setting: true when that setting is 0 or absent.
     */
    public boolean autoRotationLocked;
    /**
     * Time at which pendingOrientation last changed; 0 means no change is waiting to be applied.
     */
    public long lastOrientationChangeTime;
    /**
     * requestedOrientation is what was last passed to setRequestedOrientation, while
     * pendingOrientation is the latest sensor reading, which must stay the same for a while before
     * it is applied.
     */
    public int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public int pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public Canvas canvas = new Canvas();
    public Paint paint = new Paint();
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to that same instance,
     * so the static methods always target the newest scanner.
     */
    @SuppressLint("StaticFieldLeak")
    public static CaptureActivity activeInstance;
    /**
     * Static so that showResultText can stop the blink runner that an earlier ResultColorUpdater
     * started.
     */
    public static PeriodicRunner periodicTask;
    /**
     * The natural orientation of the display is worked out once, on the first toScreenOrientation
     * call, and cached in portrait.
     */
    public boolean displayInfoComputed;
    public boolean portrait = true;
    /**
     * Runs on the main thread's handler whenever the auto-rotate setting changes, from the
     * RotationListener constructor until onDestroy.
     */
    public ContentObserver accelerometerObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (orientationListener != null) {
                // A missing setting is read as 0, which counts as locked.
                boolean autoRotationLocked = Settings.System.getInt(CaptureActivity.this.getContentResolver(), "accelerometer_rotation", 0) == 0;
                if (CaptureActivity.this.autoRotationLocked != autoRotationLocked) {
                    // setAutoRotationLocked returns the value it stored, so a locked setting
                    // disables the listener and an unlocked one enables it again.
                    if (CaptureActivity.setAutoRotationLocked(CaptureActivity.this, autoRotationLocked)) {
                        orientationListener.disable();
                    } else {
                        orientationListener.enable();
                    }
                }
            }

        }
    };

    /**
     * A marker type with no members; its only role here is the declared type of cameraManager.
     */
    public interface ScanCallback {

    }

    //开启扫描
    @Keep
    public static void showScanner(final Activity activity, String statusMessage, int barcodeType) {
        // Finishing the current scanner first means only one scanner is open at a time; the new
        // one takes over activeInstance in its own onCreate.
        if (activeInstance != null) {
            activeInstance.finish();
        }
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("STATUS_MESSAGE", statusMessage); //提示文本
        intent.putExtra("BARCODE_TYPE", barcodeType);  //扫描类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(intent);
    }

    //关闭扫描
    @Keep
    public static void closeScanner() {
        if (activeInstance != null) {
            activeInstance.finish();
        }
    }

    /**
     * Does nothing when no scanner is open. It changes views and creates a Handler, so it has to
     * be called on the main thread.
     */
    @Keep
    public static void showResultMessage(final boolean success, String message) {
        if (activeInstance != null) {
            activeInstance.resultMessage = message;
            activeInstance.resultSuccess = success;
            activeInstance.showResultText();
        }
    }

    /**
     * Scales both points by the same factor and draws nothing if either one is null; for example,
     * with factor 2 a point (10, 20) is drawn at (20, 40).
     */
    public static void drawResultPointLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
                    scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    //通过反射判断是否处于多窗口模式
    @Keep
    public static boolean isInMultiWindowMode(CaptureActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return (Boolean) Activity.class.getMethod("isInMultiWindowMode").invoke(activity);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs its task again and again on the handler of the thread that built it, with delays that
     * alternate between 333 ms and 1000 ms; running is a flag that callers set and clear
     * themselves.
     */
    public class PeriodicRunner {
        public Runnable task;
        public Handler handler;
        public Runnable tickRunnable;
        public boolean running;
        public boolean alternate;

        public PeriodicRunner(int interval, Runnable task) {
            setTask(task);
            handler = new Handler();
        }

        //处理重复
        public void setTask(Runnable task) {
            // A null task leaves both task and tickRunnable as they were, so after construction
            // with null they stay null.
            if (task == null) {
                return;
            }
            this.task = task;
            tickRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clearing task stops the repeating, because the tick then returns without
                    // posting itself again.
                    if (PeriodicRunner.this.task == null) {
                        return;
                    }
                    PeriodicRunner.this.task.run();
                    // alternate starts false, so the first reschedule waits 333 ms and the next
                    // waits 1000 ms; with a visibility toggle as the task, the text is hidden for
                    // 333 ms and shown for 1000 ms, or the reverse.
                    if (alternate) {
                        handler.postDelayed(tickRunnable, 1000);
                        alternate = false;
                    } else {
                        handler.postDelayed(tickRunnable, 333);
                        alternate = true;
                    }
                }
            };
        }
    }

    /**
     * These static accessors let the inner classes read and write activity state, each setter
     * returning the value it stored.
     */
    public static boolean isAutoRotationLocked(CaptureActivity activity) {
        return activity.autoRotationLocked;
    }

    public static boolean setAutoRotationLocked(CaptureActivity activity, boolean autoRotationLocked) {
        activity.autoRotationLocked = autoRotationLocked;
        return autoRotationLocked;
    }

    public static int storeRequestedOrientation(CaptureActivity activity, int requestedOrientation) {
        activity.requestedOrientation = requestedOrientation;
        return requestedOrientation;
    }

    public static int storePendingOrientation(CaptureActivity activity, int pendingOrientation) {
        activity.pendingOrientation = pendingOrientation;
        return pendingOrientation;
    }

    public static ContentObserver getAccelerometerObserver(CaptureActivity activity) {
        return activity.accelerometerObserver;
    }

    /**
     * Watches the device angle and changes the activity orientation by hand instead of letting the
     * system rotate it, so the orientation moves only after a reading has held steady.
     */
    public class RotationListener extends OrientationEventListener {

        public RotationListener(Activity activity) {
            super(activity, SensorManager.SENSOR_DELAY_NORMAL);
            // Fixes the activity to its current orientation and sets both requested and pending to
            // it, so no change is waiting at the start.
            setRequestedOrientation(storeRequestedOrientation(CaptureActivity.this, storePendingOrientation(CaptureActivity.this, getCurrentScreenOrientation())));
            boolean autoRotationLocked = Settings.System.getInt(CaptureActivity.this.getContentResolver(), "accelerometer_rotation", 0) == 0;
            setAutoRotationLocked(CaptureActivity.this, autoRotationLocked);
            getContentResolver().registerContentObserver(Settings.System.getUriFor("accelerometer_rotation"), true, getAccelerometerObserver(CaptureActivity.this));

            // Only the base class's disable is needed here; the enable override below keeps it off
            // while auto-rotation is locked.
            if (isAutoRotationLocked(CaptureActivity.this)) {
                super.disable();
            }
        }

        @Override
        public void enable() {
            // Ignores enable calls, such as the one in onStart, while the system auto-rotate
            // setting is off.
            if (!CaptureActivity.this.autoRotationLocked) {
                super.enable();
            }
        }

        @Override
        public void onOrientationChanged(int rotation) {
            int orientation;
            if (rotation != ORIENTATION_UNKNOWN) {
                // Turns the clockwise sensor angle into a Surface rotation index from 0 to 3,
                // where the 45 degree offset makes each index cover 90 degrees centred on its
                // position: 0 gives 45/90 = 0, 90 gives 315/90 = 3 (ROTATION_270), 270 gives
                // 135/90 = 1, and 44 still gives 0.
                orientation = toScreenOrientation((405 - rotation) % 360 / 90);
                // Each new reading restarts the waiting period, so a device that wobbles between
                // two positions does not rotate.
                if (pendingOrientation != orientation) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    pendingOrientation = orientation;
                }
            } else {
                // When the device lies flat the angle is unknown, and the pending value falls back
                // to the orientation already requested.
                if (pendingOrientation != requestedOrientation) {
                    lastOrientationChangeTime = System.currentTimeMillis();
                    pendingOrientation = requestedOrientation;
                }
            }
            // A pending change is applied only once it has held for more than 555 ms, and this is
            // checked only when a sensor event arrives.
            if (lastOrientationChangeTime != 0 && System.currentTimeMillis() - lastOrientationChangeTime > 555) {
                lastOrientationChangeTime = 0;

                if (requestedOrientation != pendingOrientation) {
                    requestedOrientation = pendingOrientation;
                    setRequestedOrientation(requestedOrientation);
                }
            }
        }
    }

    /**
     * A null or empty status message leaves the layout's text in place; both views become visible
     * either way.
     */
    public final void showStatusMessage() {
        if (statusMessage != null && statusMessage.length() > 0) {
            statusView.setText(statusMessage);
        }
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    // Maps a Surface rotation to an ActivityInfo screen orientation,
    // taking the display's natural orientation into account.
    public int toScreenOrientation(int screenOrientation) {

        // -1 equals SCREEN_ORIENTATION_UNSPECIFIED and is returned for any rotation other than the
        // four Surface constants.
        int currentOrientation = -1;
        if (!displayInfoComputed) {
            Point realDisplaySize = new Point();
            Display display = getWindowManager().getDefaultDisplay();

            // the real screen size, including system bars
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // If this reflective call fails, the size stays 0x0, and the comparison below
                    // then counts the display as portrait.
                    Method getRealSizeMethod = Display.class.getMethod("getRealSize", Point.class);
                    getRealSizeMethod.invoke(display, realDisplaySize);
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    // try to invoke getRawWidth
                    Method getRawWidth = Display.class.getMethod("getRawWidth");
                    Method getRawHeight = Display.class.getMethod("getRawHeight");
                    getRawWidth.setAccessible(true);
                    getRawHeight.setAccessible(true);

                    realDisplaySize.x = (Integer) getRawWidth.invoke(display);
                    realDisplaySize.y = (Integer) getRawHeight.invoke(display);
                } catch (Throwable ignored) {
                    // no luck, fall back to the plain display size
                    realDisplaySize.x = display.getWidth();
                    realDisplaySize.y = display.getHeight();
                }
            }

            // The natural orientation is portrait when the width is not larger than the height at
            // 0 or 180 degrees, or not smaller at 90 or 270; for example, a 1080x2340 phone at
            // ROTATION_90 reports 2340x1080 and counts as portrait, while a 2560x1600 tablet at
            // ROTATION_0 does not.
            portrait = (screenOrientation == Surface.ROTATION_0
                    || screenOrientation == Surface.ROTATION_180) && realDisplaySize.x <= realDisplaySize.y
                    || (screenOrientation == Surface.ROTATION_90
                    || screenOrientation == Surface.ROTATION_270) && realDisplaySize.x >= realDisplaySize.y;

            displayInfoComputed = true;
        }

        // On a display whose natural orientation is portrait, ROTATION_90 gives LANDSCAPE; on one
        // whose natural orientation is landscape, the same table is shifted, so ROTATION_0 gives
        // LANDSCAPE and ROTATION_270 gives PORTRAIT.
        if (portrait) {
            switch (screenOrientation) {
                case Surface.ROTATION_0:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    break;
            }
        } else {
            switch (screenOrientation) {
                case Surface.ROTATION_0:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    break;
            }
        }

        return currentOrientation;
    }

    public int getCurrentScreenOrientation() {
        return toScreenOrientation(((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The window feature must be requested before setContentView runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activeInstance = this;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, the defaults of null status text and type 2 stay in place.
        if (bundle != null) {
            statusMessage = bundle.getString("STATUS_MESSAGE");
            barcodeType = bundle.getInt("BARCODE_TYPE");
        }

        //半透明黄绿色
        paint.setColor(0xC099CC00);

        setContentView(R.layout.capture);

        batteryMonitor = new FrameListener(this);
        inactivityTimer = new InactivityTimer(this);
        ambientLightManager = new AmbientLightManager(this);

        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        statusView = (TextView) findViewById(R.id.status_view);
        resultMessageView = (StrokeTextView) findViewById(R.id.result_message_view);

        animationWrapper = (RelativeLayout) findViewById(R.id.animation_wrapper);
        animationImage = new ImageView(getApplicationContext());
        animationImage.setBackgroundColor(Color.TRANSPARENT);

        // Built last because its constructor at once fixes the orientation and registers the
        // settings observer; it is enabled only in onStart.
        orientationListener = new RotationListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new manager is built on every start because onStop releases the camera and clears its
        // state.
        CameraManager manager = new CameraManager(this, ambientLightManager);
        cameraManager = manager;
        viewfinderView.setCameraManager(manager);
        showStatusMessage();
        showResultText();
        inactivityTimer.start();
        ((Activity) batteryMonitor.context).registerReceiver(batteryMonitor.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        batteryMonitor.start();
        decodeThread = new CaptureHandler(this, cameraManager, barcodeType);

        //打开相机
        CameraManager camManager = (CameraManager) cameraManager;
        Camera camera = camManager.camera;
        if (camera == null) {
            // A negative index means no camera is available, and in that case all of the camera
            // setup below is skipped, although resumed is still set.
            int cameraId = camManager.getCameraIndex();
            if (cameraId >= 0) {
                camera = Camera.open(cameraId);
                camManager.cameraId = cameraId;
            }
            if (camera != null) {
                camera.setDisplayOrientation(camManager.getDisplayOrientation());
                camManager.camera = camera;
            }
        }
        if (camera != null) {
            //根据屏幕分辨率选择预览尺寸
            CameraConfigurationManager configManager = camManager.configManager;
            Camera.Parameters parameters = camera.getParameters();
            Display display = ((WindowManager) ((Activity) configManager.context).getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // The display size is normalized so that screenResolution is always (long side, short
            // side): 1080x2340 and 2340x1080 both give (2340, 1080).
            if (width < height) {
                Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
            } else {
                int temp = width;
                width = height;
                height = temp;
            }
            configManager.screenResolution = new Point(height, width);
            Log.i("CameraConfiguration", "Screen resolution: " + configManager.screenResolution);
            Point screenResolution = configManager.screenResolution;
            List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
            Point bestSize;
            if (supportedPreviewSizes != null) {
                List<Camera.Size> sortedSizes = new ArrayList<>(supportedPreviewSizes);
                Collections.sort(sortedSizes, new SizeComparator(configManager));
                if (Log.isLoggable("CameraConfiguration", Log.INFO)) {
                    StringBuilder builder = new StringBuilder();
                    for (Camera.Size size : sortedSizes) {
                        builder.append(size.width).append('x').append(size.height).append(' ');
                    }
                    Log.i("CameraConfiguration", "Supported preview sizes: " + builder);
                }
                bestSize = null;
                // Target ratio for the search; for the (2340, 1080) example it is about 2.167.
                float screenAspectRatio = (float) screenResolution.x / screenResolution.y;
                float minDiff = Float.POSITIVE_INFINITY;
                Iterator<Camera.Size> iterator = sortedSizes.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        // If no size passed the area filter, the camera's current preview size is
                        // used.
                        if (bestSize == null) {
                            Camera.Size previewSize = parameters.getPreviewSize();
                            bestSize = new Point(previewSize.width, previewSize.height);
                            Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + bestSize);
                        }
                        Log.i("CameraConfiguration", "Found best approximate preview size: " + bestSize);
                        break;
                    }
                    Camera.Size size = iterator.next();
                    int realWidth = size.width;
                    int realHeight = size.height;
                    int pixels = realWidth * realHeight;
                    // Sizes are used only if their area lies between 150400 and 2073600 pixels,
                    // inclusive; all others are skipped.
                    if (pixels >= 150400 && pixels <= 2073600) {
                        // Each size is compared in landscape form, matching the landscape form of
                        // screenResolution, but is stored in the camera's own width and height.
                        boolean isCandidatePortrait = realWidth < realHeight;
                        int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
                        int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
                        // An exact match with the screen ends the search at once.
                        if (maybeFlippedWidth == screenResolution.x && maybeFlippedHeight == screenResolution.y) {
                            Point exactPoint = new Point(realWidth, realHeight);
                            Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + exactPoint);
                            bestSize = exactPoint;
                            break;
                        }
                        // For example, 1920x1080 has a ratio of about 1.778 and is about 0.389
                        // away from a 2.167 screen; the strict comparison below keeps the earliest
                        // size in sorted order when two are equally close.
                        float newDiff = Math.abs((float) maybeFlippedWidth / maybeFlippedHeight - screenAspectRatio);
                        if (newDiff < minDiff) {
                            bestSize = new Point(realWidth, realHeight);
                            minDiff = newDiff;
                        }
                    }
                }
            } else {
                Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
                Camera.Size previewSize = parameters.getPreviewSize();
                bestSize = new Point(previewSize.width, previewSize.height);
            }
            configManager.cameraResolution = bestSize;
            Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);

            //设置相机参数,失败时恢复原参数再试
            Camera.Parameters currentParameters = camera.getParameters();
            // The current parameters are saved as a string so they can be put back if applying the
            // new settings throws.
            String parametersFlattened = currentParameters == null ? null : currentParameters.flatten();
            try {
                // The first attempt passes false. If it fails, the saved parameters are restored
                // and the attempt is repeated with true, and a second failure is ignored, leaving
                // the restored parameters in effect.
                camManager.configManager.setDesiredCameraParameters(camera, false);
            } catch (RuntimeException re) {
                if (parametersFlattened != null) {
                    Camera.Parameters restoredParameters = camera.getParameters();
                    restoredParameters.unflatten(parametersFlattened);
                    try {
                        camera.setParameters(restoredParameters);
                        camManager.configManager.setDesiredCameraParameters(camera, true);
                    } catch (RuntimeException ignored) {
                    }
                }
            }

            //注册光线传感器
            AmbientLightManager lightManager = camManager.ambientLightManager;
            lightManager.cameraManager = camManager;
            SensorManager sensorManager = (SensorManager) lightManager.context.getSystemService(SENSOR_SERVICE);
            Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            // A null lightSensor marks that no listener was registered, and onStop checks it
            // before unregistering.
            lightManager.lightSensor = lightSensor;
            if (lightSensor != null) {
                sensorManager.registerListener(lightManager, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            camManager.autoFocusManager = new AutoFocusManager(camera);

            //开始预览
            synchronized (camManager) {
                Camera previewCamera = camManager.camera;
                // The previewing check stops a second surface from being added and the preview
                // from being started twice.
                if (previewCamera != null && !camManager.previewing) {
                    camManager.surfaceView = new SurfaceView(camManager.context);
                    SurfaceHolder holder = camManager.surfaceView.getHolder();
                    holder.addCallback(camManager);
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    ((FrameLayout) ((Activity) camManager.context).findViewById(R.id.main_layout)).addView(camManager.surfaceView, 0, params);
                    previewCamera.startPreview();
                    camManager.previewing = true;
                }
            }
            Handler restartHandler = camManager.handler;
            if (restartHandler != null) {
                // If the manager already has a handler, a restart_preview message is queued with
                // no delay.
                restartHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
            }
        }
        resumed = true;
        if (orientationListener != null) {
            // The listener's own enable keeps it off while auto-rotation is locked.
            orientationListener.enable();
        }
    }

    @Override
    public void onStop() {
        // The orientation listener is switched off first so no rotation is applied while the
        // camera is shutting down.
        if (orientationListener != null) {
            orientationListener.disable();
        }
        resumed = false;
        if (decodeThread != null) {
            decodeThread.state = CaptureHandler.State.DONE;
            CameraManager handlerCameraManager = (CameraManager) decodeThread.cameraManager;
            //停止预览并移除预览视图
            synchronized (handlerCameraManager) {
                Camera camera = handlerCameraManager.camera;
                if (camera != null && handlerCameraManager.previewing) {
                    camera.stopPreview();
                    PreviewFrameCallback previewCallback = handlerCameraManager.previewCallback;
                    // Clearing the callback's handler and message means later preview frames are
                    // not passed on.
                    previewCallback.previewHandler = null;
                    previewCallback.previewMessage = 0;
                    handlerCameraManager.previewing = false;
                }
                // The surface is removed so that the next onStart can add a fresh one without
                // doubling up.
                SurfaceView surfaceView = handlerCameraManager.surfaceView;
                if (surfaceView != null) {
                    surfaceView.getHolder().removeCallback(handlerCameraManager);
                    ((FrameLayout) ((Activity) handlerCameraManager.context).findViewById(R.id.main_layout)).removeView(handlerCameraManager.surfaceView);
                    handlerCameraManager.surfaceView = null;
                }
            }
            // The decode worker is told to quit, then given up to 500 ms to end; an interrupt
            // while waiting is ignored.
            Message.obtain(decodeThread.decodeWorker.getHandler(), R.id.quit).sendToTarget();
            try {
                decodeThread.decodeWorker.join(500L);
            } catch (InterruptedException ignored) {
            }
            // Result messages still in the queue are dropped so that none is handled after the
            // scanner has stopped.
            decodeThread.removeMessages(R.id.decode_succeeded);
            decodeThread.removeMessages(R.id.decode_failed);
            decodeThread = null;
        }
        // Undoes the registration made in onStart.
        batteryMonitor.cancel();
        ((Activity) batteryMonitor.context).unregisterReceiver(batteryMonitor.batteryReceiver);
        CameraManager manager = (CameraManager) cameraManager;
        //释放相机
        synchronized (manager) {
            AutoFocusManager autoFocusManager = manager.autoFocusManager;
            if (autoFocusManager != null) {
                synchronized (autoFocusManager) {
                    // Errors from cancelling autofocus are ignored so that the rest of the
                    // teardown still runs.
                    if (autoFocusManager.useAutoFocus) {
                        try {
                            autoFocusManager.camera.cancelAutoFocus();
                        } catch (RuntimeException ignored) {
                        }
                    }
                    AsyncTask<?, ?, ?> outstandingTask = autoFocusManager.outstandingTask;
                    if (outstandingTask != null) {
                        outstandingTask.cancel(true);
                        autoFocusManager.outstandingTask = null;
                    }
                    autoFocusManager.active = false;
                }
                manager.autoFocusManager = null;
            }
            AmbientLightManager lightManager = manager.ambientLightManager;
            // The listener is unregistered only when onStart actually registered one.
            if (lightManager.lightSensor != null) {
                ((SensorManager) lightManager.context.getSystemService(SENSOR_SERVICE)).unregisterListener(lightManager);
                lightManager.cameraManager = null;
                lightManager.lightSensor = null;
            }
            Camera camera = manager.camera;
            if (camera != null) {
                // After release the framing rectangles are emptied, so they are worked out again
                // for the next camera.
                camera.release();
                manager.camera = null;
                manager.framingRect.setEmpty();
                manager.framingRectInPreview.setEmpty();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // If another scanner has already taken over activeInstance, no broadcast is sent and the
        // field is left alone.
        if (activeInstance == this) {
            //关闭扫描时发送广播
            Intent intent = new Intent();
            intent.setAction("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");
            // On API 24 and later the intent is made explicit for each receiver the package
            // manager finds, reusing one intent whose class name is overwritten on each loop; on
            // older versions it is sent once as an implicit broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<ResolveInfo> list = activeInstance.getPackageManager().queryBroadcastReceivers(intent, 0);
                for (ResolveInfo info : list) {
                    ActivityInfo activityInfo = info.activityInfo;
                    intent.setClassName(activityInfo.packageName, activityInfo.name);
                    activeInstance.sendBroadcast(intent);
                }
            } else {
                activeInstance.sendBroadcast(intent);
            }
            activeInstance = null;
        }
        batteryMonitor.cancel();
        // Undoes the registration made in onCreate by the RotationListener constructor.
        getContentResolver().unregisterContentObserver(accelerometerObserver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always closes the scanner, which leads to the close broadcast in onDestroy.
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    //配置变化时刷新相机
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only acts while resumed, meaning the camera manager exists and has not been stopped.
        if (resumed) {
            ((CameraManager) cameraManager).handleConfigurationChange();
        }
    }

    //显示扫描结果文字
    public void showResultText() {
        // Any blinking left from a previous failure is stopped before the new text is shown.
        if (periodicTask != null) {
            periodicTask.handler.removeCallbacks(periodicTask.tickRunnable);
            periodicTask.running = false;
        }
        resultMessageView.setText(resultMessage);
        resultMessageView.setTextColor(Color.WHITE);
        statusView.setShadowLayer(8.0f, 0, 0, Color.BLACK);
        // After 400 ms ResultColorUpdater turns the text green, or red with blinking, depending on
        // resultSuccess.
        new Handler().postDelayed(new ResultColorUpdater(this), 400);
    }

}
