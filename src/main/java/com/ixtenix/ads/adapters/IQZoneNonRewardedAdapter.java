/*
 * Runs IQzone interstitials through FullpageAdapter's setup, fetch and show cycle, with this
 * adapter as the SDK's listener. setup creates one interstitial manager on the application context
 * and attaches it to the activity. fetch and show reuse that manager, so setup must run first.
 * Load results arrive through adLoaded and adFailedToLoad, and adDismissed reports the close
 * without a reward.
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

public class IQZoneNonRewardedAdapter extends FullpageAdapter<IQZoneNonRewardedAdapter.GridParams> implements AdEventsListener {
    private static final String TAG = Logger.createTag(IQZoneNonRewardedAdapter.class);
    /**
     * Created once in setup and reused by every later fetch and show.
     */
    private IQzoneInterstitialAdManager mIqzoneInterstitial;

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


    public IQZoneNonRewardedAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }

    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        Logger.debug(TAG, "setup()");
        IQZoneManager.updateGDPR(this);

        // The id comes from getId, so test mode uses a fixed test string instead of the configured
        // placement. The manager holds the application context, and the activity is passed only
        // through onAttached.
        this.mIqzoneInterstitial = new IQzoneInterstitialAdManager(activity.getApplicationContext(), getId(isTestMode()), this);
        this.mIqzoneInterstitial.onAttached(activity);
    }

    @Override
    public void fetch(Activity activity) {
        Logger.debug(TAG, "fetch()");
        IQZoneManager.updateGDPR(this);

        this.mIqzoneInterstitial.loadInterstitial();
    }

    @Override
    public void show(Activity activity) {
        Logger.debug(TAG, "show()");
        this.mIqzoneInterstitial.showInterstitial();
        // Show success is reported right after the show request, not from a callback; videoStarted
        // only logs in this adapter.
        super.onAdShowSuccess();
    }

    /**
     * Test mode selects the fixed test string; getPlacementId below still returns the configured
     * placement in both modes.
     */
    private String getId(boolean isTestMode) {
        if (isTestMode) {
            return "dUhiaTY2eitlcmx1Nk9UVHZJOFJPRW4relpxN1ordGIxVDhySWIyYlZHeUtSVXFI";
        } else {
            return getGridParams().placement;
        }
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
        // Every load failure maps to NO_FILL, since the callback has no error detail.
        super.onAdLoadFailed(O7LoadStatus.NO_FILL);
    }

    @Override
    public void videoStarted() {
        Logger.debug(TAG, "videoStarted()");
    }

    @Override
    public void videoCompleted(boolean skipped) {
        Logger.debug(TAG, "videoCompleted()");
    }

    @Override
    public void adDismissed() {
        Logger.debug(TAG, "adDismissed()");
        // Dismissal always closes with false, so this adapter never grants a reward.
        super.onAdClosed(false);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public String getPlacementId() {
        return getGridParams().placement;
    }
}
