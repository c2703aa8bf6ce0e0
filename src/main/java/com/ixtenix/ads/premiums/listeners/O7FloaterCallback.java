/*
 * The host's side of floater policy. It answers whether intervals and the app's rules allow a
 * floater, and matches positions against an ad's keywords. It also manages the back-press handlers
 * that a shown floater needs.
 */
package com.ixtenix.ads.premiums.listeners;

import android.content.Context;

import com.ixtenix.talkingfriends.ad.BaseAdManager;

import java.util.Set;

/**
 * The host's policies and back handling for floaters.
 */
public interface O7FloaterCallback {

    /** Replaces the app's single back handler. */
    void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

    /**
     * Unlike setOnBackPressedListener, this adds a handler next to the existing ones instead of
     * replacing them. Pair each add with removeOnBackPressedListener.
     */
    void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

    void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener);

    /** True skips the interval checks. */
    boolean ignoreInterstitialLoadInterval();

    /** The app's full-page interval policy. */
    boolean hasEnoughTimePassedToFetchInterstitial(Context context);

    /** The app's floater policy. */
    boolean canShowFloaters();

    /** True when these are floater positions. */
    boolean isFloater(Set<String> positions);

    /** True when the position matches one of the ad's position keywords. */
    boolean positionInKeywords(String positionName, Set<String> keywords);
}
