/*
 * Keeps the process-wide set-up for AdNetworkName.INMOBI: the account key, recorded once under the
 * class lock, and the tracking permission. updateGDPR recomputes the permission from any adapter's
 * age-gate state, and the first successful initInmobi calls it as well.
 */
package com.ixtenix.ads.adapters;

import com.ixtenix.funnetworks.util.Logger;

/**
 * InMobi's process-wide set-up for the adapters: the account key, given once, and the consent
 * state. Not com.ixtenix.talkingfriends.InmobiManager, which serves the talkingfriends providers.
 */
class InmobiManager {
    private static final String TAG = Logger.createTag(InmobiManager.class);

    private static String accountKey;
    private static volatile boolean trackingAllowed;

    /**
     * Initialises InMobi with the first non-null key; later calls do nothing.
     */
    public static synchronized void initInmobi(BaseAdapter<?> adapter, String key) {
        // Once a key is stored, later keys are ignored, even if they differ.
        if (accountKey != null) {
            return;
        }
        // A null key is logged and not stored, so a later call with a key can still initialise.
        if (key == null) {
            Logger.warning(TAG, "initInmobi(%s): no account key", adapter);
            return;
        }
        accountKey = key;
        Logger.debug(TAG, "initInmobi(%s): initialised", adapter);
        // Computes the first tracking state right after initialisation, from the same adapter.
        updateGDPR(adapter);
    }

    public static void updateGDPR(BaseAdapter<?> adapter) {
        trackingAllowed = adapter.canTrackUser(AdNetworkName.INMOBI);
        Logger.debug(TAG, "updateGDPR(%s): tracking allowed: %s", adapter, trackingAllowed);
    }
}
