/*
 * The common base of every ad network adapter. The host sets the grid params, event handler, UI
 * handler, age-gate info and identifiers, then calls setup, fetch and show. Subclasses report
 * outcomes through the protected onAd* methods, which log load times, suppress repeated show
 * successes and forward each event to the event handler. report delivers on the UI handler's
 * thread when one is set, so subclasses may report from any thread.
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.selectors.AgeGateInfo;
import com.ixtenix.funnetworks.util.Logger;

import java.util.function.Consumer;

/**
 * One ad network's adapter. The host builds it, hands in its GridParams, event handler and UI
 * handler, then drives setup, fetch and show. The results go to the event handler, on the UI
 * handler's thread when one is set.
 */
public abstract class BaseAdapter<T extends BaseAdapter.GridParams> {
    private static final String TAG = Logger.createTag(BaseAdapter.class);

    /**
     * The adapter's parameters from the grid; subclasses add public fields filled by name.
     */
    public static class GridParams {
        public GridParams() {
        }

        /**
         * Subclasses override this to list their fields; the default is empty, and toString
         * returns the same text.
         */
        protected String getParams() {
            return "";
        }

        @Override
        public String toString() {
            return getParams();
        }
    }

    private final Context context;
    private final String name;
    private final O7AdType adType;

    private T gridParams;
    private Activity activity;
    private int gridIndex;
    private String adProviderBEIdentifier;
    private Handler uiHandler;
    private BaseEventHandler eventHandler;
    private AgeGateInfo ageGateInfo;
    private long loadStartedTime;
    private int positionInWaterfall;
    /** A show success is reported once per shown ad; cleared by a load or a close. */
    private boolean showReported;

    public BaseAdapter(Context context, String name, O7AdType adType) {
        this.context = context;
        this.name = name;
        this.adType = adType;
    }

    public void setup(Activity activity) {
        this.activity = activity;
    }

    public abstract void fetch(Activity activity);

    public abstract void show(Activity activity);

    public abstract String getPlacementId();

    protected abstract T newGridParams();

    protected T getGridParams() {
        // Created lazily, once, from the subclass; the same instance is returned until
        // setGridParams replaces it.
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    public void setGridParams(T params) {
        // Passing null makes the next getGridParams build a fresh default.
        this.gridParams = params;
    }

    protected boolean isTestMode() {
        return O7Ads.isTestMode();
    }

    public void setGridIndex(int index) {
        this.gridIndex = index;
    }

    public void setAdProviderBEIdentifier(String beId) {
        this.adProviderBEIdentifier = beId;
    }

    public void setUiHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    public void setEventHandler(BaseEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setAgeGateInfo(AgeGateInfo info) {
        this.ageGateInfo = info;
    }

    /**
     * Whether the network may track the user, by the adapter's age-gate info, or by the host's age
     * gate when the adapter has none.
     */
    boolean canTrackUser(AdNetworkName network) {
        // With no info set, a freshly built AgeGateInfo stands in, so the host's age gate decides.
        AgeGateInfo info = ageGateInfo != null ? ageGateInfo : new AgeGateInfo();
        // Only PASSED allows tracking; any other skip reason denies it.
        return info.canTrackAndShowAgeGatePassedAds(network.toString()) == AdapterSkipReason.PASSED;
    }

    public void setLoadStartedTime(long millis) {
        this.loadStartedTime = millis;
    }

    public void markPositionInWaterfall(int position) {
        this.positionInWaterfall = position;
    }

    protected void onAdLoadSuccess() {
        // A new load allows the next show to be reported as a success again.
        showReported = false;
        logLoadTime("loaded");
        report(handler -> handler.onAdLoadSuccessCalled(this));
    }

    protected void onAdLoadFailed(O7LoadStatus status) {
        logLoadTime("failed: " + status);
        report(handler -> handler.onAdLoadFailCalled(this, status));
    }

    protected void onAdShowSuccess() {
        // Only the first success after a load or a close is reported; calling show twice on the
        // same ad gives one event.
        if (showReported) {
            return;
        }
        showReported = true;
        report(handler -> handler.onAdShowSuccessCalled(this));
    }

    protected void onAdShowFail() {
        report(handler -> handler.onAdShowFailCalled(this));
    }

    protected void onAdClosed(boolean rewarded) {
        // Cleared so that the next show of this adapter can report success.
        showReported = false;
        report(handler -> handler.onAdClosedCalled(this, rewarded));
    }

    protected void onAdClicked() {
        report(handler -> handler.onAdClickCalled(this));
    }

    private void logLoadTime(String result) {
        // Logs only after setLoadStartedTime was given a positive time. For example, a start at
        // 1000 and a result at 1350 logs "after 350 ms".
        if (loadStartedTime > 0) {
            Logger.debug(TAG, "%s (%s, grid index %s, waterfall position %s) %s after %s ms", this, adType,
                    gridIndex, positionInWaterfall, result, System.currentTimeMillis() - loadStartedTime);
        }
    }

    /**
     * Sends the event at once when no UI handler is set or when already on its thread; posts it
     * otherwise. Without an event handler nothing is sent.
     */
    private void report(Consumer<BaseEventHandler> event) {
        // Reads both handlers into locals once, so a setter racing on another thread cannot change
        // them between the check and the send.
        BaseEventHandler handler = eventHandler;
        if (handler == null) {
            return;
        }
        Handler ui = uiHandler;
        if (ui == null || ui.getLooper().isCurrentThread()) {
            event.accept(handler);
        } else {
            // The posted task uses the event handler captured here, even if setEventHandler
            // replaces it before the task runs.
            ui.post(() -> event.accept(handler));
        }
    }

    /**
     * The back-end identifier, by which the grid lists the adapter; the name until one is given.
     */
    @Override
    public String toString() {
        // Used in log messages and by the managers' debug output.
        return adProviderBEIdentifier != null ? adProviderBEIdentifier : name;
    }
}
