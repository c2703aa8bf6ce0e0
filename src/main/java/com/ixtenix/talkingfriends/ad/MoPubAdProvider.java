/*
 * Wraps a MoPub banner view as an ad provider that fetches one banner on request and reports the
 * result to the calling thread. setup builds the view on the UI thread while the caller blocks on
 * a lock condition until the view is in the layout. requestFreshAd sets the unit id and keywords,
 * posts loadAd to the UI thread and waits, with a timeout, on that same condition. The banner
 * listener callbacks record a receive time or a fail reason and signal the waiter. Expand and
 * collapse callbacks pause the manager and capture back presses, and load times are kept per ad
 * unit id in a static map shared by every instance.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.ads.O7Ads;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.AgeGenderCheckHelper;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MoPubAdProvider extends AdProviderBase<MoPubAdProvider.GridParams> implements MoPubView.BannerAdListener {

    /**
     * When placement is non-null, getId uses it as the ad unit id instead of the built-in ids;
     * getParams renders it as, for example, "placement=abc".
     */
    public static class GridParams extends BaseAdManager.GridParams implements NonObfuscatable {
        public String placement;

        @Override
        protected String getParams() {
            return "placement=" + placement;
        }
    }

    private final static String TAG = Logger.createTag(MoPubAdProvider.class, "MopubAdProvider");
    
    /**
     * Set by onBannerExpanded so that onBannerCollapsed undoes the expand state only after an
     * expand has happened.
     */
    private boolean isExpanded;
    /**
     * Time set by onBannerLoaded; when it differs from lastAdDelivered, a loaded banner has not
     * yet been reported as delivered.
     */
    private long lastAdReceived;
    private long lastAdDelivered;
    private MoPubView adView;
    /**
     * One lock and condition serve both the setup handshake with the UI thread and the wait for
     * load callbacks.
     */
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private boolean isTwitter;
    // Last load time per ad unit id, shared by all instances
    private static Map<String,Long> lastLoadTimes = new HashMap<String,Long>();
    private String installedApps;

    public MoPubAdProvider(AdManager adManager, int index){
        this(adManager, index, false);
    }
    
    public MoPubAdProvider(AdManager adManager, int index, boolean isTwitter) {
        super(adManager, index);
        this.name = isTwitter ? "mopub-twitter" : "mopub";
        this.adReceivedLock = new ReentrantLock();
        this.adReceivedCond = adReceivedLock.newCondition();
        this.isTwitter = isTwitter;

        // An IOException while reading grid data is swallowed and leaves installedApps null.
        try {
            String gridData = Util.retrieveData(adManager.getActivity(), "gridData");
            installedApps = Util.getIas(adManager.getActivity(), gridData);
        } catch (IOException e)  {}
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setup() {

        // A repeat call only reruns the base setup, so the view is built at most once per
        // instance.
        if (adView != null) {
            super.setup();
            return;
        }

        if (getId(false) == null) {
            throw new MissingAdProviderIdException(this);
        }
        
        // The twitter banner may only be used when the age gate allows 13+ ad positions
        if (isTwitter && !BaseAdManager.canUseOver13AdPositions()) {
            throw new AgeGateNotPassedException(this);
        }

        // The lock is taken before posting the runnable, so the UI thread cannot signal until
        // await releases the lock; otherwise the signal could be lost and await would block
        // forever.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adView = new MoPubView(adManager.getActivity());
                    adView.setBannerAdListener(MoPubAdProvider.this);
                    adView.setTesting(adManager.runAdsInTestMode());
                    // We use our own refresh logic
                    adView.setAutorefreshEnabled(false);

                    RelativeLayout topLevel = createTopLevel(adView);
                    topLevel.addView(adView);

                    MoPubAdProvider.this.setupLayout(topLevel);

                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });            
            // Waits without a timeout; an interrupt is swallowed, so setup can return before
            // adView is assigned.
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }

    private String getKeywords() {
        Map<String, String> kwargs = getKeywordParams(isTwitter);
        // Reports "1" for the provider at index 1 and "0" for any other index.
        kwargs.put("o7mopubfirst", "" + (index == 1 ? "1" : "0"));
        kwargs.put("o7seqcount", ""+adManager.getNCycle());

        kwargs.put("o7w", ""+adManager.getAdWidthLP());
        kwargs.put("o7h", ""+adManager.getAdHeightLP());

        return stringifyKeywordParams(kwargs);
    }

    /**
     * Static so it can be called without an instance: it reads the activity and manager from the
     * global callback. Each comma-separated installed app becomes a key with value "1", so "a,b"
     * adds a:1 and b:1.
     */
    public static Map<String,String> getKeywordParams(boolean isTwitter) {
        Map<String,String> kwargs = new HashMap<String,String>();
        Activity a = AdManager.getAdManagerCallback().getActivity();
        AdManager adManager = AdManager.getAdManagerCallback().getAdManager();
        String installedApps;

        // Add installed apps
        try {
            installedApps = Util.getIas(a, Util.retrieveData(a, "gridData"));
            if(installedApps != null){
            for(String app: installedApps.split(","))
                kwargs.put(app, "1");
            }
        } catch (IOException e) {}

        kwargs.put("o7v", FunNetworks.getVersion());
        kwargs.put("o7lc", Locale.getDefault().getLanguage());
        kwargs.put("o7wifi", "" + Util.isWifi(a));
        kwargs.put("o7appid", a.getPackageName());

        try {
            com.ixtenix.ads.utils.O7AdInfo adInfo = O7Ads.getO7AdInfo();
            // When canUse is false no o7uid is added; a null ID, or any exception here, falls back
            // to the device's unique user id.
            if (adInfo.canUse) {
                if(adInfo.ID != null)
                    kwargs.put("o7uid", adInfo.ID+"");
                else kwargs.put("o7uid", Util.getUniqueUserID(a)+"");
            }
        } catch (Exception e) {
            kwargs.put("o7uid", Util.getUniqueUserID(a)+"");
        }

        boolean canUseAge = false;
        boolean canUseGender = false;

        // Age and gender targeting only applies to the twitter banner
        if (isTwitter && AdManager.canUseOver13AdPositions()) {
            canUseAge = AgeGenderCheckHelper.canPassAge(a);
            canUseGender = AgeGenderCheckHelper.canPassGender(a);
        }

        if (canUseAge) {
            // A year of birth of zero or less adds no m_age; otherwise the age is the current
            // calendar year minus that year.
            int yearOfBirth = adManager.getAgeGateYearOfBirth();
            if (yearOfBirth > 0)
                kwargs.put("m_age", "" + (Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth));
        }
        if (canUseGender) {
            int userGender = AdManager.getAgeGateUserGender(a);

            // 1 = male, 2 = female
            if (userGender == 1) {
                kwargs.put("m_gender", "m");
            }
            // Any gender value other than 1 or 2 leaves m_gender unset.
            if (userGender == 2) {
                kwargs.put("m_gender", "f");
            }
        }
        return kwargs;
    }

    /**
     * Joins entries as key:value separated by commas and trims the final comma, so {a=1} gives
     * "a:1" and an empty map gives "". The order follows HashMap iteration, not insertion.
     */
    public static String stringifyKeywordParams(Map<String,String> kwargs) {
        StringBuilder argsJoined = new StringBuilder();
        for(Map.Entry<String,String> kva: kwargs.entrySet()) {
            argsJoined.append(kva.getKey());
            argsJoined.append(":");
            argsJoined.append(kva.getValue());
            argsJoined.append(",");
        }
        if (argsJoined.length() > 0)
            argsJoined.setLength(argsJoined.length() - 1);

        return argsJoined.toString();
    }

    /**
     * The test flag selects the test unit; otherwise a grid placement wins over the twitter or
     * regular banner id.
     */
    private String getId(boolean getTest) {

        String id;

        if (getTest) 
            id = AdParams.MoPub.testBannerUnitID;
        else {
            if (getGridParams().placement != null)
                id = getGridParams().placement;
            else 
                id = isTwitter ? AdParams.MoPub.twitterBannerUnitID : AdParams.MoPub.bannerUnitID;
        }

        return id;
    }

    @Override
    public boolean requestFreshAd() {
        // A banner that arrived after the last delivery, for example one that loaded after an
        // earlier timeout, is handed out at once without a new load.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }
        // Set adUnitId before loading ad
        adView.setAdUnitId(getId(adManager.runAdsInTestMode()));

        O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());
        // Returns false without setting failReason, unlike the timeout and error paths.
        if (isTwitter && adInfo.isLAT) {
            Logger.debug(TAG, "requestFreshAd(), can't use 13plus because Limited Ad Tracking is checked");
            return false;
        }

        adView.setKeywords(getKeywords());
        // Locked before posting loadAd for the same reason as in setup: the callback's signal must
        // not arrive before the wait starts.
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adView.loadAd();
                }
            });
            if (!adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // A late onBannerLoaded still updates lastAdReceived, and the first check of the
                // next call then delivers that banner.
                failReason = "fail-timeout";
                return false;
            }
            // After a load signal the times differ, and the recursive call returns true from the
            // first branch without locking again. After a failure signal they are equal, and false
            // is returned with the callback's failReason.
            if (lastAdDelivered != lastAdReceived)
                return requestFreshAd();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            failReason = "fail-other";
        } finally {
            adReceivedLock.unlock();
        }
        return false;
    }

    @Override
    protected synchronized View getAdView() {
        // Returns the top-level layout built in setup, not the banner view itself.
        return (View)adView.getParent();
    }

    //
    // Banner listener implementation
    //

    @Override
    public void onBannerLoaded(MoPubView banner) {
        Logger.debug(TAG, "OnBannerLoaded");
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Logger.debug(TAG, "OnBannerFailed = %s", errorCode);
        // The reason is stored before signalling, so the thread waiting in requestFreshAd can read
        // it once it wakes.
        if (errorCode == MoPubErrorCode.NO_FILL)
            failReason = "fail-nofill";
        else 
            failReason = "fail-other";

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        adClicked();
    }

    /**
     * Returns true so back presses are consumed while the banner is expanded.
     */
    private BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {        
        public boolean onBackPressed() {
            return true;
        }
    };

    @Override
    public void onBannerExpanded(MoPubView banner) {
        Logger.debug(TAG, "onBannerExpanded");
        // The menu-disabled count and soft pause are undone by decMenuDisabled and softResume in
        // onBannerCollapsed.
        adManager.incMenuDisabled();
        adManager.softPause();
        
        adManager.bannerExpanded();
        // Catch back-button presses
        AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            public boolean onBackPressed() {
                return bpl.onBackPressed();
            }
        });
        AdManager.getAdManagerCallback().addOnBackPressedListener(bpl);
        isExpanded = true;
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        if (!isExpanded)
            return;
        Logger.debug(TAG, "onBannerCollapsed");
        // Uncatch back-button presses
        AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            public boolean onBackPressed() {
                return false;
            }
        });
        AdManager.getAdManagerCallback().removeOnBackPressedListener(bpl);
        adManager.bannerCollapsed();
        isExpanded = false;
        adManager.decMenuDisabled();
        adManager.softResume();
    }
    
    @Override
    public String getName() {
        return getName(index);
    }

    @Override
    public String getName(int providerIndex) {
        // Only the regular banner at index 1 gets the "-rtb" suffix; the twitter variant never
        // does.
        return super.getName()+(isTwitter ? "" : providerIndex == 1 ? "-rtb" : "");
    }

    @Override
    protected void setLastLoadTime() {        
        // Keyed by ad unit id, so providers using the same unit share one time; the map is static,
        // hence the lock on it.
        String id = adView.getAdUnitId();
        synchronized(lastLoadTimes) {
            lastLoadTimes.put(id, System.currentTimeMillis());
        }
    }

    @Override
    protected void resetLastLoadTime() {
        String id = adView.getAdUnitId();
        synchronized(lastLoadTimes) {
            // Stores 0 rather than removing the key; getLastLoadTime reads both cases as 0.
            lastLoadTimes.put(id, 0L);
        }
    }

    @Override
    public long getLastLoadTime() {
        // Returns 0 before setup has built the view or before a unit id has been set.
        if (adView == null)
            return 0;

        String id = adView.getAdUnitId();
        if (id == null)
            return 0;

        synchronized(lastLoadTimes) {
            long t = 0;
            if (lastLoadTimes.get(id) != null) {
                t = lastLoadTimes.get(id);
            }
            return t;
        }
    }

    @Override
    public int getFingerPrint() {
        // The twitter variant returns a fixed value instead of the base fingerprint.
        return isTwitter ? 29 : super.getFingerPrint();
    }

    @Override
    protected GridParams newGridParams() {
        return new GridParams();
    }
}
