/*
 * The events that a floater's view raises toward its manager: soft pause and resume, shown and
 * hidden, load results, clicks, expand and collapse, plus position and keyword checks.
 */
package com.ixtenix.ads.premiums.listeners;

import android.app.Activity;

import com.ixtenix.ads.interfaces.O7LoadStatus;

import java.util.Set;

/**
 * What the floater's TransparentAdView reports to its manager.
 */
public interface TransparentAdViewListener {

    void softPause();

    void softResume();

    /**
     * isTransparent separates transparent floaters from opaque ones.
     */
    void floaterAdShown(String position, boolean isTransparent);

    void floaterAdHidden(boolean isTransparent);

    void floaterLoadFailed();

    /** A new creative is being loaded. */
    void resetBannerLoadCheck();

    boolean isFloater(Set<String> positions);

    boolean positionInKeywords(String positionName, Set<String> keywords);

    void onBannerLoaded();

    void onBannerFailed(O7LoadStatus status);

    void onBannerClicked();

    void onBannerExpanded();

    void onBannerCollapsed(Activity activity);
}
