/*
 * Robolectric tests of AdvertisingManagerImpl and UIAdView with placeholder ads. Each test moves
 * the paused main looper's clock past the ad's load time and then checks the status codes and
 * close arguments that the engine stub recorded. statuses() reads the third argument of each
 * NativeOnAdUnitChangedStatus call in order, and closeTheAd dismisses the ad's dialog as a user
 * would.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdPlaceholder;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
	AdvertisingManagerImpl ads;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.start();
		// The 5 comes back as the first argument of every NativeOnAdUnitClosed call checked below.
		ads = new AdvertisingManagerImpl(5);
	}

	static void pass(long millis) {
		// Moves the paused main looper's clock forward and runs everything that falls due, such as
		// the placeholder finishing its load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static List<Object> statuses() {
		return Engine.calls("NativeOnAdUnitChangedStatus").stream().map(call -> call.args.get(2)).collect(java.util.stream.Collectors.toList());
	}

	static void closeTheAd() {
		ShadowDialog.getLatestDialog().dismiss();
		// Runs the callbacks that the dismissal posts, so the close status and close call are
		// recorded before the asserts.
		AppTestSupport.idle();
	}

	@Test
	public void interstitialShownBeforeItLoadedOpensOnceLoadedAndReportsItsClose() {
		ads.setFullscreenBannerId("ca-unit");
		ads.showFullscreenBanner();
		// Showing before the ad has loaded records only status 1; the dialog opens when the load
		// completes.
		assertEquals(List.of(1), statuses());
		pass(AdPlaceholder.LOAD_MILLIS);
		assertEquals(List.of(1, 2, 3), statuses());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		closeTheAd();
		assertEquals(List.of(1, 2, 3, 0), statuses());
		// A plain interstitial closes with reward amount 0 and an empty reward type.
		assertEquals(List.of(List.of(5L, "ca-unit", 0, "")), AppTest.argsOf("NativeOnAdUnitClosed"));
	}

	@Test
	public void anEmptyAdUnitFailsToLoad() {
		ads.setFullscreenBannerId("");
		ads.showFullscreenBanner();
		pass(AdPlaceholder.LOAD_MILLIS);
		// An empty unit id goes from 1 straight to 0 after the load time, with no 2 or 3, and
		// still reports a close.
		assertEquals(List.of(1, 0), statuses());
		assertEquals(List.of(List.of(5L, "", 0, "")), AppTest.argsOf("NativeOnAdUnitClosed"));
	}

	@Test
	public void rewardedVideoWatchedToItsEndGrantsTheReward() {
		ads.setRewardedVideoId("ca-video");
		ads.requestNewRewardedVideo();
		pass(AdPlaceholder.LOAD_MILLIS);
		ads.showRewardedVideo();
		AppTestSupport.idle();
		assertEquals(List.of(1, 2, 3), statuses());
		// Only a video left open for VIDEO_MILLIS closes with REWARD_AMOUNT and REWARD_TYPE.
		pass(RewardedVideoAd.VIDEO_MILLIS);
		closeTheAd();
		assertEquals(List.of(5L, "ca-video", RewardedVideoAd.REWARD_AMOUNT, RewardedVideoAd.REWARD_TYPE),
				Engine.calls("NativeOnAdUnitClosed").get(0).args);

		ads.requestNewRewardedVideo();
		pass(AdPlaceholder.LOAD_MILLIS);
		ads.showRewardedVideo();
		AppTestSupport.idle();
		// The second video is closed at once, so its close carries 0 and an empty type.
		closeTheAd();
		assertEquals(List.of(5L, "ca-video", 0, ""), Engine.calls("NativeOnAdUnitClosed").get(1).args);
	}

	@Test
	public void bannerShowsThePlaceholderOnceLoaded() {
		UIAdView banner = (UIAdView) UIAdView.create(7);
		banner.doADSync("ca-banner", true, 320, 60);
		pass(AdPlaceholder.LOAD_MILLIS);
		assertEquals(List.of(List.of(7L, 2), List.of(7L, 3)), AppTest.argsOf("NativeOnAdViewStatusChanged"));
		assertEquals("Ad", ((TextView) banner.adView.getChildAt(0)).getText().toString());

		Bitmap pixels = Bitmap.createBitmap(320, 60, Bitmap.Config.ARGB_8888);
		banner.draw(new Canvas(pixels));
		// The pixel at (5, 30) of the 320 by 60 drawing must be the placeholder's background
		// colour.
		assertEquals(AdPlaceholder.BACKGROUND, pixels.getPixel(5, 30));
	}
}
