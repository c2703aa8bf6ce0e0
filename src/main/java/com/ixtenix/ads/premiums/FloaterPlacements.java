/*
 * Static slots for the floater's three ad-unit ids. The host writes them, and they are read when a
 * floater loads.
 */
package com.ixtenix.ads.premiums;

/**
 * The floater's MoPub ad units, set by the host (the same ids as AdParams.MoPub's premium units).
 * A null id is not configured, and no floater loads for it.
 */
public class FloaterPlacements {
    public static String testPremInterstitialUnitID;
    public static String premInterstitialUnitID13Plus;
    public static String premInterstitialUnitID;
}
