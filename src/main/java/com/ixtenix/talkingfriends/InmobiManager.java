/*
 * Runs a one-time network set-up. For 13plus placements it works out age and gender from the
 * age-gate answers and logs the results.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.util.Calendar;

/**
 * InMobi set-up for the interstitials and clips. The InMobi stand-in has no configuration API, so
 * the targeting values are only worked out and logged.
 */
public class InmobiManager {
    private static final String TAG = Logger.createTag(InmobiManager.class);

    /**
     * Read and set only inside the synchronized initInMobi, so repeat calls return at once.
     */
    private static boolean initialised;

    public static synchronized void initInMobi(boolean debug, Activity activity) {
        if (initialised) {
            return;
        }
        initialised = true;
        Logger.debug(TAG, "initInMobi: %s, debug logging: %s", activity.getPackageName(), debug);
    }

    /**
     * Age and gender are passed only for 13plus placements, and only as far as the age gate and
     * the user's choices allow (the rules of MoPubAdProvider.getKeywordParams).
     */
    public static void setInMobiAgeAndGenderMaybe(boolean is13plus, AdManager adManager) {
        // Placements that are not 13plus, or a failed over-13 check, get neither value.
        if (!is13plus || !AdManager.canUseOver13AdPositions()) {
            return;
        }
        Activity a = adManager.getActivity();
        // -1 and null mean the value is not passed.
        int age = -1;
        String gender = null;
        // For example, a year of birth 30 years before the current year gives an age of 30.
        if (AgeGenderCheckHelper.canPassAge(a) && adManager.getAgeGateYearOfBirth() > 0) {
            age = Calendar.getInstance().get(Calendar.YEAR) - adManager.getAgeGateYearOfBirth();
        }
        if (AgeGenderCheckHelper.canPassGender(a)) {
            int userGender = AdManager.getAgeGateUserGender(a);
            // 1 = male, 2 = female
            gender = userGender == 1 ? "m" : userGender == 2 ? "f" : null;
        }
        Logger.debug(TAG, "setInMobiAgeAndGenderMaybe: age %s, gender %s", age, gender);
    }
}
