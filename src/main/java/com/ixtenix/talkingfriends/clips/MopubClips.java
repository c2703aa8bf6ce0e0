/*
 * Wraps the MoPub rewarded-video SDK as a clip provider with three variants, chosen by the
 * MopubManager value passed in, that differ in their ids, default placement and age checks. setup
 * resolves the placement id and, on the first call per instance, registers the instance with one
 * static listener that passes each SDK callback to every instance registered for that ad unit.
 * loadClip blocks the calling thread on a lock condition until a load callback signals it or the
 * timeout passes. showClip waits the same way for the UI thread to report whether a video was
 * shown. Closing a video reports the earned reward amount and then preloads the next one.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.talkingfriends.ad.MopubManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubClips extends ClipProvider<MopubClips.GridParams> {

    private static final String TAG = Logger.createTag(MopubClips.class);

    /**
     * Shared between the calling thread and the UI-thread and SDK callbacks; cond is signalled by
     * both load callbacks and by the show runnable.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    /**
     * True from a load request until its success or failure callback, read and written only under
     * lock, so overlapping loadClip calls send one request.
     */
    private boolean loading;

    private final MopubManager mType;
    /**
     * Only the first setup call runs super.setup and registers with the listener; later calls
     * still re-resolve placementId and repeat the age check.
     */
    private int setupCount;

    /**
     * Set by the completed callback when the reward succeeds, reported and reset to 0 on close, so
     * a video closed without a successful reward reports 0.
     */
    private int mRewardAmount;

    private String placementId;

    public MopubClips(MopubManager type) {
        mType = type;
    }

    @Override
    public String getProviderID() {
        // Each of the three variants maps to its own provider id; any other value throws.
        switch (mType) {
            case MOPUB:
                return "MopubClips";
            case MOPUB_13PLUS:
                return "MopubClips-13plus";
            case MOPUB_FIRST:
                return "MopubClips-first";
            default:
                throw new IllegalStateException("MopubClips type not provided!");
        }
    }

    @Override
    public String getIAPUID() {
        return getProviderID();
    }

    @Override
    public String getO7CallProviderID() {
        switch (mType) {
            case MOPUB:
                return "mopub-clips";
            case MOPUB_13PLUS:
                return "mopub-clips-13plus";
            case MOPUB_FIRST:
                return "mopub-clips-first";
            default:
                throw new IllegalStateException("MopubClips type not provided!");
        }
    }

    @Override
    protected boolean spendPoints(Activity activity, int points) {
        // The provider keeps no point balance: spending always succeeds and getPoints reports
        // zero.
        return true;
    }

    @Override
    protected int getPoints() {
        return 0;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    @Override
    public boolean showClip() {
        // Serializes showClip calls on this instance.
        synchronized (this) {
            if (!hasClip) {
                return false;
            }

            // The loaded clip is consumed before the age check, so a failed check still clears it.
            hasClip = false;

            if (!canUse(mType == MopubManager.MOPUB_13PLUS)) {
                return false;
            }

            // A holder object lets the anonymous runnable hand its result back, since captured
            // locals must be final.
            class Result {
                boolean shown;
            }
            final Result result = new Result();

            // The lock is held before posting, so the runnable's lock call blocks until await
            // releases it and its signal cannot arrive before this thread waits.
            lock.lock();
            try {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only shows when the SDK reports a ready video for this placement,
                        // telling the ad manager first; otherwise shown stays false.
                        if ((result.shown = MoPub.hasRewardedVideo(placementId))) {
                            getAdManager().checkIfInterstitialWillBeShown(getProviderID());
                            MoPub.showRewardedVideo(placementId);
                        }
                        lock.lock();
                        try {
                            cond.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                });
                // Waits without a timeout; an interrupt ends the wait and returns whatever the
                // runnable had set by then, false if it had not run.
                cond.await();
            } catch (InterruptedException e) {
            } finally {
                lock.unlock();
            }
            return result.shown;
        }
    }

    /**
     * One listener for all instances and placements, created lazily by the first staticSetup.
     */
    private static Listener listener;

    /**
     * Runs on the UI thread; only the first call initializes rewarded video and installs the
     * listener, every call adds the instance under its placement.
     */
    private static void staticSetup(Activity a, MopubClips clips, String placement) {
        if (listener == null) {
            listener = new Listener();
            MoPub.initializeRewardedVideo(a);
            MoPub.setRewardedVideoListener(listener);
        }
        listener.registerCallback(placement, clips);
    }

    @Override
    public void setup() {

        if(mType == MopubManager.MOPUB_13PLUS) {
            // A placement from the grid params overrides the variant's default id from AdParams.
            placementId = getGridParams().placement == null ? AdParams.MoPub.twitterRewardedVideoUnitID : getGridParams().placement;
        } else if(mType == MopubManager.MOPUB_FIRST) {
            placementId = getGridParams().placement == null ? AdParams.MoPub.firstRewardedVideoUnitID : getGridParams().placement;
        } else {
            placementId = getGridParams().placement == null ? AdParams.MoPub.rewardedVideoID : getGridParams().placement;
        }

        // The check comes before the test-mode substitution, so test mode still needs a configured
        // id.
        if (placementId == null) {
            throw new MissingAdProviderIdException(this);
        }

        if (isInTestMode()) {
            placementId = AdParams.MoPub.testRewardedVideoID;
        }

        // Runs on every setup call, before the setupCount gate.
        if(mType == MopubManager.MOPUB_13PLUS) {
            if(!canUseOver13AdPositions()) {
                Logger.error(TAG, "setup: cannot use over 13 ad positions: %s", getProviderID());
                throw new AgeGateNotPassedException(this);
            }
        }

        // Post-increment: the first call sees 0 and continues, the third call sees 2 and returns.
        if (setupCount++ > 0) {
            return;
        }

        super.setup();

        Logger.debug(TAG, "setup() mopub version: %s", "4.15.0");

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Registers under placementId as read when the runnable runs on the UI thread.
                staticSetup(AdManager.getAdManagerCallback().getActivity(), MopubClips.this, placementId);
            }
        });
    }

    private String getKeywords() {
        // The 13plus variant asks for its age-restricted keyword set.
        return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType == MopubManager.MOPUB_13PLUS));
    }

    @Override
    public boolean loadClip() {
        // An already loaded clip is reported at once without a new request.
        if (!canUse(mType == MopubManager.MOPUB_13PLUS)) {
            return false;
        }

        if (hasClip) {
            return true;
        }
        Logger.debug(TAG, "loadClip");
        lock.lock();
        try {
            // A request already in flight makes this call return false rather than wait for it.
            if (loading) {
                Logger.debug(TAG, "loadClip: Still loading MopubClips , returning");
                return false;
            }
            loading = true;
            // Keywords are built on the calling thread before the request is posted to the UI
            // thread.
            final String mopubKwd = getKeywords();
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    MoPub.loadRewardedVideo(placementId, new MoPubRewardedVideoManager.RequestParameters(mopubKwd,null));
                }
            });
            // On timeout this returns false while loading stays true until a callback arrives;
            // when signalled, hasClip tells success (true) from failure (false).
            if (cond.await(timeout, TimeUnit.MILLISECONDS)) {
                return hasClip;
            }
        } catch (InterruptedException e) {
        } finally {
            lock.unlock();
        }
        return false;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    public void onRewardedVideoLoadSuccess(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoLoadSuccess() adUnityId: %s", adUnitId);

        lock.lock();
        try {
            // Both flags change under the lock before waking the waiting loadClip, so it reads
            // hasClip as true.
            loading = false;
            hasClip = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        Logger.debug(TAG, "onRewardedVideoLoadFailure() error: %s", errorCode);
        lock.lock();
        try {
            // Failure leaves hasClip as it was and only wakes the waiter.
            loading = false;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    public void onRewardedVideoStarted(String adUnitId) {
        Logger.debug(TAG, "onRewardedVideoStarted() adUnityId: %s", adUnitId);
    }

    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {

        Logger.error(TAG, "onRewardedVideoPlaybackError() error: %s", errorCode);
    }

    public void onRewardedVideoClosed(String adUnitId) {

        Logger.debug(TAG, "onRewardedVideoClosed() adUnitId: %s", adUnitId);

        // Reports the amount stored by the completed callback, or 0 when none was stored.
        videoCompleted(mRewardAmount, false);

        mRewardAmount = 0;

        // Starts loading the next video right after the closed one is reported.
        preloadVideo();
    }

    public void onRewardedVideoCompleted(String adUnitId, MoPubReward reward) {

        Logger.debug(TAG, "onRewardedVideoCompleted() isReward: %s", reward.isSuccessful());

        if (reward.isSuccessful()) {
            // An unsuccessful reward leaves the amount unchanged, so close reports whatever was
            // stored before.
            mRewardAmount = getAmount();
        }
    }

    private static class Listener implements MoPubRewardedVideoListener {

        /**
         * Maps each ad unit id to its registered instances; a set keeps an instance registered
         * twice for a unit from getting each callback twice.
         */
        private Map<String, Set<MopubClips>> callbacks = new HashMap<String, Set<MopubClips>>();

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoLoadSuccess = %s", adUnitId);
            // Callbacks for units with no registered instance are only logged.
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clips : callbacks.get(adUnitId)) {
                    clips.onRewardedVideoLoadSuccess(adUnitId);
                }
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoLoadFailure = %s", adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clips : callbacks.get(adUnitId)) {
                    clips.onRewardedVideoLoadFailure(adUnitId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoStarted = %s", adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clips : callbacks.get(adUnitId)) {
                    clips.onRewardedVideoStarted(adUnitId);
                }
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            Logger.debug(TAG, "onRewardedVideoPlaybackError = %s", adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clips : callbacks.get(adUnitId)) {
                    clips.onRewardedVideoPlaybackError(adUnitId, errorCode);
                }
            }
        }

        @Override
        public void onRewardedVideoClicked(String adUnitId) {
            // Clicks are only logged and not passed on.
            Logger.debug(TAG, "onRewardedVideoClicked = %s", adUnitId);
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            Logger.debug(TAG, "onRewardedVideoClosed = %s", adUnitId);
            if (callbacks.containsKey(adUnitId)) {
                for (MopubClips clips : callbacks.get(adUnitId)) {
                    clips.onRewardedVideoClosed(adUnitId);
                }
            }
        }

        @Override
        public void onRewardedVideoCompleted(Set adUnitIds, MoPubReward reward) {

            Logger.debug(TAG, "onRewardedVideoCompleted = %s", adUnitIds);

            // Completion carries a set of unit ids, and each instance registered under any of them
            // receives the reward.
            for (String adUnitId : (Set<String>) adUnitIds) {
                if (callbacks.containsKey(adUnitId)) {
                    for (MopubClips clips : callbacks.get(adUnitId)) {
                        clips.onRewardedVideoCompleted(adUnitId, reward);
                    }
                }
            }
        }

        private void registerCallback(String adUnitId, MopubClips clips) {
            Set<MopubClips> unitClips = callbacks.get(adUnitId);
            if (unitClips == null) {
                // Creates the unit's set on its first registration.
                callbacks.put(adUnitId, unitClips = new HashSet<MopubClips>());
            }
            unitClips.add(clips);
            Logger.debug(TAG, "callbacks = %s", callbacks);
        }
    }

    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

        /**
         * Null selects the variant's default placement in setup.
         */
        public String placement;

        @Override
        protected String getParams() {
            StringBuilder result = new StringBuilder();
            result.append("placement");
            result.append("=");
            result.append(placement);
            return result.toString();
        }
    }
}
