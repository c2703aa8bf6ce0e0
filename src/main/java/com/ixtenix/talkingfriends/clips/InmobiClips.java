/*
 * A rewarded-video clip provider backed by an InMobi interstitial, in an under-13 or 13+ variant
 * chosen at construction. setup resolves the placement id, with grid params taking precedence over
 * AdParams defaults, and enforces the age gate for the 13+ variant. Only on the first call that
 * passes those checks does it create the SDK object on the UI thread. loadClip and showClip block
 * the calling thread on a shared lock condition until the SDK load callbacks or the UI-thread show
 * runnable signal. The reward is recorded on the reward callback and reported on dismissal,
 * followed by a preload.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiClips extends ClipProvider<InmobiClips.GridParams>
		implements InMobiInterstitial.InterstitialAdListener2 {

	private static final String TAG = Logger.createTag(InmobiClips.class,
			"InmobiClips");
	/**
	 * Shared by loadClip, showClip, the load callbacks and the show runnable; every wait happens
	 * with this lock held.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition cond = lock.newCondition();
	private InMobiInterstitial mRewardedVideoAd;
	/**
	 * Set by the reward callback, then reported and reset to 0 on dismissal; it stays 0 if the ad
	 * is dismissed without a reward.
	 */
	private int mRewardAmount;
	/**
	 * Counts setup calls that passed validation; only the first creates the SDK object.
	 */
	private int nSetup;
	/**
	 * Guarded by lock; true from the start of a load until either load callback runs.
	 */
	private boolean loading;
	private Long placementId;
	private final InmobiType mType;

	private enum InmobiType {
		UNDER_13("InmobiClips", "inmobi-clips", false),
		OVER_13("InmobiClips-13plus", "inmobi-clips-13plus", true);

		private final String providerId;
		private final String o7CallProviderId;
		private final boolean is13plus;

		InmobiType(String providerId, String o7CallProviderId, boolean is13plus) {

			this.providerId = providerId;
			this.o7CallProviderId = o7CallProviderId;
			this.is13plus = is13plus;
		}
	}

	public InmobiClips(boolean is13plus) {

		this.mType = is13plus ? InmobiType.OVER_13 : InmobiType.UNDER_13;
	}

	public String getProviderID() {
		return this.mType.providerId;
	}

	@Override
	public String getIAPUID() {
		return getProviderID();
	}

	public String getO7CallProviderID() {
		return this.mType.o7CallProviderId;
	}

	public static class GridParams extends BaseAdManager.GridParams
			implements NonObfuscatable {

		/**
		 * When null, setup falls back to the AdParams default for the variant.
		 */
		public Long placement;

		protected String getParams() {
			return "placement=" + this.placement;
		}
	}

	@Override
	protected GridParams newGridParams() {
		return new GridParams();
	}

	@Override
	public void setup() {
		Logger.debug(TAG, "setup");

		// Validation runs on every call, before the setup counter is checked, so a failing call
		// throws and does not increment it.
		if (this.mType.is13plus) {
			this.placementId = this.getGridParams().placement == null
					? AdParams.InMobi.rewardedPlacement13Plus
					: this.getGridParams().placement;
		} else {
			this.placementId = this.getGridParams().placement == null
					? AdParams.InMobi.rewardedPlacement
					: this.getGridParams().placement;
		}

		if (placementId == null) {
			throw new MissingAdProviderIdException(this);
		}

		if (this.mType.is13plus && !canUseOver13AdPositions()) {
			Logger.error(TAG, "setup: cannot use over 13 ad positions: %s",
					getProviderID());
			throw new AgeGateNotPassedException(this);
		}

		// Post-increment: the first call sees 0 and continues, and later calls return here.
		if (nSetup++ > 0) {
			return;
		}
		super.setup();

		// Runs asynchronously; mRewardedVideoAd stays null until the UI thread executes this.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InmobiManager.initInMobi(isInDebugMode(), getActivity());
				mRewardedVideoAd = new InMobiInterstitial(getActivity(),
						placementId, InmobiClips.this);
			}
		});
	}

	@Override
	public boolean loadClip() {
		if (!canUse(this.mType.is13plus)) {
			return false;
		}
		if (hasClip) {
			return true;
		}
		Logger.debug(TAG, "loadClip");
		InmobiManager.setInMobiAgeAndGenderMaybe(this.mType.is13plus,
				getAdManager());

		lock.lock();
		try {
			if (loading) {
				Logger.debug(TAG, "loadClip: Still loading %s, returning",
						getProviderID());
				return false;
			}

			loading = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Logger.debug(TAG, "loadClip for real");
					mRewardedVideoAd.load();
				}
			});

			// await releases the lock, which lets the load callbacks take it and signal.
			if (!cond.await(timeout, TimeUnit.MILLISECONDS)) {
				return false;
			}
			return hasClip;
		} catch (InterruptedException e) {
			return false;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean showClip() {
		synchronized (this) {
			Logger.debug(TAG, "showClip() haveClip: %s", hasClip);

			if (!hasClip) {
				return false;
			}
			hasClip = false;

			if (!canUse(this.mType.is13plus)) {
				return false;
			}

			// A holder object lets the runnable report its result, because it can only assign to
			// fields of a final reference.
			class Result {

				boolean shown;
			}

			final Result result = new Result();

			lock.lock();
			try {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						result.shown = mRewardedVideoAd.isReady();
						if (result.shown) {
							getAdManager().checkIfInterstitialWillBeShown(
									getProviderID());
							mRewardedVideoAd.show();
						}

						lock.lock();
						try {
							cond.signal();
						} finally {
							lock.unlock();
						}
					}
				});

				// The runnable must take the lock before signalling, and it cannot get it until
				// await releases it, so the signal cannot arrive before the wait starts.
				cond.await();
			} catch (InterruptedException e) {
			} finally {
				lock.unlock();
			}

			return result.shown;
		}
	}

	@Override
	public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdReceived");
	}

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdLoadSucceeded");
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
	public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
			InMobiAdRequestStatus inMobiAdRequestStatus) {
		Logger.debug(TAG, "onAdLoadFailed");
		lock.lock();
		try {
			loading = false;
			cond.signal();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onAdRewardActionCompleted(
			InMobiInterstitial inMobiInterstitial,
			Map<Object, Object> rewardMap) {
		Logger.debug(TAG, "onAdRewardActionCompleted");
		// The amount comes from getAmount; the reward map is not read.
		mRewardAmount = getAmount();
	}

	@Override
	public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdDisplayFailed");
	}

	@Override
	public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdWillDisplay");
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdDisplayed");
	}

	@Override
	public void onAdInteraction(InMobiInterstitial inMobiInterstitial,
			Map<Object, Object> rewardMap) {
		Logger.debug(TAG, "onAdInteraction");
	}

	@Override
	public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdDismissed");

		// Reports the recorded reward and resets it, so the next view starts from 0, then starts
		// loading the next clip.
		super.videoCompleted(this.mRewardAmount, false);
		this.mRewardAmount = 0;

		preloadVideo();
	}

	@Override
	public void onUserLeftApplication(
			InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onUserLeftApplication");
	}

	/**
	 * No points balance is kept; spendPoints always reports success.
	 */
	@Override
	protected int getPoints() {
		return 0;
	}

	@Override
	protected boolean spendPoints(Activity a, int points) {
		return true;
	}
}
