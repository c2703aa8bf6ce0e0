/*
 * Answers the age-gate question by reading the flag that O7SDK holds.
 */
package com.ixtenix.ads.selectors;

import com.ixtenix.o7sdk.O7SDK;

/**
 * The 13+ age-gate state, read live from O7SDK, which the host sets.
 */
public class AgeGateInfo {

    /**
     * PASSED when the network may track the user and show 13+ ads. Every network follows the one
     * 13+ age gate, so the name only says who asks.
     */
    public AdapterSkipReason canTrackAndShowAgeGatePassedAds(String networkName) {
        // Read on each call, so a later setAgeGatePassed changes the answer at once.
        return O7SDK.isAgeGatePassed() ? AdapterSkipReason.PASSED : AdapterSkipReason.AGE_GATE_NOT_PASSED;
    }
}
