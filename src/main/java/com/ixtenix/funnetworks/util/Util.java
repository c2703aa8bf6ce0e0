/*
 * Static helpers: a shared, lenient Jackson mapper, reading and mapping text from the app's
 * private files, filtering a grid's app list down to installed packages, network checks and a
 * per-installation id.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Shared helpers: JSON mapping, the data stored in the app's files, and network state.
 */
public class Util {

    /**
     * Unknown properties are ignored, so JSON with extra keys still maps. The one configured
     * mapper is shared by all calls.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Malformed JSON or a type mismatch throws IOException to the caller.
     */
    public static <T> T JSONStringToObj(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /**
     * Maps the JSON stored under name; null when nothing is stored.
     */
    public static <T> T JSONToObj(Context context, String name, Class<T> type) throws IOException {
        String json;
        // Any read failure, including a missing file, yields null; only a mapping failure throws.
        try {
            json = retrieveData(context, name);
        } catch (IOException e) {
            return null;
        }
        return JSONStringToObj(json, type);
    }

    /**
     * The text stored under name in the app's files.
     */
    public static String retrieveData(Context context, String name) throws IOException {
        // openFileInput throws FileNotFoundException when nothing is stored, and
        // try-with-resources closes the stream on every path.
        try (InputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded only after all bytes are gathered, so a multi-byte character split across
            // two reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }

    /**
     * The apps that the grid lists under "ias" and that are installed, as "a,b,c"; null when
     * there are none.
     */
    public static String getIas(Context context, String gridData) {
        if (gridData == null) {
            return null;
        }
        JSONArray apps;
        try {
            // Invalid JSON, a missing "ias" key or a non-array value all give null. Example: ias
            // ["p","q","r"] with p and r installed gives "p,r".
            apps = new JSONObject(gridData).optJSONArray("ias");
        } catch (JSONException e) {
            return null;
        }
        if (apps == null) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        StringBuilder installed = new StringBuilder();
        for (int i = 0; i < apps.length(); i++) {
            String app = apps.optString(i);
            try {
                // Throws for a package that is not installed, which skips that package.
                pm.getPackageInfo(app, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (installed.length() > 0) {
                installed.append(',');
            }
            installed.append(app);
        }
        // Returns null, never an empty string, when no listed app is installed.
        return installed.length() > 0 ? installed.toString() : null;
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // False on a null context, when there is no active network, or when the connected network
        // is not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null service and a missing active network both read as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * An id made once for this installation and kept in the app's "prefs".
     */
    public static synchronized String getUniqueUserID(Context context) {
        // synchronized, so two first calls cannot each create and store a different id. apply
        // saves in the background, but later reads in this process see the new id.
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String id = prefs.getString("Util.uniqueUserID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("Util.uniqueUserID", id).apply();
        }
        return id;
    }
}
