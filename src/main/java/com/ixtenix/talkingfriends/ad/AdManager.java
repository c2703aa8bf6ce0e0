/*
 * Holds the banner side of the ads and the host state that all ad code reads. The constructor
 * stores the host callback and the application context in static fields; providers, clip providers
 * and interstitials read them, so they are null until an AdManager is built. refreshBanner runs
 * one banner cycle: it asks a provider for a fresh ad on the calling thread, then posts a
 * visibility switch to the UI thread so that only that provider's view shows in the container. An
 * expanded-banner counter decides whether full-page ads may show, and most other calls are
 * forwarded to the callback.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.funnetworks.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The banner ad manager. The host builds it with its callback and banner container; the callback
 * becomes the one every provider reads, and the advertising id starts loading.
 */
public class AdManager extends BaseAdManager {

    private static final String TAG = Logger.createTag(AdManager.class, "AdManager");

    /** The wait for one ad load, in ms. */
    public static final long AD_REFRESH_TIMEOUT = 10000;

    /** "prefs" keys under which the host stores the age gate's answers. */
    public static final String AGE_GATE_YEAR_OF_BIRTH = "ageGateYearOfBirth";
    public static final String AGE_GATE_USER_GENDER = "ageGateUserGender";

    private static final int BANNER_WIDTH_DP = 320;
    private static final int BANNER_HEIGHT_DP = 50;

    /**
     * Static and replaced by each new AdManager, so every reader sees the callback of the most
     * recently built manager.
     */
    private static volatile AdManagerCallback adManagerCallback;
    /**
     * Holds the application context, not the Activity, so the static field does not keep an
     * activity alive across restarts.
     */
    private static volatile Context appContext;

    private final ViewGroup bannerContainer;
    private volatile boolean runAdsInTestMode;
    /**
     * Counts every refreshBanner call, including calls where no ad came.
     */
    private final AtomicInteger nCycle = new AtomicInteger();
    /**
     * canShowFullPageAd compares this with <= 0, so any count at or below zero allows full-page
     * ads.
     */
    private final AtomicInteger expandedBanners = new AtomicInteger();

    public AdManager(AdManagerCallback callback, ViewGroup bannerContainer) {
        this.bannerContainer = bannerContainer;
        appContext = callback.getActivity().getApplicationContext();
        adManagerCallback = callback;
        AdvertisingIdUtils.updateAdvertisingId(appContext);
    }

    public static AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    static Context getAppContext() {
        return appContext;
    }

    public void setRunAdsInTestMode(boolean runAdsInTestMode) {
        this.runAdsInTestMode = runAdsInTestMode;
    }

    /** Test ad unit ids are used. */
    public boolean runAdsInTestMode() {
        return runAdsInTestMode;
    }

    public Activity getActivity() {
        return adManagerCallback.getActivity();
    }

    ViewGroup getBannerContainer() {
        return bannerContainer;
    }

    /** Never null; isLAT is false until the advertising id info has loaded. */
    public static O7AdInfo getAdInfo(Activity a) {
        AdvertisingIdClient.Info info = AdvertisingIdUtils.getAdvertisingIdInfo();
        return new O7AdInfo(info != null && info.isLimitAdTrackingEnabled());
    }

    /** 1 = male, 2 = female, anything else = unknown. */
    public static int getAgeGateUserGender(Context c) {
        // Reads "prefs" through the given Context. It returns 0 when the host never stored an
        // answer, and 0 falls under unknown.
        return c.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt(AGE_GATE_USER_GENDER, 0);
    }

    /** The age gate's year of birth; 0 when unknown. */
    public int getAgeGateYearOfBirth() {
        // Uses the static application context, so an AdManager must have been built first.
        return appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt(AGE_GATE_YEAR_OF_BIRTH, 0);
    }

    /** The number of banner refresh cycles started through refreshBanner. */
    public int getNCycle() {
        return nCycle.get();
    }

