/*
 * Tests the Interstitial waterfall with InMobi, MoPub and IQzone providers registered by name,
 * under Robolectric. Each test points the stubs.ads property at a temporary folder and writes a
 * creative file named after a unit or placement id; the tests expect ids without a file not to
 * fill. fetch blocks, so it runs through offUi, while show and haveAd run on the test thread and
 * the FullPageAd events logged on the FakeHost are checked. tearDown resets the static AdParams
 * ids, the age gate and the properties, because all of them are process-wide and would leak into
 * the next test.
 */
package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.talkingfriends.ad.FakeHost.await;
import static com.ixtenix.talkingfriends.ad.FakeHost.offUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private FakeHost host;

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        host = FakeHost.create();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        System.clearProperty("stubs.adid");
        System.clearProperty("stubs.lat");
        O7SDK.setAgeGatePassed(false);
        // AdParams fields are static, so every id a test may set is nulled here; otherwise a later
        // test would fetch with it.
        AdParams.MoPub.interstitialUnitID = AdParams.MoPub.testInterstitialUnitID = null;
        AdParams.MoPub.twitterInterstitialUnitID = AdParams.MoPub.twitterInterstitialVideoUnitID = null;
        AdParams.InMobi.interstitialPlacement = AdParams.InMobi.interstitialPlacement13Plus = null;
    }

    private void creative(String id) throws Exception {
        // The file name is the requested id; the content is a minimal HTML page.
        Files.writeString(new File(ads.getRoot(), id).toPath(), "<html>ad</html>");
    }

    /** The advertising id loads with limit-ad-tracking set as given. */
    private void limitAdTracking(boolean lat) {
        System.setProperty("stubs.adid", "ad-id");
        System.setProperty("stubs.lat", "" + lat);
        // The properties are set before the refresh, and the refresh finishes later, so await
        // polls getAdInfo until isLAT equals the requested value.
        AdvertisingIdUtils.updateAdvertisingId(host.activity.getApplicationContext());
        await(() -> AdManager.getAdInfo(host.activity).isLAT == lat);
    }

    @Test
    public void noFillFallsThroughToTheNextProviderWhichIsShownOnce() throws Exception {
        // InMobi is registered first, but no creative is written for placement 11, so it doesn't
        // fill and fetch moves on to MoPub's mopub-unit, which does.
        AdParams.InMobi.interstitialPlacement = 11L;
        AdParams.MoPub.interstitialUnitID = "mopub-unit";
        creative("mopub-unit");
        Interstitial interstitial = new Interstitial();
        interstitial.register("inmobi", new InmobiInterstitial(interstitial, false));
        interstitial.register("mopub", new MopubInterstitial(interstitial, MopubType.NORMAL));

        // Interstitial.fetch blocks, so it runs off the UI thread, as the host runs it.
        assertTrue(offUi(interstitial::fetch));
        assertTrue(interstitial.haveAd());
        // The first show succeeds and logs FullPageAdShown for mopub. A second show returns false
        // because the ad is used once, and haveAd stays false after the close event.
        assertTrue(interstitial.show());
        assertTrue(host.calls.contains("FullPageAdShown|adProvider|mopub"));
        assertFalse(interstitial.show());
        await(() -> host.calls.contains("FullPageAdClosed|adProvider|mopub"));
        assertFalse(interstitial.haveAd());
    }

    @Test
    public void aFailedDisplayDoesNotBlockTheNextFetch() throws Exception {
        AdParams.InMobi.interstitialPlacement = 11L;
        // This time placement 11 has a creative, so InMobi fills.
        creative("11");
        Interstitial interstitial = new Interstitial();
        interstitial.register("inmobi", new InmobiInterstitial(interstitial, false));
        assertTrue(offUi(interstitial::fetch));
        // The creative is gone by show time: InMobi fails to display, and no close comes.
        new File(ads.getRoot(), "11").delete();
        // show still returns true here; what matters is that the failed display leaves no state
        // that makes the next fetch refuse.
        assertTrue(interstitial.show());

        // With the creative back, the second fetch fills, and the InMobi close event shows that
        // the second show really displayed.
        creative("11");
        assertTrue(offUi(interstitial::fetch));
        assertTrue(interstitial.haveAd());
        assertTrue(interstitial.show());
        await(() -> host.calls.contains("FullPageAdClosed|adProvider|InMobi"));
    }

    @Test
    public void ageGateLimitAdTrackingMissingIdsAndTestMode() throws Exception {
        // Only the 13+ InMobi placement and the two TWITTER unit ids are set, each with a
        // creative; no IQzone id is set.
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
        assertFalse(offUi(interstitial::fetch));

        // Limit-ad-tracking blocks the twitter types even with the age gate passed.
        O7SDK.setAgeGatePassed(true);
        limitAdTracking(true);
        // A new Interstitial with only the two TWITTER types, so a fill can come only from one of
        // them.
        interstitial = new Interstitial();
        interstitial.register("mopub-twitter", new MopubInterstitial(interstitial, MopubType.TWITTER));
        interstitial.register("mopub-twitter-video", new MopubInterstitial(interstitial, MopubType.TWITTER_VIDEO));
        assertFalse(offUi(interstitial::fetch));
        // Once limit-ad-tracking is off, the same Interstitial fills from the tw or tw-video
        // creative.
        limitAdTracking(false);
        assertTrue(offUi(interstitial::fetch));

        // Test mode uses the test unit instead of the configured one.
        AdParams.MoPub.interstitialUnitID = "unfilled";
        // The configured unit unfilled has no creative, so a fill can come only from test-unit,
        // which test mode must have chosen.
        AdParams.MoPub.testInterstitialUnitID = "test-unit";
        creative("test-unit");
        host.adManager.setRunAdsInTestMode(true);
        interstitial = new Interstitial();
        interstitial.register("mopub", new MopubInterstitial(interstitial, MopubType.NORMAL));
        assertTrue(offUi(interstitial::fetch));
        assertTrue(interstitial.show());
        // The last recorded call is checked because the list still holds everything logged earlier
        // in this test.
        assertEquals("FullPageAdShown|adProvider|mopub", host.calls.get(host.calls.size() - 1));
    }
}
