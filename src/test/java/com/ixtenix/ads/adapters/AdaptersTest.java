/*
 * Drives each ad adapter through fetch, show and click the way the host does. Creatives are files
 * in a temporary folder, named by placement id, and the "stubs.ads" property points the stubbed ad
 * SDKs at that folder. host() gives an adapter its params, a proxy event handler that turns every
 * callback into a string in events, and a main-looper UI handler. idle() then runs that looper
 * before the strings are compared, in exact order. Test mode comes from the AdManager built in
 * setUp, and tearDown turns it off again.
 */
package com.ixtenix.ads.adapters;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.ads.events.BaseEventHandler;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The IQZone and InMobi adapters, driven as the host drives them, read from the events they report. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * One file per placement, whose name is the placement id and whose text is the creative the
     * stubs serve; each test gets a fresh, empty folder.
     */
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    /**
     * Shared by every adapter a test creates, so later sections of a test clear it before reusing
     * it.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdManager adManager;

    @Before
    public void setUp() {
        // Set before any adapter is built or fetched, so the stubs read this test's folder.
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        // Built and set up first because both the AdManager and every adapter take this activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's AdManager, the source of test mode.
        BaseAdManager.AdManagerCallback callback = (BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BaseAdManager.AdManagerCallback.class},
                (proxy, m, args) -> m.getName().equals("getActivity") ? activity
                        : m.getName().equals("getAdManager") ? adManager
                        : m.getReturnType() == boolean.class ? false : null);
        // The callback proxy reads the adManager field only when called, so getAdManager answers
        // with this instance once the assignment is done.
        adManager = new AdManager(callback, new FrameLayout(activity));
    }

    @After
    public void tearDown() {
        // Cleared so the folder path does not leak into other test classes that read the same
        // property.
        System.clearProperty("stubs.ads");
        // Undoes the test mode that testModeUsesTheTestPlacement switches on.
        adManager.setRunAdsInTestMode(false);
    }

    /**
     * id may be a String or a number: the numeric params (12L, 34L, ...) match files named by
     * toString(), for example 12 becomes "12". Writing again replaces the old text.
     */
    private void creative(Object id, String text) throws Exception {
        Files.write(new File(ads.getRoot(), id.toString()).toPath(), text.getBytes("UTF-8"));
    }

    /** Gives the adapter its params, an event handler that records "event [argument]", a UI handler; sets it up. */
    private <T extends BaseAdapter.GridParams, A extends BaseAdapter<T>> A host(A adapter, T params) {
        // Params, event handler and UI handler are all installed before setup, which is the last
        // step.
        adapter.setGridParams(params);
        adapter.setEventHandler((BaseEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BaseEventHandler.class}, (proxy, m, args) -> {
                    // Drops the first argument and the "Called" suffix and keeps the second
                    // argument when there is one, so onAdClosedCalled(adapter, true) is recorded
                    // as "onAdClosed true".
                    events.add(m.getName().replace("Called", "") + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        adapter.setUiHandler(new Handler(Looper.getMainLooper()));
        adapter.setup(activity);
        return adapter;
    }

    /**
     * Returns the live list, not a copy, so an assertion sees every event recorded up to this
     * idle.
     */
    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private void tapShownAd() {
        // A shown full-screen ad is the last child added to the content view, so the click goes to
        // it.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
    }

    @Test
    public void iqzoneInterstitial() throws Exception {
        creative("iq-int", "interstitial");
        IQZoneNonRewardedAdapter adapter = host(new IQZoneNonRewardedAdapter(activity, "iqzone", O7AdType.INTERSTITIAL),
                new IQZoneNonRewardedAdapter.GridParams("iq-int"));
        adapter.fetch(activity);
        // Running the looper between fetch and show keeps onAdLoadSuccess ahead of the show events
        // in the list.
        idle();
        adapter.show(activity);
        // A non-rewarded interstitial closes with false.
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed false"), idle());
    }

    @Test
    public void iqzoneRewarded() throws Exception {
        creative("iq-rv", "rewarded video");
        IQZoneRewardedAdapter adapter = host(new IQZoneRewardedAdapter(activity, "iqzone-rv", O7AdType.REWARDED),
                new IQZoneRewardedAdapter.GridParams("iq-rv"));
        adapter.fetch(activity);
        idle();
        adapter.show(activity);
        // The same flow as the interstitial, but a fully watched rewarded video closes with true.
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed true"), idle());
    }

    @Test
    public void iqzoneNative() throws Exception {
        // Lines are title, body and call-to-action text; the assertions below read the first line
        // from the title label and the third from the button.
        creative("iq-nat", "Title\nBody\nInstall video");
        IQZoneNativeAdapter adapter = host(new IQZoneNativeAdapter(activity, "iqzone-native", O7AdType.NATIVE),
                new IQZoneNativeAdapter.GridParams("iq-nat"));
        adapter.fetch(activity);
        idle();
        LinearLayout container = new LinearLayout(activity);
        // Keys are the names the adapter looks up. The container is added only after the loop so
        // it is never added to itself.
        Map<String, View> views = new HashMap<>();
        views.put("NativeAdsIconView", new ImageView(activity));
        views.put("NativeAdsTitleLabel", new TextView(activity));
        views.put("NativeAdsDescriptionLabel", new TextView(activity));
        views.put("NativeAdsCtaButton", new Button(activity));
        views.put("NativeAdsMediaView", new LinearLayout(activity));
        for (View view : views.values()) {
            // Each view needs its own id before it joins the container.
            view.setId(View.generateViewId());
            container.addView(view);
        }
        views.put("NativeAdsContainerView", container);

        adapter.showNativeAd(activity, views);
        // The video's start is the same show: one show success.
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed true"), idle());
        assertEquals("Title", ((TextView) views.get("NativeAdsTitleLabel")).getText().toString());
        assertEquals("Install video", ((TextView) views.get("NativeAdsCtaButton")).getText().toString());
    }

    @Test
    public void inmobiBanner() throws Exception {
        // Numeric placement 12 matches this file, which GridParams(12L, ...) below asks for.
        creative(12, "banner mraid.expand");
        InMobiBannerAdapter adapter = host(new InMobiBannerAdapter(activity, "inmobi-banner", O7AdType.BANNER),
                new InMobiBannerAdapter.GridParams(12L, "account"));
        adapter.fetch(activity);
        idle();
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(adapter.getView());
        adapter.show(activity);
        adapter.getView().performClick();
        // Tapping this banner produces an onAdClosed false, and no onAdClick is recorded.
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed false"), idle());
    }

    @Test
    public void inmobiInterstitial() throws Exception {
        creative(34, "interstitial");
        InMobiNonRewardedAdapter adapter = host(new InMobiNonRewardedAdapter(activity, "inmobi", O7AdType.INTERSTITIAL),
                new InMobiNonRewardedAdapter.GridParams(34L, "account"));
        adapter.fetch(activity);
        idle();
        adapter.show(activity);
        // Unlike the banner, tapping the shown interstitial records onAdClick before the close.
        tapShownAd();
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClick", "onAdClosed false"), idle());
    }

    @Test
    public void inmobiRewarded() throws Exception {
        creative(56, "rewarded video");
        InMobiRewardedAdapter adapter = host(new InMobiRewardedAdapter(activity, "inmobi-rv", O7AdType.REWARDED),
                new InMobiRewardedAdapter.GridParams(56L, "account"));
        adapter.fetch(activity);
        idle();
        adapter.show(activity);
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed true"), idle());
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception {
        // Only placement 78 has a creative, and it holds "error"; the "none" placements and 90
        // have no file at all.
        creative(78, "error");
        host(new IQZoneNonRewardedAdapter(activity, "iqzone", O7AdType.INTERSTITIAL),
                new IQZoneNonRewardedAdapter.GridParams("none")).fetch(activity);
        host(new IQZoneNativeAdapter(activity, "iqzone-native", O7AdType.NATIVE),
                new IQZoneNativeAdapter.GridParams("none")).fetch(activity);
        host(new InMobiBannerAdapter(activity, "inmobi-banner", O7AdType.BANNER),
                new InMobiBannerAdapter.GridParams(90L, "account")).fetch(activity);
        host(new InMobiRewardedAdapter(activity, "inmobi-rv", O7AdType.REWARDED),
                new InMobiRewardedAdapter.GridParams(78L, "account")).fetch(activity);
        // In fetch order: missing interstitial gives NO_FILL, missing native gives BANNER_NO_FILL,
        // missing banner gives NO_FILL, and the "error" creative gives OTHER.
        assertEquals(asList("onAdLoadFail NO_FILL", "onAdLoadFail BANNER_NO_FILL", "onAdLoadFail NO_FILL",
                "onAdLoadFail OTHER"), idle());
    }

    @Test
    public void failedShowsAndUnrewardedCloses() throws Exception {
        // An InMobi show with no ready ad fails, and so does one the SDK fails to display.
        InMobiNonRewardedAdapter inmobi = host(new InMobiNonRewardedAdapter(activity, "inmobi", O7AdType.INTERSTITIAL),
                new InMobiNonRewardedAdapter.GridParams(90L, "account"));
        // No file 90 exists yet, so this fetch fails with NO_FILL and the show after it fails.
        inmobi.fetch(activity);
        idle();
        inmobi.show(activity);
        // Written only after the first fetch has failed, so the second fetch loads.
        creative(90, "interstitial");
        inmobi.fetch(activity);
        idle();
        new File(ads.getRoot(), "90").delete(); // ready, yet gone when the SDK displays it
        inmobi.show(activity);
        assertEquals(asList("onAdLoadFail NO_FILL", "onAdShowFail", "onAdLoadSuccess", "onAdShowFail"), idle());

        // An InMobi banner shows only while its latest fetch has loaded.
        events.clear();
        creative(13, "banner");
        InMobiBannerAdapter banner = host(new InMobiBannerAdapter(activity, "inmobi-banner", O7AdType.BANNER),
                new InMobiBannerAdapter.GridParams(13L, "account"));
        banner.fetch(activity);
        idle();
        banner.show(activity);
        // Deleting the file makes the next fetch fail, so the second show fails even though the
        // first fetch had loaded.
        new File(ads.getRoot(), "13").delete();
        banner.fetch(activity);
        idle();
        banner.show(activity);
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdLoadFail NO_FILL", "onAdShowFail"), idle());

        // InMobi rewarded: no reward action closes unrewarded; an ad gone by show time fails to display.
        events.clear();
        // A creative containing "skip" makes the rewarded close report false.
        creative(57, "rewarded video, skip");
        InMobiRewardedAdapter rewarded = host(new InMobiRewardedAdapter(activity, "inmobi-rv", O7AdType.REWARDED),
                new InMobiRewardedAdapter.GridParams(57L, "account"));
        rewarded.fetch(activity);
        idle();
        rewarded.show(activity);
        // Running the looper here delivers the close before the second fetch starts.
        idle();
        rewarded.fetch(activity);
        idle();
        // Deleted after the second load succeeded, so only the display step fails.
        new File(ads.getRoot(), "57").delete();
        rewarded.show(activity);
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed false", "onAdLoadSuccess",
                "onAdShowFail"), idle());

        // A skipped video closes without a reward.
        events.clear();
        // The same skip creative, for the other rewarded adapter.
        creative("iq-skip", "rewarded video, skip");
        IQZoneRewardedAdapter iqzone = host(new IQZoneRewardedAdapter(activity, "iqzone-rv", O7AdType.REWARDED),
                new IQZoneRewardedAdapter.GridParams("iq-skip"));
        iqzone.fetch(activity);
        idle();
        iqzone.show(activity);
        assertEquals(asList("onAdLoadSuccess", "onAdShowSuccess", "onAdClosed false"), idle());
    }

    @Test
    public void testModeUsesTheTestPlacement() throws Exception {
        // Switched on before the adapter is built and fetched.
        adManager.setRunAdsInTestMode(true);
        // This creative exists only under the adapter's test placement id and "unfilled" has no
        // file, so a load success shows the fetch used the test id.
        creative("dUhiaTY2eitlcmx1Nk9UVHZJOFJPRW4relpxN1ordGIxVDhySWIyYlZHeUtSVXFI", "test ad");

        host(new IQZoneNonRewardedAdapter(activity, "iqzone", O7AdType.INTERSTITIAL),
                new IQZoneNonRewardedAdapter.GridParams("unfilled")).fetch(activity);
        assertEquals(asList("onAdLoadSuccess"), idle());
    }
}
