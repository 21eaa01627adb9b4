/*
 * Stand-in for the ad SDK's entry point, which no registry serves: it keeps what the app sets and
 * talks to no ad network. See README.md.
 */
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public final class ATSDK {
    private static final String TAG = "ATSDK";
    private static String appId = "";
    private static boolean started = false;
    private static int personalizedAdStatus = 1;
    private static boolean networkLogDebug = false;

    private ATSDK() {}

    public static void init(Context context, String id, String appKey) {
        appId = id;
        Log.i(TAG, "init: appId=" + id);
    }

    public static void setPersonalizedAdStatus(int status) {
        personalizedAdStatus = status;
    }

    public static void setNetworkLogDebug(boolean debug) {
        networkLogDebug = debug;
    }

    public static void start() {
        started = true;
        Log.i(TAG, "start: appId=" + appId + ", personalizedAdStatus=" + personalizedAdStatus + ", networkLogDebug=" + networkLogDebug);
    }

    public static void integrationChecking(Context context) {
        Log.i(TAG, "integrationChecking: started=" + started);
    }

    public static boolean isCnSDK() {
        return false;
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }
}
