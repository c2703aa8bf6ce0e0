package com.ixtenix.ads.events;

/**
 * Handed in by the host; the event handler of floater ads.
 */
public interface FloaterEventHandler extends BaseEventHandler {
    /**
     * An in-context ad request (a potential impression) at a position.
     */
    void inContextAdRequest(String countryCode, String position);
}
