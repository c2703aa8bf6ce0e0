/*
 * Adapts the MoPub SDK interstitial to the app's interstitial slot interface in five variants
 * chosen by MopubType, two of which are 13-plus and need the age gate. fetchAd computes ad info
 * and keywords on a background thread. Then, on the UI thread, it either reports failure for a
 * blocked 13-plus variant or runs setup and starts loading. setup creates the SDK object once and
 * shares it with the provider registered under the variant's key. SDK callbacks report to the base
 * class through adLoaded and adFailed. newInstance destroys the current SDK object before
 * returning a new adapter.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.MoPubAdProvider;
import com.ixtenix.talkingfriends.ad.O7AdInfo;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MopubInterstitial extends BaseInterstitial.BaseAd<MopubInterstitial.GridParams>
        implements BaseInterstitial.Ads, MoPubInterstitial.InterstitialAdListener {
	private static final String TAG = Logger.createTag(MopubInterstitial.class, "MopubInterstitial");

    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();

    private Interstitial mInterstitial;
    /**
     * Selects the unit ID, the keyword age set, the name suffix and the registry key. It is
     * volatile because fetchAd's background thread reads it through getKeywords.
     */
    private volatile MopubType mType = MopubType.NORMAL;
    /**
     * Created lazily in setup and destroyed in newInstance. setup also writes it into the
     * registered provider's field.
     */
    private MoPubInterstitial mMopub;
    

	/**
	 * Static, so once it holds a non-null value later newInstance calls skip loading it. An
	 * IOException leaves it null, and the next call tries again.
	 */
	private static String mInstalledApps;
	private O7AdInfo mAdInfo;

    /**
     * Applies to the 13-plus variants the same age gate check that init uses.
     */
    private boolean canUseTwitter() {
        return mInterstitial.adManagerCallback.getAdManager().canUseOver13AdPositions();
    }

    private String getKeywords() {
		// The keyword set depends on whether the variant is 13-plus.
		return MoPubAdProvider.stringifyKeywordParams(MoPubAdProvider.getKeywordParams(mType.is13plus));
	}

	public MopubInterstitial(Interstitial interstitial, MopubType type) {
        interstitial.super();
        mInterstitial = interstitial;
        mType = type;
    }

    @Override
    public void init() {
        super.init();
		if(getId(false) == null)
			throw new MissingAdProviderIdException(this);
        // A 13-plus variant is rejected here when the age gate fails. fetchAd checks again and
        // also blocks when adInfo.isLAT is set.
        if (mType.is13plus) {
        	if (!mInterstitial.getAdManagerCallback().getAdManager().canUseOver13AdPositions()) {
        		throw new AgeGateNotPassedException(this);
        	}
        }
    }

    /**
     * Each call returns a new instance.
     */
    @Override
    public BaseInterstitial.Ads newInstance() {
        // Destroys this adapter's SDK object before the replacement is built. The replacement
        // starts with no SDK object and creates its own in setup.
        if (mMopub != null) {
            mMopub.destroy();
        }

        if (mInstalledApps == null) {
            // Load installed apps
            String gridData;
            try {
                gridData = Util.retrieveData(mInterstitial.adManagerCallback.getActivity(), "gridData");
                mInstalledApps = Util.getIas(mInterstitial.adManagerCallback.getActivity(), gridData);
            } catch (IOException e) {
                // ignored
            }
        }

        // Refreshed on this object only, and not passed to the returned copy.
        mAdInfo = AdManager.getAdInfo(getActivity());
        
        return new MopubInterstitial(mInterstitial, mType).copyGridParams(this);
        
    }

    private String getId(boolean test) {
        // A test request always uses a test unit, even when the grid supplies a placement.
        // Otherwise a grid placement wins over the per-type constant. Video variants map to the
        // test video unit, and the rest map to the plain test unit.
        if (test || getGridParams().placement == null) {
            switch (mType) {
            case TWITTER_VIDEO:
                return test
                       ? AdParams.MoPub.testInterstitialVideoUnitID
                       : AdParams.MoPub.twitterInterstitialVideoUnitID;
            case TWITTER:
                return test
                       ? AdParams.MoPub.testInterstitialUnitID
                       : AdParams.MoPub.twitterInterstitialUnitID;
            case VIDEO:
                return test
                       ? AdParams.MoPub.testInterstitialVideoUnitID
                       : AdParams.MoPub.interstitialVideoUnitID;
            case NORMAL:
                return test
                       ? AdParams.MoPub.testInterstitialUnitID
                       : AdParams.MoPub.interstitialUnitID;
            case FIRST:
                return test
                       ? AdParams.MoPub.testInterstitialUnitID
                       : AdParams.MoPub.interstitialMopubFirstUnitID;
            }
            return null;
        } else {
            return getGridParams().placement;
        }
    }

    private synchronized void setup() {
        // Repeated fetches reuse the SDK object, so only the first call creates it and sets the
        // listener.
        if (mMopub != null) {
            return;
        }
        Activity activity = mInterstitial.adManagerCallback.getActivity();
        mMopub = new MoPubInterstitial(activity, getId(isInTestMode()));
        // Builds the registry key from the type: VIDEO gives "mopub-video" and NORMAL gives plain
        // "mopub".
        String mopubVariantString = MopubType.NORMAL == mType
                                    ? ""
                                    : "-" + mType.name().toLowerCase(Locale.US);
        String key = "mopub" + mopubVariantString;
        if (mType == MopubType.TWITTER_VIDEO) {
            // The provider list key uses a hyphen instead of the enum's underscore
            key = "mopub-twitter-video";
        }
        // The registered entry is cast to this class and given the same SDK object, so newInstance
        // on that entry destroys the object created here.
        MopubInterstitial moPubAdProvider = (MopubInterstitial) Interstitial.getAdProviderList().get(key);
        moPubAdProvider.mMopub = mMopub;
        mMopub.setInterstitialAdListener(this);
    }

    @Override
    public void fetchAd() {
        //Just cache result of getKeywords so we don't call
        //it on the UI thread when we actually request an
        //ad.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ad info is fetched here, off the UI thread, for the adInfo.isLAT check below.
                final O7AdInfo adInfo = mInterstitial.adManagerCallback.getAdManager().getAdInfo(mInterstitial.adManagerCallback.getActivity());
                final String mopubKwd = getKeywords();
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // For TWITTER or TWITTER_VIDEO, a failed age gate or a set adInfo.isLAT
                        // ends the fetch as a failure without creating the SDK object.
                        if (mType.is13plus && (!canUseTwitter() || adInfo.isLAT)) {
                            Logger.debug(TAG, "can't use twitter");
                            // 3 = failure other than no fill
                            adFailed(3);
                        } else {
                            setup();
                            Logger.debug(TAG, "fetchAd() mopub keywords for type %s are %s",
                                        mType,
                                        mopubKwd);
                            // Keywords are set before load so they go with this request.
                            mMopub.setKeywords(mopubKwd);
                            mMopub.load();
                        }
                    }
                });

            }
        }).start();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        // showAd can run before any fetch has created the SDK object.
        if (mMopub == null) {
            Logger.error(TAG, "showAd: %s mMopub object is null", TAG);
            return false;
        }
        if (!mMopub.isReady()) {
            Logger.error(TAG, "showAd: %s SDK says we have no ad to show", TAG);
            return false;
        }
        // Show-once guard. The first call reads 0 and proceeds, and a second call reads 1, returns
        // false and logs 1.
        if (adShown++ > 0) {
            Logger.debug(TAG, "%s showAd() adShown count is bigger than 0 returning: %s", TAG,
                        adShown - 1);
            return false;
        }
        // The manager is told before show, and the shown event is logged after it.
        getAdManager().checkIfInterstitialWillBeShown(getName());
        mMopub.show();
        mInterstitial.adManagerCallback.logEvent("FullPageAdShown", "adProvider", "mopub");
		return true;
    }

    @Override
    public boolean haveAd() {
        if (mMopub == null) {
            return false;
        }
        if (!mMopub.isReady()) {
            return false;
        }
        return adShown > 0 ? false : true;
    }

    @Override
    public String getName() {
        // For example, TWITTER_VIDEO appends "-twitter_video", keeping the underscore that setup
        // replaces with a hyphen in the registry key.
        return super.getName() + (MopubType.NORMAL == mType
                                  ? ""
                                  : "-" + mType.name().toLowerCase(Locale.US));
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Logger.debug(TAG, "onInterstitialLoaded");
        adLoaded();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Logger.debug(TAG, "onInterstitialFailed = %s", errorCode);
        // 1 = no fill, 3 = any other failure
        adFailed(errorCode == MoPubErrorCode.NO_FILL
                 ? 1
                 : 3);
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Logger.debug(TAG, "onInterstitialShown");
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Logger.debug(TAG, "onInterstitialClicked");
        // Clicks are passed to the base class's clicked-event logging.
        logClickedEvent();
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Logger.debug(TAG, "onInterstitialDismissed");
        logClosedEvent();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    public static enum MopubType {
        /**
         * TWITTER and TWITTER_VIDEO are the 13-plus variants. The no-argument constructor gives
         * false for the other three.
         */
        FIRST, VIDEO, NORMAL, TWITTER(true), TWITTER_VIDEO(true);

        private final boolean is13plus;

        private MopubType() {
            this(false);
        }

        private MopubType(boolean is13plus) {
            this.is13plus = is13plus;
        }

    }
    
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Null by default, so getId falls back to the per-type AdParams constant unless the grid
         * sets one.
         */
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

}
