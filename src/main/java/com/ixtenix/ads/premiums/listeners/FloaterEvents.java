/*
 * Declares the logging hooks that the floater code calls at each stage: waterfall start, fetch,
 * load result, show result, click and close. Each hook takes the manager whose event handler
 * receives the event.
 */
package com.ixtenix.ads.premiums.listeners;

import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.FloaterAdManager;

/**
 * Reports the floater's events to the manager's event handler, on the UI thread. The adapter is
 * null when nothing has loaded yet.
 */
public interface FloaterEvents {

    void logWaterfallStarted(FloaterAdapter adapter, FloaterAdManager floaterAdManager);

    void logAdFetch(FloaterAdapter adapter, FloaterAdManager floaterAdManager);

    void logAdLoadFailed(FloaterAdapter adapter, FloaterAdManager floaterAdManager, O7LoadStatus status);

    void logAdLoaded(FloaterAdapter adapter, FloaterAdManager floaterAdManager);

    void logAdClicked(FloaterAdapter adapter, FloaterAdManager floaterAdManager);

    /**
     * Takes no adapter, because an in-context request counts a potential impression at a position
     * rather than a loaded ad.
     */
    void logInContextAdRequest(String countryCode, String position, FloaterAdManager floaterAdManager);

    /**
     * isRewarded is passed on as the close event's reward flag.
     */
    void logAdClosed(FloaterAdapter adapter, FloaterAdManager floaterAdManager, boolean isRewarded);

    void logAdShown(FloaterAdapter adapter, FloaterAdManager floaterAdManager);

    void logAdShowFailed(FloaterAdapter adapter, FloaterAdManager floaterAdManager);
}
