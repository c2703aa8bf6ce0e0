/*
 * Loads one ad from NativeAdLoader and moves it NEW → LOADING → LOADED or FAILED, and to DESTROYED
 * on destroy. Loader results and completeLoading are ignored once the state has left LOADING, so a
 * destroyed or failed ad stays silent. The creative is wrapped in a MediationAdapter, and the ad
 * becomes LOADED when that adapter's completeLoading runs. registerView binds a click handler and
 * the visibility checker, records the impression once per ad, and networkListener forwards close
 * and video-completion events to the callback.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Printer;
import android.view.View;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;
import com.mediatednetwork.NativeAdLoader;

import java.util.UUID;

/**
 * A native ad served by the mediated network. loadMediation ends in exactly one onAdLoaded or
 * onAdFailed. With a phase listener, the adapter reports onResourcesLoaded first and the ad is
 * loaded only once the listener calls completeLoading.
 */
public class NativeAdImpl implements NativeAd {

    private enum State { NEW, LOADING, LOADED, FAILED, DESTROYED }

    /**
     * A random id per instance, printed by dump.
     */
    @NonNull
    final String id = UUID.randomUUID().toString();
    /**
     * Read here only by dump.
     */
    boolean isCached;
    @Nullable
    MediationAdapter adapter;

    @NonNull
    private final String adUnitId;
    @NonNull
    private final StandaloneVisibilityChecker visibilityChecker;
    @Nullable
    private final PhasedLoadable.Listener phaseListener;
    private final boolean dynamicTemplate;
    @Nullable
    private NativeAdCallback callback;
    @NonNull
    private State state = State.NEW;
    @Nullable
    private View view;
    /**
     * Never reset, so an ad records at most one impression even if it is registered on several
     * views.
     */
    private boolean impressionRecorded;
    private final NativeAdLoader.EventListener networkListener = new NativeAdLoader.EventListener() {
        @Override
        public void onClosed() {
            if (callback != null) {
                callback.onAdClosed(NativeAdImpl.this);
            }
        }

        @Override
        public void onVideoCompleted() {
            // Reported only when setVideoAvailable(true) was given to the adapter; otherwise a
            // finished video is not passed on.
            if (callback != null && adapter != null && adapter.isVideoAvailable()) {
                callback.onAdCompleted(NativeAdImpl.this);
            }
        }
    };

    /**
     * The context, the two request extras and the config are taken for the caller's signature; the
     * mediated network needs none of them.
     */
    NativeAdImpl(@NonNull Context context, @NonNull String adUnitId, @Nullable Object localExtras,
            @Nullable Object serverExtras, @NonNull StandaloneVisibilityChecker visibilityChecker,
            @Nullable PhasedLoadable.Listener phaseListener, @Nullable NativeAdConfig config, boolean dynamicTemplate) {
        this.adUnitId = adUnitId;
        this.visibilityChecker = visibilityChecker;
        this.phaseListener = phaseListener;
        this.dynamicTemplate = dynamicTemplate;
    }

    void setCallback(@Nullable NativeAdCallback callback) {
        this.callback = callback;
    }

    void loadMediation() {
        // A second call, or a call after destroy, does nothing; each instance loads once.
        if (state != State.NEW) {
            return;
        }
        state = State.LOADING;
        NativeAdLoader.load(adUnitId, new NativeAdLoader.Listener() {
            @Override
            public void onLoaded(NativeAdLoader.Creative creative) {
                // A result that arrives after destroy or failure is dropped.
                if (state != State.LOADING) {
                    return;
                }
                // The state stays LOADING here; only onLoadCompleted moves it on.
                adapter = new MediationAdapter(creative);
                // With a phase listener the ad stays LOADING, and isReady stays false, until the
                // listener calls completeLoading on the adapter.
                if (phaseListener != null) {
                    phaseListener.onResourcesLoaded(adapter);
                } else {
                    // Without a phase listener the load completes at once, and video stays off
                    // because setVideoAvailable is never called.
                    adapter.completeLoading();
                }
            }

            @Override
            public void onFailed() {
                if (state != State.LOADING) {
                    return;
                }
                state = State.FAILED;
                if (callback != null) {
                    callback.onAdFailed(NativeAdImpl.this, ResponseStatus.NO_FILL);
                }
            }
        });
    }

