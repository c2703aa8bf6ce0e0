/*
 * Wraps the IQzone SDK interstitial manager behind the app's interstitial slot interface. One
 * manager lives in a static field and is created by the first init call. Its SDK listener forwards
 * every event to the static mIqzoneListener, which each constructor overwrites, so events reach
 * the most recently constructed instance. onResume attaches the manager to the activity and
 * onPause detaches it. fetchAd asks the manager to load, and showAd displays the ad behind a
 * show-once counter. Load results go to the base class through adLoaded and adFailed.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import com.iqzone.android.AdEventsListener;
import com.iqzone.android.IQzoneInterstitialAdManager;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

public class IqzoneInterstitial extends BaseInterstitial.BaseAd<IqzoneInterstitial.GridParams>
        implements AdEventsListener {
	private static final String TAG = Logger.createTag(IqzoneInterstitial.class, "IqzoneInterstitial");

    private final Interstitial mInterstitial;
    /**
     * Shared by all instances: it is created once in init and reused by every later instance,
     * including those returned by newInstance.
     */
    private static IQzoneInterstitialAdManager mIqzoneInterstitial;
    /**
     * Target of the forwarding listener. Each constructor reassigns it, so only the latest
     * instance receives SDK events.
     */
    private static AdEventsListener mIqzoneListener;

    public IqzoneInterstitial(Interstitial interstitial) {
        interstitial.super();
        mInterstitial = interstitial;
        mIqzoneListener = this;
    }

    @Override
	public synchronized void init() {
        if (getId(false) == null) {
            throw new MissingAdProviderIdException(this);
        }
    	
        if(mIqzoneInterstitial != null) {
        	return;
        }
        
        super.init();
        
        Logger.debug(TAG, "init");
        // In test mode the ID becomes AdParams.IQzone.testInterstitialID. The anonymous listener
        // relays each SDK event to whatever mIqzoneListener holds when the event fires, not to the
        // instance that created the manager.
        mIqzoneInterstitial = new IQzoneInterstitialAdManager(getActivity().getApplicationContext(), getId(mInterstitial.isTestMode()), new AdEventsListener() {

            @Override
            public void adLoaded() {
            	mIqzoneListener.adLoaded();
            }
            
            @Override
            public void adImpression() {
            	mIqzoneListener.adImpression();
            }
            
            @Override
            public void adFailedToLoad() {
            	mIqzoneListener.adFailedToLoad();
            }

            @Override
            public void videoStarted() {
            	mIqzoneListener.videoStarted();
            }

            @Override
            public void videoCompleted(boolean skipped) {
            	mIqzoneListener.videoCompleted(skipped);
            }

            @Override
            public void adDismissed () {
            	mIqzoneListener.adDismissed();
            }

        });
        
        // Attaches the new manager to the current activity, as onResume does again on each later
        // resume.
        mIqzoneInterstitial.onAttached(getActivity());
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();
       
        // Guarded because the manager exists only after some instance has run init.
        if(mIqzoneInterstitial != null) {
        	mIqzoneInterstitial.onAttached(getActivity());
        }
    }
    
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();

        if(mIqzoneInterstitial != null) {
            mIqzoneInterstitial.onDetached();
        }
    }

    @Override
    public void fetchAd() {
        Logger.debug(TAG, "fetchAd");
        // Relies on init having already created the shared manager.
        mIqzoneInterstitial.loadInterstitial();
    }

    @Override
    public boolean showAd() {
        Logger.debug(TAG, "showAd()");
        // Readiness is asked of the owning Interstitial rather than of this provider's haveAd.
        if (!mInterstitial.haveAd()) {
            Logger.error(TAG, "showAd: %s SDK says we have no ad to show", TAG);
            return false;
        }
        // Show-once guard. The first call reads 0 and proceeds, and a second call reads 1, returns
        // false and logs 1.
        if(adShown++ > 0) {
            Logger.error(TAG, "showAd: adShown variable is bigger than 0, " +
                    "Returning false. ShowAd Value: %s",  (adShown - 1));
            
        	return false;
        }
        
        getAdManager().checkIfInterstitialWillBeShown(getName());
        
        mIqzoneInterstitial.showInterstitial();
		mInterstitial.getAdManagerCallback().logEvent("FullPageAdShown", "adProvider", "iqzone");
		
        return true;
    }
    

    @Override
    public BaseInterstitial.Ads newInstance() {
        return new IqzoneInterstitial(mInterstitial).copyGridParams(this);
    }

    @Override
    public boolean haveAd() {
        // Reflects only the base loaded flag, not the SDK state or the show counter.
        return wasAdLoaded;
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }

    private String getId(boolean isTestMode) {
    	// Test mode ignores the grid placement entirely.
    	return isTestMode ? AdParams.IQzone.testInterstitialID : getGridParams().placement;
    }

    @Override
    public void adImpression()
    {
    	Logger.debug(TAG, "adImpression");
    }

    @Override
	public void adFailedToLoad()
    {
    	Logger.debug(TAG, "adFailedToLoad");
    	// 1 = no fill
    	adFailed(1);
    }
    
    @Override
	public void videoStarted()
    {
    	Logger.debug(TAG, "videoStarted");
    }
    
    @Override
	public void videoCompleted(boolean adStoppedBeforeFinished)
    {
    	// The flag is inverted for the log, so a video played to its end logs "success: true".
    	Logger.debug(TAG, "videoCompleted() success: %s", !adStoppedBeforeFinished);
    }

    @Override
	public void adLoaded()
    {
    	Logger.debug(TAG, "adLoaded, ");
    	// Only load success is forwarded to the base class. Impressions and video events just log.
    	super.adLoaded();
    }
    
    @Override
	public void adDismissed()
    {
    	Logger.debug(TAG, "adDismissed");
    	logClosedEvent();
    }
    
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        /**
         * Defaults to the AdParams placement, so getId(false) returns null only when the grid
         * explicitly sets placement to null.
         */
        public String placement = AdParams.IQzone.interstitialID;
        
        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }
    
}
