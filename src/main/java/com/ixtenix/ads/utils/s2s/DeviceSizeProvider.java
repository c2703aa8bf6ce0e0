package com.ixtenix.ads.utils.s2s;

/**
 * The host's source of the device's size; handed to the ad managers, which only pass it on.
 */
public interface DeviceSizeProvider {
}
