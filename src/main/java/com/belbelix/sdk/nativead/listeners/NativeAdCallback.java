/*
 * The events a native ad reports to its host: one load outcome per ad, then impressions, clicks,
 * closes and video completion. NativeAdImpl sends onAdLoaded or onAdFailed at most once per
 * instance.
 */
package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.NativeAd;

public interface NativeAdCallback {

    void onAdLoaded(@NonNull NativeAd ad);

    /**
     * NativeAdImpl reports every loader failure as NO_FILL.
     */
    void onAdFailed(@NonNull NativeAd ad, @NonNull ResponseStatus status);

    /** An impression was recorded. */
    void onAdOpened(@NonNull NativeAd ad);

    void onAdClicked(@NonNull NativeAd ad);

    void onAdClosed(@NonNull NativeAd ad);

    /** The video or experience finished. */
    void onAdCompleted(@NonNull NativeAd ad);
}
