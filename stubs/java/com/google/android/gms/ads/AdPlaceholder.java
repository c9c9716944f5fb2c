/*
 * Part of the Mobile Ads stand-in (see MobileAds): what an ad looks like here, a plain "Ad" on a
 * coloured field, and how it loads, later on the main looper, never inside the load call.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdPlaceholder {
	public static final int BACKGROUND = 0xff3b5998;
	/** How long a load takes, in milliseconds. */
	public static final long LOAD_MILLIS = 100;

	private AdPlaceholder() {
	}

	public static TextView view(Context context) {
		TextView view = new TextView(context);
		view.setText("Ad");
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(BACKGROUND);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/** Loads for the ad unit: done, or failed with the code when the id is empty. */
	public static void load(String adUnitId, Runnable loaded, java.util.function.IntConsumer failed) {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (adUnitId == null || adUnitId.isEmpty())
				failed.accept(AdRequest.ERROR_CODE_INVALID_REQUEST);
			else
				loaded.run();
		}, LOAD_MILLIS);
	}

	/** A full-screen ad: onOpened once it is up, onClosed once the person closes it. */
	public static void show(Context context, Runnable onOpened, Runnable onClosed) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view(context));
		dialog.setOnDismissListener(d -> onClosed.run());
		dialog.show();
		new Handler(Looper.getMainLooper()).post(onOpened);
	}
}
