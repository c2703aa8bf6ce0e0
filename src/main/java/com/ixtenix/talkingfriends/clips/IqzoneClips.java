/*
 * A rewarded-video clip provider backed by the IQzone interstitial manager, with the same blocking
 * load and show pattern as the InMobi provider but no age gate. setup takes the placement from
 * grid params, which default to AdParams, and replaces it with the test id in test mode. Only the
 * first call creates the manager on the UI thread; onResume and onPause attach it to and detach it
 * from the activity. The reward comes from videoCompleted: the full amount unless the video was
 * skipped, followed by a preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.IQzoneInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IqzoneClips extends ClipProvider<IqzoneClips.GridParams> implements AdEventsListener {

	private static final String TAG = Logger.createTag(IqzoneClips.class);

	private IQzoneInterstitialAdManager mRewardedVideoAd;
	private int nSetup;
	/**
	 * Guarded by lock; true from the start of a load until adLoaded or adFailedToLoad runs.
	 */
	private boolean loading;

	private Lock lock;
	private Condition cond;

	private String placementId;


	public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {

		/**
		 * setup throws only if this default is overridden with null.
		 */
		public String placement = AdParams.IQzone.rewardedVideoID;

		protected String getParams() {
			return "placement=" + placement;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	public IqzoneClips() {
		lock = new ReentrantLock();
		cond = lock.newCondition();
	}


	@Override
	public String getProviderID() {
		return "IqzoneClips";
	}

	@Override
	public String getIAPUID() {
		return getProviderID();
	}

	@Override
	public String getO7CallProviderID() {
		return "iqzone-clips";
	}

	@Override
	public void setup() {

		placementId = getGridParams().placement;
		if (placementId == null) {
			throw new MissingAdProviderIdException(this);
		}

		// Test mode replaces even a configured placement. This runs on every call, but later calls
		// change only the field, not the existing manager.
		if (isInTestMode()) {
			placementId = AdParams.IQzone.testRewardedVideoID;
		}

		if (nSetup++ > 0) { // only the first setup creates the ad manager
			return;
		}

		super.setup();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRewardedVideoAd = new IQzoneInterstitialAdManager(getActivity(), placementId, IqzoneClips.this);
				mRewardedVideoAd.onAttached(getActivity());
			}
		});
	}

	@Override
	public void onResume() {
		// Null until the setup runnable has run on the UI thread.
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.onAttached(getActivity());
		}
	}

	@Override
	public void onPause() {
		if (mRewardedVideoAd != null) {
			mRewardedVideoAd.onDetached();
		}
	}

	@Override
	public boolean loadClip() {
		if (hasClip) {
			return true;
		}
		Logger.debug(TAG, "loadClip");

		lock.lock();
		try {
			if (loading) {
				Logger.debug(TAG, "loadClip: Still loading %s , returning", getProviderID());
				return false;
			} else {
				loading = true;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mRewardedVideoAd.loadInterstitial();
					}
				});

				if (!cond.await(timeout, TimeUnit.MILLISECONDS)) {
					return false;
				}
				return hasClip;
			}
		} catch (InterruptedException e) {
		} finally {
			lock.unlock();
		}
		return false;
	}

	@Override
	public boolean showClip() {
		synchronized (this) {
			if (!hasClip) {
				return false;
			}

			hasClip = false;

			lock.lock();
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdManager().checkIfInterstitialWillBeShown(getProviderID());
						mRewardedVideoAd.showInterstitial();
						lock.lock();
						try {
							cond.signal();
						} finally {
							lock.unlock();
						}
					}
				});

				cond.await();
			} catch (InterruptedException e) {
			} finally {
				lock.unlock();
			}
		}
		return true;
	}

	@Override
	public void adLoaded() {
		Logger.debug(TAG, "adLoaded()");
		lock.lock();
		try {
			loading = false;
			hasClip = true;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void adImpression() {
		Logger.debug(TAG, "adImpression()");
	}

	@Override
	public void adFailedToLoad() {
		Logger.debug(TAG, "onFailedToLoad()");
		lock.lock();
		try {
			loading = false;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void videoStarted() {
		Logger.debug(TAG, "videoStarted()");
	}

	/**
	 * A skipped video reports 0 and a completed one reports getAmount(). Both go through the
	 * two-argument superclass overload before the next preload.
	 */
	@Override
	public void videoCompleted(boolean isSkipped) {
		boolean rewarded = !isSkipped;
		Logger.debug(TAG, "videoCompleted, reward: %s", rewarded);

		videoCompleted(rewarded ? getAmount(): 0, false);

		preloadVideo();
	}

	@Override
	public void adDismissed() {
		Logger.debug(TAG, "adDismissed");
	}

	/**
	 * No points balance is kept; spendPoints always reports success.
	 */
	protected int getPoints() {
		return 0;
	}

	protected boolean spendPoints(Activity a, int points) {
		return true;
	}
}
