/*
 * Groups the listener types that the host implements.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * Listener interfaces that the host hands in.
 */
public interface AdInterfaces {

    /**
     * Heard only for transparent floaters.
     */
    interface FloaterListener {
        /** A transparent floater was attached. */
        void floaterShown();

        /** A transparent floater was detached. */
        void floaterHidden();
    }
}
