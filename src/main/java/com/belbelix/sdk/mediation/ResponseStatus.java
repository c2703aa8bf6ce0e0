package com.belbelix.sdk.mediation;

/**
 * Why a native ad load failed.
 */
public enum ResponseStatus {
    /** The ad network has no ad for the ad unit. */
    NO_FILL
}
