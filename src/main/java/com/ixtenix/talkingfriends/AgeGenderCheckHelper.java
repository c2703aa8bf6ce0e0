/*
 * Checks BaseAdManager's over-13 check and the stored answer before age or gender may be used for
 * ad targeting.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Whether the age gate's answers may be used for ad targeting: only once the 13+ age gate is
 * passed, and only when the answer is known.
 */
public class AgeGenderCheckHelper {

    public static boolean canPassAge(Activity a) {
        // A year of birth of 0, the default when the question is unanswered, blocks the age.
        return BaseAdManager.canUseOver13AdPositions()
                && a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt(AdManager.AGE_GATE_YEAR_OF_BIRTH, 0) > 0;
    }

    public static boolean canPassGender(Activity a) {
        int gender = AdManager.getAgeGateUserGender(a);
        // Only gender codes 1 and 2 pass; any other value blocks.
        return BaseAdManager.canUseOver13AdPositions() && (gender == 1 || gender == 2);
    }
}
