/*
 * Lists the ad kinds that a manager or adapter can be built for.
 */
package com.ixtenix.ads.interfaces;

/**
 * The kind of ad a manager or adapter serves. The host names it when it builds an adapter.
 */
public enum O7AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    FLOATER
}
