/*
 * Fetches the device's advertising ID from Google Play Services off the calling thread and caches
 * it statically so any caller can read it later without blocking. updateAdvertisingId must run
 * before the getters return anything; until that load succeeds they see null or an empty ID.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.exceptions.NonFatalReporting;

import java.io.IOException;

public class AdvertisingIdUtils {

    public static final String TAG = AdvertisingIdUtils.class.getCanonicalName();

    /**
     * Written by the background thread and read by the getters on other threads, hence volatile; a
     * failed reload leaves the previous value in place.
     */
    private static volatile AdvertisingIdClient.Info adInfo;

    /**
     * Loads advertising ID info from Google Play Services on a background thread
     * and keeps it in a static variable.
     */
    public static void updateAdvertisingId(final Context context) {
        final Thread advertisingIdThread = new Thread() {
            @Override
            public void run() {
                try {
                    // This call blocks, which is why it runs on a separate thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (IOException | GooglePlayServicesRepairableException ex) {
                    Logger.warning(TAG, "Unable to get advertising ID, it will not be updated", ex);
                    NonFatalReporting.postNonFatalException(ex);
                } catch (GooglePlayServicesNotAvailableException ex) {
                    Logger.warning(TAG, "Unable to get advertising ID, it will not be updated", ex);
                    // Only the "googleplay" store group reports a missing Play Services as a
                    // non-fatal; other groups just log it.
                    if (AppConfig.getStoreGroup().equals("googleplay")) {
                        NonFatalReporting.postNonFatalException(ex);
                    }
                }
            }
        };
        advertisingIdThread.start();
    }

    /**
     * Returns null until a load has succeeded.
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo() {
        return adInfo;
    }

    public static String getAdvertisingId() {
        // Copies the field to a local so the null check and the reads below use the same snapshot
        // even if a reload replaces it.
        AdvertisingIdClient.Info adInfo = AdvertisingIdUtils.adInfo;
        // Yields "" both before loading and when the user has limited ad tracking.
        if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
            return adInfo.getId();
        }

        return "";
    }
}
