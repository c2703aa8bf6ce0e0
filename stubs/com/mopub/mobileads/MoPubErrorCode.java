// Stand-in for MoPub's MoPubErrorCode: why a MoPub ad request failed.
package com.mopub.mobileads;

/**
 * Only two of MoPub's many codes.
 */
public enum MoPubErrorCode {
    /** No creative for the ad unit. */
    NO_FILL,
    /** The request named no ad unit. */
    MISSING_AD_UNIT_ID
}
