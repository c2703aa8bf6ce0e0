/*
 * Tests the rewarded-clip providers for InMobi, IQzone and MoPub through the shared ClipProvider
 * steps of setup, loadClip and showClip. setUp sets a static reward amount of 5 and a static
 * listener that adds each payout to paid. A creative file named by id makes a load fill, and a
 * creative containing skip is expected to pay 0. tearDown clears the statics and ids so they don't
 * carry into the next test.
 */
package com.ixtenix.talkingfriends.clips;

import static com.ixtenix.talkingfriends.ad.FakeHost.await;
import static com.ixtenix.talkingfriends.ad.FakeHost.offUi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.FakeHost;
import com.ixtenix.talkingfriends.ad.MopubManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipsTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    /**
     * Synchronized because the reward listener may be called from a thread other than the test
     * thread.
     */
    private final List<Integer> paid = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        FakeHost.create(); // its AdManager makes it the callback the clips read
        ClipProvider.rewardAmount = 5;
        ClipProvider.setRewardListener((clip, amount) -> paid.add(amount));
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.ads");
        ClipProvider.rewardAmount = 0;
        ClipProvider.setRewardListener(null);
        O7SDK.setAgeGatePassed(false);
        AdParams.InMobi.rewardedPlacement = AdParams.InMobi.rewardedPlacement13Plus = null;
        AdParams.IQzone.rewardedVideoID = null;
        AdParams.MoPub.rewardedVideoID = AdParams.MoPub.twitterRewardedVideoUnitID = null;
    }

    private void creative(String id, String text) throws Exception {
        Files.writeString(new File(ads.getRoot(), id).toPath(), text);
    }

    /**
     * setup → load → show pays what the clip earned once, then the next clip is preloaded. loadClip
     * and showClip block, so they run off the UI thread, as the host runs them.
     */
    private void play(ClipProvider<?> clip, int expected) throws Exception {
        clip.setup();
        assertTrue(offUi(clip::loadClip));
        assertTrue(offUi(clip::showClip));
        // Both conditions are awaited because the payout and the next preload complete
        // independently.
        await(() -> !paid.isEmpty() && clip.hasClip);
        // The skip case still calls the listener, with 0, so paid must equal [0] rather than stay
        // empty; a clip that paid twice would give two entries.
        assertEquals(Arrays.asList(expected), paid);
    }

    @Test
    public void inmobiClipPaysTheReward() throws Exception {
        AdParams.InMobi.rewardedPlacement = 21L;
        creative("21", "rewarded video");
        // false selects the regular placement; true selects the 13+ one, as the last test shows.
        play(new InmobiClips(false), 5);
    }

    @Test
    public void iqzoneClipPaysTheReward() throws Exception {
        AdParams.IQzone.rewardedVideoID = "iq-rv";
        creative("iq-rv", "rewarded video");
        play(new IqzoneClips(), 5);
    }

    @Test
    public void mopubClipPaysTheReward() throws Exception {
        AdParams.MoPub.rewardedVideoID = "mopub-rv";
        creative("mopub-rv", "rewarded video");
        play(new MopubClips(MopubManager.MOPUB), 5);
    }

    @Test
    public void skippedIqzoneVideoPaysNothing() throws Exception {
        AdParams.IQzone.rewardedVideoID = "iq-skip";
        // With skip in the creative, the video ends skipped and the expected payout is 0.
        creative("iq-skip", "rewarded video, skip");
        play(new IqzoneClips(), 0);
    }

    @Test
    public void ageGateNoFillAndShowWithoutClip() throws Exception {
        AdParams.InMobi.rewardedPlacement13Plus = 13L;
        AdParams.MoPub.twitterRewardedVideoUnitID = "tw-rv";
        // Both 13+ variants must refuse setup while the age gate is not passed; fail runs only if
        // setup returns.
        for (ClipProvider<?> clip : Arrays.asList(new InmobiClips(true), new MopubClips(MopubManager.MOPUB_13PLUS))) {
            try {
                clip.setup();
                fail("13+ clip set up without the age gate");
            } catch (AgeGateNotPassedException expected) {
            }
        }

        // No creative is written for unfilled, so loadClip returns false; showClip then has
        // nothing to show and nothing is paid.
        AdParams.MoPub.rewardedVideoID = "unfilled";
        MopubClips clip = new MopubClips(MopubManager.MOPUB);
        clip.setup();
        assertFalse(offUi(clip::loadClip));
        assertFalse(offUi(clip::showClip));
        assertTrue(paid.isEmpty());
    }
}
