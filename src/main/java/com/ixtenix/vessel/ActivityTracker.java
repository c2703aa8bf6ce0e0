/*
 * Tracks the foreground activity through the application's lifecycle callbacks, held in one lazily
 * created instance. Only resume and destroy events matter. Pausing or stopping leaves the
 * reference in place, so in the background it still names the last resumed activity until that
 * activity is destroyed.
 */
package com.ixtenix.vessel;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows the activity in front: set when an activity resumes, cleared when that activity is
 * destroyed. O7Vessel.init registers it with the application.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityTracker instance;

    private volatile Activity currentRunningActivity;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public Activity getCurrentRunningActivity() {
        return currentRunningActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentRunningActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check protects a newer activity. Example: if B resumed and A is destroyed
        // afterwards, B stays current.
        if (currentRunningActivity == activity) {
            currentRunningActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
