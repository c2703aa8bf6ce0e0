/*
 * Gives the managers one shared age-gate view, created with the selector and returned by every
 * call.
 */
package com.ixtenix.ads.selectors;

/**
 * Built by the host and handed to the ad managers; gives the age-gate state that decides which
 * adapters may be used.
 */
public class AdSelector {
    private final AgeGateInfo ageGateInfo = new AgeGateInfo();

    public AgeGateInfo getAgeGateInfo() {
        return ageGateInfo;
    }
}
