// Stand-in for MoPub's MoPubRewardedVideoManager: only the holder of RequestParameters.
package com.mopub.mobileads;

public class MoPubRewardedVideoManager {

    /** The targeting of one rewarded-video request. */
    public static class RequestParameters {
        /** "key:value,..." targeting keywords. */
        private final String keywords;
        private final String extras;

        /**
         * Nothing reads these back; MoPub.loadRewardedVideo ignores them.
         */
        public RequestParameters(String keywords, String extras) {
            this.keywords = keywords;
            this.extras = extras;
        }
    }
}
