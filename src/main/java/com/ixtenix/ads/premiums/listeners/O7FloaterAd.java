/*
 * The control surface of a floater ad. The host wires the shown, hidden and load-failed callbacks,
 * the floater policy callback, the preferences and the soft-pause hooks, then calls loadAd, then
 * showAd at a named position, and finally hideAd.
 */
package com.ixtenix.ads.premiums.listeners;

import android.content.SharedPreferences;

import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

/**
 * The floater ad as the host drives it. The floater callback and the preferences are set before
 * the first load.
 */
public interface O7FloaterAd {

    /** Loads in the background; the listener hears adLoaded, or the load-failed callback fires. */
    void loadAd(Premium.AdLoadedListener listener);

    /**
     * The same as the two-argument form, but without an expand/contract listener.
     */
    boolean showAd(String position);

    /** True when a show was requested. The listener hears expand/contract of a non-transparent ad. */
    boolean showAd(String position, Premium.Listener listener);

    void hideAd(boolean afterClick);

    /**
     * Set the callbacks before loadAd, so that a load failure or a show is heard.
     */
    void setAdShownCallback(PremiumShownCallback premiumShownCallback);

    void setAdHiddenCallback(PremiumHiddenCallback premiumHiddenCallback);

    void setLoadFailedCallback(PremiumLoadFailedCallback premiumLoadFailedCallback);

    /**
     * Hears when a transparent floater is attached or detached.
     */
    void setFloaterListener(AdInterfaces.FloaterListener floaterListener);

    /** The app's "prefs" file, which holds "disablePremium". */
    void setAppSharedPreferences(SharedPreferences sharedPreferences);

    void setFloaterCallback(O7FloaterCallback floaterCallback);

    /**
     * Used to pause the game's drawing while an ad covers it, with input still flowing.
     */
    void setSoftCallback(O7SoftCallbacks o7SoftCallbacks);
}
