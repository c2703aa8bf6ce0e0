/*
 * Forwards floater ad lifecycle events to whichever event handler the FloaterAdManager currently
 * exposes. Each method posts a Runnable to one UI-thread Handler, so callers may be on any thread
 * while the handler methods run later on the main thread, in posting order. The handler is looked
 * up when the Runnable runs, not when the method is called. If the manager has no handler at that
 * moment, the event is dropped with only a debug log.
 */
package com.ixtenix.ads.premiums;

import android.os.Handler;

import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.events.FloaterEventHandler;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.managers.FloaterAdManager;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.ads.utils.HandlerFactory;
import com.ixtenix.funnetworks.util.Logger;

public class FloaterEventsImpl implements FloaterEvents {
    private static final String TAG = Logger.createTag(FloaterEventsImpl.class);

    /**
     * One handler per instance; because every event goes through it, events posted from one
     * instance reach the event handler in the order they were posted.
     */
    private Handler uiHandler = HandlerFactory.createUiHandler();

    /**
     * Both arguments are captured by the Runnable and only used once it runs on the UI thread.
     */
    public void logAdLoaded(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Read at run time, so a handler set or cleared between posting and running is the
                // one that decides whether the event is delivered.
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdLoaded success");
                    customEventHandler.onAdLoadSuccessCalled(adapter);
                } else {
                    Logger.debug(TAG, "logAdLoaded fail");
                }
            }
        });
    }

    /**
     * The status is forwarded unchanged, so the handler sees the same NO_FILL or OTHER value the
     * caller produced.
     */
    public void logAdLoadFailed(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager, final O7LoadStatus status) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdLoadFailed success");
                    customEventHandler.onAdLoadFailCalled(adapter, status);
                } else {
                    Logger.debug(TAG, "logAdLoadFailed fail");
                }
            }
        });
    }

    /**
     * Reports a successful show; the manager's handler is resolved only on the UI thread.
     */
    public void logAdShown(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdShown success");
                    customEventHandler.onAdShowSuccessCalled(adapter);
                } else {
                    Logger.debug(TAG, "logAdShown fail");
                }
            }
        });
    }

    /**
     * Reports a failed show; no failure reason is carried, only the adapter.
     */
    public void logAdShowFailed(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdShowFailed success");
                    customEventHandler.onAdShowFailCalled(adapter);
                } else {
                    Logger.debug(TAG, "logAdShowFailed fail");
                }
            }
        });
    }

    /**
     * Reports a click on the ad shown by this adapter.
     */
    public void logAdClicked(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdClicked success");
                    customEventHandler.onAdClickCalled(adapter);
                } else {
                    Logger.debug(TAG, "logAdClicked fail");
                }
            }
        });
    }

    /**
     * Reports that a fetch was started for this adapter; it maps to the handler's fetchCalled.
     */
    public void logAdFetch(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdFetch success");
                    customEventHandler.fetchCalled(adapter);
                } else {
                    Logger.debug(TAG, "logAdFetch fail");
                }
            }
        });
    }

    /**
     * The adapter is accepted but not forwarded: onWaterfallStarted takes no arguments.
     */
    public void logWaterfallStarted(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logWaterfallStarted success");
                    customEventHandler.onWaterfallStarted();
                } else {
                    Logger.debug(TAG, "logWaterfallStarted fail");
                }
            }
        });
    }

    /**
     * Reports that show was requested, before any success or failure is known.
     */
    public void logShowCalled(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logShowCalled success");
                    customEventHandler.showCalled(adapter);
                } else {
                    Logger.debug(TAG, "logShowCalled fail");
                }
            }
        });
    }

    /**
     * Reports a request timeout for the adapter; it maps to timeoutCalled.
     */
    public void logTimeoutCalled(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logTimeoutCalled success");
                    customEventHandler.timeoutCalled(adapter);
                } else {
                    Logger.debug(TAG, "logTimeoutCalled fail");
                }
            }
        });
    }

    /**
     * isRewarded is captured by value at call time and forwarded as is to onAdClosedCalled.
     */
    public void logAdClosed(final FloaterAdapter adapter, final FloaterAdManager floaterAdManager, final boolean isRewarded) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logAdClosed success");
                    customEventHandler.onAdClosedCalled(adapter, isRewarded);
                } else {
                    Logger.debug(TAG, "logAdClosed fail");
                }
            }
        });
    }

    /**
     * Unlike the others, this event carries no adapter, only the country code and position
     * strings.
     */
    public void logInContextAdRequest(final String countryCode, final String position, final FloaterAdManager floaterAdManager) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The handler is cast to FloaterEventHandler below, so this event needs the
                // manager's handler to be that subtype; any other BaseEventHandler throws
                // ClassCastException inside the posted Runnable.
                BaseEventHandler customEventHandler = floaterAdManager.getEventHandler();
                if (customEventHandler != null) {
                    Logger.debug(TAG, "logInContextAdRequest success");
                    ((FloaterEventHandler)customEventHandler).inContextAdRequest(countryCode, position);
                } else {
                    Logger.debug(TAG, "logInContextAdRequest fail");
                }
            }
        });
    }
}
