/*
 * A one-method listener that the host implements for a final load failure.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumLoadFailedCallback {
    /** The load failed, after the 13+ retry if there was one. */
    void premiumLoadFailed();
}
