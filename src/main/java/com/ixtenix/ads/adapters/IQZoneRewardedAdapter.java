/*
 * Plays IQzone rewarded videos through FullpageAdapter, using the SDK's interstitial manager with
 * this adapter as listener. setup builds one manager for the activity and attaches it; fetch loads
 * into it and show plays it, so setup must come first. Show success is reported when videoStarted
 * fires, and videoCompleted reports the close, granting the reward only if the user did not skip.
 * adDismissed only logs.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.IQzoneInterstitialAdManager;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * Configuration parameters:
 *      (string) placement: IQZone placement string
 */
public class IQZoneRewardedAdapter extends FullpageAdapter<IQZoneRewardedAdapter.GridParams> implements AdEventsListener {
    private static final String TAG = Logger.createTag(IQZoneRewardedAdapter.class);

    /**
     * Created in setup; fetch and show dereference it without a check.
     */
    private IQzoneInterstitialAdManager mRewardedVideoAd;

    public IQZoneRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {
        Logger.debug(TAG, "setup()");
        super.setup(activity);

        IQZoneManager.updateGDPR(this);

        // The activity itself is the manager's context here, and the id follows test mode through
        // getId.
        this.mRewardedVideoAd = new IQzoneInterstitialAdManager(activity, getId(isTestMode()), this);
        this.mRewardedVideoAd.onAttached(activity);
    }

    @Override
    public void fetch(Activity activity) {
        Logger.debug(TAG, "fetch()");
        IQZoneManager.updateGDPR(this);
        this.mRewardedVideoAd.loadInterstitial();
    }

    @Override
    public void show(Activity activity) {
        Logger.debug(TAG, "show()");
        // No success is reported here; it comes from videoStarted once playback begins.
        this.mRewardedVideoAd.showInterstitial();
    }

    // AdEventsListener implementation
    @Override
    public void adLoaded() {
        Logger.debug(TAG, "adLoaded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void adImpression() {
        Logger.debug(TAG, "adImpression()");
    }

    @Override
    public void adFailedToLoad() {
        Logger.debug(TAG, "adFailedToLoad()");
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "videoStarted()");
        super.onAdShowSuccess();
    }

    @Override
    public void videoCompleted(boolean skipped) {
        // The close is reported here rather than in adDismissed: skipped false gives reward true
        // and onAdClosed(true), skipped true gives onAdClosed(false).
        boolean reward = !skipped;
        Logger.debug(TAG, "videoCompleted, reward: %s", reward);
        super.onAdClosed(reward);
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed()");
    }

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public String placement;

        public GridParams() {
        }
        public GridParams(String placement) {
            this.placement = placement;
        }

        protected String getParams() {
            return "placement=" + placement;
        }
    }

    /**
     * Test mode returns a fixed test string; otherwise it returns getPlacementId, which reads the
     * configured placement.
     */
    public String getId(boolean isTestMode) {
        if (isTestMode) {
            return "bjNrNjh6MEdhMTQ5czNta0tmOGVwTlZHeVBDQmFCVjQ5WFgvUnhUR01SS21rUEtx";
        } else {
            return getPlacementId();
        }
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
