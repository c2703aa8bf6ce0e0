/*
 * Keeps the process-wide tracking permission for AdNetworkName.IQZONE, recomputed on each call
 * from the given adapter's age-gate state.
 */
package com.ixtenix.ads.adapters;

import com.ixtenix.funnetworks.util.Logger;

/**
 * IQZone's process-wide consent state. The SDK has no consent call, so the state is kept here.
 */
class IQZoneManager {
    private static final String TAG = Logger.createTag(IQZoneManager.class);

    /**
     * Volatile so that a value written from one thread is seen by the others.
     */
    private static volatile boolean trackingAllowed;

    public static void updateGDPR(BaseAdapter<?> adapter) {
        trackingAllowed = adapter.canTrackUser(AdNetworkName.IQZONE);
        Logger.debug(TAG, "updateGDPR(%s): tracking allowed: %s", adapter, trackingAllowed);
    }
}
