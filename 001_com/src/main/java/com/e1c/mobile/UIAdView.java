/*
 * Hosts a banner ad for a natively owned view and reports its state to native code as integer
 * codes: 0 on failure or close, 2 on load, 3 on open or after a size change is laid out. doADSync
 * stores the target size and the ad unit id, and requests an ad once both are known. The AdView
 * becomes a child only after a load succeeds, and is then measured and centered in the target
 * area. The view registers as an app lifecycle listener to pause, resume, destroy or recreate the
 * banner, and unregisters in detachNative.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.view.Display;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class UIAdView extends UIView implements App.LifecycleListener {
	AdView			adView;
	String			adUnitId;
	int				adWidth;
	int				adHeight;

	native void NativeOnAdViewStatusChanged(long nativeView, int status);

	/**
	 * Destroys any existing banner first so this view holds only one AdView.
	 */
	private void recreateAdView() {
		destroyAdView();

		adView = new AdView(App.sActivity);
		adView.setAdSize(AdSize.SMART_BANNER);
	}

	private void destroyAdView() {
		if (adView != null) {
			removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

	@Keep
	@SuppressLint("DefaultLocale")
	public void requestNewAd() {
		// Returns while a load is in progress so requests don't overlap.
		if (adView.isLoading())
			return;

		// The id is set only on a fresh AdView that has none yet; in debug mode a fixed id
		// replaces the configured one.
		if (adView.getAdUnitId() == null) {
			String realAdUnitId = adUnitId;
			if (Utils.isDebugMode(App.sActivity)) {
				realAdUnitId = "ca-app-pub-3940256099942544/6300978111";
			}
			adView.setAdUnitId(realAdUnitId);
		}

		// In debug mode the request registers a fixed test device and this device's id, hashed by
		// Utils.md5 and upper-cased.
		AdRequest adRequest;
		if (Utils.isDebugMode(App.sActivity)) {
			String deviceId = Utils.md5(Utils.getDeviceId(App.sActivity));
			adRequest = new AdRequest.Builder()
					.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
					.addTestDevice(deviceId.toUpperCase())
					.build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				NativeOnAdViewStatusChanged(nativeView, 2);
				// Lays the banner out before adding it so it has bounds; the child-count check
				// keeps repeated loads from adding it twice.
				layoutAdView();
				if (getChildCount() == 0)
					addView(adView);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				NativeOnAdViewStatusChanged(nativeView, 0);
			}

			@Override
			public void onAdClosed() {
				NativeOnAdViewStatusChanged(nativeView, 0);
				Utils.log("onAdClosed");
			}

			@Override
			public void onAdOpened() {
				// Code to be executed when the ad is displayed.
				NativeOnAdViewStatusChanged(nativeView, 3);
				Utils.log("onAdOpened");
			}

			@Override
			public void onAdClicked() {
				// Code to be executed when the user clicks on an ad.
				Utils.log("onAdClicked");
			}

			@Override
			public void onAdImpression() {
				Utils.log("onAdImpression");
			}
		});

		// Start loading the ad in the background.
		adView.loadAd(adRequest);
	}

	private void layoutAdView() {
		Display display = App.sActivity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		adView.measure(
				MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.UNSPECIFIED));

		int viewWidth = adView.getMeasuredWidth();
		int viewHeight = adView.getMeasuredHeight();

		// Centers the banner in adWidth x adHeight, clamped at 0 when the banner is larger, e.g.
		// adWidth 400 and measured width 320 give left 40.
		int left = Math.max(0, (adWidth - viewWidth) / 2);
		int top = Math.max(0, (adHeight - viewHeight) / 2);
		int right = left + viewWidth;
		int bottom = top + viewHeight;
		adView.layout(left, top, right, bottom);

		// A size update in doADSync sets this flag, and it is reported once as status 3 after the
		// layout.
		if (pendingStatus) {
			NativeOnAdViewStatusChanged(nativeView, 3);
			pendingStatus = false;
		}
	}

	boolean pendingStatus;

	@Keep
	public static IView create(long nativePointer) {
		return new UIAdView(nativePointer);
	}

	public UIAdView(long nativePointer) {
		super.nativeView = nativePointer;

		// Keeps focus from passing to the banner's children.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		
		recreateAdView();

		App.sActivity.addLifecycleListener(this);

		this.pendingStatus = false;
	}

	@Keep
	public void doADSync(String adUnitId, boolean updateSize, int width, int height) {
		if (updateSize) {
			adWidth = width;
			adHeight = height;
			pendingStatus = true;
		}

		if (adUnitId != null) {
			// Any id after the first recreates the banner, even an equal one, because the existing
			// banner already carries an id; the first id reuses the banner built in the
			// constructor.
			boolean adUnitIdChanged = this.adUnitId != null;
			if (adUnitIdChanged) {
				recreateAdView();
			}
			this.adUnitId = adUnitId;
			// если интервалы уже готовы - инициируем запрос новой рекламы
			if (this.adWidth > 0)
				this.requestNewAd();
		}
	}

	@Override
	public void detachNative() {
		App.sActivity.removeLifecycleListener(this);

		destroyAdView();
		super.detachNative();
	}

	@Override
	public void onPause2() {
	}

	@Override
	public void onResume2() {
	}

	@Override
	public void onStop2() {
		if (adView != null)
			adView.pause();
	}

	@Override
	public void onStart2() {
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onDestroy2() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void onConfigurationChanged2() {
		// The recreated banner has no ad and is not a child, so a new request is needed before
		// anything shows again.
		recreateAdView();
		// если интервалы уже готовы - инициируем запрос новой рекламы
		if (this.adUnitId != null && this.adWidth > 0)
			this.requestNewAd();
	}

}