    /** The ad has loaded its creative and is not destroyed. */
    boolean isReady() {
        // Also false once destroy has cleared the adapter.
        return state == State.LOADED && adapter != null;
    }

    /**
     * Shows the ad in view: the impression (onAdOpened) is recorded once the view is on screen, or
     * by a tap, which reports onAdClicked and then onAdClosed once the click-through closes. An ad
     * that plays its video reports onAdCompleted when it finishes. Called by the host for a
     * dequeued ad.
     */
    public void registerView(@NonNull View view) {
        // Unbinds any earlier view first, so registering again moves the ad to the new view. A
        // view is released even when the ad is not loaded.
        onActivityDestroyed();
        if (state != State.LOADED) {
            return;
        }
        this.view = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click counts as the impression; StreamAdSource reports it as opened.
                if (!impressionRecorded) {
                    recordImpression();
                }
                if (callback != null) {
                    callback.onAdClicked(NativeAdImpl.this);
                }
                // adapter is non-null here: the click handler is set only for a LOADED ad, and
                // destroy unbinds the view before it clears the adapter.
                adapter.creative.click(networkListener);
            }
        });
        // An ad whose impression came earlier, by a click or on another view, is not tracked
        // again.
        if (!impressionRecorded) {
            visibilityChecker.track(view, new Runnable() {
                @Override
                public void run() {
                    recordImpression();
                    if (callback != null) {
                        callback.onAdOpened(NativeAdImpl.this);
                    }
                }
            });
        }
    }

    /** Lets go of the view; the ad stays loaded and can be registered again. */
    void onActivityDestroyed() {
        // Leaves state, adapter and impressionRecorded untouched.
        visibilityChecker.stop();
        if (view != null) {
            view.setOnClickListener(null);
            view = null;
        }
    }

    void destroy() {
        // Unbinds the view before clearing the adapter and callback, so no click or visibility
        // event can reach a cleared adapter.
        onActivityDestroyed();
        state = State.DESTROYED;
        adapter = null;
        callback = null;
    }

    void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix + "NativeAdImpl (id:" + id + ", adUnitId:" + adUnitId + ")");
        printer.println(prefix + "  state:" + state + " cached:" + isCached + " impression:" + impressionRecorded
                + " dynamicTemplate:" + dynamicTemplate);
        printer.println(prefix + "  video:" + (adapter != null && adapter.isVideoAvailable())
                + " view:" + (view != null));
    }

    /**
     * Also stops the visibility checker, so an impression recorded by a click ends the polling.
     */
    private void recordImpression() {
        impressionRecorded = true;
        visibilityChecker.stop();
        adapter.creative.recordImpression(networkListener);
    }

    private void onLoadCompleted() {
        // Guards against completeLoading after destroy or failure, and against a second call.
        if (state != State.LOADING) {
            return;
        }
        state = State.LOADED;
        if (callback != null) {
            callback.onAdLoaded(this);
        }
    }

    /** The adapter for the mediated network's creative; it calls the phase listener back itself. */
    class MediationAdapter implements PhasedLoadable {

        /**
         * Read by NativeAdImpl to record impressions and handle clicks.
         */
        @NonNull
        final NativeAdLoader.Creative creative;
        private boolean videoAvailable;

        MediationAdapter(@NonNull NativeAdLoader.Creative creative) {
            this.creative = creative;
        }

        @Override
        public boolean isVideoAllowed() {
            // Whether the creative has video at all, before any check.
            return creative.hasVideo();
        }

        @Override
        public void completeLoading() {
            onLoadCompleted();
        }

        @Override
        public void checkVideoAvailable(@NonNull final Listener listener) {
            creative.checkVideo(new NativeAdLoader.VideoCheckListener() {
                @Override
                public void onVideoChecked(boolean available) {
                    // Passes this adapter back so the listener can call setVideoAvailable and then
                    // completeLoading on it.
                    listener.onVideoChecked(available, MediationAdapter.this);
                }
            });
        }

        @Override
        public void setVideoAvailable(boolean available) {
            // Read back by isVideoAvailable, which gates onAdCompleted and is printed by dump.
            videoAvailable = available;
        }

        @Override
        public boolean isVideoAvailable() {
            return videoAvailable;
        }
    }
}
