/*
 * Serves InMobi banners of 320x50 through BannerAdapter, with this adapter as the banner's
 * listener. setup initializes the SDK through InmobiManager with the configured key. Each fetch
 * then builds a new InMobiBanner for the numeric placement, turns off auto refresh and loads it.
 * The load callbacks report success or a mapped failure to the base class, and getView hands out
 * the current banner, which is null until the first fetch.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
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
public class InMobiBannerAdapter extends BannerAdapter<InMobiBannerAdapter.GridParams> implements InMobiBanner.BannerAdListener {
    private static final String TAG = Logger.createTag(InMobiBannerAdapter.class);
    private static final long LOAD_BANNER_MIN_TIME_MS = 20 * 1000;

    /**
     * Replaced on every fetch, so getView returns the banner from the most recent fetch, loaded or
     * not.
     */
    private InMobiBanner adView;
    private long lastLoadBannerTm;

    public static class GridParams extends BaseAdapter.GridParams implements NonObfuscatable {
        /**
         * Placement is a boxed Long id, while key is passed to the SDK init in setup; getParams
         * prints only the placement.
         */
        public Long placement;
        public String key;

        public GridParams(Long placement, String key) {
            this.placement = placement;
            this.key = key;
        }
        public GridParams() {
        }

        protected String getParams() {
            return "placement=" + placement ;
        }
    }


    public InMobiBannerAdapter(Context context, String name, O7AdType adType) {
        super(context, name, adType);
    }


    @Override
    public void setup(Activity activity) {
        super.setup(activity);
        // The key from the grid params is handed to InmobiManager before any fetch can create a
        // banner.
        InmobiManager.initInmobi(this, getGridParams().key);
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void fetch(Activity activity) {
        // GDPR state is refreshed before each new banner is built.
        InmobiManager.updateGDPR(this);
        this.adView = new InMobiBanner(activity, getId());
        this.adView.setListener(this);
        // Auto refresh is off, so a new ad is shown only after an explicit fetch.
        this.adView.setEnableAutoRefresh(false);
        this.adView.setBannerSize(320, 50);
        this.adView.load();
    }

    private Long getId() {
        return  getGridParams().placement;
    }

    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        super.onAdLoadSuccess();
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
        Logger.debug(TAG, "onAdLoadFailed, status: %s", inMobiAdRequestStatus.getStatusCode());
        // Only the NO_FILL status code maps to NO_FILL; every other status code becomes OTHER.
        super.onAdLoadFailed(inMobiAdRequestStatus.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL ? O7LoadStatus.NO_FILL : O7LoadStatus.OTHER);
    }

    @Override
    public void onAdDisplayed(InMobiBanner inMobiBanner) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDismissed(InMobiBanner inMobiBanner) {
        Logger.debug(TAG, "onAdDismissed");
        // A dismissal is reported as a close without reward.
        super.onAdClosed(false);
    }

    @Override
    public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
    }

    @Override
    public void onUserLeftApplication(InMobiBanner inMobiBanner) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

    @Override
    public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public String getPlacementId() {
        // Long.toString takes a primitive long, so the boxed placement is unboxed here; placement
        // 123 gives "123".
        return Long.toString(getGridParams().placement);
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
