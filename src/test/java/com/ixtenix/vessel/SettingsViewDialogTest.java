/*
 * Tests the vessel settings dialog under Robolectric: opening it through O7Vessel, the music and
 * push toggles, the rate prompt, offline handling, GDPR and age-gate visibility, and sign-in.
 * setUp initialises O7Vessel and O7SDK on the test Application with the age gate passed, then
 * builds a resumed Activity to host the dialogs. Dialogs are found through ShadowDialog. Many
 * effects are posted to the main looper, so tests call idle before checking them. tearDown
 * dismisses every shown dialog, destroys the Activity and resets the static flags, listeners and
 * stub properties, which outlive a single test.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.o7vessel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewDialogTest {

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private Application app;
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // Both SDKs keep process-wide state, so both age gates are set here and cleared in
        // tearDown.
        app = RuntimeEnvironment.getApplication();
        O7Vessel.init(app);
        O7SDK.init(app);
        O7SDK.setAgeGatePassed(true);
        O7Vessel.setAgeGatePassed(true);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Shown dialogs are dismissed before the Activity that hosts them is destroyed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        controller.destroy();
        O7SDK.setAgeGatePassed(false);
        O7SDK.setGdprConsentRequired(false);
        O7Vessel.setAgeGatePassed(false);
        O7Vessel.setSettingsClosedListener(null);
        GameCenterHelper.setSignInListener(null);
        System.clearProperty("stubs.account");
        System.clearProperty("stubs.cloud");
    }

    private Dialog openSettings() {
        O7Vessel.openSettings(activity);
        // openSettings shows the dialog, so the latest dialog recorded is the settings one.
        return ShadowDialog.getLatestDialog();
    }

    private static void idle() {
        // Runs everything posted to the main looper; queued dialogs and event-driven toggle
        // updates appear only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void musicTapIsSavedAndCloseTellsTheHost() {
        final boolean[] closed = {false};
        O7Vessel.setSettingsClosedListener(() -> closed[0] = true);
        Dialog settings = openSettings();
        View music = settings.findViewById(R.id.settingsItemMusic);
        // Music starts selected. One tap turns it off, stores vessel_music as false in the prefs
        // file and makes getMusicEnabled return false.
        assertTrue(music.isSelected());

        music.performClick();
        assertFalse(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("vessel_music", true));
        assertFalse(SettingsViewDialog.getMusicEnabled());

        // The close button calls the listener, dismisses the dialog and clears isSettingsOpen.
        settings.findViewById(R.id.btnCloseSettingsView).performClick();
        assertTrue(closed[0]);
        assertFalse(settings.isShowing());
        assertFalse(SettingsViewDialog.isSettingsOpen());
    }

    @Test
    public void ratePromptOpensTheStorePageAndCloses() {
        // This settings button opens a UniversalViewDialog as the newest dialog.
        openSettings().findViewById(R.id.btnUniversalDialogShow).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof UniversalViewDialog);

        prompt.findViewById(R.id.btnUniversalDialogRate).performClick();
        // The rate button starts an ACTION_VIEW intent for the store page and closes the prompt.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.ixtenix", intent.getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void offlinePushTapRevertsAndQueuesNoInternetDialogs() {
        Dialog settings = openSettings();
        // With a null active network the device appears offline from here on.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        View push = settings.findViewById(R.id.settingsItemPushNotifications);

        // Each tap while offline reverts the toggle and asks for a NoInternetConnectionDialog.
        // Only the settings dialog and the first of these are showing, so the second waits in a
        // queue.
        push.performClick();
        push.performClick();
        assertFalse(push.isSelected());
        assertFalse(FunNetworks.getIsSubscribedToPush(activity));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof NoInternetConnectionDialog);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // Closing the first dialog lets the queued one show once the looper runs.
        first.findViewById(R.id.btnNoInternetClose).performClick();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof NoInternetConnectionDialog && second != first && second.isShowing());
    }

    @Test
    public void pushEventsTickTheToggle() {
        Dialog settings = openSettings();
        View push = settings.findViewById(R.id.settingsItemPushNotifications);

        // Subscribing updates FunNetworks at once, but the toggle changes only after idle delivers
        // the posted event.
        O7SDK.subscribeToPushNotifications(activity);
        assertTrue(FunNetworks.getIsSubscribedToPush(activity));
        assertFalse(push.isSelected());
        idle();
        assertTrue(push.isSelected());

        O7SDK.unsubscribeToPushNotifications(activity);
        idle();
        assertFalse(push.isSelected());
        assertFalse(FunNetworks.getIsSubscribedToPush(activity));

        // The dialog is closed before subscribing, so the idle that follows would deliver the
        // event if the dialog still listened.
        settings.findViewById(R.id.btnCloseSettingsView).performClick();
        O7SDK.subscribeToPushNotifications(activity);
        idle();
        assertFalse(push.isSelected()); // a closed dialog no longer hears the events
    }

    @Test
    public void gdprAndAgeGateChooseWhatShows() {
        // With GDPR consent required, the consent tool button shows and the IBA item is hidden,
        // and sign-in stays visible because the age gate is passed.
        O7SDK.setGdprConsentRequired(true);
        Dialog settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.btnShowConsentTool).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settingsItemIBA).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llGoogleSignIn).getVisibility());
        settings.dismiss();

        // Without the age gate, the newly opened dialog hides both sign-in and the consent tool,
        // even though GDPR consent is still required.
        O7SDK.setAgeGatePassed(false);
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.llGoogleSignIn).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.btnShowConsentTool).getVisibility());
    }

    @Test
    public void signInResultSetsLabelAndSyncs() throws Exception {
        // stubs.account names the account that signs in, and stubs.cloud names the folder where
        // synced state is written, in a file named after that account.
        System.setProperty("stubs.account", "newcomer");
        System.setProperty("stubs.cloud", cloud.getRoot().getPath());
        Dialog settings = openSettings();
        TextView label = (TextView) settings.findViewById(R.id.txbGoogleSignInText);

        // The label keeps showing Sign in until idle processes the posted sign-in result.
        settings.findViewById(R.id.btnGoogleSignIn).performClick();
        assertEquals("Sign in", label.getText().toString());
        idle();
        assertEquals("Signed in", label.getText().toString());
        assertTrue(GameCenterHelper.getRememberedSignInStatus());
        // The cloud file must hold exactly what readUserState returns, which shows that the user
        // state was synced on sign-in.
        assertEquals(O7Vessel.readUserState(), new String(Files.readAllBytes(new File(cloud.getRoot(), "newcomer").toPath())));
    }
}
