/*
 * Bridges native code to two Google Mobile Ads units, an interstitial and a rewarded video, and
 * reports each unit's status changes and closings back through native callbacks keyed by
 * nativeHandle. Both units follow the same cycle. A request sets status 1 and starts a load, and
 * SDK listener callbacks then move the status to 2, 3 and back to 0. A show asked for before the
 * ad is loaded is kept in a pending flag and carried out when the load finishes. When a load fails
 * while a show is waiting, or when an ad closes, native code gets a closed call so it is not left
 * waiting; in test ad mode fixed test unit ids replace the configured ones.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdvertisingManagerImpl {

    /**
     * Passed as a test device to interstitial requests, and only in test ad mode.
     */
    private static final String TEST_DEVICE = "B3EEABB8EE11C2BE770B684D95219ECB";

    /**
     * Opaque value handed back on every native callback; it is only stored here.
     */
    private long nativeHandle;

    //fullscreen
    private String fullscreenBannerId;
    private InterstitialAd interstitialAd;
    /**
     * Set at start and after every unit id change; the next show or request that finds no load in
     * progress consumes it by rebuilding the interstitial.
     */
    private boolean fullscreenNeedsCreate;
    /**
     * True when a show was asked for while a load was running; the load callbacks then show the ad
     * or drop the request.
     */
    private boolean pendingFullscreenShow;
    private int fullscreenStatus;

    //rewarded video
    private String rewardedVideoId;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Reward granted during the current video, held until the ad closes so it can be sent with the
     * closed call.
     */
    private RewardItem pendingReward;
    private boolean pendingRewardedShow;
    private int rewardedVideoStatus;

    /**
     * The interstitial is built lazily because its unit id is not known yet, while the rewarded
     * video object is set up here at once, since its unit id is only passed at load time.
     */
    @Keep
    public AdvertisingManagerImpl(long nativeObj) {
        this.nativeHandle = nativeObj;

        this.fullscreenBannerId = "";
        this.pendingFullscreenShow = false;
        this.fullscreenStatus = 0;
        this.fullscreenNeedsCreate = true;

        createRewardedVideoAd();
        this.pendingReward = null;
        this.rewardedVideoId = "";
        this.pendingRewardedShow = false;
        this.rewardedVideoStatus = 0;
    }

    //статусы:
    // 0 - не загружено
    // 1 - загрузка
    // 2 - загружено
    // 3 - открыто

    //вызовы в нативный код
    native void NativeOnAdUnitChangedStatus(long handle, String bannerId, int status);
    /**
     * Sent when an ad closes or a pending show is dropped; amount and type carry the reward, or 0
     * and an empty string when there is none.
     */
    native void NativeOnAdUnitClosed(long handle, String bannerId, int amount, String type);

    //fullscreen ad

    //создание обьекта баннера без загрузки, старый обьект заменится новым
    private void createFullscreenAd() {
        // Builds a new interstitial for the current unit id, so any load state of the previous
        // object is lost; callers only do this while status is not 1.
        String adUnitId = this.fullscreenBannerId;

        //в тестовом режиме используем test unit
        if (Utils.useTestAds(App.sActivity)) {
            adUnitId = "ca-app-pub-3940256099942544/1033173712";
        }

        interstitialAd = null;
        interstitialAd = new InterstitialAd(App.sActivity);
        interstitialAd.setAdUnitId(adUnitId);

        // The listener reads the fields when each event fires, so reports use the unit id current
        // at that moment, not the one the ad was built with.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                fullscreenStatus = 2;
                // A waiting show happens first and status 2 is reported after it, so the ad
                // appears as soon as it is ready.
                if (pendingFullscreenShow) {
                    interstitialAd.show();
                    pendingFullscreenShow = false;
                }
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                fullscreenStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
                // A show was waiting on this load, so the unit is reported closed with no reward
                // and native code stops waiting.
                if (pendingFullscreenShow) {
                    NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
                    pendingFullscreenShow = false;
                }
            }

            @Override
            public void onAdOpened() {
                fullscreenStatus = 3;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
            }

            @Override
            public void onAdClosed() {
                fullscreenStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
                // Closing reports status 0 and then a closed call with no reward, since
                // interstitials grant none.
                NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
            }
        });
    }

    //sets unit id, the ad unit will be recreated on next use
    @Keep
    public void setFullscreenBannerId(String bannerId) {
        this.fullscreenBannerId = bannerId;
        // Only the flag changes here; the next show or request discards the old object, even a
        // loaded one, unless a load is running at that time.
        this.fullscreenNeedsCreate = true;
    }

    @Keep
    public void showFullscreenBanner() {
        // The rebuild is skipped while a load runs so the in-flight ad is not replaced; the flag
        // stays set for a later call.
        if (this.fullscreenNeedsCreate && this.fullscreenStatus != 1) {
            createFullscreenAd();
            this.fullscreenNeedsCreate = false;
        }
        if (this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
            this.pendingFullscreenShow = false;
        } else {
            // The request sets status 1, or leaves it at 1 if a load is already running, and the
            // ad is then shown from onAdLoaded; e.g. status 0 and not loaded: the request makes it
            // 1 and pendingFullscreenShow becomes true.
            requestNewFullscreenBanner();
            if (fullscreenStatus == 1) {
                this.pendingFullscreenShow = true;
            }
        }
    }

    @Keep
    public void requestNewFullscreenBanner() {
        if (this.fullscreenNeedsCreate && this.fullscreenStatus != 1) {
            createFullscreenAd();
            this.fullscreenNeedsCreate = false;
        }

        // Only one load at a time: a request while status is 1 does nothing and reports no status.
        if (fullscreenStatus != 1) {
            AdRequest.Builder builder = new AdRequest.Builder();

            //в тестовом режиме добавляем test device
            if (Utils.useTestAds(App.sActivity)) {
                // Registers both the fixed test device and this device's hashed id, the latter
                // upper-cased.
                builder = builder.addTestDevice(TEST_DEVICE).addTestDevice(
                        Utils.hashString(Utils.getDeviceId(App.sActivity)).toUpperCase());
            }

            AdRequest adRequest = builder.build();
            this.interstitialAd.loadAd(adRequest);

            // Status is set after loadAd is issued; the listener later overwrites it with 2 or 0.
            this.fullscreenStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
        }
    }

    //rewarded video ad

    void createRewardedVideoAd() {
        // The listener is attached once; each load names its unit id, so changing the id needs no
        // rebuild.
        this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(App.sActivity);
        this.rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                rewardedVideoStatus = 2;
                if (pendingRewardedShow) {
                    rewardedVideoAd.show();
                    pendingRewardedShow = false;
                }
                NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedVideoStatus);
            }

            @Override
            public void onRewardedVideoAdOpened() {
                rewardedVideoStatus = 3;
                NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedVideoStatus);
            }

            @Override
            public void onRewardedVideoStarted() {
                //nothing
            }

            @Override
            public void onRewardedVideoAdClosed() {
                rewardedVideoStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedVideoStatus);
                // E.g. a reward of amount 10 and type coins received before closing is passed on
                // as 10 and coins, while closing without a reward sends 0 and an empty string; the
                // reward is then cleared so it never carries into the next video.
                if (pendingReward != null) {
                    NativeOnAdUnitClosed(nativeHandle, rewardedVideoId, pendingReward.getAmount(),
                            pendingReward.getType());
                } else {
                    NativeOnAdUnitClosed(nativeHandle, rewardedVideoId, 0, "");
                }
                pendingReward = null;
            }

            @Override
            public void onRewarded(RewardItem item) {
                // Only stored here; it is reported when the ad closes.
                pendingReward = item;
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                //nothing
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                rewardedVideoStatus = 0;
                NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedVideoStatus);
                if (pendingRewardedShow) {
                    NativeOnAdUnitClosed(nativeHandle, rewardedVideoId, 0, "");
                    pendingRewardedShow = false;
                }
            }

            @Override
            public void onRewardedVideoCompleted() {
                //nothing
            }
        });
    }

    @Keep
    public void setRewardedVideoId(String bannerId) {
        // Takes effect on the next load request; a load already running keeps the old id, though
        // its status reports carry the new one.
        this.rewardedVideoId = bannerId;
    }

    @Keep
    public void showRewardedVideo() {
        // Same pending-show pattern as the interstitial: an unloaded video is requested and later
        // shown by onRewardedVideoAdLoaded.
        if (this.rewardedVideoAd.isLoaded()) {
            this.rewardedVideoAd.show();
            this.pendingRewardedShow = false;
        } else {
            requestNewRewardedVideo();
            if (rewardedVideoStatus == 1) {
                this.pendingRewardedShow = true;
            }
        }
    }

    @Keep
    public void requestNewRewardedVideo() {
        // Skipped while status is 1 so a running load is not restarted.
        if (this.rewardedVideoStatus != 1) {
            String adUnitId = this.rewardedVideoId;
            if (Utils.useTestAds(App.sActivity)) {
                // In test mode a fixed test unit is loaded, but status is still reported under
                // rewardedVideoId.
                adUnitId = "ca-app-pub-3940256099942544/5224354917";
            }
            this.rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
            this.rewardedVideoStatus = 1;
            NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedVideoStatus);
        }
    }
}
