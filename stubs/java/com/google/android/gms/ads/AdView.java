/*
 * Stand-in for the Mobile Ads SDK's banner (see MobileAds): once loaded it shows the plain
 * placeholder, as high as its size and, for a smart banner, as wide as it may be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdSize size;
	private String adUnitId;
	private AdListener listener;
	private boolean loading;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public boolean isLoading() {
		return loading;
	}

	public void loadAd(AdRequest request) {
		loading = true;
		AdPlaceholder.load(adUnitId, () -> {
			loading = false;
			removeAllViews();
			addView(AdPlaceholder.view(getContext()));
			listener.onAdLoaded();
		}, code -> {
			loading = false;
			listener.onAdFailedToLoad(code);
		});
	}

	/** As high as its size; a width below zero fills what it is given. */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = size.widthDp < 0 ? MeasureSpec.getSize(widthSpec) : Math.round(size.widthDp * density);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.round(size.heightDp * density), MeasureSpec.EXACTLY));
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
