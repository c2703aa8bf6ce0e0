package com.ixtenix.talkingfriends.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.util.AdvertisingIdUtils;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.ad.interstitials.InmobiInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.IqzoneInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial.MopubType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdManager adManager;

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseAdManager.AdManagerCallback host = (BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BaseAdManager.AdManagerCallback.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getActivity": return activity;
                        case "getAdManager": return adManager;
                        case "logEvent": events.add(args[0] + ":" + args[2]); return null;
                        default: return m.getReturnType() == boolean.class ? false : null;
                    }
                });
        adManager = new AdManager(host, new FrameLayout(activity));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stubs.ads");
        System.clearProperty("stubs.adid");
        System.clearProperty("stubs.lat");
        O7SDK.setAgeGatePassed(false);
        AdParams.MoPub.interstitialUnitID = AdParams.MoPub.testInterstitialUnitID = null;
        AdParams.MoPub.twitterInterstitialUnitID = AdParams.MoPub.twitterInterstitialVideoUnitID = null;
        AdParams.InMobi.interstitialPlacement = AdParams.InMobi.interstitialPlacement13Plus = null;
        clearAdInfo();
    }

    private static void clearAdInfo() throws Exception {
        Field adInfo = AdvertisingIdUtils.class.getDeclaredField("adInfo");
        adInfo.setAccessible(true);
        adInfo.set(null, null);
    }

    private void creative(String id) throws Exception {
        Files.write(new File(ads.getRoot(), id).toPath(), "<html>ad</html>".getBytes());
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Interstitial.fetch blocks, so it runs on a worker thread, as the host runs it. */
    private boolean fetch(Interstitial interstitial) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(interstitial::fetch);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void noFillFallsThroughToTheNextProviderWhichIsShownOnce() throws Exception {
        AdParams.InMobi.interstitialPlacement = 11L;
        AdParams.MoPub.interstitialUnitID = "mopub-unit";
        creative("mopub-unit");
        Interstitial interstitial = new Interstitial();
        interstitial.register("inmobi", new InmobiInterstitial(interstitial, false));
        interstitial.register("mopub", new MopubInterstitial(interstitial, MopubType.NORMAL));

        assertTrue(fetch(interstitial));
        assertTrue(interstitial.haveAd());
        assertTrue(interstitial.show());
        assertTrue(events.contains("FullPageAdShown:mopub"));
        assertFalse(interstitial.show());
        waitFor(() -> events.contains("FullPageAdClosed:mopub"));
        assertFalse(interstitial.haveAd());
    }

    @Test
    public void ageGateLimitAdTrackingMissingIdsAndTestMode() throws Exception {
        AdParams.InMobi.interstitialPlacement13Plus = 13L;
        AdParams.MoPub.twitterInterstitialUnitID = "tw";
        AdParams.MoPub.twitterInterstitialVideoUnitID = "tw-video";
        creative("13");
        creative("tw");
        creative("tw-video");
        Interstitial interstitial = new Interstitial();
        interstitial.register("inmobi-13plus", new InmobiInterstitial(interstitial, true));
        interstitial.register("mopub-twitter", new MopubInterstitial(interstitial, MopubType.TWITTER));
        interstitial.register("mopub-twitter-video", new MopubInterstitial(interstitial, MopubType.TWITTER_VIDEO));
        interstitial.register("iqzone", new IqzoneInterstitial(interstitial));
        // No age gate: the 13+ variants are skipped; IQzone has no id.
        assertFalse(fetch(interstitial));

        // Limit-ad-tracking blocks the twitter types even with the age gate passed.
        O7SDK.setAgeGatePassed(true);
        System.setProperty("stubs.adid", "ad-id");
        System.setProperty("stubs.lat", "true");
        AdvertisingIdUtils.updateAdvertisingId(activity.getApplicationContext());
        waitFor(() -> AdManager.getAdInfo(activity).isLAT);
        interstitial = new Interstitial();
        interstitial.register("mopub-twitter", new MopubInterstitial(interstitial, MopubType.TWITTER));
        interstitial.register("mopub-twitter-video", new MopubInterstitial(interstitial, MopubType.TWITTER_VIDEO));
        assertFalse(fetch(interstitial));
        System.clearProperty("stubs.adid");
        clearAdInfo();
        assertTrue(fetch(interstitial));

        // Test mode uses the test unit instead of the configured one.
        AdParams.MoPub.interstitialUnitID = "unfilled";
        AdParams.MoPub.testInterstitialUnitID = "test-unit";
        creative("test-unit");
        adManager.setRunAdsInTestMode(true);
        interstitial = new Interstitial();
        interstitial.register("mopub", new MopubInterstitial(interstitial, MopubType.NORMAL));
        assertTrue(fetch(interstitial));
        assertTrue(interstitial.show());
        assertEquals("FullPageAdShown:mopub", events.get(events.size() - 1));
    }
}
