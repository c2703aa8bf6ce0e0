/*
 * Runs the full-page ad waterfall. Providers are registered by key in a static, insertion-ordered
 * map. fetch walks a snapshot of that map: it builds a new instance of each enabled provider,
 * initialises it and starts its load. It then waits on resultLock until the instance's adLoaded or
 * adFailed passes a result to fetchResult, or until the timeout runs out. The first instance that
 * loads is kept, haveAd and show work on it, and once it has been shown the next fetch starts a
 * new round. onResume and onPause reach every registered provider plus the kept instance.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-page ad manager. Providers are registered under their keys and fetched in registration
 * order; the first one that loads is kept, and haveAd() and show() go to it.
 */
public abstract class BaseInterstitial {
    private static final String TAG = Logger.createTag(BaseInterstitial.class);

    // Static because MopubInterstitial looks its registered provider up through the class.
    private static final Map<String, Ads> providers = new LinkedHashMap<String, Ads>();

    /**
     * Set once by the constructor. It is null if no AdManager had been built, and isTestMode
     * checks for that.
     */
    public final BaseAdManager.AdManagerCallback adManagerCallback;

    /**
     * Guards pending and pendingLoaded, which pass one load result from a provider callback to the
     * thread blocked in load.
     */
    private final Object resultLock = new Object();
    /**
     * The instance whose result load is waiting for; null between loads.
     */
    private Ads pending;
    /**
     * null while waiting, then TRUE or FALSE once the pending instance reports.
     */
    private Boolean pendingLoaded;

    /**
     * Volatile because haveAd and show are not synchronized and must still see what fetch wrote.
     */
    private volatile Ads kept;
    // The kept ad has been shown.
    private volatile boolean keptShown;

    protected BaseInterstitial(BaseAdManager.AdManagerCallback adManagerCallback) {
        this.adManagerCallback = adManagerCallback;
        // Registered providers belong to the Interstitial that built them.
        synchronized (providers) {
            // Because of this clear, register must be called after construction; anything
            // registered earlier is lost.
            providers.clear();
        }
    }

    public static Map<String, Ads> getAdProviderList() {
        synchronized (providers) {
            // Returns a copy, so later register calls do not change a map the caller holds.
            return Collections.unmodifiableMap(new LinkedHashMap<String, Ads>(providers));
        }
    }

    public void register(String key, Ads provider) {
        synchronized (providers) {
            // A repeated key replaces the earlier provider but keeps its original place in the
            // fetch order.
            providers.put(key, provider);
        }
    }

    public BaseAdManager.AdManagerCallback getAdManagerCallback() {
        return adManagerCallback;
    }

    public boolean isTestMode() {
        // Reads false when the callback or its AdManager is missing.
        return adManagerCallback != null && adManagerCallback.getAdManager() != null
                && adManagerCallback.getAdManager().runAdsInTestMode();
    }

    /**
     * Blocks until a provider has loaded or all have been tried, so it must not run on the UI
     * thread. An ad that is ready is kept: a new round would destroy it (newInstance()). A shown
     * ad's close is not waited for, since a display that fails reports none.
     */
    public synchronized boolean fetch() {
        Ads current = kept;
        // A kept ad that has not been shown and is still ready is reused, so repeated fetch calls
        // do not replace it.
        if (current != null && !keptShown && current.haveAd()) {
            return true;
        }
        // Cleared before the loop so that, when nothing loads, haveAd and show report no ad rather
        // than an old one.
        kept = null;
        keptShown = false;
        List<Map.Entry<String, Ads>> entries;
        synchronized (providers) {
            // The snapshot lets register run during the long waits below without disturbing the
            // iteration.
            entries = new ArrayList<Map.Entry<String, Ads>>(providers.entrySet());
        }
        for (Map.Entry<String, Ads> entry : entries) {
            // Checked on the registered provider and again on the fresh instance, since either may
            // carry the disabled flag.
            if (isDisabled(entry.getValue())) {
                Logger.debug(TAG, "fetch: %s is disabled", entry.getKey());
                continue;
            }
            // Each round loads a fresh instance and leaves the registered provider untouched.
            Ads ad = entry.getValue().newInstance();
            if (isDisabled(ad)) {
                Logger.debug(TAG, "fetch: %s is disabled", entry.getKey());
                continue;
            }
            try {
                ad.init();
            } catch (MissingAdProviderIdException | AgeGateNotPassedException e) {
                Logger.debug(TAG, "fetch: skipping %s: %s", entry.getKey(), e.getMessage());
                continue;
            }
            // Each provider can block for up to AD_REFRESH_TIMEOUT. Example: three providers that
            // all time out keep fetch waiting about 30 s.
            if (load(ad)) {
                Logger.debug(TAG, "fetch: %s loaded", entry.getKey());
                kept = ad;
                return true;
            }
            Logger.debug(TAG, "fetch: %s failed", entry.getKey());
        }
        return false;
    }

    private static boolean isDisabled(Ads ad) {
        return ad instanceof BaseAd && ((BaseAd<?>) ad).disabled;
    }

