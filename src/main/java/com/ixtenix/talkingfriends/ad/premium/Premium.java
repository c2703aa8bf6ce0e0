/*
 * Manages a single full-page ad view, from deciding when to request an ad, through loading it, to
 * showing and hiding it. A shared single-thread executor runs AdFetcher, which checks policy and
 * timing, posts the request to the UI thread, then waits on adReceivedCond until the banner
 * callbacks signal success or failure, or a timeout passes. An ad counts as available while
 * lastAdReceived is newer than lastAdDelivered, and showAd consumes it by copying one into the
 * other. Attaching and detaching the view pause and resume the app through a nesting counter, but
 * transparent "floater" ads pause only when expanded. Positions parsed from the ad's HTML decide
 * which requested positions the ad may serve, and every event is logged with a "floater-" prefix.
 */
package com.ixtenix.talkingfriends.ad.premium;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.AdProviderBase;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Premium implements MoPubView.BannerAdListener, BaseAdManager.OnBackPressedListener {
    /**
     * Captures each token that starts with o7_ad_pos followed by letters, digits or underscores;
     * setPositions collects every match from the ad's HTML body.
     */
    private static final Pattern POSITION_PATTERN = Pattern.compile("(o7_ad_pos[a-zA-Z0-9_]+)");

    /**
     * Start of the 30-second warm-up window that AdFetcher waits out before requesting; it is
     * reset to the current time whenever a grid download is running, which pushes the window
     * forward.
     */
    private long firstRunTime = System.currentTimeMillis();
    /**
     * Static, so all instances share one worker thread; fetch passes, reschedules and resubmits
     * run one at a time on it, and a pass blocked in await occupies that thread until it returns.
     */
    private static ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor();
    /**
     * Nesting counter for pauseApp and resumeApp; only the step from 0 to 1 pauses the app and
     * only the step from 1 to 0 resumes it.
     */
    private int paused;
    private Toast toast;
    private Listener listener;
    /**
     * Positions named by the most recently loaded ad; showAd and hasAd check requested positions
     * against this set.
     */
    private Set<String> positions = new HashSet<>();
    private TransparentAdView adView;
    /**
     * Counts onBannerLoaded calls since loadCustomEvent last reset it to 0, so only the first load
     * callback per custom event is logged and signals the waiting fetcher.
     */
    private int bannerLoaded;
    /**
     * Protects lastAdReceived and the wait in AdFetcher; adReceivedCond is signalled by the load
     * callbacks to wake that wait early.
     */
    private Lock adReceivedLock = new ReentrantLock();
    private Condition adReceivedCond = adReceivedLock.newCondition();
    private long tmLoadStarted;
    /**
     * True only while pauseApp is inside softPause on the current thread, so a hideFloater call
     * made during that pause does not hide the floater being paused for.
     */
    private ThreadLocal<Boolean> isSoftPausing = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };
    private BaseAdManager.AdManagerCallback adManagerCallback;
    private PremiumShownCallback adShownCallback;
    private PremiumHiddenCallback adHiddenCallback;
    private PremiumLoadFailedCallback adLoadFailedCallback;
    private JSONResponse jsonResponse;
    /**
     * An ad is available exactly when lastAdReceived > lastAdDelivered; setLastAdShown copies the
     * received time into lastAdDelivered, which consumes the ad.
     */
    private long lastAdReceived;
    private long lastAdDelivered;
    private String installedApps;

    private AdInterfaces.FloaterListener floaterListener;

    /**
     * Replaces positions with every pattern match, then counts floater and normal positions by
     * passing each one alone to isFloater. Example: matches {F, N}, with F a floater position and
     * N a normal one, give one of each, so N is removed and only F stays; {N} alone is kept. It
     * synchronizes on this, the same monitor as showAd and hasAd.
     */
    private void setPositions(String html) {
        synchronized (this) {
            Matcher matcher = POSITION_PATTERN.matcher(html);

            positions.clear();

            while (matcher.find()) {
                positions.add(matcher.group(1));
            }

            int nFloaterPos = 0;
            int nNormalPos = 0;
            for (String position : positions) {
                Set<String> singlePosition = new HashSet<>();
                singlePosition.add(position);
                if (adManagerCallback.isFloater(singlePosition)) {
                    ++nFloaterPos;
                } else {
                    ++nNormalPos;
                }
            }

            // Floaters overwrite normal premiums. Ignore normal positions if we have both floater and non-floater
            // positions.
            if (nFloaterPos > 0 && nNormalPos > 0) {
                positions.removeIf(position -> !adManagerCallback.isFloater(Collections.singleton(position)));
            }

            Logger.debug("==1190==", "positions = %s", positions);
        }
    }

    /**
     * adManagerCallback must be set before init and setup, which both use it. init only posts view
     * creation to the UI thread, so adView can still be null just after construction; AdFetcher
     * and the UI runnables return early while it is.
     */
    public Premium() {
        adManagerCallback = AdManager.getAdManagerCallback();

        init();
        setup();
    }

    /**
     * Reads the saved jsonResponse and swallows an IOException; a missing result is replaced with
     * defaults, so jsonResponse is never null afterwards. With the default timespan of -1,
     * AdFetcher refuses to load unless the load interval is ignored.
     */
    public synchronized void setup() {
        Activity activity = adManagerCallback.getActivity();
        try {
            jsonResponse = Util.JSONToObj(activity, "jsonResponse", JSONResponse.class);
        } catch (IOException e) {
        }

        if (jsonResponse == null) {
            jsonResponse = new JSONResponse();
        }
    }

    /**
     * Builds the view on the UI thread as a subclass with lifecycle hooks. It registers this
     * object as the banner listener and turns autorefresh off, so new loads start only from
     * AdFetcher.
     */
    private void init() {
        final Activity main = adManagerCallback.getActivity();
        main.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView = new TransparentAdView(main) {

                    private long tmShown;

                    @Override
                    protected void loadCustomEvent(String customEventClassName, Map<String, String> serverExtras) {
                        Logger.debug("==1190==", "loadCustomEvent");

                        Logger.debug("==1190==", "customEventClassName = %s", customEventClassName);
                        Logger.debug("==1190==", "serverExtras = %s", serverExtras);

                        bannerLoaded = 0;

                        String content = serverExtras.get("Html-Response-Body");
                        if (content != null) {
                            setPositions(content);
                            isTransparent = adManagerCallback.isFloater(positions);
                        }

                        super.loadCustomEvent(customEventClassName, serverExtras);
                    }

                    @Override
                    protected void onAttachedToWindow() {
                        Logger.debug("==1190==", "onAttachedToWindow");
                        super.onAttachedToWindow();

                        if(isTransparent && floaterListener != null) {
                            floaterListener.floaterShown();
                        }

                        // Let floaters work without pausing the app
                        if (!isTransparent) {
                            pauseApp();
                        }

                        notifyAdShown(position);

                        log("shown", adView.getName(), adView.positionInWaterfall(), -1, 0);

                        tmShown = System.currentTimeMillis();
                    }

                    @Override
                    protected void onDetachedFromWindow() {
                        Logger.debug("==1190==", "onDetachedFromWindow");
                        super.onDetachedFromWindow();

                        resumeApp();

                        if(isTransparent && floaterListener != null) {
                            floaterListener.floaterHidden();
                        }

                        notifyAdHidden();

                        // The logged duration is the milliseconds since the view attached.
                        log("closed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmShown , 0);
                    }

                    // Invoked from onBannerClicked so the click is logged with the time since the
                    // ad was shown.
                    void clicked() {
                        log("clicked", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmShown, 0);
                    }
                };
                adView.setBannerAdListener(Premium.this);
                adView.setAutorefreshEnabled(false);
            }
        });
    }

    /**
     * The 13+ flag selects which keyword parameter set is turned into the request keyword string.
     */
    private String getKeywords(boolean use13plus) {
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(use13plus));
    }

    /**
     * Shows messages only in debug mode. One Toast instance is created lazily and reused, with its
     * text replaced on each call.
     */
    private void showMsg(final String msg) {
        if (!adManagerCallback.isInDebugMode()) {
            return;
        }

        final String text = "Premium: " + msg;

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(adManagerCallback.getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.setText(text);
                toast.show();

            }
        });
    }

    /**
     * Registered by pauseApp while the ad is up; it closes the ad and returns true, which consumes
     * the back press.
     */
    public boolean onBackPressed() {
        adView.close();
        return true;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void setFloaterListener(AdInterfaces.FloaterListener listener) {
        this.floaterListener = listener;
    }

    /**
     * Premiums are on unless the preferences hold disablePremium set to true.
     */
    private boolean arePremiumsEnabled() {
        return !adManagerCallback.getPreferences().getBoolean("disablePremium", false);
    }

    public static interface AdLoadedListener {
        void adLoaded();
    }

    /**
     * One load attempt. nRuns counts passes of this fetcher: only the first pass may use the 13+
     * unit, a reschedule decrements it so the delayed pass keeps the same number, and a failed 13+
     * pass resubmits this same fetcher, so the second pass uses the normal unit with waterfall
     * index 1.
     */
    private class AdFetcher implements Runnable {
        private int nRuns;
        AdLoadedListener listener;

        AdFetcher(AdLoadedListener listener) {
            this.listener = listener;
        }

        public void run() {
            ++nRuns;

            Logger.debug("==1190==", "Fetching, nRuns = %s", nRuns);

            if (Premium.this.adView == null) {
                return;
            }

            if (!arePremiumsEnabled()) {
                return;
            }

            // 13+ positions are tried only on the first pass, and only when the ad manager allows
            // them.
            final boolean use13plus = (nRuns == 1) && adManagerCallback.getAdManager().canUseOver13AdPositions();
            String unitId;
            if (adManagerCallback.getAdManager().runAdsInTestMode()) {
                unitId = AdParams.MoPub.testPremInterstitialUnitID;
            } else {
                unitId = use13plus ? AdParams.MoPub.premInterstitialUnitID13Plus : AdParams.MoPub.premInterstitialUnitID;
            }
            Logger.debug("==1190==", "use13plus = %s", use13plus);
            Logger.debug("==1190==", "ad unit id = %s", unitId);
            Premium.this.adView.setAdUnitId(unitId);

            adReceivedLock.lock();
            try {
                // An ad that was received but not yet shown is reported as loaded without a new
                // request.
                if (lastAdReceived > lastAdDelivered) {
                    Logger.debug("==1190==", "We have a cached premium ad. Not loading a new one");

                    if (listener != null) {
                        listener.adLoaded();
                    }

                    return;
                }

                // In debug mode every policy, interval and warm-up check below is skipped.
                if (!adManagerCallback.isInDebugMode()) {
                    if (!adManagerCallback.getAdManager().canShowFullPageAd()) {
                        Logger.debug("==1190==", "Not loading an ad, canShowFullPageAd() == false");
                        return;
                    }

                    if (!adManagerCallback.canShowPremium()) {
                        Logger.debug("==1190==", "Not loading an ad, canShowPremium() == false");
                        return;
                    }

                    // A negative timespan, such as the default -1, blocks loading unless the
                    // interval is ignored.
                    if (!adManagerCallback.ignoreInterstitialLoadInterval() && jsonResponse.adRichMediaTimespan < 0) {
                        Logger.debug("==1190==", "Not loading an ad, adRichMediaTimespan < 0");
                        return;
                    }

                    long lastAdShown = getLastAdShown(adManagerCallback.getActivity());
                    long now = System.currentTimeMillis();

                    // Example: with a timespan of 120 and the last ad shown 90 s ago, 90000 <
                    // 120000, so nothing is loaded.
                    if (!adManagerCallback.ignoreInterstitialLoadInterval() && now - lastAdShown < jsonResponse.adRichMediaTimespan * 1000) {
                        Logger.debug("==1190==", "Not loading an ad, now - last < adRichMediaTimespan");
                        return;
                    }

                    if (GridManager.isDownloading()) {
                        Logger.debug("==1190==", "Downloading grid, will reschedule");
                        firstRunTime = now;
                    }

                    // Example: with firstRunTime 10 s ago, delay = 30000 - 10000 + 1000 = 21000
                    // ms, so the retry lands 1 s after the window ends.
                    if (now - firstRunTime < 30 * 1000) {
                        long delay = 30 * 1000 - (now - firstRunTime) + 1000;
                        Logger.debug("==1190==", "Rescheduling by %s millis", delay);
                        --nRuns;
                        pool.schedule(this, delay, TimeUnit.MILLISECONDS);
                        return;
                    }
                }

                // Keywords are set before the request is posted, so they match the chosen unit.
                Premium.this.adView.setKeywords(getKeywords(use13plus));

                showMsg("Load premium started.");

                // The request must run on the UI thread. Its runnable takes the same lock this
                // thread holds, so it runs only after await below releases the lock, and a
                // callback's signal cannot arrive before this thread is waiting.
                adManagerCallback.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adReceivedLock.lock();
                        try {
                            // While an ad is on screen no request is made. The signal wakes the
                            // fetcher at once, and since no new ad was received it takes the
                            // failure or 13+ resubmit path.
                            if (adView.isActive()) {
                                Logger.debug("==1190==", "Showing an ad, won't load a new one");
                                adReceivedLock.lock();
                                try {
                                    adReceivedCond.signal();
                                } finally {
                                    adReceivedLock.unlock();
                                }
                            } else {
                                if (nRuns == 1) {
                                    Premium.this.log("waterfall-started", null, -1, -1, 0);
                                }

                                adView.loadAd();

                                // (nRuns - 1) because nRuns is already incremented and we want a 0-based index
                                adView.markPositionInWaterfall(nRuns - 1);
                                adView.mark13Plus(use13plus);


                                Premium.this.log("requested", adView.getName(), adView.positionInWaterfall(), -1, 0);
                            }
                        } finally {
                            adReceivedLock.unlock();
                        }
                    }
                });

                // await returns false on timeout, which is logged as fail reason 2 (timeout). A
                // callback arriving later can still set lastAdReceived.
                if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    Premium.this.log("load-failed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted , 2);
                }

                // Success notifies this fetcher's listener. Otherwise a failed 13+ pass retries on
                // the normal unit, and any other failure goes to the load-failed callback.
                if (lastAdReceived > lastAdDelivered) {
                    if (listener != null) {
                        listener.adLoaded();
                    }
                } else {
                    if (use13plus) { // we're in a separate execution here
                        Logger.debug("==1190==", "No 13+ ad, resubmitting");
                        pool.submit(this);
                    } else {
                        notifyLoadFailed();
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                adReceivedLock.unlock();
            }
        }
    }

    /**
     * Records tmLoadStarted, which load-duration logs are measured from, and queues a new fetcher
     * on the shared worker thread.
     */
    public void loadAd(AdLoadedListener listener) {
        Logger.debug("==1190==", "loadAd 010");
        tmLoadStarted = System.currentTimeMillis();
        adReceivedLock.lock();
        try {
            pool.submit(new AdFetcher(listener));
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * Only the first callback per custom event counts. It stamps lastAdReceived, which makes the
     * ad available, and wakes the waiting fetcher.
     */
    public void onBannerLoaded(MoPubView moPubView) {
        ++bannerLoaded;
        if (bannerLoaded > 1) {
            return;
        }
        log("loaded", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted, 0);

        Logger.debug("==1190==", "Premium onBannerLoaded");

        showMsg("Load succeeded, positions = " + positions);

        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * NO_FILL is logged as reason 1 (no-fill) and any other error as reason 3 (error). The signal
     * wakes the fetcher, which finds no new ad.
     */
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Logger.debug("==1190==", "Premium onBannerFailed = %s", moPubErrorCode);
        log("load-failed", adView.getName(), adView.positionInWaterfall(), System.currentTimeMillis() - tmLoadStarted, moPubErrorCode == MoPubErrorCode.NO_FILL ? 1 : 3);
        showMsg("Load failed.");

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    public void onBannerClicked(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerClicked");
        adView.clicked();
    }

    /**
     * A floater does not pause on attach, so expanding it is what pauses the app; the pause is
     * undone by resumeApp when the view detaches.
     */
    public void onBannerExpanded(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerExpanded");

        // Floater's expansion has no effect on the view hierarchy
        if (adView.isTransparent()) {
            pauseApp();
        }
    }

    /**
     * Removes the ad and stops watching the content root for dialog views that setRootListener
     * would move.
     */
    public void onBannerCollapsed(MoPubView moPubView) {
        Logger.debug("==1190==", "Premium onBannerCollapsed");

        adView.removeAd();
        clearRootListener();
    }

    /**
     * On the first nesting level it disables the menu, stops drawing and sets up the background.
     * Floaters, or a missing Listener, get a soft pause wrapped in the isSoftPausing flag;
     * otherwise the Listener's adExpanded is called. Finally this object takes over back presses.
     */
    private void pauseApp() {
        Logger.debug("==1190==", "pauseApp, paused = %s", paused);
        ++paused;
        if (paused > 1) {
            return;
        }

        adManagerCallback.incMenuDisabled();
        adManagerCallback.stopDrawing();
        adManagerCallback.setupBackground(false);
        if (adView.isTransparent() || listener == null) {
            // pause to let events flow
            isSoftPausing.set(true);
            adManagerCallback.softPause();
            isSoftPausing.set(false);
        } else {
            listener.adExpanded();
        }
        adManagerCallback.setOnBackPressedListener(this);
        adManagerCallback.addOnBackPressedListener(this);
    }

    /**
     * Undoes pauseApp once the counter drops back to 0. The back listener is replaced with one
     * that returns false, so back presses are no longer consumed, and the resume path is chosen by
     * the same floater and Listener test as the pause.
     */
    private void resumeApp() {
        Logger.debug("==1190==", "resumeApp, paused = %s", paused);
        if (paused == 0) {
            return;
        }

        --paused;
        if (paused > 0) {
            return;
        }

        adManagerCallback.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            public boolean onBackPressed() {
                return false;
            }
        });
        adManagerCallback.removeOnBackPressedListener(this);
        adManagerCallback.decMenuDisabled();
        adManagerCallback.startDrawing();

        if (!adView.isTransparent() && listener != null) {
            listener.adContracted();
        } else {
            // resume to let events flow
            adManagerCallback.softResume();
        }
    }

    /**
     * Skips the idle-animation position; every other event is logged with the client country code
     * from jsonResponse.
     */
    private void logPotentialImpression(String event) {
        if ("o7_ad_pos_idle_anims".equals(event)) {
            return;
        }
        
        adManagerCallback.logEvent("InContextAdRequest", jsonResponse.clientCountryCode, event);
    }

    public synchronized boolean showAd(final String position) {
        return showAd(position, null);
    }

    /**
     * Returns false when no unshown ad exists, an ad is already active, policy blocks it outside
     * debug mode, or the position is not served. On success the ad is marked delivered and true is
     * returned at once, before the UI thread actually shows the view.
     */
    public synchronized boolean showAd(final String position, Listener listener) {
        Logger.debug("==1190==", "showAd");

        if (lastAdReceived <= lastAdDelivered) {
            Logger.debug("==1190==", "No ad available");
            return false;
        }

        if (adView.isActive()) {
            Logger.debug("==1190==", "Already showing an ad");
            return false;
        }

        if (!adManagerCallback.canShowPremium() && !adManagerCallback.isInDebugMode()) { // block by app premium ad policy
            Logger.debug("==1190==", "Won't show, blocked by app premium ad policy");
            return false;
        }

        if (!adManagerCallback.getAdManager().canShowFullPageAd() && !adManagerCallback.isInDebugMode()) { // block by app full page ad policy
            Logger.debug("==1190==", "Won't show, blocked by app full page ad policy");
            return false;
        }

        // This depends on positions from the loaded ad. It fails when the ad named no position, or
        // only a normal one when the ad also named floater positions.
        if (!adManagerCallback.positionInKeywords(position, positions)) {
            Logger.debug("==1190==", "Won't show, requested position: %s, available positions: %s", position, positions);
            return false;
        }

        // The Listener must be set before the view attaches, because pauseApp reads it to choose
        // between a soft pause and adExpanded.
        setListener(listener);

        setLastAdShown();

        // The view hierarchy is watched from now on so that a CloseableLayout added to the content
        // root is moved into the ad view.
        setRootListener();

        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (adView == null) {
                    return;
                }

                adView.showAd(position);
            }
        });

        return true;
    }

    /**
     * Hides only a transparent ad, and not while this thread is inside the soft pause that
     * pauseApp started for it.
     */
    public synchronized void hideFloater() {
        if(adView != null && adView.isTransparent() && !isSoftPausing.get()) {
            hideAd();
        }
    }

    public synchronized void hideAd() {
        hideAd(true);
    }

    /**
     * Posts the hide to the UI thread and skips it if the view was never created.
     */
    public synchronized void hideAd(boolean animated) {
        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (adView == null) {
                    return;
                }

                adView.hideAd();
            }
        });
    }

    /**
     * Persists the show time that AdFetcher's interval check reads, tells the callback a premium
     * was shown, and consumes the current ad.
     */
    private void setLastAdShown() {
        SharedPreferences.Editor editor = adManagerCallback.getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
        editor.apply();

        adManagerCallback.premiumShown();

        lastAdDelivered = lastAdReceived;
    }

    /**
     * Returns 0 when no ad was ever shown, so the interval check in AdFetcher passes.
     */
    public static long getLastAdShown(Context c) {
        return c.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("Premium.lastAdShown", 0);
    }

    /**
     * Uses the same premium policy and position checks as showAd, but skips the full-page and
     * active-view checks and does not consume the ad.
     */
    public synchronized boolean hasAd(String position) {
        if (!adManagerCallback.canShowPremium() && !adManagerCallback.isInDebugMode()) {
            return false;
        }

        if (!adManagerCallback.positionInKeywords(position, positions)) {
            return false;
        }

        return lastAdReceived > lastAdDelivered;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces any hierarchy listener on the content root. Each CloseableLayout child added there
     * is handed to moveToDlg together with its parent.
     */
    private void setRootListener() {
        ((ViewGroup) adManagerCallback.getActivity().findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                Logger.debug("==1190==", "+ %s > %s", parent, child);
                if (!(child instanceof CloseableLayout)) {
                    return;
                }
                adView.moveToDlg((ViewGroup) parent, child);
            }

            public void onChildViewRemoved(View parent, View child) {
                Logger.debug("==1190==", "- %s > %s", parent, child);
            }
        });
    }

    /**
     * Removes the hierarchy listener installed by setRootListener.
     */
    private void clearRootListener() {
        ((ViewGroup) adManagerCallback.getActivity().findViewById(android.R.id.content)).setOnHierarchyChangeListener(null);
    }

    /**
     * Sets theme for modal dialog. id must point to a style resource.
     *
     * @param theme id of style resource.
     */
    public void setDialogTheme(final int theme) {
        // The theme is applied on the UI thread and skipped if the view has not been created yet.
        adManagerCallback.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (adView == null) {
                    return;
                }

                adView.setTheme(theme);
            }
        });
    }

    public void setAdShownCallback(PremiumShownCallback adShownCallback) {
        this.adShownCallback = adShownCallback;
    }

    public void setAdHiddenCallback(PremiumHiddenCallback adHiddenCallback) {
        this.adHiddenCallback = adHiddenCallback;
    }

    public void setLoadFailedCallback(PremiumLoadFailedCallback adLoadFailedCallback) {
        this.adLoadFailedCallback = adLoadFailedCallback;
    }

    private void notifyAdShown(String position) {
        if (adShownCallback != null) {
            adShownCallback.premiumAdShown(position);
        }
    }

    private void notifyAdHidden() {
        if (adHiddenCallback != null) {
            adHiddenCallback.premiumAdHidden();
        }
    }

    private void notifyLoadFailed() {
        if (adLoadFailedCallback != null) {
            adLoadFailedCallback.premiumLoadFailed();
        }
    }

    public static interface Listener {
        public void adExpanded();
        public void adContracted();
    }

    /**
     * Loaded by setup from stored JSON. A negative adRichMediaTimespan blocks loading, and a
     * positive value is the minimum number of seconds between shows.
     */
    private static class JSONResponse implements NonObfuscatable {
        public long adRichMediaTimespan = -1;
        public String clientCountryCode = "";
    }

    /**
     * Builds label pairs for the event. Example: event "loaded", provider X, index 0 and load time
     * 850 with an empty carrier are sent as "floater-loaded" with [p2, X, p3, 850, p4, 0]. A value
     * of -1 leaves out p3 or p4, and p5 appears only for load-failed events.
     */
    private void log(String event, String provider, int waterFallIndex, long loadTime, int failReason) {
        event = "floater-" + event;
        List<String> gaLabelList = new ArrayList<>();
        if(provider != null) {
            String carrier = AdProviderBase.getCarrier();
            if (carrier.length() > 0) {
                gaLabelList.add("p1");
                gaLabelList.add(carrier);
            }
            gaLabelList.add("p2");
            gaLabelList.add(provider);
        }
        if (loadTime != -1) {
            gaLabelList.add("p3");
            gaLabelList.add(loadTime + "");
        }
        if (waterFallIndex != -1) {
            gaLabelList.add("p4");
            gaLabelList.add(waterFallIndex + "");
        }
        if ("floater-load-failed".equals(event)) {
            gaLabelList.add("p5");
            // Reason 1 is no-fill, 2 is timeout, and 3 or any other value is error.
            switch (failReason) {
                case 1:
                    gaLabelList.add("no-fill");
                    break;
                case 2:
                    gaLabelList.add("timeout");
                    break;
                case 3:
                    gaLabelList.add("error");
                    break;
                default:
                    gaLabelList.add("error");
                    break;
            }
        }

        adManagerCallback.getAdManager().logEvent(event, "ads", gaLabelList.toArray(new String[0]));
        // Shown events are logged a second time under "ads-show".
        if ("floater-shown".equals(event)) {
            adManagerCallback.getAdManager().logEvent(event, "ads-show", true, gaLabelList.toArray(new String[0]));
        }

        Logger.debug("==1190==", "event = %s", event);
        Logger.debug("==1190==", "provider = %s", provider);
        Logger.debug("==1190==", "index = %s", waterFallIndex);
        Logger.debug("==1190==", "duration = %s", loadTime);
    }

}
