/*
 * Pairs an advertising id with whether it may be used.
 */
package com.ixtenix.ads.utils;

/**
 * The advertising id and whether ad networks may use it.
 */
public class O7AdInfo {
    /** False when the user limits ad tracking or no id has loaded. */
    public boolean canUse;
    public String ID;
}
