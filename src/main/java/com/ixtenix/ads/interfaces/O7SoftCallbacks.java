/*
 * Lets the host freeze its game around an ad and unfreeze it afterwards.
 */
package com.ixtenix.ads.interfaces;

/**
 * Handed in by the host. A soft pause stops the game and its drawing while input still flows.
 */
public interface O7SoftCallbacks {
    void softPause(Object arg);

    void softResume(Object arg);
}