    private boolean load(Ads ad) {
        synchronized (resultLock) {
            // Set before fetchAd, so a provider that reports from inside fetchAd is still matched.
            pending = ad;
            pendingLoaded = null;
        }
        ad.fetchAd();
        synchronized (resultLock) {
            // The deadline starts after fetchAd returns, so time spent inside fetchAd is not
            // counted.
            long deadline = System.currentTimeMillis() + AdManager.AD_REFRESH_TIMEOUT;
            try {
                long left;
                // Loops because wait can wake early; left is recomputed on each pass. Example: a
                // wake at 4 s leaves 6 s of the 10 s.
                while (pendingLoaded == null && (left = deadline - System.currentTimeMillis()) > 0) {
                    resultLock.wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; pendingLoaded is still null then, so the attempt
                // counts as not loaded.
                Thread.currentThread().interrupt();
            }
            // A timeout, an interrupt and a failure report all come out as false.
            boolean loaded = Boolean.TRUE.equals(pendingLoaded);
            // Cleared under the lock, so a late result for this instance no longer matches in
            // fetchResult.
            pending = null;
            return loaded;
        }
    }

    private void fetchResult(Ads ad, boolean loaded) {
        synchronized (resultLock) {
            // Results of an earlier, timed-out attempt are ignored.
            if (ad == pending && pendingLoaded == null) {
                pendingLoaded = loaded;
                resultLock.notifyAll();
            }
        }
    }

    public boolean haveAd() {
        Ads current = kept;
        return current != null && !keptShown && current.haveAd();
    }

    public boolean show() {
        Ads current = kept;
        if (current == null || keptShown) {
            return false;
        }
        // keptShown is set only after showAd succeeds, so a failed display leaves the ad available
        // for another try.
        if (!current.showAd()) {
            return false;
        }
        // From here on haveAd is false, and the next fetch drops this instance.
        keptShown = true;
        return true;
    }

    public void onResume() {
        for (Ads ad : lifecycleTargets()) {
            ad.onResume();
        }
    }

    public void onPause() {
        for (Ads ad : lifecycleTargets()) {
            ad.onPause();
        }
    }

    private List<Ads> lifecycleTargets() {
        List<Ads> targets;
        synchronized (providers) {
            targets = new ArrayList<Ads>(providers.values());
        }
        Ads current = kept;
        // The contains check keeps the kept instance from being called twice when it is also a
        // registered provider.
        if (current != null && !targets.contains(current)) {
            targets.add(current);
        }
        return targets;
    }

    /**
     * The provider contract.
     */
    public interface Ads {
        void init();

        Ads newInstance();

        void fetchAd();

        boolean showAd();

        boolean haveAd();

        String getName();

        void onResume();

        void onPause();
    }

    /**
     * An inner, non-static class, so each provider belongs to the BaseInterstitial that built it
     * and reports through that object's fetchResult and callback.
     */
    public abstract class BaseAd<P extends BaseAdManager.GridParams> implements Ads {
        protected boolean wasAdLoaded;
        protected int adShown;
        /**
         * Read by fetch through isDisabled; only disable sets it.
         */
        private volatile boolean disabled;
        private P gridParams;
        // Not the instance lock: the providers hold that while they wait for the UI thread.
        private final Object paramsLock = new Object();

        public BaseAd() {
        }

        public void init() {
            // fetch calls init on each new instance before its load, so the per-round state starts
            // clean.
            wasAdLoaded = false;
            adShown = 0;
        }

        public BaseAd<P> copyGridParams(BaseAd<P> from) {
            // Shares the same params object and does not copy it. from's params are created first
            // if needed, and from's lock is released before this lock is taken, so the two locks
            // are never nested.
            P params = from.getGridParams();
            synchronized (paramsLock) {
                gridParams = params;
            }
            return this;
        }

        protected abstract P newGridParams();

        public P getGridParams() {
            synchronized (paramsLock) {
                if (gridParams == null) {
                    gridParams = newGridParams();
                }
                return gridParams;
            }
        }

        /**
         * The provider name: the simple class name without "Interstitial", lower-cased, e.g.
         * "mopub" or "iqzone".
         */
        public String getName() {
            // Example: a class named MopubInterstitial gives "mopub". Locale.US keeps the
            // lower-casing the same whatever the device locale is.
            return getClass().getSimpleName().replace("Interstitial", "").toLowerCase(Locale.US);
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void disable() {
            disabled = true;
        }

        public Activity getActivity() {
            return adManagerCallback.getActivity();
        }

        public AdManager getAdManager() {
            return adManagerCallback.getAdManager();
        }

        public boolean isInTestMode() {
            return isTestMode();
        }

        public void adLoaded() {
            wasAdLoaded = true;
            // Passes the result to the waiting load; it is ignored if this instance is no longer
            // the pending one.
            fetchResult(this, true);
        }

        /**
         * @param reason 1 = no fill, 3 = other
         */
        protected void adFailed(int reason) {
            Logger.debug(TAG, "adFailed: %s reason %s", getName(), reason);
            // The reason is only logged; fetch treats every failure the same way.
            fetchResult(this, false);
        }

        protected void logClosedEvent() {
            // The label is the provider name from getName.
            adManagerCallback.logEvent("FullPageAdClosed", "adProvider", getName());
        }

        protected void logClickedEvent() {
            adManagerCallback.logEvent("FullPageAdClicked", "adProvider", getName());
        }
    }
}
