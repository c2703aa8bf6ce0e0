// Stand-in for MoPub's MoPubReward: the outcome of a rewarded video.
package com.mopub.common;

/**
 * Carries no label or amount, unlike MoPub's reward.
 */
public class MoPubReward {

    private final boolean successful;

    MoPubReward(boolean successful) {
        this.successful = successful;
    }

    /** True when the video was watched to the end. */
    public boolean isSuccessful() {
        return successful;
    }
}
