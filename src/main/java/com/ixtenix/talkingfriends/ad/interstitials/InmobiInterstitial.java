/*
 * Adapts an InMobi SDK interstitial to the app's interstitial slot interface. It runs either as a
 * standard provider or as a 13-plus variant, and the 13-plus variant is disabled at construction
 * when the age gate is not passed. fetchAd builds a new SDK interstitial with this object as its
 * listener and loads it. The SDK then calls onAdLoadSucceeded or onAdLoadFailed, which report to
 * the base class through adLoaded or adFailed. showAd and haveAd use the SDK object made by
 * fetchAd, so fetchAd has to run before either of them.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.InmobiManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InmobiInterstitial extends BaseInterstitial.BaseAd<InmobiInterstitial.GridParams>
        implements BaseInterstitial.Ads, InMobiInterstitial.InterstitialAdListener2 {
	private static final String TAG = Logger.createTag(InmobiInterstitial.class, "InMobiInterstitial");
    
	private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    
    private InMobiInterstitial adView;
    
    private Interstitial mInterstitial;
	private final boolean mIs13plus;
	private final String mName;

	public InmobiInterstitial(Interstitial interstitial, boolean is13plus) {
		// The qualified super call binds the given Interstitial as the enclosing instance that the
		// inner superclass BaseInterstitial.BaseAd requires.
		interstitial.super();
		mInterstitial = interstitial;
		mIs13plus = is13plus;
		// The name separates the two variants, so is13plus true gives "InMobi-13plus". getName
		// returns it, and showAd passes it to checkIfInterstitialWillBeShown.
		mName = is13plus ? "InMobi-13plus" : "InMobi";
		// If age-gate is on, and user can't pass age-gate, disable.
		if (mIs13plus && !interstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) {
			Logger.debug(TAG, "Age gate not passed. Disabling interstitial: %s", mName);
			disable();
		}
	}

    @Override
    public void init() {
        super.init();
        // getID falls back to an AdParams placement constant when the grid has none, so this
        // throws only when the chosen constant is also null.
        if (getID() == null) {
            throw new MissingAdProviderIdException(this);
        }
    }
    
    /**
     * Each call returns a new instance.
     */
    @Override
    public BaseInterstitial.Ads newInstance() {
        // The copy keeps the same Interstitial and age variant, then receives this object's grid
        // parameters through copyGridParams.
        return new InmobiInterstitial(mInterstitial, mIs13plus).copyGridParams(this);
    }

    
    /**
     * Runs on every fetch and replaces adView with a new SDK interstitial, which drops any earlier
     * one. initInMobi is called first with the current activity and debug flag, and only then is
     * the interstitial built with this object as listener.
     */
    private synchronized void setup() {
        Activity activity = mInterstitial.adManagerCallback.getActivity();
        
        InmobiManager.initInMobi(mInterstitial.adManagerCallback.isInDebugMode(), activity);
        
        adView = new InMobiInterstitial(activity, getID(), this);
    }
    
    /**
     * A placement supplied by the grid wins. Otherwise the 13-plus variant uses the 13-plus
     * constant and the standard variant uses the normal one.
     */
    private Long getID() {
		return getGridParams().placement != null
				? getGridParams().placement
				: mIs13plus ?
					AdParams.InMobi.interstitialPlacement13Plus :
					AdParams.InMobi.interstitialPlacement;
    }

    @Override
    public void fetchAd() {
        setup();
        // Called after setup and before load, so whatever targeting it sets is in place before the
        // request.
        InmobiManager.setInMobiAgeAndGenderMaybe(mIs13plus, getAdManager());
        adView.load();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        // The base loaded flag is checked first, then the SDK's own readiness. The show counter is
        // only incremented once both checks pass.
        if (!wasAdLoaded) {
            Logger.debug(TAG, "%s showAd() adWasNotLoaded. Returning", TAG);
            return false;
        }
        if (!adView.isReady()) {
            Logger.error(TAG, "showAd: %s SDK says we have no ad to show", TAG);
            return false;
        }
        // The post-increment makes this a show-once guard. The first call reads 0, goes on and
        // leaves 1. A second call reads 1, returns false and logs 1 (adShown - 1).
        if (adShown++ > 0) {
            Logger.debug(TAG, "%s showAd() adShown count is bigger than 0 returning: %s", TAG,
                        adShown - 1);
            return false;
        }
        Logger.debug(TAG, "InMobi ShowAd");
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "inmobi");
        // The manager is told before show(), so it learns of the interstitial before the SDK
        // displays it.
        getAdManager().checkIfInterstitialWillBeShown(getName());
        adView.show();
        return true;
    }

    @Override
    public boolean haveAd() {
        if (!adView.isReady()) {
            return false;
        }
        // True only while the SDK has a ready ad and showAd has not yet counted a show.
        return adShown > 0 ? false : true;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    /**
     * Grid configuration for this provider. A non-null placement overrides the AdParams defaults
     * in getID. getParams renders it as "placement=<value>", which gives "placement=null" when it
     * is unset.
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public Long placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial interstitial) {
        Logger.debug(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdDismissed(InMobiInterstitial interstitial) {
        Logger.debug(TAG, "onAdDismissed");
        // Dismissal is reported through the base class's closed-event logging.
        logClosedEvent();
    }

    @Override
    public void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdInteraction");
        // Any interaction is counted as a click in the base class's event logging.
        logClickedEvent();
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
        Logger.debug(TAG, "onAdLoadFailed, err = %s", status.getStatusCode());
        // 1 = no fill, 3 = any other failure
        if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL) {
            adFailed(1);
        } else {
            adFailed(3);
        }
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
        Logger.debug(TAG, "onAdLoadSucceeded");
        // This is the only callback that reports success to the base class. The remaining
        // callbacks below only log or do nothing.
        adLoaded();
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> map) {
        Logger.debug(TAG, "onAdRewardActionCompleted");
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial interstitial) {
        Logger.debug(TAG, "onAdWillDisplay");
    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial interstitial) {
        Logger.debug(TAG, "onUserLeftApplication");
    }

	@Override
	public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
		Logger.debug(TAG, "onAdDisplayFailed");
	}

	@Override
	public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

	}

}
