/*
 * Checks that constructing an AdManager loads the advertising id in the background from stubs. The
 * "stubs.adid" and "stubs.lat" properties supply the id and the limited-ad-tracking flag. Tests
 * poll because the load is asynchronous, and tearDown clears both properties and the static adInfo
 * field by reflection so later tests start with no id.
 */
package com.ixtenix.funnetworks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ixtenix.ads.O7Ads;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdUtilsTest {

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stubs.adid");
        System.clearProperty("stubs.lat");
        // The loaded id is static; later tests start with none.
        Field adInfo = AdvertisingIdUtils.class.getDeclaredField("adInfo");
        adInfo.setAccessible(true);
        adInfo.set(null, null);
    }

    /**
     * Polls every 5 ms for up to 10 s.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    private static void buildAdManager(Activity activity) {
        // The callback answers only getActivity; boolean queries get false and everything else
        // null.
        new AdManager((BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(AdManager.class.getClassLoader(),
                new Class<?>[] {BaseAdManager.AdManagerCallback.class},
                (proxy, m, args) -> m.getName().equals("getActivity") ? activity
                        : m.getReturnType() == boolean.class ? false : null), new FrameLayout(activity));
    }

    @Test
    public void theAdManagerLoadsTheIdWhichLimitedAdTrackingHides() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.setProperty("stubs.adid", "id-1");
        buildAdManager(activity);
        // With an id and tracking not limited, the ad info can be used.
        await(() -> "id-1".equals(AdvertisingIdUtils.getAdvertisingId()));
        assertTrue(O7Ads.getO7AdInfo().canUse);

        System.setProperty("stubs.adid", "id-2");
        System.setProperty("stubs.lat", "true");
        buildAdManager(activity);
        // Waits on the raw info because, with tracking limited, getAdvertisingId returns "" even
        // once id-2 has loaded.
        await(() -> "id-2".equals(AdvertisingIdUtils.getAdvertisingIdInfo().getId()));
        assertEquals("", AdvertisingIdUtils.getAdvertisingId());
        assertFalse(O7Ads.getO7AdInfo().canUse);
        assertTrue(AdManager.getAdInfo(activity).isLAT);

        // Without Play services the previous id stays.
        System.clearProperty("stubs.adid");
        // With no stub id, the update logs under TAG and leaves the stored info alone.
        AdvertisingIdUtils.updateAdvertisingId(activity);
        // The log entry is the only sign that this update has finished.
        await(() -> !ShadowLog.getLogsForTag(AdvertisingIdUtils.TAG).isEmpty());
        assertEquals("id-2", AdvertisingIdUtils.getAdvertisingIdInfo().getId());
    }
}
