/*
 * A mutable holder with one public flag. It is filled from the advertising id info, and the flag
 * can still be changed after construction.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * The advertising-id facts the talkingfriends providers need. Built by AdManager.getAdInfo.
 */
public class O7AdInfo {
    /** Limit-ad-tracking is on; false while no advertising id info has loaded. */
    public boolean isLAT;

    public O7AdInfo(boolean isLAT) {
        this.isLAT = isLAT;
    }
}
