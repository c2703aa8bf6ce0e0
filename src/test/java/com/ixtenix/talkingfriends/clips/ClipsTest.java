package com.ixtenix.talkingfriends.clips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.ixtenix.o7sdk.O7SDK;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.AdParams;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.ad.MopubManager;
import com.ixtenix.talkingfriends.exceptions.AgeGateNotPassedException;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ClipsTest {
    @Rule
    public TemporaryFolder ads = new TemporaryFolder();

    private final List<Integer> paid = Collections.synchronizedList(new ArrayList<>());
    private Activity activity;
    private AdManager adManager;

    @Before
    public void setUp() {
        System.setProperty("stubs.ads", ads.getRoot().getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseAdManager.AdManagerCallback host = (BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BaseAdManager.AdManagerCallback.class},
                (proxy, m, args) -> m.getName().equals("getActivity") ? activity
                        : m.getName().equals("getAdManager") ? adManager
                        : m.getReturnType() == boolean.class ? false : null);
        adManager = new AdManager(host, new FrameLayout(activity));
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
        Files.write(new File(ads.getRoot(), id).toPath(), text.getBytes());
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** loadClip and showClip block, so they run on a worker thread, as the host runs them. */
    private boolean onWorker(Callable<Boolean> call) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get(1, TimeUnit.SECONDS);
    }

    /** setup → load → show pays what the clip earned once, then the next clip is preloaded. */
    private void play(ClipProvider<?> clip, int expected) throws Exception {
        clip.setup();
        assertTrue(onWorker(clip::loadClip));
        assertTrue(onWorker(clip::showClip));
        waitFor(() -> !paid.isEmpty() && clip.hasClip);
        assertEquals(Arrays.asList(expected), paid);
    }

    @Test
    public void inmobiClipPaysTheReward() throws Exception {
        AdParams.InMobi.rewardedPlacement = 21L;
        creative("21", "rewarded video");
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
        creative("iq-skip", "rewarded video, skip");
        play(new IqzoneClips(), 0);
    }

    @Test
    public void ageGateNoFillAndShowWithoutClip() throws Exception {
        AdParams.InMobi.rewardedPlacement13Plus = 13L;
        AdParams.MoPub.twitterRewardedVideoUnitID = "tw-rv";
        for (ClipProvider<?> clip : Arrays.asList(new InmobiClips(true), new MopubClips(MopubManager.MOPUB_13PLUS))) {
            try {
                clip.setup();
                fail("13+ clip set up without the age gate");
            } catch (AgeGateNotPassedException expected) {
            }
        }

        AdParams.MoPub.rewardedVideoID = "unfilled";
        MopubClips clip = new MopubClips(MopubManager.MOPUB);
        clip.setup();
        assertFalse(onWorker(clip::loadClip));
        assertFalse(onWorker(clip::showClip));
        assertTrue(paid.isEmpty());
    }
}
