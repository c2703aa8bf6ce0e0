/*
 * Implements the ad manager's host callback on a Robolectric Activity and records each callback
 * that reaches it as a string in calls, so tests can assert on what the ad code reported. create
 * builds the Activity, installs a FrameLayout as its content and passes that FrameLayout to a new
 * AdManager as the banner container. offUi and await let a test run blocking ad work on a worker
 * thread. Meanwhile the test thread keeps idling the main looper, because work posted to the main
 * thread runs only when it is idled.
 */
package com.ixtenix.talkingfriends.ad;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** The host app's callback for the talkingfriends tests; it records what reaches it. */
public class FakeHost implements BaseAdManager.AdManagerCallback {
    public final Activity activity;
    public AdManager adManager;
    /**
     * isInDebugMode and ignoreInterstitialLoadInterval return these two flags unchanged, so tests
     * set them to steer the code under test.
     */
    public boolean debug, ignoreInterval;
    /**
     * back holds the one listener passed to setOnBackPressedListener, while backs tracks the add
     * and remove calls; tests check both after an expand and a collapse.
     */
    public BaseAdManager.OnBackPressedListener back;
    public final List<BaseAdManager.OnBackPressedListener> backs = new ArrayList<>();
    /**
     * Synchronized because callbacks can arrive on the worker threads started by offUi as well as
     * on the main thread; any iteration must still lock the list, as call does.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private FakeHost(Activity activity) {
        this.activity = activity;
    }

    /** A host on a new Activity whose content is the banner container, with its AdManager built. */
    public static FakeHost create() {
        // setup drives the Activity through create, start and resume, so it is ready to host
        // views.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        FakeHost host = new FakeHost(activity);
        // The AdManager keeps this container for banners; tests read it back through
        // getBannerContainer.
        host.adManager = new AdManager(host, container);
        return host;
    }

    /** Runs work on a worker thread while the main looper runs posted work; rethrows its failure. */
    public static <T> T offUi(Callable<T> work) throws Exception {
        // The FutureTask captures either the result or the exception thrown by the work.
        FutureTask<T> f = new FutureTask<>(work);
        new Thread(f).start();
        // Waiting through await keeps the main looper running, so work that waits on a main-thread
        // step can still finish.
        await(f::isDone);
        try {
            return f.get();
        } catch (ExecutionException e) {
            // Unwraps the worker's exception so tests can catch its own type, such as
            // MissingAdProviderIdException.
            throw (Exception) e.getCause();
        }
    }

    /**
     * Polls done every 5 ms for at most 15 seconds and idles the main looper on each round; after
     * the deadline, fail ends the test.
     */
    public static void await(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs anything posted by the step that made done true, so assertions after
        // await see its effects.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first recorded call that starts with prefix, or null. */
    public String call(String prefix) {
        synchronized (calls) {
            for (String c : calls) if (c.startsWith(prefix)) return c;
        }
        return null;
    }

    public Activity getActivity() { return activity; }
    public AdManager getAdManager() { return adManager; }
    public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener l) { back = l; }
    public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener l) { backs.add(l); }
    public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener l) { backs.remove(l); }
    public boolean isInDebugMode() { return debug; }
    /**
     * Stored as event|group|label: for example, FullPageAdShown, adProvider, mopub becomes
     * FullPageAdShown|adProvider|mopub, the form the tests match.
     */
    public void logEvent(String event, String group, String label) { calls.add(event + "|" + group + "|" + label); }
    /**
     * True only when every position contains floater and the set is not empty: an empty set gives
     * false, {o7_ad_pos_floater_main} gives true, and adding o7_ad_pos_main gives false.
     */
    public boolean isFloater(Set<String> positions) {
        for (String p : positions) if (!p.contains("floater")) return false;
        return !positions.isEmpty();
    }
    /**
     * A fixed private file named prefs, so tests can seed the same preferences that the code under
     * test reads.
     */
    public SharedPreferences getPreferences() { return activity.getSharedPreferences("prefs", Context.MODE_PRIVATE); }
    public boolean ignoreInterstitialLoadInterval() { return ignoreInterval; }
    public boolean canShowPremium() { return true; }
    public void incMenuDisabled() { calls.add("incMenuDisabled"); }
    public void decMenuDisabled() { calls.add("decMenuDisabled"); }
    public void stopDrawing() { calls.add("stopDrawing"); }
    public void startDrawing() { calls.add("startDrawing"); }
    public void setupBackground(boolean b) { calls.add("setupBackground " + b); }
    public void softPause() { calls.add("softPause"); }
    public void softResume() { calls.add("softResume"); }
    public boolean positionInKeywords(String position, Set<String> positions) { return positions.contains(position); }
    public void premiumShown() { calls.add("premiumShown"); }
}
