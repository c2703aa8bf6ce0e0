/*
 * Gathers what the banner manager and the providers share: the 13+ check, which reads the age gate
 * from O7SDK; the GridParams base that providers subclass for their per-network settings; and the
 * callback interface. Through that callback all ad code reaches the host app's activity,
 * preferences, analytics, drawing, pausing and back handling. AdManager extends this class and
 * stores the callback statically, so interstitials and clip providers use the same host through
 * it.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixtenix.o7sdk.O7SDK;

import java.util.Set;

/**
 * The base of the banner AdManager: the 13+ age-gate rule and the types shared by the providers.
 */
public abstract class BaseAdManager {

    /**
     * True when the 13+ ad positions may be used; the age gate is O7SDK's, set by the host.
     */
    public static boolean canUseOver13AdPositions() {
        // Static, so clip and interstitial providers can check it without a manager instance.
        return O7SDK.isAgeGatePassed();
    }

    /**
     * A provider's params, filled from the grid by field name.
     */
    public abstract static class GridParams {
        /** The params' text form, e.g. "placement=…". */
        protected abstract String getParams();
    }

    public interface OnBackPressedListener {
        /** True when the press was consumed. */
        boolean onBackPressed();
    }

    /**
     * The host app's side of the ads, handed to AdManager's constructor.
     */
    public interface AdManagerCallback {
        /** The current main Activity. */
        Activity getActivity();

        /** The banner AdManager. */
        AdManager getAdManager();

        /** Sets the single back handler; one that returns false restores normal back. */
        void setOnBackPressedListener(OnBackPressedListener listener);

        void addOnBackPressedListener(OnBackPressedListener listener);

        void removeOnBackPressedListener(OnBackPressedListener listener);

        boolean isInDebugMode();

        /** An analytics event, with its group and label. */
        void logEvent(String event, String group, String label);

        /** These positions are floater positions: a transparent overlay that does not pause the app. */
        boolean isFloater(Set<String> positions);

        /** The app's "prefs" file. */
        SharedPreferences getPreferences();

        /** True skips the minimum-interval checks. */
        boolean ignoreInterstitialLoadInterval();

        /** The app's premium policy. */
        boolean canShowPremium();

        void incMenuDisabled();

        void decMenuDisabled();

        /**
         * AdManager calls stopDrawing on each bannerExpanded and startDrawing on each
         * bannerCollapsed.
         */
        void stopDrawing();

        void startDrawing();

        void setupBackground(boolean b);

        /** Pauses the app while input keeps flowing. */
        void softPause();

        void softResume();

        /** The requested position is one of positions; false for an empty set. */
        boolean positionInKeywords(String position, Set<String> positions);

        /** A premium is being shown. */
        void premiumShown();
    }
}
