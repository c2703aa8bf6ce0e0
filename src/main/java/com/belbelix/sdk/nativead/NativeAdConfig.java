package com.belbelix.sdk.nativead;

/**
 * Display options a host may give to StreamAdSource, which hands them to each ad it creates.
 */
public class NativeAdConfig {
}
