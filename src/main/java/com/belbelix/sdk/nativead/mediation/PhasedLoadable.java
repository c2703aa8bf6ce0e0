/*
 * The contract an owning ad and its adapter use to split a load into steps. Because the listener
 * receives the loadable, it can decide on video and finish the load itself.
 */
package com.belbelix.sdk.nativead.mediation;

import android.support.annotation.NonNull;

/**
 * A mediation adapter that loads in phases: it reports onResourcesLoaded, the listener may have the
 * video checked (onVideoChecked) and decides whether the ad plays it, then calls completeLoading.
 */
public interface PhasedLoadable {

    /** The ad may carry video at all. */
    boolean isVideoAllowed();

    /** Finishes the load; the owning ad then reports loaded (or failed). */
    void completeLoading();

    /** Checks asynchronously whether the video asset is usable, then calls onVideoChecked. */
    void checkVideoAvailable(@NonNull Listener listener);

    /**
     * In NativeAdImpl this value decides whether a finished video is reported as onAdCompleted.
     */
    void setVideoAvailable(boolean available);

    /** The last value set; false before any call. */
    boolean isVideoAvailable();

    interface Listener {

        /** The non-video resources are loaded. */
        void onResourcesLoaded(@NonNull PhasedLoadable loadable);

        /**
         * Carries the loadable so the listener can call setVideoAvailable and completeLoading on
         * it.
         */
        void onVideoChecked(boolean isVideoAvailable, @NonNull PhasedLoadable loadable);
    }
}
