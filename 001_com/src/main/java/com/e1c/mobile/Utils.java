/*
 * Static helpers shared by the whole client: logging, the engine's string table, screen geometry
 * and orientation, the splash image, saved permission grants, device and app identity, and the
 * rounded-rectangle clip path.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.Keep;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class Utils {
	static final String TAG = "1C";
	/** Folder in the assets that holds the splash images, named splash_WIDTHxHEIGHT.png. */
	static final String SPLASH_FOLDER = "splash";
	/** Preferences file that records the grants the person confirmed in the app. */
	static final String PERMISSIONS_PREFS = "permissions";

	private Utils() {
	}

	/** Text from the engine's string table by its key. */
	@Keep public static native String NativeLoadString(String key);

	/** Text from the engine's string table with its parameter put in. */
	@Keep public static native String NativeLoadStringWithParam(String key, String param);

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void trace(String message) {
		Log.v(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}

	public static void e(String message) {
		logError(message);
	}

	// screen

	private static Context context() {
		return App.sActivity;
	}

	private static DisplayMetrics realMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}

	/**
	 * Maps a display rotation (Surface.ROTATION_0 to ROTATION_270) of a device whose natural
	 * orientation is portrait to the ActivityInfo orientation it shows.
	 */
	public static int rotationToOrientation(int rotation) {
		switch (rotation) {
			case Surface.ROTATION_90:
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_180:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	/** The orientation the screen shows now, as an ActivityInfo orientation. */
	public static int getCurrentOrientation() {
		WindowManager wm = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
		return rotationToOrientation(wm.getDefaultDisplay().getRotation());
	}

	public static int getScreenOrientation() {
		return getCurrentOrientation();
	}

	private static int systemDimension(String name) {
		Resources resources = context().getResources();
		int id = resources.getIdentifier(name, "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static int getStatusBarHeight() {
		return systemDimension("status_bar_height");
	}

	public static int getNavigationBarHeight() {
		return systemDimension("navigation_bar_height");
	}

	public static int getNavigationBarHeightLandscape() {
		return systemDimension("navigation_bar_height_landscape");
	}

	public static int getNavigationBarWidth() {
		return systemDimension("navigation_bar_width");
	}

	/** The whole display in pixels. */
	public static Point getScreenSize() {
		DisplayMetrics metrics = realMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getScreenDpi() {
		return context().getResources().getDisplayMetrics().densityDpi;
	}

	/** The part of the screen an app window gets: the display below the status bar. */
	public static Rect getWorkArea() {
		DisplayMetrics metrics = context().getResources().getDisplayMetrics();
		int statusBar = getStatusBarHeight();
		return new Rect(0, statusBar, metrics.widthPixels, metrics.heightPixels);
	}

	// splash

	/**
	 * Picks the splash image whose proportions come closest to the given area, the larger one on a
	 * tie. Returns its asset path, or null when the app ships none.
	 */
	public static String chooseSplash(int width, int height) {
		String best = null;
		double bestDistance = Double.MAX_VALUE;
		int bestPixels = 0;
		try {
			String[] names = context().getAssets().list(SPLASH_FOLDER);
			for (String name : names) {
				String[] size = name.replaceAll("^splash_|\\.png$", "").split("x");
				if (size.length != 2)
					continue;
				int w = Integer.parseInt(size[0]);
				int h = Integer.parseInt(size[1]);
				double distance = Math.abs((double) w / h - (double) width / height);
				if (distance < bestDistance || distance == bestDistance && w * h > bestPixels) {
					best = SPLASH_FOLDER + "/" + name;
					bestDistance = distance;
					bestPixels = w * h;
				}
			}
		} catch (Exception e) {
			log("Utils.chooseSplash() " + e);
		}
		return best;
	}

	/** Decodes an image from the assets; null when it can't be read. */
	public static Bitmap loadImage(Context context, String name) {
		try (InputStream in = context.getAssets().open(name)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			log("Utils.loadImage( " + name + " ) " + e);
			return null;
		}
	}

	// permissions the person allowed in the app's own dialog

	private static SharedPreferences permissionPrefs() {
		return context().getSharedPreferences(PERMISSIONS_PREFS, Context.MODE_PRIVATE);
	}

	public static void savePermissions(String[] permissions) {
		SharedPreferences.Editor editor = permissionPrefs().edit();
		for (String permission : permissions)
			editor.putBoolean(permission, true);
		editor.apply();
	}

	public static void removeSavedPermissions(String[] permissions) {
		SharedPreferences.Editor editor = permissionPrefs().edit();
		for (String permission : permissions)
			editor.remove(permission);
		editor.apply();
	}

	/** True when every one of the permissions has been saved. */
	public static boolean checkSavedPermissions(String[] permissions) {
		SharedPreferences prefs = permissionPrefs();
		for (String permission : permissions)
			if (!prefs.getBoolean(permission, false))
				return false;
		return true;
	}

	// app and device

	/**
	 * Outside commands (Starter) are taken only by the client built under this code's own package;
	 * an app built on it under another package ignores them.
	 */
	public static boolean checkContext(Context context) {
		return context != null && App.class.getPackage().getName().equals(context.getPackageName());
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppName(Context context) {
		return getApplicationName(context);
	}

	/** Folder for the files the engine exchanges with other apps. */
	public static String getExchangeDirectory() {
		return context().getFilesDir().getAbsolutePath();
	}

	@SuppressLint("HardwareIds")
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** A debuggable build: test ads and debug output are used. */
	public static boolean isDebugMode(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean useTestAds(Context context) {
		return isDebugMode(context);
	}

	/** MD5 of the text's UTF-8 bytes as 32 lower-case hex digits. */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	public static String hashString(String text) {
		return md5(text);
	}

	// drawing

	/** A closed path around the rectangle with every corner rounded by the radius. */
	public static Path createRoundRectPath(float left, float top, float right, float bottom, float radius) {
		Path path = new Path();
		path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
		return path;
	}

	public static Path roundRectPath(float left, float top, float right, float bottom, float radius) {
		return createRoundRectPath(left, top, right, bottom, radius);
	}
}
