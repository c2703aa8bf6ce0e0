/*
 * Runs the host side once under Robolectric and prints the results, asserting nothing. It writes a
 * creative file to a temporary folder, starts the SDK and the vessel, and opens the settings
 * dialog to toggle music by clicks. It then builds an AdManager around a dynamic-proxy callback,
 * fetches one interstitial on a background thread, and shows it. Main-looper work runs only when
 * idle() or idleUntil drains it, so every step that posts to the main thread is followed by one of
 * them.
 */
package com.ixtenix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial;
import com.ixtenix.vessel.O7Vessel;
import com.ixtenix.vessel.SettingsViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * README's example, not a test: it plays the host app's part once under Robolectric and prints
 * what happened. It opens the settings dialog, then loads and shows one interstitial from a
 * creative in a temporary stubs.ads folder.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // The file name equals the unit id assigned to AdParams.MoPub.interstitialUnitID further
        // down. The property is cleared at the end of run only, so an exception before then leaves
        // it set.
        Path ads = Files.createTempDirectory("stubs-ads");
        Files.write(ads.resolve("example-unit"), "<html>example interstitial</html>".getBytes("UTF-8"));
        System.setProperty("stubs.ads", ads.toString());

        // The host starts the SDK and registers with the vessel before its activity resumes.
        O7SDK.init(RuntimeEnvironment.getApplication());
        O7Vessel.init(RuntimeEnvironment.getApplication());
        O7SDK.setAgeGatePassed(true);
        // setup() takes the activity through create, start and resume, so it is resumed before any
        // dialog is shown on it.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The listener is set before openSettings so that the close button tapped below reaches
        // it. It prints the three setting flags as they stand after the tap.
        O7Vessel.setSettingsClosedListener(() -> System.out.println("host: settings closed, music="
                + SettingsViewDialog.getMusicEnabled() + " sfx=" + SettingsViewDialog.getSfxEnabled()
                + " hq=" + SettingsViewDialog.getHqModeEnabled()));
        O7Vessel.openSettings(activity);
        // Drains pending main-looper work before getLatestDialog reads the dialog.
        idle();
        Dialog settings = ShadowDialog.getLatestDialog();
        System.out.println("settings open: " + SettingsViewDialog.isSettingsOpen() + ", title '"
                + ((TextView) settings.findViewById(R.id.tvSettingsAppName)).getText() + "', music checked: "
                + settings.findViewById(R.id.settingsItemMusic).isSelected());
        // The selected state printed before and after this click shows the toggle.
        settings.findViewById(R.id.settingsItemMusic).performClick();
        System.out.println("tapped music, checked: " + settings.findViewById(R.id.settingsItemMusic).isSelected());
        settings.findViewById(R.id.btnCloseSettingsView).performClick();
        // Runs the close's pending work before isSettingsOpen is printed.
        idle();
        System.out.println("settings open: " + SettingsViewDialog.isSettingsOpen());

        // The host's AdManager callback; it prints the events that reach it.
        final AdManager[] adManager = new AdManager[1];
        // Only getActivity, getAdManager and logEvent are answered. Every other method returns
        // false when it is declared boolean, and null otherwise, because a proxy returning null
        // for a primitive boolean throws NullPointerException on unboxing.
        BaseAdManager.AdManagerCallback host = (BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BaseAdManager.AdManagerCallback.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getActivity": return activity;
                        case "getAdManager": return adManager[0];
                        case "logEvent":
                            // Prints the first three arguments of logEvent, joined by single
                            // spaces.
                            System.out.println("host event: " + String.join(" ", (String) args[0], (String) args[1], (String) args[2]));
                            return null;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        adManager[0] = new AdManager(host, new FrameLayout(activity));

        AdParams.MoPub.interstitialUnitID = "example-unit";
        Interstitial interstitial = new Interstitial();
        // Registers the adapter under the key "mopub" for this Interstitial.
        interstitial.register("mopub", new MopubInterstitial(interstitial, MopubInterstitial.MopubType.NORMAL));
        // The fetch runs on its own thread while this thread keeps draining the main looper, so
        // main-thread callbacks posted during the fetch can run before it finishes.
        FutureTask<Boolean> fetch = new FutureTask<>(interstitial::fetch);
        new Thread(fetch).start();
        idleUntil(fetch::isDone);
        // get() no longer blocks here because the task is done; an exception thrown by fetch would
        // surface as an ExecutionException.
        System.out.println("interstitial fetched: " + fetch.get() + ", have ad: " + interstitial.haveAd());
        System.out.println("interstitial shown: " + interstitial.show());
        Dialog ad = ShadowDialog.getLatestDialog();
        // Keeps draining until the ad dialog is no longer showing, for at most 20 seconds.
        idleUntil(() -> !ad.isShowing());
        System.clearProperty("stubs.ads");
    }

    /**
     * Polls every 5 ms until done is true or 20000 ms have passed, draining the main looper each
     * round. It returns silently at the deadline, and the final idle runs work posted by the last
     * check.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