    /**
     * One banner refresh cycle, for the host, off the UI thread: loads a fresh ad through provider
     * and, when one arrives, stamps its load time and shows its view in the banner container.
     */
    public boolean refreshBanner(final AdProviderBase<?> provider) {
        // Incremented before the request, so failed cycles are counted too.
        nCycle.incrementAndGet();
        if (!provider.requestFreshAd()) {
            Logger.debug(TAG, "%s: no fresh ad, %s", provider.getName(), provider.failReason);
            // A failed cycle sets the load time to 0, so getLastLoadTime reports that no current
            // ad exists.
            provider.resetLastLoadTime();
            return false;
        }
        // Stamped on the worker thread before the UI post, so the time marks when the ad loaded,
        // not when it became visible.
        provider.setLastLoadTime();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // No views are added or removed here: the provider's view becomes VISIBLE and
                // every other child GONE. This relies on setup having put the view into the
                // container; if it never did, every child ends up GONE.
                View shown = provider.getAdView();
                for (int i = 0; i < bannerContainer.getChildCount(); i++) {
                    View child = bannerContainer.getChildAt(i);
                    child.setVisibility(child == shown ? View.VISIBLE : View.GONE);
                }
            }
        });
        // True means the switch was posted, not that it has already run.
        return true;
    }

    /** The banner width in pixels: 320 dp at the display's density. */
    public int getAdWidthLP() {
        // Example: at density 2.0 this is round(320 * 2.0) = 640 px; at 1.5 it is 480 px.
        return Math.round(BANNER_WIDTH_DP * appContext.getResources().getDisplayMetrics().density);
    }

    /** The banner height in pixels: 50 dp at the display's density. */
    public int getAdHeightLP() {
        // Example: at density 1.5 this is round(50 * 1.5) = 75 px.
        return Math.round(BANNER_HEIGHT_DP * appContext.getResources().getDisplayMetrics().density);
    }

    public void incMenuDisabled() {
        adManagerCallback.incMenuDisabled();
    }

    public void decMenuDisabled() {
        adManagerCallback.decMenuDisabled();
    }

    public void softPause() {
        adManagerCallback.softPause();
    }

    public void softResume() {
        adManagerCallback.softResume();
    }

    /** A banner went full screen: the app stops drawing under it. */
    public void bannerExpanded() {
        expandedBanners.incrementAndGet();
        adManagerCallback.stopDrawing();
    }

    public void bannerCollapsed() {
        // Each collapse should match one earlier bannerExpanded, because this counter is the only
        // input to canShowFullPageAd.
        expandedBanners.decrementAndGet();
        adManagerCallback.startDrawing();
    }

    /** No full-page ad while an expanded banner covers the app. */
    public boolean canShowFullPageAd() {
        return expandedBanners.get() <= 0;
    }

    /** A full-page ad or clip is about to show; it is logged, with a warning over an expanded banner. */
    public void checkIfInterstitialWillBeShown(String providerName) {
        // Only logs. The show is not blocked here, so callers that must avoid covering a banner
        // check canShowFullPageAd themselves.
        if (!canShowFullPageAd()) {
            Logger.warning(TAG, "%s shows over an expanded banner", providerName);
        } else {
            Logger.debug(TAG, "%s will be shown", providerName);
        }
    }

    /**
     * Forwards to the host as callback.logEvent(event, group, label), where label is the key/value
     * pairs of labels as "k1=v1,k2=v2" ("" when there are none).
     */
    public void logEvent(String event, String group, String... labels) {
        StringBuilder label = new StringBuilder();
        // Walks labels two at a time as key and value; a trailing key with no value gets an empty
        // one. Example: ("p2", "mopub", "x") gives "p2=mopub,x=".
        for (int i = 0; i < labels.length; i += 2) {
            if (label.length() > 0) {
                label.append(',');
            }
            label.append(labels[i]).append('=').append(i + 1 < labels.length ? labels[i + 1] : "");
        }
        adManagerCallback.logEvent(event, group, label.toString());
    }

    /**
     * The flag marks a show event that is logged a second time under its own group (Premium's
     * "ads-show"); the host callback has a single event form, so it is forwarded like the other
     * overload.
     */
    public void logEvent(String event, String group, boolean flag, String... labels) {
        logEvent(event, group, labels);
    }
}
