/*
 * Tests MoPubAdProvider's banner path under Robolectric. setup checks the unit ids and the age
 * gate, refreshBanner on the AdManager loads the banner into the host's container, and an MRAID
 * expand and close drive the host callbacks. setup and refreshBanner block, so they run through
 * offUi. The banner view sits two levels down, as the first child of the container's first child.
 * The static unit ids and the age gate are reset after each test.
 */
package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.talkingfriends.ad.FakeHost.await;
import static com.ixtenix.talkingfriends.ad.FakeHost.offUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;
import com.ixtenix.talkingfriends.exceptions.MissingAdProviderIdException;
import com.mopub.common.CloseableLayout;
import com.mopub.mobileads.MoPubView;
import com.mopub.mraid.MraidBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoPubAdProviderTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private FakeHost host;
    private ViewGroup container;

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        host = FakeHost.create();
        // The same container that FakeHost.create passed to the AdManager.
        container = host.adManager.getBannerContainer();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        AdParams.MoPub.bannerUnitID = null;
        AdParams.MoPub.twitterBannerUnitID = null;
        O7SDK.setAgeGatePassed(false);
    }

    /**
     * Writes the given creative for unit banner, sets up a provider and asserts that refreshBanner
     * loads it, so callers get a banner already placed in the container.
     */
    private MoPubAdProvider loaded(String creative) throws Exception {
        AdParams.MoPub.bannerUnitID = "banner";
        Files.writeString(new File(ads.getRoot(), "banner").toPath(), creative);
        MoPubAdProvider provider = new MoPubAdProvider(host.adManager, 0);
        offUi(() -> { provider.setup(); return null; });
        assertTrue(offUi(() -> host.adManager.refreshBanner(provider)));
        return provider;
    }

    private MoPubView bannerView() {
        // Expects the container's first child to be a ViewGroup whose first child is the
        // MoPubView; any other layout throws ClassCastException here.
        return (MoPubView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannerLoadsWithTargetingIntoTheContainer() throws Exception {
        // Taken before the load so that getLastLoadTime can be checked from below.
        long start = System.currentTimeMillis();
        MoPubAdProvider provider = loaded("<html>banner</html>");

        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        assertEquals("banner", bannerView().getAdUnitId());
        assertTrue(provider.getLastLoadTime() >= start);
        // getKeywords is private, so the test reaches it by reflection.
        Method keywords = MoPubAdProvider.class.getDeclaredMethod("getKeywords");
        keywords.setAccessible(true);
        // Wrapping the keywords in commas makes each contains match a whole entry, so o7w:320
        // can't match inside a longer value such as o7w:3200.
        String kw = "," + keywords.invoke(provider) + ",";
        assertTrue(kw, kw.contains(",o7v:1.0.0,") && kw.contains(",o7appid:" + host.activity.getPackageName() + ","));
        // 320 by 50 is the banner's width and height, and o7seqcount is 1 after this first load.
        assertTrue(kw, kw.contains(",o7w:320,") && kw.contains(",o7h:50,") && kw.contains(",o7seqcount:1,"));
    }

    @Test
    public void noFillSetsTheFailReason() throws Exception {
        // No creative is written for empty, so the load can't fill.
        AdParams.MoPub.bannerUnitID = "empty";
        MoPubAdProvider provider = new MoPubAdProvider(host.adManager, 0);
        offUi(() -> { provider.setup(); return null; });

        assertFalse(offUi(() -> host.adManager.refreshBanner(provider)));
        assertEquals("fail-nofill", provider.failReason);
        // After the no-fill, the container's child stays in place but is hidden.
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
    }

    @Test
    public void setupRefusesAMissingUnitAndTheTwitterBannerBeforeTheAgeGate() throws Exception {
        // With no bannerUnitID set, setup throws MissingAdProviderIdException, which offUi
        // rethrows unwrapped.
        try {
            offUi(() -> { new MoPubAdProvider(host.adManager, 0).setup(); return null; });
            fail();
        } catch (MissingAdProviderIdException expected) {
        }
        AdParams.MoPub.twitterBannerUnitID = "twitter";
        try {
            // The extra true selects the twitter banner, and setup refuses it because the age gate
            // is not passed.
            offUi(() -> { new MoPubAdProvider(host.adManager, 0, true).setup(); return null; });
            fail();
        } catch (AgeGateNotPassedException expected) {
        }
        // getName needs no setup, and none of these attempts added a view to the container.
        assertEquals("mopub-twitter", offUi(() -> new MoPubAdProvider(host.adManager, 1, true).getName()));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void expandPausesAndCatchesBackUntilCollapse() throws Exception {
        loaded("<html><a onclick='mraid.expand()'>tap</a></html>");
        MraidBridge.MraidWebView web = (MraidBridge.MraidWebView) bannerView().getChildAt(0);

        // The click runs mraid.expand in the creative; the host callbacks arrive later, hence the
        // await.
        web.performClick();
        await(() -> host.calls.contains("softPause"));
        assertTrue(host.calls.contains("incMenuDisabled") && host.calls.contains("stopDrawing"));
        assertEquals("banner-clicked|ads|p2=mopub", host.call("banner-clicked"));
        // While the banner is expanded, the back listener consumes back, exactly one extra
        // listener is added, and full-page ads are held off.
        assertTrue(host.back.onBackPressed());
        assertEquals(1, host.backs.size());
        assertFalse(host.adManager.canShowFullPageAd());
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The expanded ad sits over the content as its last child, a CloseableLayout.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof CloseableLayout);

        // mraid.close reverses each step: resume, menu re-enabled, drawing restarted, back no
        // longer consumed and the added listener removed.
        web.loadUrl("javascript:mraid.close()");
        await(() -> host.calls.contains("softResume"));
        assertTrue(host.calls.contains("decMenuDisabled") && host.calls.contains("startDrawing"));
        assertFalse(host.back.onBackPressed());
        assertTrue(host.backs.isEmpty());
        assertTrue(host.adManager.canShowFullPageAd());
        // Only the original content child remains once the CloseableLayout is removed.
        assertNull(content.getChildAt(1));
    }
}
