/*
 * Keeps process-wide SDK state in statics: the application context from init, two flags set by the
 * host, a saved ad-tracking switch, and the push flag through FunNetworks. Events are serialized
 * as JSON arrays and appended line by line to a private file. Without a prior init or
 * setAdTrackingEnabledStatus call, events are dropped with an error log. The age-gate flag lives
 * only in memory and is false until set.
 */
package com.ixtenix.o7sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.event.EventBus;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The SDK facade the shell talks to: the GDPR and 13+ age-gate flags the host sets, the saved
 * interest-based-ads switch, push subscription and analytics events. init(context) comes first,
 * except for the age gate, which needs no init.
 */
public class O7SDK {

    private static final String TAG = Logger.createTag(O7SDK.class);

    /**
     * Event ids fired on the EventBus, with no payload, when push subscription changes.
     */
    public static final int EVENT_PUSH_SUBSCRIBED = -900;
    public static final int EVENT_PUSH_UNSUBSCRIBED = -901;

    private static final String AD_TRACKING_KEY = "O7SDK.adTrackingEnabled";
    private static final String EVENTS_FILE = "o7sdk_events";

    /**
     * Always the application context, so no activity is held. It is volatile, like the flags, so
     * reads on other threads see the latest value.
     */
    private static volatile Context appContext;
    private static volatile boolean gdprConsentRequired;
    private static volatile boolean ageGatePassed;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setGdprConsentRequired(boolean required) {
        gdprConsentRequired = required;
    }

    public static boolean isGdprConsentRequired() {
        return gdprConsentRequired;
    }

    public static void setAgeGatePassed(boolean passed) {
        ageGatePassed = passed;
    }

    public static boolean isAgeGatePassed() {
        return ageGatePassed;
    }

    /**
     * Enabled until the user turns it off.
     */
    public static boolean getAdTrackingEnabledStatus() {
        Context context = appContext;
        // True when init has not run or nothing is saved, so tracking counts as enabled until it
        // is explicitly turned off.
        return context == null || prefs(context).getBoolean(AD_TRACKING_KEY, true);
    }

    public static void setAdTrackingEnabledStatus(Context context, boolean enabled) {
        // Also records the application context, so this call alone makes later event recording
        // possible.
        appContext = context.getApplicationContext();
        prefs(context).edit().putBoolean(AD_TRACKING_KEY, enabled).apply();
    }

    public static void subscribeToPushNotifications(Context context) {
        // The flag is stored before the event fires, so listeners that read it see the new value.
        FunNetworks.setIsSubscribedToPush(context, true);
        EventBus.getInstance().fireEvent(EVENT_PUSH_SUBSCRIBED, null);
    }

    public static void unsubscribeToPushNotifications(Context context) {
        FunNetworks.setIsSubscribedToPush(context, false);
        EventBus.getInstance().fireEvent(EVENT_PUSH_UNSUBSCRIBED, null);
    }

    /**
     * Appends the event, as one JSON array per line, to the events file that is sent from.
     */
    public static void addAndSendEvent(String groupId, String eventId, String p1, String p2, String p3, String p4,
                                       String p5, String p6, String data, boolean flag) {
        // Produces one line such as ["g","e",...,true], with one element per parameter in order.
        String line = new JSONArray().put(groupId).put(eventId).put(p1).put(p2).put(p3).put(p4).put(p5).put(p6)
                .put(data).put(flag).toString();
        Logger.debug(TAG, "event %s", line);
        Context context = appContext;
        if (context == null) {
            Logger.error(TAG, "event %s dropped: O7SDK is not initialised", line);
            return;
        }
        // MODE_APPEND creates the file if it is absent and adds to its end; the stream is closed
        // on every path.
        try (OutputStream out = context.openFileOutput(EVENTS_FILE, Context.MODE_APPEND)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // e is the last argument, so Logger logs it with its stack trace instead of formatting
            // it.
            Logger.error(TAG, "event %s not recorded", line, e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}
