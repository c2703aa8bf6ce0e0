/*
 * Tests Premium, which loads a premium full-page ad on a background fetch thread, shows it at a
 * named position and reports through the shown, hidden and load-failed callbacks that premium()
 * installs. The creative for unit prem names the positions it serves: the floater position and
 * o7_ad_pos_main. Tests wait on the loadAd callback, on entries in seen or on drainFetches, then
 * check the events logged on the FakeHost. The interval, the disablePremium preference and the 13+
 * fallback decide whether a load happens and which unit fills.
 */
package com.ixtenix.talkingfriends.ad.premium;

import static com.ixtenix.talkingfriends.ad.FakeHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.FakeHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private static final String POS = "o7_ad_pos_floater_main";

    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private FakeHost host;
    /**
     * seen records the three callbacks and loads counts loadAd completions; both can change off
     * the test thread, hence the synchronized list and the atomic counter.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger loads = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        host = FakeHost.create();
        AdParams.MoPub.premInterstitialUnitID = "prem";
        Files.writeString(new File(ads.getRoot(), "prem").toPath(), "<html>" + POS + " o7_ad_pos_main</html>");
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        AdParams.MoPub.premInterstitialUnitID = null;
        AdParams.MoPub.premInterstitialUnitID13Plus = null;
        O7SDK.setAgeGatePassed(false);
    }

    private Premium premium() {
        Premium premium = new Premium();
        premium.setAdShownCallback(position -> seen.add("shown " + position));
        premium.setAdHiddenCallback(() -> seen.add("hidden"));
        premium.setLoadFailedCallback(() -> seen.add("failed"));
        return premium;
    }

    /** Waits until every fetch queued on Premium's single fetch thread has run. */
    private static void drainFetches() throws Exception {
        // pool is a private static field, so it is read by reflection.
        Field pool = Premium.class.getDeclaredField("pool");
        pool.setAccessible(true);
        // An empty task finishes only after every task queued before it, because the single thread
        // runs them in order; await keeps the main looper running in the meantime.
        Future<?> done = ((ExecutorService) pool.get(null)).submit(() -> { });
        await(done::isDone);
    }

    @Test
    public void premiumLoadsShowsAtItsPositionAndHides() {
        host.debug = true;
        Premium premium = premium();

        premium.loadAd(loads::incrementAndGet);
        await(() -> loads.get() == 1);
        assertTrue(premium.hasAd(POS));
        assertFalse(premium.hasAd("o7_ad_pos_main")); // the floater drops the normal position
        // A floater position that the creative doesn't name can't show.
        assertFalse(premium.showAd("o7_ad_pos_floater_other"));
        assertTrue(premium.showAd(POS));
        await(() -> seen.contains("shown " + POS));
        // Showing uses up the ad, so hasAd turns false.
        assertFalse(premium.hasAd(POS));

        premium.hideAd();
        await(() -> seen.contains("hidden"));
        assertFalse(seen.contains("failed"));
        // The p2 field names the provider; the comma after it shows that more fields follow in the
        // loaded event.
        assertTrue(host.call("floater-loaded|ads|").contains("p2=mopub,"));
        assertTrue(host.call("floater-shown|ads|").contains("p2=mopub"));
        assertTrue(host.call("floater-shown|ads-show|") != null);
    }

    @Test
    public void a13PlusMissFallsBackToTheRegularUnit() {
        host.debug = true;
        // With the age gate passed and a 13+ unit set, prem13 is tried first. It has no creative,
        // so it fails and the regular prem unit fills.
        O7SDK.setAgeGatePassed(true);
        AdParams.MoPub.premInterstitialUnitID13Plus = "prem13";
        Premium premium = premium();

        premium.loadAd(loads::incrementAndGet);
        await(() -> loads.get() == 1);
        String failed = host.call("floater-load-failed");
        // p4 is 0 on the failed 13+ attempt, with p5 giving the reason no-fill, and 1 on the
        // regular attempt that loaded.
        assertTrue(failed, failed.contains("p2=mopub-13plus,") && failed.endsWith("p4=0,p5=no-fill"));
        assertTrue(host.call("floater-loaded").contains("p2=mopub,"));
        assertTrue(host.call("floater-loaded").endsWith("p4=1"));
        // A success through the fallback is not reported as a load failure.
        assertFalse(seen.contains("failed"));
    }

    @Test
    public void theIntervalAndTheDisablePremiumPreferenceBlockALoad() throws Exception {
        // Writes a cached server response whose adRichMediaTimespan of 120 seconds is the interval
        // the steps below probe.
        Files.writeString(new File(host.activity.getFilesDir(), "jsonResponse").toPath(),
                "{\"adRichMediaTimespan\":120,\"clientCountryCode\":\"SI\",\"newKey\":1}");
        Premium premium = premium();
        Field firstRun = Premium.class.getDeclaredField("firstRunTime");
        firstRun.setAccessible(true);
        firstRun.setLong(premium, 0); // past the 30-second start delay
        SharedPreferences prefs = host.getPreferences();

        // lastAdShown set to now is inside the 120-second interval, so the load is refused before
        // any waterfall starts and the callback never runs.
        prefs.edit().putLong("Premium.lastAdShown", System.currentTimeMillis()).commit();
        premium.loadAd(loads::incrementAndGet);
        drainFetches();
        assertEquals(0, loads.get());
        assertNull(host.call("floater-waterfall-started"));

        // 121000 ms ago is one second past the 120-second interval, so this load goes ahead.
        prefs.edit().putLong("Premium.lastAdShown", System.currentTimeMillis() - 121000).commit();
        premium.loadAd(loads::incrementAndGet);
        await(() -> loads.get() == 1);

        // drainFetches ensures the refused request has been handled before loads is checked.
        prefs.edit().putBoolean("disablePremium", true).commit();
        premium.loadAd(loads::incrementAndGet); // an ad is cached, yet the load is refused
        drainFetches();
        assertEquals(1, loads.get());
    }
}
