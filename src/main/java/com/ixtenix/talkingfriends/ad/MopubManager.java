/*
 * Carries no data; callers pick a MoPub unit by comparing these constants.
 */
package com.ixtenix.talkingfriends.ad;

/**
 * The MoPub rewarded-video unit kinds: regular, 13+ and the first-look unit.
 */
public enum MopubManager {
    MOPUB,
    MOPUB_13PLUS,
    MOPUB_FIRST
}
