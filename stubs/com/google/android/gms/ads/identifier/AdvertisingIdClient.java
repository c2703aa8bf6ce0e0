// Stand-in for Google Play services' AdvertisingIdClient: answers from the system properties "stubs.adid"
// (the advertising id) and "stubs.lat" ("true" when the user limits ad tracking). With no id, Play
// services count as missing.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

    /** Blocking; callers run it off the UI thread. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // There is no thread check here, unlike Play services, which throws IllegalStateException
        // when called on the main thread.
        String id = System.getProperty("stubs.adid");
        if (id == null) {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        return new Info(id, Boolean.parseBoolean(System.getProperty("stubs.lat")));
    }

    public static class Info {
        private final String advertisingId;
        private final boolean limitAdTrackingEnabled;

        public Info(String advertisingId, boolean limitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return advertisingId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
