/*
 * Answers the ads library's questions about the host through static lookups, with no state of its
 * own. Each call reads AdManager's registered callback or the advertising-id info anew, so the
 * answers follow the host's current state.
 */
package com.ixtenix.ads;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixtenix.ads.utils.O7AdInfo;
import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * The ads library's view of the host's settings. Test and debug mode come from the host's AdManager
 * callback, and the advertising id from AdvertisingIdUtils.
 */
public class O7Ads {

    /** True when the host runs its AdManager in test mode; test ad units are used then. */
    public static boolean isTestMode() {
        BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
        AdManager adManager = callback == null ? null : callback.getAdManager();
        // False when no callback is registered or the callback has no AdManager yet.
        return adManager != null && adManager.runAdsInTestMode();
    }

    /** True when the host is in debug mode, which skips the ad policy checks. */
    public static boolean isDebugMode() {
        BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
        // False when no callback is registered.
        return callback != null && callback.isInDebugMode();
    }

    /** Never null; before the advertising id has loaded, it may not be used and has no ID. */
    public static O7AdInfo getO7AdInfo() {
        O7AdInfo adInfo = new O7AdInfo();
        AdvertisingIdClient.Info info = AdvertisingIdUtils.getAdvertisingIdInfo();
        if (info != null) {
            // When the user has limited ad tracking, the ID is still copied but canUse is false.
            adInfo.canUse = !info.isLimitAdTrackingEnabled();
            adInfo.ID = info.getId();
        }
        return adInfo;
    }
}
