/*
 * Groups the host-set ids by network: MoPub string unit ids, InMobi numeric placements and IQzone
 * string ids. Test, Twitter, first and 13+ variants sit beside the regular ones, and every field
 * starts out null.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * Ad unit ids and placements, set by the host. null means not configured.
 */
public class AdParams {

    public static class MoPub {
        public static String testBannerUnitID;
        public static String bannerUnitID;
        public static String twitterBannerUnitID;

        public static String testInterstitialUnitID;
        public static String testInterstitialVideoUnitID;
        public static String interstitialUnitID;
        public static String interstitialVideoUnitID;
        public static String twitterInterstitialUnitID;
        public static String twitterInterstitialVideoUnitID;
        public static String interstitialMopubFirstUnitID;

        public static String testPremInterstitialUnitID;
        public static String premInterstitialUnitID;
        public static String premInterstitialUnitID13Plus;

        public static String rewardedVideoID;
        public static String twitterRewardedVideoUnitID;
        public static String firstRewardedVideoUnitID;
        public static String testRewardedVideoID;
    }

    public static class InMobi {
        /**
         * Boxed Long rather than long, so an unset placement stays null instead of reading as 0.
         */
        public static Long interstitialPlacement;
        public static Long interstitialPlacement13Plus;
        public static Long rewardedPlacement;
        public static Long rewardedPlacement13Plus;
    }

    public static class IQzone {
        public static String interstitialID;
        public static String testInterstitialID;
        public static String rewardedVideoID;
        public static String testRewardedVideoID;
    }
}
