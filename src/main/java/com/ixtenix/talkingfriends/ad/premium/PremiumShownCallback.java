/*
 * A one-method listener that reports each show together with its position.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumShownCallback {
    /** A premium or floater was shown (attached) at position. */
    void premiumAdShown(String position);
}
