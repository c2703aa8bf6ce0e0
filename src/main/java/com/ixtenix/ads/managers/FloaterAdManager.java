/*
 * Loads and shows one floater ad through a TransparentAdView and two floater adapters. The manager
 * handler runs loading, and the UI handler runs view work. A load attempt holds a lock and waits
 * on a condition until a banner callback, or the UI step finding an ad already on screen, signals
 * it. An ad counts as available only while mLastAdReceived is newer than mLastAdDelivered, and
 * showAd makes the two equal to consume it. setFloaterCallback and setAppSharedPreferences must be
 * called before loading or showing, because the gating checks use those objects without null
 * checks. Shown, hidden and load-failed events go to static callbacks, and soft pause/resume
 * reroute the back button while the ad is expanded.
 */
package com.ixtenix.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.ads.adapters.AdNetworkName;
import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adapters.FloaterAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.configuration.FloaterConfig;
import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.premiums.FloaterEventsImpl;
import com.ixtenix.ads.premiums.TransparentAdView;
import com.ixtenix.ads.premiums.listeners.FloaterEvents;
import com.ixtenix.ads.premiums.listeners.O7FloaterAd;
import com.ixtenix.ads.premiums.listeners.O7FloaterCallback;
import com.ixtenix.ads.premiums.listeners.TransparentAdViewListener;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.selectors.AdapterSkipReason;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.premium.Premium;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FloaterAdManager extends CommonAdManager<FloaterConfig> implements O7FloaterAd, TransparentAdViewListener,
		BaseAdManager.OnBackPressedListener {

	private static final String TAG = Logger.createTag(FloaterAdManager.class);

	/**
	 * Static, so every instance shares it; areFloaterEnabled reads the "disablePremium" flag from
	 * it, and it stays null until setAppSharedPreferences is called.
	 */
	private static SharedPreferences mAppSharedPreferences;

	/**
	 * Copy of mLastAdReceived taken when an ad is shown; an ad is cached and unshown exactly while
	 * mLastAdReceived > mLastAdDelivered.
	 */
	private long mLastAdDelivered;

	/**
	 * Guards the received timestamp and lets the loading thread wait for a banner result; the UI
	 * runnable and the banner callbacks signal the condition.
	 */
	private Lock adReceivedLock = new ReentrantLock();
	private Condition adReceivedCond = adReceivedLock.newCondition();

	/**
	 * Created by a runnable posted to the UI handler in init, so it can still be null right after
	 * construction; loadAd returns early in that case.
	 */
	private TransparentAdView mO7FloaterAdContainer;

	private FloaterConfig mFloaterConfig;
	/**
	 * Stops repeated onBannerLoaded calls from logging and signalling twice; only
	 * resetBannerLoadCheck clears it.
	 */
	private boolean mFloaterLoaded;
	private boolean mFloaterClicked;
	private long mAdShownTime; // a timestamp of when the floater was shown last time

	private WeakReference<Activity> mActivityWeakReference;
	private long mLastAdReceived;
	private boolean appPaused;
	private AdInterfaces.FloaterListener mFloaterListener;
	private Toast toast; // use single toast instance to replace its text instead of creating a new one
	private long mAdLoadStartedTime;

	private FloaterEvents mFloaterEvents;

	private FloaterAdapter mFloaterAdapter;
	private O7FloaterCallback mFloaterCallback;

	private Premium.Listener mListener;

	private static PremiumShownCallback mPremiumShownCallback;
	private static PremiumHiddenCallback mPremiumHiddenCallback;
	private static PremiumLoadFailedCallback mPremiumLoadFailedCallback;

	/**
	 * Start of the 30 second warm-up before the first load; it is moved to the current time while
	 * the grid is still downloading.
	 */
	private long mFirstRunTime;
	/**
	 * Counts attempts within one loadAd chain: 1 means the first attempt, which may use the 13+
	 * unit, and later values are fallbacks.
	 */
	private int mNumberOfRuns;

	private O7SoftCallbacks mSoftCallbacks;

	public FloaterAdManager(Activity activity,
							ConfigurationParser configurationParser,
							AdSelector adSelector,
							AdProvidersRegistry adProvidersRegistry,
							Handler managerHandler,
							Handler uiHandler,
							DeviceSizeProvider deviceSizeProvider,
							BaseEventHandler baseEventHandler,
							AdSummaryEventHandler adSummaryEventHandler) {

		super(activity, configurationParser, adSelector, adProvidersRegistry,
				managerHandler, uiHandler, O7AdType.FLOATER, deviceSizeProvider,
				baseEventHandler, adSummaryEventHandler);

		// init reads the manager config, so it runs after super has set the manager up.
		init(activity);

		mActivityWeakReference = new WeakReference<>(activity);

		mFloaterEvents = new FloaterEventsImpl();
	}

	private void init(final Context context) {

		Logger.debug(TAG, "init");

		getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				mO7FloaterAdContainer = new TransparentAdView(context, FloaterAdManager.this);
			}
		});

		mFloaterConfig = getManagerConfig();

		mFirstRunTime = System.currentTimeMillis();
	}

	@Override
	public void softPause() {
		if (appPaused) {
			return; // already paused
		}
		appPaused = true;
		Logger.debug(TAG, "softPause");
		if (mSoftCallbacks != null) {
			// An opaque container with a Premium listener gets adExpanded instead of a soft pause,
			// so the app sees an expansion rather than a pause.
			if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
				mListener.adExpanded();
			} else {
				Logger.debug(TAG, "softPauseCalled");
				mSoftCallbacks.softPause(null);
			}
			// While paused, back presses reach onBackPressed, which closes the floater and
			// consumes the event.
			mFloaterCallback.setOnBackPressedListener(this);
			mFloaterCallback.addOnBackPressedListener(this);
		}
	}

	@Override
	public void softResume() {
		if (!appPaused) {
			return; // already running
		}
		appPaused = false;
		Logger.debug(TAG, "softResume");
		// reset back button listener
		mFloaterCallback.setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
			@Override
			public boolean onBackPressed() {
				return false;
			}
		});
		mFloaterCallback.removeOnBackPressedListener(this);
		if (mSoftCallbacks != null) {
			if (!mO7FloaterAdContainer.isTransparent() && mListener != null) {
				mListener.adContracted();
			} else {
				Logger.debug(TAG, "softResume called");
				mSoftCallbacks.softResume(null);
			}
		}
	}

	@Override
	public void setupAdProviders() {
		getManagerHandler().post(new Runnable() {
			@Override
			public void run() {
				// loadAd picks adapters by position in the resulting list, so the 13+ adapter is
				// added first and the plain adapter second.
				List<BaseAdapter> adapters = new ArrayList<>();

				// index 1
				FloaterAdapter mopubFloaterAdapter13Plus = new FloaterAdapter(getActivity().getApplicationContext(), "mopub-floater-13plus",
						O7AdType.FLOATER);
				mopubFloaterAdapter13Plus.setGridIndex(1);
				mopubFloaterAdapter13Plus.setAdProviderBEIdentifier("mopub-floater-13plus");
				mopubFloaterAdapter13Plus.setUiHandler(getUiHandler());
				mopubFloaterAdapter13Plus.setEventHandler(getEventHandler());
				mopubFloaterAdapter13Plus.setAgeGateInfo(getAdSelector().getAgeGateInfo());
				adapters.add(mopubFloaterAdapter13Plus);

				// index 2
				FloaterAdapter mopubFloaterAdapter = new FloaterAdapter(getActivity().getApplicationContext(), "mopub-floater",
						O7AdType.FLOATER);
				mopubFloaterAdapter.setGridIndex(2);
				mopubFloaterAdapter.setAdProviderBEIdentifier("mopub-floater");
				mopubFloaterAdapter.setUiHandler(getUiHandler());
				mopubFloaterAdapter.setEventHandler(getEventHandler());
				mopubFloaterAdapter.setAgeGateInfo(getAdSelector().getAgeGateInfo());
				adapters.add(mopubFloaterAdapter);

				setGridAndRegisteredProviders(adapters);
				if (Logger.isDebugEnabled()) {
					Logger.debug(TAG, "FLOATER [setupAdProviders] Grid and registered providers intersected list for %s: %s", getAdType(),
							Arrays.toString(getGridAndRegisteredProviders().toArray()));
				}

				setupProviders();
			}
		});
	}

	@Override
	public void loadAd(final Premium.AdLoadedListener listener) {

		// Resetting here means the first run of the posted runnable sees 1; a resubmitted runnable
		// increments it further.
		mNumberOfRuns = 0;

		getManagerHandler().post(new Runnable() {
			@Override
			public void run() {
				mNumberOfRuns++;

				Logger.debug(TAG, "loadAd mNumberOfRuns = %s", mNumberOfRuns);

				if (mO7FloaterAdContainer == null) {
					return;
				}

				if (!areFloatersEnabled()) {
					return;
				}

				boolean use13plus = false;
				// The 13+ unit is tried only on the first attempt, and only when the age gate
				// allows MoPub ads.
				if (mNumberOfRuns == 1) {
					if (getAdSelector().getAgeGateInfo().canTrackAndShowAgeGatePassedAds(AdNetworkName.MOPUB.toString()) == AdapterSkipReason.PASSED) {
						// try to load ad with 13plus adUnitId only during the first run
						use13plus = true;
					}
				}

				String providerUnitID = mO7FloaterAdContainer.getProviderUnitID(use13plus);
				if (providerUnitID == null) {
					return;
				}

				List<BaseAdapter> adapters = getGridAndRegisteredProviders();
				if (null == adapters || 0 == adapters.size()) {
					return;
				}

				// In test mode or without 13+ the second entry is used, otherwise the first; for
				// example, a first run that passes the age gate outside test mode uses index 0.
				mFloaterAdapter = (FloaterAdapter) adapters.get(O7Ads.isTestMode() || !use13plus ? 1 : 0);
				if (mFloaterAdapter == null) {
					return;
				}

				mAdLoadStartedTime = System.currentTimeMillis();
				mFloaterAdapter.setLoadStartedTime(mAdLoadStartedTime);

				Logger.debug(TAG, "FloaterAdLoadStarted = %s", mAdLoadStartedTime);
				Logger.debug(TAG, "use13plus = %s", use13plus);
				Logger.debug(TAG, "ad unit id = %s", providerUnitID);

				mO7FloaterAdContainer.setAdUnitId(providerUnitID);

				// The lock is held while the UI work is posted and during await; await releases
				// it, so the UI runnable and banner callbacks can take it and signal.
				adReceivedLock.lock();
				try {
					// An ad received but not yet shown is reused instead of fetching again.
					if (mLastAdReceived > mLastAdDelivered) {
						Logger.debug(TAG, "We have a cached floater ad. Not loading a new one");
						if (listener != null) {
							listener.adLoaded();
						}
						return;
					}
					Activity activity = mActivityWeakReference.get();
					if (activity == null) {
						return;
					}
					// This may repost the runnable with a delay and return false, ending this
					// attempt without signalling the listener.
					if (!canLoadFloaterAds(this, activity.getApplicationContext())) {
						return;
					}
					mO7FloaterAdContainer.setKeywords(mO7FloaterAdContainer.getProviderKeywords(use13plus));
					showMsg("Load floater started.");
					final boolean use13plusFinal = use13plus;
					getUiHandler().post(new Runnable() {
						@Override
						public void run() {
							adReceivedLock.lock();
							try {
								// When an ad is already on screen, the waiting loader is signalled
								// at once so it does not sit out the full timeout.
								if (mO7FloaterAdContainer.isActive()) {
									Logger.debug(TAG, "Showing an ad, won't load a new one");
									adReceivedLock.lock();
									try {
										adReceivedCond.signal();
									} finally {
										adReceivedLock.unlock();
									}
									return;
								}
								if (mNumberOfRuns == 1) {
									mFloaterEvents.logWaterfallStarted(mFloaterAdapter, FloaterAdManager.this);
								}
								// The waterfall position is the attempt index: 0 for the first
								// run, 1 for the fallback run.
								mFloaterAdapter.markPositionInWaterfall(mNumberOfRuns - 1);
								mO7FloaterAdContainer.loadAd();
								mO7FloaterAdContainer.mark13Plus(use13plusFinal);
								mFloaterEvents.logAdFetch(mFloaterAdapter, FloaterAdManager.this);
							} finally {
								adReceivedLock.unlock();
							}
						}
					});
					// await returns false only on timeout; the outcome is then judged from the
					// timestamps, because a failure callback also wakes this thread.
					if (!adReceivedCond.await(FloaterConfig.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
						Logger.debug(TAG, "Ad timeout");
						mFloaterEvents.logAdLoadFailed(mFloaterAdapter, FloaterAdManager.this, O7LoadStatus.TIMEOUT);
					}
					if (mLastAdReceived > mLastAdDelivered) {
						Logger.debug(TAG, "Ad loaded");
						if (listener != null) {
							listener.adLoaded();
						}
					} else {
						// Load new floater without 13plus Ad Unit Id, don't log load failed now
						if (use13plus) {
							Logger.debug(TAG, "No 13+ ad, resubmitting");
							getManagerHandler().post(this);
						} else {
							Logger.debug(TAG, "Ad load failed");
							floaterLoadFailed();
						}
					}
				} catch (InterruptedException e) {
					// nothing to do
				} finally {
					adReceivedLock.unlock();
				}
			}
		});
	}

	private boolean canLoadFloaterAds(Runnable runnable, Context applicationContext) {
		// Debug mode skips every gate below, including the warm-up delay.
		if (O7Ads.isDebugMode()) {
			return true;
		}

		if (!mFloaterCallback.ignoreInterstitialLoadInterval() && !mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(applicationContext)) {
			Logger.debug(TAG, "Not loading an ad, hasEnoughTimePassedToFetchInterstitial() == false");
			return false;
		}
		if (!mFloaterCallback.canShowFloaters()) {
			Logger.debug(TAG, "Not loading an ad, canShowFloaters() == false");
			return false;
		}
		// A negative timespan blocks loading unless the app ignores the interstitial interval.
		if (!mFloaterCallback.ignoreInterstitialLoadInterval() && mFloaterConfig.adRichMediaTimespan < 0) {
			Logger.debug(TAG, "Not loading an ad, adRichMediaTimespan < 0");
			return false;
		}
		long lastAdShown = getLastAdShown(applicationContext);
		long now = System.currentTimeMillis();
		// The timespan is in seconds; for example, with 60 and the last show 45 s ago, 45000 <
		// 60000 ms, so no load.
		if (!mFloaterCallback.ignoreInterstitialLoadInterval() && now - lastAdShown < mFloaterConfig.adRichMediaTimespan * 1000L) {
			Logger.debug(TAG, "Not loading an ad, now - last < adRichMediaTimespan");
			return false;
		}
		// while the grid is downloading, restart the initial delay
		if (GridManager.isDownloading()) {
			Logger.debug(TAG, "Downloading grid, will reschedule");
			mFirstRunTime = now;
		}
		// we do not want ad loaded instantly
		if (now - mFirstRunTime < 30 * 1000) {
			long delay = 30 * 1000 - (now - mFirstRunTime) + 1000;
			Logger.debug(TAG, "Rescheduling by %s millis", delay);
			mNumberOfRuns--;
			getManagerHandler().postDelayed(runnable, delay);
			return false;
		}
		return true;
	}

	private boolean areFloatersEnabled() {
		// Floaters stay on unless the app preferences set "disablePremium" to true.
		return !mAppSharedPreferences.getBoolean("disablePremium", false);
	}

	/**
	 * The checks run in order. Debug mode bypasses only the two app-policy checks; availability,
	 * an active ad and keyword matching still apply.
	 */
	private boolean canShowFloaterAds(String position, Context applicationContext) {
		Logger.debug(TAG, "showAd");

		if (mLastAdReceived <= mLastAdDelivered) {
			Logger.debug(TAG, "No ad available");
			return false;
		}
		if (mO7FloaterAdContainer.isActive()) {
			Logger.debug(TAG, "Already showing an ad");
			return false;
		}
		if (!mFloaterCallback.canShowFloaters() && !O7Ads.isDebugMode()) {
			Logger.debug(TAG, "Won't show, blocked by app floater ad policy");
			return false;
		}
		if (!mFloaterCallback.ignoreInterstitialLoadInterval() && !mFloaterCallback.hasEnoughTimePassedToFetchInterstitial(applicationContext) && !O7Ads.isDebugMode()) {
			Logger.debug(TAG, "Won't show, blocked by app full page ad policy");
			return false;
		}
		if (!mO7FloaterAdContainer.isPositionInKeywords(position)) {
			Logger.debug(TAG, "Won't show, keywords not contained");
			return false;
		}

		return true;
	}

	/**
	 * The stored time feeds the adRichMediaTimespan check in canLoadFloaterAds. Equalling the
	 * timestamps consumes the cached ad, so hasAd turns false and the next loadAd fetches a new
	 * one.
	 */
	private void setLastAdShown(Activity activity) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		editor.putLong("Premium.lastAdShown", System.currentTimeMillis());
		editor.apply();
		mLastAdDelivered = mLastAdReceived;
	}

	/**
	 * Returns 0 when no ad has been shown, so the interval check passes on first use.
	 */
	public static long getLastAdShown(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		return preferences.getLong("Premium.lastAdShown", 0);
	}

	@Override
	public void onBannerLoaded() {
		if (mFloaterLoaded) {
			return; // ignore duplicate onBannerLoaded
		}
		mFloaterLoaded = true;
		// A new ad starts unclicked, so its first click is logged.
		mFloaterClicked = false;
		mFloaterEvents.logAdLoaded(mFloaterAdapter, this);
		Logger.debug(TAG, "Floater onBannerLoaded");
		showMsg("Load succeeded, positions = " + mO7FloaterAdContainer.getPositions());
		adReceivedLock.lock();
		try {
			// The timestamp is set under the lock before signalling, so the woken loader sees the
			// new ad.
			mLastAdReceived = System.currentTimeMillis();
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerFailed(O7LoadStatus o7LoadStatus) {
		Logger.debug(TAG, "Floater onBannerFailed = %s", o7LoadStatus);
		mFloaterEvents.logAdLoadFailed(mFloaterAdapter, this, o7LoadStatus);

		showMsg("Load failed.");
		adReceivedLock.lock();
		try {
			// Signals without touching mLastAdReceived, so the loader sees no new ad and either
			// falls back to the plain unit or reports failure.
			adReceivedCond.signal();
		} finally {
			adReceivedLock.unlock();
		}
	}

	@Override
	public void onBannerClicked() {
		if (mFloaterClicked) {
			return; // ignore duplicate onBannerClicked
		}
		mFloaterClicked = true;
		Logger.debug(TAG, "Floater onBannerClicked");
		mFloaterEvents.logAdClicked(mFloaterAdapter, this);
	}

	@Override
	public void onBannerExpanded() {
		Logger.debug(TAG, "Floater onBannerExpanded");
		// Only a transparent container pauses the app; softPause then takes the soft-callbacks
		// branch.
		if (mO7FloaterAdContainer.isTransparent()) {
			softPause();
		}
	}

	@Override
	public void onBannerCollapsed(Activity activity) {
		Logger.debug(TAG, "Floater onBannerCollapsed");
		// Removes the ad view and the root listener that showAd attached to the activity.
		mO7FloaterAdContainer.removeAd();
		mO7FloaterAdContainer.clearRootListener(activity);
	}

	private void logPotentialImpression(String position) {
		if ("o7_ad_pos_idle_anims".equals(position)) {
			return;
		}
		mFloaterEvents.logInContextAdRequest(mFloaterConfig.clientCountryCode, position, this);
	}

	@Override
	public void floaterAdHidden(boolean closeClicked) {
		// The app floater listener hears only close clicks, while the premium hidden callback and
		// the close log run on every hide.
		if (closeClicked) {
			Logger.debug(TAG, "floaterHidden");
			mFloaterListener.floaterHidden();
		}
		notifyPremiumHidden();
		mFloaterEvents.logAdClosed(mFloaterAdapter, this, false);
	}

	@Override
	public void floaterAdShown(String position, boolean forceHide) {
		// The app floater listener is told only when forceHide is true; the premium callback and
		// show logging always run.
		if (forceHide) {
			Logger.debug(TAG, "floaterShown");
			mFloaterListener.floaterShown();
		}
		notifyPremiumShown(position);
		mFloaterEvents.logAdShown(mFloaterAdapter, this);
		mAdShownTime = System.currentTimeMillis();
	}

	@Override
	public void floaterLoadFailed() {
		notifyPremiumLoadFailed();
	}

	@Override
	public void resetBannerLoadCheck() {
		mFloaterLoaded = false;
	}

	@Override
	public boolean showAd(String position) {
		return showAd(position, null);
	}

	@Override
	public boolean showAd(final String position, Premium.Listener listener) {
		Logger.debug(TAG, "showAd");
		Logger.debug(TAG, "position = %s", position);
		Activity activity = mActivityWeakReference.get();

		// Each rejection, including a collected activity, is logged as a show failure.
		if (activity == null || !canShowFloaterAds(position, activity)) {
			mFloaterEvents.logAdShowFailed(mFloaterAdapter, FloaterAdManager.this);
			return false;
		}

		mListener = listener;

		// Delivery is recorded before the UI step runs, so the ad counts as consumed even if the
		// container turns out to be null there.
		setLastAdShown(activity);

		mO7FloaterAdContainer.setRootListener(activity);


		getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				// Re-checked on the UI thread because the container is created asynchronously by
				// init.
				if (mO7FloaterAdContainer == null) {
					mFloaterEvents.logAdShowFailed(mFloaterAdapter, FloaterAdManager.this);
					return;
				}
				mO7FloaterAdContainer.showAd(position);
			}
		});
		return true;
	}

	@Override
	public void hideAd(boolean afterClick) {
		Logger.debug(TAG, "hideAd");
		getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				if (mO7FloaterAdContainer == null) {
					return;
				}
				mO7FloaterAdContainer.hideAd();
			}
		});
	}

	@Override
	public void setAdShownCallback(PremiumShownCallback premiumShownCallback) {
		mPremiumShownCallback = premiumShownCallback;
	}

	@Override
	public void setAdHiddenCallback(PremiumHiddenCallback premiumHiddenCallback) {
		mPremiumHiddenCallback = premiumHiddenCallback;
	}

	@Override
	public void setLoadFailedCallback(PremiumLoadFailedCallback premiumLoadFailedCallback) {
		mPremiumLoadFailedCallback = premiumLoadFailedCallback;
	}

	@Override
	public void setFloaterListener(AdInterfaces.FloaterListener floaterListener) {
		mFloaterListener = floaterListener;
	}

	public void notifyPremiumShown(String position) {
		if (mPremiumShownCallback != null) {
			Logger.debug(TAG, "notifyPremiumShown");
			mPremiumShownCallback.premiumAdShown(position);
		}
	}

	public void notifyPremiumHidden() {

		if (mPremiumHiddenCallback != null) {
			Logger.debug(TAG, "notifyPremiumHidden");
			mPremiumHiddenCallback.premiumAdHidden();
		}
	}

	public void notifyPremiumLoadFailed() {

		if (mPremiumLoadFailedCallback != null) {
			Logger.debug(TAG, "notifyPremiumLoadFailed");
			mPremiumLoadFailedCallback.premiumLoadFailed();
		}
	}

	/**
	 * Looser than canShowFloaterAds: it ignores an active ad and the interstitial interval and
	 * matches the position against the container's positions.
	 */
	public boolean hasAd(String position) {
		if (!mFloaterCallback.canShowFloaters() && !O7Ads.isDebugMode()) {
			return false;
		}
		if (!positionInKeywords(position, mO7FloaterAdContainer.getPositions())) {
			return false;
		}
		return mLastAdReceived > mLastAdDelivered;
	}

	@Override
	public void setAppSharedPreferences(SharedPreferences sharedPreferences) {
		mAppSharedPreferences = sharedPreferences;
	}

	@Override
	public boolean isFloater(Set<String> osdkPositions) {
		return mFloaterCallback.isFloater(osdkPositions);
	}


	@Override
	public boolean positionInKeywords(String talkingPositionName, Set<String> keywords) {
		return mFloaterCallback.positionInKeywords(talkingPositionName, keywords);
	}

	@Override
	public void setFloaterCallback(O7FloaterCallback floaterCallback) {
		this.mFloaterCallback = floaterCallback;
	}

	@Override
	public boolean onBackPressed() {
		// Closing the container and returning true keeps the back press from reaching the activity
		// while the floater is expanded.
		mO7FloaterAdContainer.close();
		// consume event
		return true;
	}

	@Override
	public void setSoftCallback(O7SoftCallbacks o7SoftCallbacks) {
		mSoftCallbacks = o7SoftCallbacks;
	}

	@Override
	public Class<FloaterConfig> getManagerConfigClass() {
		return FloaterConfig.class;
	}

	@Override
	public List<String> getGridProviderList() {
		return null;
	}

	private void showMsg(final String txt) {
		// Messages appear only in debug mode; one toast is created lazily on the UI thread and its
		// text is replaced on each call.
		if (!O7Ads.isDebugMode() || mActivityWeakReference.get() == null) {
			return;
		}
		final String msg = "Floater: " + txt;
		getUiHandler().post(new Runnable() {
			@Override
			public void run() {
				if (toast == null) {
					toast = Toast.makeText(mActivityWeakReference.get().getApplicationContext(), "", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.setText(msg);
				toast.show();
			}
		});
	}
}
