/*
 * Base class for rewarded video providers. Subclasses implement loading and showing as blocking
 * calls and report each finished clip through videoCompleted, which passes the amount to the
 * single static RewardListener. preloadVideo moves the next load onto a daemon thread, so SDK
 * callbacks on the UI thread never block. Host state comes from AdManager's static callback, so an
 * AdManager must be built first. The reward amount and the listener are static and shared by every
 * provider.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

/**
 * Base of the rewarded clip providers. The host creates a provider, calls setup(), then
 * loadClip() and showClip() off the UI thread; each finished clip is reported to the host's
 * RewardListener with the amount earned.
 */
public abstract class ClipProvider<P extends BaseAdManager.GridParams> {
    private static final String TAG = Logger.createTag(ClipProvider.class);

    /**
     * Told when a clip ends, with the amount earned (0 when the clip was skipped or unrewarded).
     */
    public interface RewardListener {
        void onClipCompleted(ClipProvider<?> provider, int amount);
    }

    /**
     * The reward for a fully watched clip; set by the host.
     */
    public static volatile int rewardAmount;

    /**
     * Static, so one listener serves every provider, and setting a new one replaces the old.
     */
    private static volatile RewardListener rewardListener;

    /**
     * Volatile, so a write on one thread is seen on the others.
     */
    protected volatile boolean hasClip;
    /**
     * Per-instance limit for loadClip, 10000 ms by default; subclasses can change it.
     */
    protected long timeout = AdManager.AD_REFRESH_TIMEOUT;

    private P gridParams;
    // Not the instance lock: the providers hold that while they wait for the UI thread.
    private final Object paramsLock = new Object();

    public ClipProvider() {
    }

    public static void setRewardListener(RewardListener listener) {
        rewardListener = listener;
    }

    public abstract String getProviderID();

    public abstract String getIAPUID();

    public abstract String getO7CallProviderID();

    protected abstract P newGridParams();

    public P getGridParams() {
        // The separate lock lets this run while a subclass holds the instance lock.
        synchronized (paramsLock) {
            if (gridParams == null) {
                gridParams = newGridParams();
            }
            return gridParams;
        }
    }

    public void setup() {
        Logger.debug(TAG, "setup: %s", getProviderID());
    }

    /**
     * Blocks for up to timeout ms; must not run on the UI thread.
     */
    public abstract boolean loadClip();

    /**
     * Blocks until the UI thread has tried to show the clip; must not run on the UI thread.
     */
    public abstract boolean showClip();

    public void onResume() {
    }

    public void onPause() {
    }

    protected abstract int getPoints();

    protected abstract boolean spendPoints(Activity a, int points);

    protected boolean isInTestMode() {
        AdManager adManager = getAdManager();
        // False before any AdManager has been built.
        return adManager != null && adManager.runAdsInTestMode();
    }

    protected boolean isInDebugMode() {
        BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
        return callback != null && callback.isInDebugMode();
    }

    protected boolean canUseOver13AdPositions() {
        return AdManager.canUseOver13AdPositions();
    }

    protected boolean canUse(boolean is13plus) {
        // Example: canUse(false) is always true, while canUse(true) follows the age gate.
        return !is13plus || canUseOver13AdPositions();
    }

    protected Activity getActivity() {
        // Reads the activity through the static callback on each call, so it follows the host's
        // current Activity.
        return AdManager.getAdManagerCallback().getActivity();
    }

    protected AdManager getAdManager() {
        BaseAdManager.AdManagerCallback callback = AdManager.getAdManagerCallback();
        return callback == null ? null : callback.getAdManager();
    }

    protected int getAmount() {
        // Reads the static value at call time, so a change by the host applies from the next
        // reward on.
        return rewardAmount;
    }

    /**
     * A clip ended; pays amount (0 = no reward) to the host.
     */
    protected void videoCompleted(int amount, boolean flag) {
        Logger.debug(TAG, "videoCompleted: %s amount %s", getProviderID(), amount);
        // Read once into a local, so a concurrent setRewardListener(null) cannot turn into a call
        // on null.
        RewardListener listener = rewardListener;
        if (listener != null) {
            listener.onClipCompleted(this, amount);
        }
    }

    /**
     * Loads the next clip. It is called from SDK callbacks on the UI thread, so the blocking
     * loadClip() runs on a worker thread.
     */
    protected void preloadVideo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadClip();
            }
        }, "clip-preload");
        // A daemon thread, so a load still in progress does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }
}
