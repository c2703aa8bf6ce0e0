/*
 * Runs InMobi interstitials through FullpageAdapter, with this adapter as the
 * InterstitialAdListener2. setup initializes the SDK through InmobiManager with the configured
 * key. fetch creates a new InMobiInterstitial for the placement and loads it, and show plays it
 * only when the SDK reports it ready. The adView field ties these together, so fetch must precede
 * show. Load, display, click and close results reach the base class from the SDK callbacks rather
 * than from the calling methods.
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
public class InMobiNonRewardedAdapter extends FullpageAdapter<InMobiNonRewardedAdapter.GridParams> implements InMobiInterstitial.InterstitialAdListener2 {
    private static final String TAG = Logger.createTag(InMobiNonRewardedAdapter.class);

    /**
     * A new interstitial per fetch; show acts on the most recent one.
     */
    private InMobiInterstitial adView;

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        public Long placement;
        public String key;

        public GridParams() {
        }
        public GridParams(Long placement, String key) {
            this.placement = placement;
            this.key = key;
        }

        /**
         * getParams includes the key too: placement 123 and key "k" give "placement=123, key=k".
         */
        protected String getParams() {
            return "placement=" + placement + ", key=" + key;
        }
    }


    public InMobiNonRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        // Initialization with the configured key comes after the base setup and before any fetch
        // builds an interstitial.
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public void fetch(Activity activity) {
        // GDPR state is refreshed before each new interstitial is created.
        InmobiManager.updateGDPR(this);
        this.adView = new InMobiInterstitial(activity, getID(), this);
        this.adView.load();
    }

    @Override
    public void show(Activity activity) {
        // If the SDK has no ready ad, show failure is reported and show is not called. When it is
        // ready, success is reported later from onAdDisplayed, or failure from onAdDisplayFailed.
        if (!this.adView.isReady()) {
            Logger.error(TAG, "showAd: %s SDK says we have no ad to show", TAG);
            super.onAdShowFail();
            return;
        }
        this.adView.show();
    }

    private Long getID() {
        return getGridParams().placement;
    }

    // InterstitialAdListener2 implementation
    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed, err = %s", inMobiAdRequestStatus.getStatusCode());
        // A NO_FILL status stays NO_FILL, and every other status code maps to OTHER.
        super.onAdLoadFailed(inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        // Only logs; load success is reported from onAdLoadSucceeded.
        Logger.debug(TAG, "onAdReceived");
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayFailed");
        // Covers failures after show has called the SDK, the other half of the show-failure
        // reporting.
        super.onAdShowFail();
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDisplayed");
        // Show success comes from this display callback, not from show itself.
        super.onAdShowSuccess();
    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        Logger.debug(TAG, "onAdDismissed");
        // Always closes with false; the reward callback above only logs.
        super.onAdClosed(false);
    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
        // Any interaction the SDK reports is counted as a click.
        super.onAdClicked();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getPlacementId() {
        // Unboxes the placement for Long.toString, so placement 123 gives "123".
        return Long.toString(getGridParams().placement);
    }
}
