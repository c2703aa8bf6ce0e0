/*
 * Binds the interstitial manager to the callback that the latest AdManager stored. Built before
 * any AdManager exists, it would receive a null callback.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;

/**
 * The host's interstitial manager. It uses the AdManagerCallback given to AdManager, so the
 * AdManager is built first.
 */
public class Interstitial extends BaseInterstitial {

    public Interstitial() {
        super(AdManager.getAdManagerCallback());
    }
}
