/*
 * Runs InMobi rewarded ads through FullpageAdapter, reusing InMobiInterstitial with this adapter
 * as its listener. setup initializes the SDK with the configured key, fetch builds and loads a new
 * interstitial, and show plays it when the SDK says it is ready. The gotReward flag carries state
 * across callbacks: show clears it, onAdRewardActionCompleted sets it, and onAdDismissed reads it
 * to decide whether the close grants a reward, then clears it. A reward is therefore granted only
 * when the reward callback arrives before dismissal.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;

/**
 * Configuration parameters:
 *      (long) placement: InMobi placement id
 *      (string) key: InMobi key
 */
public class InMobiRewardedAdapter extends FullpageAdapter<InMobiRewardedAdapter.GridParams> implements InMobiInterstitial.InterstitialAdListener2 {
    private static final String TAG = Logger.createTag(InMobiRewardedAdapter.class);

    /**
     * A new interstitial per fetch; show and the callbacks act on the most recent one.
     */
    private InMobiInterstitial mRewardedVideoAd;
    /**
     * True only between a reward callback and the next dismissal or show.
     */
    private boolean gotReward;

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Long placement;
        public String key;

        public GridParams() {
        }
        public GridParams(Long placement, String key) {
            this.placement = placement;
            this.key = key;
        }

        protected String getParams() {
            return "placement=" + placement + ", key=" + key;
        }
    }


    public InMobiRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }


    @Override
    public void setup(Activity activity) {
        Logger.debug(TAG, "setup()");
        super.setup(activity);
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public void fetch(Activity activity) {
        Logger.debug(TAG, "fetch()");
        InmobiManager.updateGDPR(this);
        // The boxed placement is passed straight to the SDK, so fetch must come after setup has
        // the grid params.
        this.mRewardedVideoAd = new InMobiInterstitial(activity, getGridParams().placement, this);
        this.mRewardedVideoAd.load();
    }

    @Override
    public void show(Activity activity) {
        Logger.debug(TAG, "show()");

        // Cleared before the readiness check so a reward from an earlier showing cannot carry into
        // this one.
        gotReward = false;

        if (!this.mRewardedVideoAd.isReady()) {
            Logger.error(TAG, "showAd: %s SDK says we have no ad to show", TAG);
            super.onAdShowFail();
            return;
        }
        this.mRewardedVideoAd.show();
    }

    // InterstitialAdListener2 implementation
    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed(), err = %s", inMobiAdRequestStatus.getStatusCode());
        // A NO_FILL status stays NO_FILL; any other status code becomes OTHER.
        super.onAdLoadFailed(inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdReceived()");
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded()");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted()");
        // Only records the reward; the close is reported later in onAdDismissed.
        gotReward = true;
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed()");
        // Reports display failures that come after show called the SDK.
        super.onAdShowFail();
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay()");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayed()");
        // Show success is reported here, on display, rather than in show.
        super.onAdShowSuccess();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction()");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDismissed()");
        // show, then reward, then dismiss gives onAdClosed(true) and leaves the flag false; show
        // then dismiss without a reward gives onAdClosed(false).
        if (gotReward) {
            gotReward = false;
            super.onAdClosed(true);
        } else {
            super.onAdClosed(false);
        }
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onUserLeftApplication()");
    }

    @Override
    public String getPlacementId() {
        // Unboxes the placement for Long.toString, so placement 123 gives "123".
        return Long.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
