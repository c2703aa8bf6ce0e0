package com.ixtenix.talkingfriends.ad;

import static com.ixtenix.talkingfriends.ad.FakeHost.await;
import static com.ixtenix.talkingfriends.ad.FakeHost.offUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MoPubAdProviderTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private FakeHost host;
    private FrameLayout container;

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        host = new FakeHost(activity);
        host.adManager = new AdManager(host, container);
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        AdParams.MoPub.bannerUnitID = null;
        AdParams.MoPub.twitterBannerUnitID = null;
        O7SDK.setAgeGatePassed(false);
    }

    private MoPubAdProvider loaded(String creative) throws Exception {
        AdParams.MoPub.bannerUnitID = "banner";
        Files.writeString(new File(ads.getRoot(), "banner").toPath(), creative);
        MoPubAdProvider provider = new MoPubAdProvider(host.adManager, 0);
        offUi(() -> { provider.setup(); return null; });
        assertTrue(offUi(provider::requestFreshAd));
        return provider;
    }

    private MoPubView bannerView() {
        return (MoPubView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bannerLoadsWithTargetingIntoTheContainer() throws Exception {
        MoPubAdProvider provider = loaded("<html>banner</html>");

        assertEquals(1, container.getChildCount());
        assertEquals("banner", bannerView().getAdUnitId());
        Method keywords = MoPubAdProvider.class.getDeclaredMethod("getKeywords");
        keywords.setAccessible(true);
        String kw = "," + keywords.invoke(provider) + ",";
        assertTrue(kw, kw.contains(",o7v:1.0.0,") && kw.contains(",o7appid:" + host.activity.getPackageName() + ","));
        assertTrue(kw, kw.contains(",o7w:320,") && kw.contains(",o7h:50,"));
    }

    @Test
    public void noFillSetsTheFailReason() throws Exception {
        AdParams.MoPub.bannerUnitID = "empty";
        MoPubAdProvider provider = new MoPubAdProvider(host.adManager, 0);
        offUi(() -> { provider.setup(); return null; });

        assertFalse(offUi(provider::requestFreshAd));
        assertEquals("fail-nofill", provider.failReason);
    }

    @Test
    public void setupRefusesAMissingUnitAndTheTwitterBannerBeforeTheAgeGate() throws Exception {
        try {
            offUi(() -> { new MoPubAdProvider(host.adManager, 0).setup(); return null; });
            fail();
        } catch (MissingAdProviderIdException expected) {
        }
        AdParams.MoPub.twitterBannerUnitID = "twitter";
        try {
            offUi(() -> { new MoPubAdProvider(host.adManager, 0, true).setup(); return null; });
            fail();
        } catch (AgeGateNotPassedException expected) {
        }
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void expandPausesAndCatchesBackUntilCollapse() throws Exception {
        loaded("<html><a onclick='mraid.expand()'>tap</a></html>");
        MraidBridge.MraidWebView web = (MraidBridge.MraidWebView) bannerView().getChildAt(0);

        web.performClick();
        await(() -> host.calls.contains("softPause"));
        assertTrue(host.calls.contains("incMenuDisabled") && host.calls.contains("stopDrawing"));
        assertEquals("banner-clicked|ads|p2=mopub", host.call("banner-clicked"));
        assertTrue(host.back.onBackPressed());
        assertEquals(1, host.backs.size());
        assertFalse(host.adManager.canShowFullPageAd());
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof CloseableLayout);

        web.loadUrl("javascript:mraid.close()");
        await(() -> host.calls.contains("softResume"));
        assertTrue(host.calls.contains("decMenuDisabled") && host.calls.contains("startDrawing"));
        assertFalse(host.back.onBackPressed());
        assertTrue(host.backs.isEmpty());
        assertTrue(host.adManager.canShowFullPageAd());
        assertNull(content.getChildAt(1));
    }
}
