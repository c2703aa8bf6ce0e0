/*
 * Ties each ad network to the string key that the age-gate checks look it up by.
 */
package com.ixtenix.ads.adapters;

/**
 * The ad networks, by the key that the age-gate data uses.
 */
public enum AdNetworkName {
    MOPUB("mopub"),
    INMOBI("inmobi"),
    IQZONE("iqzone");

    private final String key;

    AdNetworkName(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        // canTrackUser passes this key to AgeGateInfo, so changing a key changes which age-gate
        // entry a network is checked against.
        return key;
    }
}
