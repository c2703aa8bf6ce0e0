package com.ixtenix.ads.interfaces;

/**
 * Why an ad load failed, as reported to the event handler.
 */
public enum O7LoadStatus {
    /** No ad for a full-page or floater request. */
    NO_FILL,
    /** No ad for an in-view (banner or native) request. */
    BANNER_NO_FILL,
    /** The load callback did not arrive in time. */
    TIMEOUT,
    /** Any other failure. */
    OTHER
}
