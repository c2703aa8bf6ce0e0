package com.belbelix.sdk.base;

/**
 * How many native ads a feed keeps cached. A null field means "use the default".
 */
public class InFeedCapacity {

    /** Ads to cache before listeners hear onAdsAvailable. */
    public Integer min;
    /** The cache size; also the base for the number of parallel loads. */
    public Integer max;
    /** The most unseen cached ads that may carry video. */
    public Integer maxVideo;
}
