/*
 * Runs FloaterAdManager on its own HandlerThread, with the main looper for UI work. The creative
 * stored under the floater unit id lists the ad positions it can serve. Host interfaces are
 * dynamic proxies that answer queries and record every void call into seen, naming adapters by
 * their index in the manager's provider list. Positions whose names contain "floater" show as a
 * TransparentAdView over the content; any other position shows in a FloaterDialog. Each test sets
 * debug, config and creatives before start(), because start() builds the manager, and then polls
 * both threads with await().
 */
package com.ixtenix.ads.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.ads.adapters.BaseAdapter;
import com.ixtenix.ads.adproviders.AdProvidersRegistry;
import com.ixtenix.ads.configuration.ConfigurationParser;
import com.ixtenix.ads.events.FloaterEventHandler;
import com.ixtenix.ads.interfaces.O7SoftCallbacks;
import com.ixtenix.ads.premiums.FloaterDialog;
import com.ixtenix.ads.premiums.FloaterPlacements;
import com.ixtenix.ads.premiums.TransparentAdView;
import com.ixtenix.ads.premiums.listeners.O7FloaterCallback;
import com.ixtenix.ads.selectors.AdSelector;
import com.ixtenix.ads.summary.AdSummaryEventHandler;
import com.ixtenix.ads.utils.s2s.DeviceSizeProvider;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.ad.AdInterfaces;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.premium.PremiumHiddenCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumLoadFailedCallback;
import com.ixtenix.talkingfriends.ad.premium.PremiumShownCallback;
import com.mopub.mraid.MraidBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloaterAdManagerTest {
    /**
     * A and B contain "floater" and MAIN does not; the host's isFloater tests for that substring.
     */
    private static final String A = "o7_ad_pos_floater_a", B = "o7_ad_pos_floater_b", MAIN = "o7_ad_pos_main";

    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private Activity activity;
    private AdManager adManager;
    private SharedPreferences prefs;
    private HandlerThread managerThread;
    private FloaterAdManager manager;
    /**
     * Answer to isInDebugMode; the interval test shows that true lets a load past both the disable
     * flag and the interval.
     */
    private boolean debug = true;
    /**
     * Passed to ConfigurationParser; it stays null unless a test sets it before start().
     */
    private String config;
    /** The host's callbacks and the events the handler got, in order; adapters as their list index. */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Cumulative count of load-completion callbacks across a test, so load(expected) takes a
     * running total.
     */
    private final AtomicInteger loaded = new AtomicInteger();

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        // Static unit ids, set before the manager is built and cleared in tearDown.
        FloaterPlacements.premInterstitialUnitID = "floater";
        FloaterPlacements.premInterstitialUnitID13Plus = "floater13";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives android.R.id.content a FrameLayout that floater views are added to.
        activity.setContentView(new FrameLayout(activity));
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        adManager = new AdManager(host(BaseAdManager.AdManagerCallback.class), new FrameLayout(activity));
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        FloaterPlacements.premInterstitialUnitID = null;
        FloaterPlacements.premInterstitialUnitID13Plus = null;
        // Reset because the 13+ test passes the age gate.
        O7SDK.setAgeGatePassed(false);
        // Every test calls start(), so the thread exists by teardown.
        managerThread.quit();
    }

    /** The host's side of every interface it hands in: records void calls, answers the queries. */
    @SuppressWarnings("unchecked")
    private <T> T host(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getActivity": return activity;
                case "getAdManager": return adManager;
                case "isInDebugMode": return debug;
                // Always true, so no floater or fetch-interval check held by the host blocks a
                // test.
                case "canShowFloaters": case "hasEnoughTimePassedToFetchInterstitial": return true;
                case "isFloater":
                    Set<String> positions = (Set<String>) args[0];
                    // An empty set is not a floater; {A, B} is, and {A, MAIN} is not because MAIN
                    // lacks "floater".
                    return !positions.isEmpty() && positions.stream().allMatch(p -> p.contains("floater"));
                // Looks up args[0] in the set passed as args[1].
                case "positionInKeywords": return ((Set<String>) args[1]).contains((String) args[0]);
                // Identity hashCode and equals let proxies behave as distinct objects in
                // collections and lookups.
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
            }
            // Only void calls are recorded: the method name, then each argument, with adapters
            // replaced by their index. For example, onAdClosedCalled(adapter 1, false) becomes
            // "onAdClosedCalled 1 false", and a null argument shows as "null", as in "softPause
            // null".
            if (m.getReturnType() == void.class) {
                StringBuilder call = new StringBuilder(m.getName());
                for (Object arg : args == null ? new Object[0] : args) {
                    call.append(' ').append(arg instanceof BaseAdapter ? index((BaseAdapter) arg) : arg);
                }
                seen.add(call.toString());
            }
            // Any other query answers false for boolean and null otherwise.
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    private int index(BaseAdapter adapter) {
        // Gives -1 for an adapter not in the list. In these tests index 1 is the adapter for the
        // "floater" unit, and index 0 is tried first once the age gate is passed.
        return manager.getGridAndRegisteredProviders().indexOf(adapter);
    }

    private void write(String unit, String creative) throws Exception {
        Files.writeString(new File(ads.getRoot(), unit).toPath(), creative);
    }

    /** Builds the manager as the host joins it and sets up its providers. */
    private void start() {
        // A fresh manager thread for each test, quit in tearDown.
        managerThread = new HandlerThread("floater-manager");
        managerThread.start();
        manager = new FloaterAdManager(activity, new ConfigurationParser(config), new AdSelector(),
                new AdProvidersRegistry(), new Handler(managerThread.getLooper()), new Handler(Looper.getMainLooper()),
                host(DeviceSizeProvider.class), host(FloaterEventHandler.class), host(AdSummaryEventHandler.class));
        manager.setFloaterCallback(host(O7FloaterCallback.class));
        manager.setAppSharedPreferences(prefs);
        manager.setFloaterListener(host(AdInterfaces.FloaterListener.class));
        manager.setSoftCallback(host(O7SoftCallbacks.class));
        manager.setAdShownCallback(host(PremiumShownCallback.class));
        manager.setAdHiddenCallback(host(PremiumHiddenCallback.class));
        manager.setLoadFailedCallback(host(PremiumLoadFailedCallback.class));
        // Providers are set up only after every callback is in place; drain then waits for the
        // work this posts.
        manager.setupAdProviders();
        drain();
    }

    private void load(int expected) {
        manager.loadAd(loaded::incrementAndGet);
        await(() -> loaded.get() == expected);
    }

    /** Waits until the manager thread has run everything posted so far. */
    private void drain() {
        // The latch task is queued behind everything already posted, so the queue runs it only
        // after those tasks.
        CountDownLatch done = new CountDownLatch(1);
        manager.getManagerHandler().post(done::countDown);
        await(() -> done.getCount() == 0);
    }

    /**
     * Each pass runs the main looper, because the manager posts UI work there. It fails after 15
     * s, parks for 2 ms and checks the condition only after the first idle. A last idle runs
     * whatever was posted between the final check and the exit.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            LockSupport.parkNanos(2_000_000);
        } while (!condition.getAsBoolean());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static View webView(View v) {
        // Follows first children down until it reaches an MRAID web view or a leaf that is not a
        // ViewGroup.
        if (v instanceof MraidBridge.MraidWebView || !(v instanceof ViewGroup)) {
            return v;
        }
        return webView(((ViewGroup) v).getChildAt(0));
    }

    @Test
    public void floaterLoadsShowsAtOneOfItsPositionsAndHides() throws Exception {
        // One creative that lists both floater positions.
        write("floater", "<div>" + A + " " + B + "</div>");
        start();
        load(1);
        assertTrue(manager.hasAd(A) && manager.hasAd(B));
        // A position the creative does not list is refused.
        assertFalse(manager.showAd("o7_ad_pos_floater_c"));

        assertTrue(manager.showAd(A));
        await(() -> seen.contains("onAdShowSuccessCalled 1"));
        // Showing at A consumes the creative for A.
        assertFalse(manager.hasAd(A));
        ViewGroup content = activity.findViewById(android.R.id.content);
        View floater = content.getChildAt(content.getChildCount() - 1);
        assertTrue(floater instanceof TransparentAdView);
        // The click goes to the web view inside the floater, which yields onAdClickCalled 1.
        webView(floater).performClick();

        manager.hideAd(false);
        await(() -> seen.contains("onAdClosedCalled 1 false"));
        assertNull(floater.getParent());
        // The exact recorded order, including an onAdShowFailCalled 1 that comes after the load
        // and before floaterShown.
        assertEquals(List.of("onWaterfallStarted", "fetchCalled 1", "onAdLoadSuccessCalled 1", "onAdShowFailCalled 1",
                "floaterShown", "premiumAdShown " + A, "onAdShowSuccessCalled 1", "onAdClickCalled 1",
                "floaterHidden", "premiumAdHidden", "onAdClosedCalled 1 false"), seen);
    }

    @Test
    public void aNormalAdShowsInADialogThatPausesTheAppUntilBackClosesIt() throws Exception {
        // A creative listing only a normal position, so the show uses the dialog.
        write("floater", MAIN);
        start();
        load(1);
        assertTrue(manager.showAd(MAIN));
        await(() -> seen.contains("premiumAdShown " + MAIN));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FloaterDialog && dialog.isShowing());
        // softPause and softResume are called with a null argument.
        assertTrue(seen.contains("softPause null"));

        dialog.onBackPressed();
        await(() -> seen.contains("premiumAdHidden"));
        assertFalse(dialog.isShowing());
        assertTrue(seen.contains("softResume null"));
        // The dialog path never reports floaterShown.
        assertFalse(seen.contains("floaterShown"));
    }

    @Test
    public void disabledPremiumsAndTheIntervalBlockALoadWhileDebugModePasses() throws Exception {
        write("floater", A);
        debug = false;
        // Sets adRichMediaTimespan and adds a key the parser does not know, which it must
        // tolerate.
        config = "{\"adRichMediaTimespan\":60,\"unknownKey\":1}";
        start();
        // With debug off, the disable flag blocks this first load; drain makes sure it was
        // handled.
        prefs.edit().putBoolean("disablePremium", true).commit();
        manager.loadAd(loaded::incrementAndGet);
        drain();
        // Clears the flag but stamps the last show as now, inside the configured timespan, so the
        // second load is blocked too.
        prefs.edit().putBoolean("disablePremium", false).putLong("Premium.lastAdShown", System.currentTimeMillis()).commit();
        manager.loadAd(loaded::incrementAndGet);
        drain();
        // Neither load completed, and no host call or event was recorded.
        assertEquals(0, loaded.get());
        assertTrue(seen.isEmpty());

        debug = true;
        // The counter is still 0, so one completion is expected.
        load(1);
        assertTrue(manager.hasAd(A));
    }

    @Test
    public void aCreativeMixingFloaterAndNormalPositionsKeepsTheFloaterOnes() throws Exception {
        // A creative listing both a floater position and a normal one.
        write("floater", A + " " + MAIN);
        start();
        load(1);
        assertTrue(manager.hasAd(A));
        assertFalse(manager.hasAd(MAIN));
    }

    @Test
    public void a13PlusNoFillRetriesTheRegularUnitAndASecondMissFails() throws Exception {
        // Passing the age gate makes adapter 0 fetch first, with adapter 1 as the retry.
        O7SDK.setAgeGatePassed(true);
        start();
        // No creative exists under either unit, so both fetches miss.
        manager.loadAd(loaded::incrementAndGet);
        await(() -> seen.contains("onAdLoadFailCalled 1 NO_FILL") && seen.contains("premiumLoadFailed"));
        // Removed so that the exact-order check below covers only the waterfall events, not where
        // the host's failure callback fell among them.
        assertTrue(seen.remove("premiumLoadFailed"));
        List<String> attempts = List.of("onWaterfallStarted", "fetchCalled 0", "onAdLoadFailCalled 0 NO_FILL", "fetchCalled 1");
        List<String> expected = new ArrayList<>(attempts);
        expected.add("onAdLoadFailCalled 1 NO_FILL");
        assertEquals(expected, seen);

        // Now only the regular unit has a creative, so adapter 0 still misses and adapter 1 loads.
        write("floater", A);
        seen.clear();
        load(1);
        expected = new ArrayList<>(attempts);
        expected.add("onAdLoadSuccessCalled 1");
        assertEquals(expected, seen);
    }
}
