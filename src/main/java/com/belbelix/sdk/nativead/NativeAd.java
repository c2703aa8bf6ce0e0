package com.belbelix.sdk.nativead;

/**
 * A native ad, as the callbacks hand it out.
 */
public interface NativeAd {
}
