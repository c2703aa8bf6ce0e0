/*
 * Base of the banner providers that AdManager cycles. A subclass supplies getAdView and a blocking
 * requestFreshAd. This class adds the view hidden to the manager's banner container and keeps the
 * load time and failReason that refreshBanner writes and reads. Grid params are created lazily,
 * once per provider.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A banner provider. The host builds it, calls setup() and requestFreshAd() off the UI thread, or
 * lets AdManager.refreshBanner run the cycle and show the banner.
 */
public abstract class AdProviderBase<P extends BaseAdManager.GridParams> {

    protected AdManager adManager;
    /** The provider's index in the AdManager. */
    protected int index;
    protected String name;
    /** Why the last requestFreshAd returned false: "fail-nofill", "fail-timeout" or "fail-other". */
    protected String failReason;

    private P gridParams;
    private long lastLoadTime;

    protected AdProviderBase(AdManager adManager, int index) {
        this.adManager = adManager;
        this.index = index;
    }

    /**
     * Puts the provider's layout back into the banner container when it was taken out of it.
     */
    public void setup() {
        // Posted to the UI thread because views may only be attached there; setup itself can be
        // called from any thread.
        adManager.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                View topLevel = getAdView();
                // The parent check makes repeated setup calls harmless. A layout already in the
                // container is not added again, and adding a view that already has a parent would
                // throw.
                if (topLevel instanceof RelativeLayout && topLevel.getParent() == null) {
                    setupLayout((RelativeLayout) topLevel);
                }
            }
        });
    }

    /** Blocking, off the UI thread; true when a fresh ad is ready. */
    public abstract boolean requestFreshAd();

    /** The view the manager shows: the createTopLevel layout. */
    protected abstract View getAdView();

    /** The layout that wraps the ad view; the caller adds the ad view. UI thread. */
    protected RelativeLayout createTopLevel(View adView) {
        RelativeLayout topLevel = new RelativeLayout(adManager.getActivity());
        // Gravity.CENTER keeps a smaller ad centred inside a wider container.
        topLevel.setGravity(Gravity.CENTER);
        return topLevel;
    }

    /** Puts topLevel into the AdManager's banner container, hidden until shown. UI thread. */
    protected void setupLayout(RelativeLayout topLevel) {
        // Hidden first, so the new layout does not appear until refreshBanner makes it the visible
        // child.
        topLevel.setVisibility(View.GONE);
        adManager.getBannerContainer().addView(topLevel);
    }

    protected void adClicked() {
        // Through AdManager.logEvent's key/value pairing, the label becomes "p2=" followed by the
        // provider name.
        adManager.logEvent("banner-clicked", "ads", "p2", getName());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same name whatever index is passed.
     */
    public String getName(int providerIndex) {
        return name;
    }

    protected void setLastLoadTime() {
        lastLoadTime = System.currentTimeMillis();
    }

    protected void resetLastLoadTime() {
        lastLoadTime = 0;
    }

    /** When the last ad was loaded, in ms; 0 when none. */
    public long getLastLoadTime() {
        return lastLoadTime;
    }

    /** An int id of the provider kind: its name's hash. */
    public int getFingerPrint() {
        // Providers with equal names get equal fingerprints, and a null name gives 0.
        return name == null ? 0 : name.hashCode();
    }

    protected abstract P newGridParams();

    /**
     * Synchronized so that two threads asking at the same time create the params only once.
     */
    public synchronized P getGridParams() {
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    /** The mobile network operator's name; "" when unknown. */
    public static String getCarrier() {
        // Null until an AdManager has been built, in which case the empty result comes back.
        Context context = AdManager.getAppContext();
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator name both give the empty result.
        String carrier = tm == null ? null : tm.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }
}
