/*
 * Robolectric tests of StreamAdSource driven by stub creatives. Each test writes a unit's creative
 * text into a temporary folder named by the stubs.ads property and gets the source through
 * getInstance. Loads run on the main looper, so tests idle it before checking. Recorder turns
 * every NativeAdCallback call into an "event id" string, which count matches by prefix. Cached
 * entries are read directly through entries, and time-based behaviour is advanced with idleFor.
 */
package com.belbelix.sdk.nativead;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.belbelix.sdk.base.InFeedCapacity;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.mediation.PhasedLoadable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StreamAdSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every unit a test creates, so tearDown can remove its shared instance.
     */
    private final List<String> units = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final Recorder callback = new Recorder();
    private int available;
    /**
     * Counts availability notifications for the main listener.
     */
    private final StreamAdSource.Listener listener = () -> available++;

    @Before
    public void setUp() {
        // Set before each test so the stubs read creatives from this test's folder.
        System.setProperty("stubs.ads", folder.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // The property is cleared and the instances removed so that no state leaks between tests
        // that reuse getInstance.
        System.clearProperty("stubs.ads");
        for (String unit : units) {
            StreamAdSource.removeInstance(unit);
        }
    }

    @Test
    public void fillsEachAdUnitFromItsCreativeAndRotatesTheCache() throws Exception {
        StreamAdSource a = source("unit-a", "Play the puzzle");
        StreamAdSource b = source("unit-b", "A video of the game");
        int[] availableB = new int[1];
        StreamAdSource.Listener listenerB = () -> availableB[0]++;
        a.loadAd(callback, listener);
        b.loadAd(callback, listenerB);
        // Nothing is reported synchronously; the loads wait on the main looper.
        assertTrue(events.isEmpty());

        idle();

        // Both listeners heard at least one notification.
        assertTrue(available > 0 && availableB[0] > 0);
        // Two units at three ads each give six loaded events.
        assertEquals(6, count("loaded"));
        // Default capacity: three ads per unit. The cache rotates A, B, C, A.
        assertEquals(3, a.entries.size());
        NativeAdImpl first = a.dequeueAd();
        NativeAdImpl second = a.dequeueAd();
        NativeAdImpl third = a.dequeueAd();
        assertNotSame(first, second);
        assertNotSame(second, third);
        // The fourth dequeue wraps around to the first ad: the cache hands ads out in rotation
        // rather than removing them.
        assertSame(first, a.dequeueAd());
        assertTrue(a.hasAd(first) && a.hasAd(third));
        NativeAdImpl fromB = b.dequeueAd();
        assertTrue(b.hasAd(fromB));
        // Each unit keeps its own cache, so b's ad is not found in a.
        assertFalse(a.hasAd(fromB));
    }

    @Test
    public void noFillOrNoNetworkCachesNothing() throws Exception {
        // A null creative writes no file, which the test expects to load as no fill.
        StreamAdSource empty = source("unit-empty", null);
        empty.loadAd(callback, listener);
        idle();
        // A metered connection (Robolectric's default) halves capacity.max 3 into a batch of 2.
        assertEquals(2, count("failed"));
        assertEquals(0, count("loaded"));
        assertTrue(empty.entries.isEmpty());
        assertNull(empty.dequeueAd());
        assertEquals(0, available);

        events.clear();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for being offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        StreamAdSource offline = source("unit-offline", "Play");
        offline.loadAd(callback, listener);
        idle();
        assertEquals(0, count("loaded"));
        assertTrue(offline.entries.isEmpty());
    }

    @Test
    public void settingsChangeCapacityAndTtlAndAnExpiredHeadIsDropped() throws Exception {
        StreamAdSource source = source("unit-ttl", "Play");
        InFeedCapacity capacity = new InFeedCapacity();
        capacity.min = 2;
        capacity.max = 2;
        // 1000L acts as the time to live: after idleFor of 1000 ms the head entry counts as
        // expired.
        source.setSettings(1000L, capacity);
        source.loadAd(callback, listener);
        idle();

        assertEquals(2, source.entries.size());
        // Batches of one ad: listeners hear only once the second one is cached.
        assertEquals(1, available);
        NativeAdImpl head = source.entries.get(0).nativeAd;
        // Right after the load the head is still fresh, so it is returned.
        assertSame(head, source.dequeueAd());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        NativeAdImpl expiredHead = source.entries.get(0).nativeAd;
        // Once the head expires, dequeueAd returns null instead of a later entry, and the expired
        // head is dropped, leaving one entry.
        assertNull(source.dequeueAd());
        assertFalse(source.hasAd(expiredHead));
        assertEquals(1, source.entries.size());
    }

    @Test
    public void aSeenEntryIsEvictedFirstAndRefilled() throws Exception {
        StreamAdSource source = source("unit-seen", "Play");
        source.loadAd(callback, listener);
        idle();
        // The most shown entry would be the weakest, but the seen one goes first.
        NativeAdImpl mostShown = source.dequeueAd();
        NativeAdImpl seen = source.dequeueAd();
        // Three dequeues walk the whole cache, so the fourth returns the first ad again.
        source.dequeueAd();
        assertSame(mostShown, source.dequeueAd());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        // A view in a shown activity plus one second of time counts as being seen: the test
        // expects an opened event, the ad dropped from the cache and a fourth load to refill it.
        seen.registerView(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(events.contains("opened " + seen.id));
        assertEquals(4, count("loaded"));
        assertFalse(source.hasAd(seen));
        assertFalse(seen.isCached);
        assertTrue(source.hasAd(mostShown));
        assertEquals(3, source.entries.size());

        // Even after leaving the cache, the seen ad still reports its clicks.
        view.performClick();
        assertEquals("clicked " + seen.id, events.get(events.size() - 1));
    }

    @Test
    public void aTapCountsAsTheImpressionAndTheClickThroughCloses() throws Exception {
        StreamAdSource source = source("unit-tap", "Play");
        source.loadAd(callback, listener);
        idle();
        NativeAdImpl ad = source.dequeueAd();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // Registered before the view is attached, so the tap comes before any time on screen.
        ad.registerView(view);

        view.performClick();
        idle();
        activity.setContentView(view);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> heard = new ArrayList<>();
        for (String event : events) {
            if (event.endsWith(" " + ad.id) && !event.startsWith("loaded ")) {
                heard.add(event);
            }
        }
        // The tap yields opened before clicked, and the click-through then closes the ad; load
        // events were filtered out above.
        assertEquals(Arrays.asList("opened " + ad.id, "clicked " + ad.id, "closed " + ad.id), heard);
    }

    @Test
    public void atMostMaxVideoUnseenCachedAdsKeepVideo() throws Exception {
        StreamAdSource source = source("unit-video", "video ad");
        InFeedCapacity capacity = new InFeedCapacity();
        // Caps how many unseen cached ads may keep a video; the other capacity fields keep their
        // defaults.
        capacity.maxVideo = 1;
        // null is passed for the first setting, so only the capacity changes.
        source.setSettings(null, capacity);
        source.loadAd(callback, listener);
        idle();

        assertEquals(3, source.entries.size());
        int withVideo = 0;
        for (StreamAdSource.Entity entity : source.entries) {
            // The cast expects the stub adapter to implement PhasedLoadable.
            if (((PhasedLoadable) entity.nativeAd.adapter).isVideoAvailable()) {
                withVideo++;
            }
        }
        assertEquals(1, withVideo);

        // Shown, only the ad that plays its video hears completed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Iterates over a copy, since showing ads may change entries during the loop.
        for (StreamAdSource.Entity entity : new ArrayList<>(source.entries)) {
            View view = new View(activity);
            activity.setContentView(view);
            entity.nativeAd.registerView(view);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(3, count("opened"));
        // Three opened but one completed: only the ad that kept its video plays it.
        assertEquals(1, count("completed"));
    }

    /**
     * Writes the creative, if there is one, as a file named after the unit, then returns the
     * shared instance for that unit.
     */
    private StreamAdSource source(String unit, String creative) throws Exception {
        if (creative != null) {
            Files.write(new File(folder.getRoot(), unit).toPath(), creative.getBytes());
        }
        units.add(unit);
        return StreamAdSource.getInstance(RuntimeEnvironment.getApplication(), unit);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Matches the event word plus a space as the prefix, so "loaded" never counts a longer word
     * that starts with it.
     */
    private int count(String event) {
        int n = 0;
        for (String e : events) {
            if (e.startsWith(event + " ")) {
                n++;
            }
        }
        return n;
    }

    private class Recorder implements NativeAdCallback {

        private void add(String event, NativeAd ad) {
            // The cast reads the id; every ad the source reports here is a NativeAdImpl.
            events.add(event + " " + ((NativeAdImpl) ad).id);
        }

        @Override
        public void onAdLoaded(NativeAd ad) {
            add("loaded", ad);
        }

        @Override
        public void onAdFailed(NativeAd ad, ResponseStatus status) {
            add("failed", ad);
        }

        @Override
        public void onAdOpened(NativeAd ad) {
            add("opened", ad);
        }

        @Override
        public void onAdClicked(NativeAd ad) {
            add("clicked", ad);
        }

        @Override
        public void onAdClosed(NativeAd ad) {
            add("closed", ad);
        }

        @Override
        public void onAdCompleted(NativeAd ad) {
            add("completed", ad);
        }
    }
}
