/*
 * Robolectric tests of the dialog that offers to restore a saved game or start a new one. Each
 * test starts from an initialized O7Vessel, a set-up activity and the committed local state LOCAL.
 * The first test goes through stub sign-in, a main-looper idle and syncUserState, while the second
 * opens the dialog directly with a given state. Both read the dialog back through
 * ShadowDialog.getLatestDialog, and tearDown dismisses it and clears the stub properties so
 * nothing leaks into the next test.
 */
package com.ixtenix.vessel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.R;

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
public class SplashForceRestoreDialogExtensionTest {

    /**
     * Local state holding one zone, arctic, and balances of 120 coins and 3 keys under "b"; the
     * first test expects exactly these numbers on the dialog.
     */
    private static final String LOCAL = "{\"rD\":[{\"id\":\"arctic\"}],\"cVs\":{\"coins\":{\"b\":120},\"keys\":{\"b\":3}}}";

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    private ActivityController<Activity> controller;

    @Before
    public void setUp() {
        O7Vessel.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(Activity.class).setup();
        O7Vessel.commitUserState(LOCAL);
    }

    @After
    public void tearDown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        controller.destroy();
        // Without these properties the stubs see no device account and an unreachable cloud, so
        // later tests start signed out.
        System.clearProperty("stubs.account");
        System.clearProperty("stubs.cloud");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int icon(Dialog dialog, int id) {
        // Compares the resource id that Robolectric recorded the drawable was created from, not
        // the image itself.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void syncShowsSavedAndLocalStatesAndNewGameAsksToConfirm() throws Exception {
        System.setProperty("stubs.account", "player");
        System.setProperty("stubs.cloud", cloud.getRoot().getPath());
        // The save file is named after the account, which is how CloudSave finds it.
        Files.write(new File(cloud.getRoot(), "player").toPath(),
                "{\"rD\":[{\"id\":\"desert\"},{\"id\":\"jungle\"}]}".getBytes("UTF-8"));
        GameCenterHelper.signIn();
        // AccountClient posts its result to the main looper; idling runs it so sign-in has
        // finished before the sync.
        shadowOf(Looper.getMainLooper()).idle();

        O7Vessel.syncUserState();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RestoreStateDialog);
        // The saved state lists desert then jungle, and the dialog is expected to show jungle, the
        // last entry.
        assertEquals(R.drawable.jungle, icon(dialog, R.id.ivRestoreZoneIcon));
        assertEquals("Jungle", text(dialog, R.id.txbRestoreZoneTitle));
        assertEquals(R.drawable.arctic, icon(dialog, R.id.ivNewGameIcon));
        assertEquals("Arctic", text(dialog, R.id.txbNewGameTitle));
        assertEquals("120", text(dialog, R.id.txbRestoreCurrency1_mock));
        assertEquals("3", text(dialog, R.id.txbRestoreCurrency2_mock));

        // New game first swaps in the confirm panel, and Back swaps the rows back.
        dialog.findViewById(R.id.btnNewGame).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llNewGameConfirm).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.savedGameFoundLayout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.llNewGame).getVisibility());
        dialog.findViewById(R.id.btnNewGameBack).performClick();
        assertEquals(View.GONE, dialog.findViewById(R.id.llNewGameConfirm).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.llNewGame).getVisibility());
    }

    @Test
    public void savedStateWithoutRdFillsNothing() {
        O7Vessel.showRestoreStateDialog("{\"cVs\":{\"coins\":{\"b\":5}}}");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both titles fall back to Unknown zone and the first currency reads 0, even though setUp
        // committed arctic with 120 coins and this state carries 5.
        assertEquals("Unknown zone", text(dialog, R.id.txbRestoreZoneTitle));
        assertEquals("Unknown zone", text(dialog, R.id.txbNewGameTitle));
        assertEquals("0", text(dialog, R.id.txbRestoreCurrency1_mock));
    }
}
