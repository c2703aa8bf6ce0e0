/*
 * Adapters report each stage of an ad's life to the host through these callbacks: fetch, load
 * result, show result, click, timeout and close, plus the start of a waterfall.
 */
package com.ixtenix.ads.events;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;

/**
 * Handed in by the host; receives the ad events of the adapters. Every adapter argument may be
 * null.
 */
public interface BaseEventHandler {
    void onAdLoadSuccessCalled(BaseAdapter adapter);

    /**
     * status gives the cause, e.g. TIMEOUT when the load callback came too late.
     */
    void onAdLoadFailCalled(BaseAdapter adapter, O7LoadStatus status);

    void onAdShowSuccessCalled(BaseAdapter adapter);

    void onAdShowFailCalled(BaseAdapter adapter);

    void onAdClickCalled(BaseAdapter adapter);

    void fetchCalled(BaseAdapter adapter);

    void onWaterfallStarted();

    void showCalled(BaseAdapter adapter);

    void timeoutCalled(BaseAdapter adapter);

    /**
     * @param isRewarded true when a reward was granted
     */
    void onAdClosedCalled(BaseAdapter adapter, boolean isRewarded);
}
