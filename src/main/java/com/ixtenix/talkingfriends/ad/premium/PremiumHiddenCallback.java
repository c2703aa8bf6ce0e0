/*
 * A one-method listener that the host implements for the hide event.
 */
package com.ixtenix.talkingfriends.ad.premium;

public interface PremiumHiddenCallback {
    /** The premium or floater view was hidden (detached). */
    void premiumAdHidden();
}
