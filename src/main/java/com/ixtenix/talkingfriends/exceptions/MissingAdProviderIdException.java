/*
 * Unchecked like AgeGateNotPassedException; BaseInterstitial.fetch catches both and moves on to
 * the next provider.
 */
package com.ixtenix.talkingfriends.exceptions;

/**
 * Thrown by a provider whose placement or ad unit id is not configured. The caller drops it.
 */
public class MissingAdProviderIdException extends RuntimeException {

    public MissingAdProviderIdException(Object provider) {
        super("No ad unit id configured for " + provider);
    }
}
