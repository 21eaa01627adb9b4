/*
 * Bridges web-side calls to a rewarded-video ad SDK and to a report of the app's own storage use.
 * ensureInitialized must succeed before showRewardedAd runs, because the sdkInitialized flag gates
 * it. showRewardedAd keeps one pending call at a time. It loads an ad, shows it once loaded, and
 * settles the call from listener callbacks: a delayed resolve after close, an earlier resolve if a
 * reward or play end follows, and a reject on load or play failure. All of these share the
 * per-request fields that clearPendingState resets. getStorageBreakdown walks the app's
 * directories and APK files with one size cache per report, and adds the system StorageStats
 * totals.
 */
package com.elrenia.app;

import android.app.Activity;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATAdStatusInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Exposes ensureInitialized, getStorageBreakdown and showRewardedAd to the web layer. The ad
 * methods do their SDK work on the UI thread, while the storage report runs synchronously inside
 * the call.
 */
@CapacitorPlugin(name = "AdupRewardedAd")
public class AdupRewardedAdPlugin extends Plugin {
    private static final String TAG = "QBAdup";
    /**
     * Wait after the close callback before resolving, so a reward or play-end callback that
     * arrives after close can still mark the call as rewarded.
     */
    private static final long REWARD_SETTLE_DELAY_MS = 1200L;
    /**
     * Keeps only the largest this many children of each directory snapshot, for example 20 of 35
     * entries.
     */
    private static final int DIRECTORY_CHILDREN_LIMIT = 20;

    /**
     * Posts the scheduled resolve runnables onto the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ATRewardVideoAd rewardVideoAd;
    /**
     * Non-null exactly while a rewarded request is in progress; showRewardedAd rejects new calls
     * while it is set.
     */
    private PluginCall pendingRewardCall;
    /**
     * At most one resolve is queued at a time; scheduleResolvePendingCall replaces it and
     * clearPendingResolveRunnable cancels it.
     */
    private Runnable pendingResolveRunnable;
    /**
     * Reward, play-end, close and shown flags describe only the current request and are reset both
     * when it starts and when it settles.
     */
    private boolean rewardGranted = false;
    private boolean playbackCompleted = false;
    private boolean adClosed = false;
    private boolean adShown = false;
    private boolean sdkInitialized = false;
    /**
     * Credentials of the last successful init; a call with a different appId or appKey runs
     * initialization again.
     */
    private String initializedAppId = "";
    private String initializedAppKey = "";
    private String currentPlacementId = "";
    private long loadStartedAtMs = 0L;
    /**
     * Incremented once per showRewardedAd call and captured by that call's listener as
     * currentRequestSequence.
     */
    private int requestSequence = 0;

    /**
     * Initializes the SDK once per appId/appKey pair and resolves with initialized=true; it
     * rejects when there is no Activity, a credential is missing, or init throws.
     */
    @PluginMethod
    public void ensureInitialized(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Current Activity is unavailable");
            return;
        }

        String appId = call.getString("appId", "");
        String appKey = call.getString("appKey", "");
        if (TextUtils.isEmpty(appId)) {
            call.reject("Adup appId is required");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            call.reject("Adup appKey is required");
            return;
        }

        // Identical credentials after a success resolve at once without touching the SDK again.
        if (sdkInitialized && appId.equals(initializedAppId) && appKey.equals(initializedAppKey)) {
            Log.d(TAG, "ensureInitialized skipped: already initialized, appId=" + appId + ", sdkVersion=" + safeSdkVersion());
            JSObject ret = new JSObject();
            ret.put("initialized", true);
            call.resolve(ret);
            return;
        }

        boolean debug = call.getBoolean("debug", false);
        boolean networkLogDebug = call.getBoolean("networkLogDebug", false);
        boolean integrationCheck = call.getBoolean("integrationCheck", false);
        boolean allowPersonalizedAds = call.getBoolean("allowPersonalizedAds", true);

        // The SDK calls run on the UI thread, and the call is settled from inside that runnable.
        activity.runOnUiThread(() -> {
            try {
                Log.d(TAG, "ensureInitialized start: appId=" + appId
                    + ", appKey=" + maskSecret(appKey)
                    + ", debug=" + debug
                    + ", networkLogDebug=" + networkLogDebug
                    + ", integrationCheck=" + integrationCheck
                    + ", allowPersonalizedAds=" + allowPersonalizedAds);

                ATSDK.init(activity.getApplicationContext(), appId, appKey);
                // 1 = personalized, 2 = non-personalized
                ATSDK.setPersonalizedAdStatus(allowPersonalizedAds ? 1 : 2);
                // The debug option alone also turns on network logging and, below, the integration
                // check.
                ATSDK.setNetworkLogDebug(networkLogDebug || debug);
                ATSDK.start();

                if (integrationCheck || debug) {
                    ATSDK.integrationChecking(activity.getApplicationContext());
                }

                // These are set only after init and start return without throwing, so a failed
                // attempt leaves showRewardedAd blocked.
                sdkInitialized = true;
                initializedAppId = appId;
                initializedAppKey = appKey;

                Log.d(TAG, "ensureInitialized success: sdkVersion=" + safeSdkVersion()
                    + ", isCnSdk=" + ATSDK.isCnSDK());

                JSObject ret = new JSObject();
                ret.put("initialized", true);
                call.resolve(ret);
            } catch (Throwable throwable) {
                Log.e(TAG, "ensureInitialized failed", throwable);
                // Any Throwable is caught, so the JS caller always receives either a resolve or a
                // reject.
                call.reject("Adup initialization failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Returns the JSObject built by collectStorageBreakdown, or rejects with the exception message
     * if building it throws.
     */
    @PluginMethod
    public void getStorageBreakdown(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Application context is unavailable");
            return;
        }

        try {
            JSObject result = collectStorageBreakdown(context);
            call.resolve(result);
        } catch (Throwable throwable) {
            Log.e(TAG, "getStorageBreakdown failed", throwable);
            call.reject("Storage breakdown failed: " + throwable.getMessage());
        }
    }

    /**
     * Loads an ad for placementId and shows it as soon as it is ready. It resolves with
     * completed=true and a rewarded flag once the ad closes, or rejects on load or display
     * failure.
     */
    @PluginMethod
    public void showRewardedAd(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Current Activity is unavailable");
            return;
        }

        if (!sdkInitialized) {
            call.reject("Adup SDK is not initialized");
            return;
        }

        // One request at a time: a second call while one is pending is rejected, and the first one
        // is left alone.
        if (pendingRewardCall != null) {
            Log.w(TAG, "showRewardedAd rejected: another request is pending, placementId=" + currentPlacementId);
            call.reject("Another rewarded ad is already in progress");
            return;
        }

        String placementId = call.getString("placementId", "");
        if (TextUtils.isEmpty(placementId)) {
            call.reject("Adup rewarded placementId is required");
            return;
        }

        final String rewardName = call.getString("rewardName", "reward");
        // Negative amounts are clamped, for example -3 becomes 0, and are echoed back unchanged in
        // the result.
        final int rewardAmount = Math.max(0, call.getInt("rewardAmount", 1));
        final String userId = call.getString("userId", "");
        final String mediaExtra = call.getString("mediaExtra", "");

        // State is claimed synchronously, before the UI-thread hop, so a second call arriving
        // meanwhile already sees pendingRewardCall and is rejected.
        pendingRewardCall = call;
        // Cancels any resolve still queued so it cannot settle this new call.
        clearPendingResolveRunnable();
        rewardGranted = false;
        playbackCompleted = false;
        adClosed = false;
        adShown = false;
        // Cleared before the UI runnable builds a fresh ad, so maybeShowRewardedAd skips until the
        // new instance exists.
        rewardVideoAd = null;
        currentPlacementId = placementId;
        loadStartedAtMs = System.currentTimeMillis();
        // The sequence number tags log lines. Listener callbacks capture it, and those of an
        // earlier request return at once, so a late callback cannot settle this one.
        final int currentRequestSequence = ++requestSequence;

        activity.runOnUiThread(() -> {
            try {
                Log.d(TAG, "showRewardedAd start: request#" + currentRequestSequence
                    + ", placementId=" + placementId
                    + ", rewardName=" + rewardName
                    + ", rewardAmount=" + rewardAmount
                    + ", userId=" + safeValue(userId)
                    + ", mediaExtra=" + safeValue(mediaExtra));

                rewardVideoAd = new ATRewardVideoAd(activity.getApplicationContext(), placementId);

                // The userId and mediaExtra entries are passed only when non-empty; if both are
                // empty, setLocalExtra is not called at all.
                Map<String, Object> localExtra = new HashMap<>();
                if (!TextUtils.isEmpty(userId)) {
                    localExtra.put("userId", userId);
                }
                if (!TextUtils.isEmpty(mediaExtra)) {
                    localExtra.put("mediaExtra", mediaExtra);
                }
                if (!localExtra.isEmpty()) {
                    rewardVideoAd.setLocalExtra(localExtra);
                }

                Log.d(TAG, "showRewardedAd before load: request#" + currentRequestSequence
                    + ", status=" + formatAdStatus(rewardVideoAd.checkAdStatus()));

                rewardVideoAd.setAdListener(new ATRewardVideoListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        Log.d(TAG, "onRewardedVideoAdLoaded: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", status=" + formatAdStatus(rewardVideoAd.checkAdStatus()));
                        // Loading alone does not show; maybeShowRewardedAd still checks isAdReady
                        // and the shown flag.
                        maybeShowRewardedAd(activity, currentRequestSequence);
                    }

                    @Override
                    public void onRewardedVideoAdFailed(AdError errorInfo) {
                        Log.e(TAG, "onRewardedVideoAdFailed: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", placementId=" + placementId
                            + ", status=" + formatAdStatus(rewardVideoAd != null ? rewardVideoAd.checkAdStatus() : null)
                            + ", error=" + formatAdError(errorInfo));
                        // Rejecting also runs clearPendingState, which frees the plugin for the
                        // next showRewardedAd call.
                        rejectPendingCall("Rewarded ad load failed: " + formatAdError(errorInfo));
                    }

                    @Override
                    public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                        Log.d(TAG, "onRewardedVideoAdPlayStart: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", adInfo=" + formatAdInfo(entity));
                    }

                    @Override
                    public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                        // Callbacks from an older request stop here, so they cannot set this
                        // request's flags.
                        if (currentRequestSequence != requestSequence) {
                            return;
                        }
                        playbackCompleted = true;
                        Log.d(TAG, "onRewardedVideoAdPlayEnd: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", playbackCompleted=" + playbackCompleted
                            + ", adInfo=" + formatAdInfo(entity));

                        // If close came first, a later play end settles at once. For example,
                        // close at t queues a resolve for t+1200, a play end at t+300 replaces it,
                        // and the call resolves at about t+300 with rewarded=true.
                        if (adClosed) {
                            scheduleResolvePendingCall(rewardName, rewardAmount, currentRequestSequence, 0L);
                        }
                    }

                    @Override
                    public void onRewardedVideoAdPlayFailed(AdError errorInfo, ATAdInfo entity) {
                        Log.e(TAG, "onRewardedVideoAdPlayFailed: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", adInfo=" + formatAdInfo(entity)
                            + ", error=" + formatAdError(errorInfo));
                        rejectPendingCall("Rewarded ad play failed: " + formatAdError(errorInfo));
                    }

                    @Override
                    public void onRewardedVideoAdClosed(ATAdInfo entity) {
                        if (currentRequestSequence != requestSequence) {
                            return;
                        }
                        adClosed = true;
                        Log.d(TAG, "onRewardedVideoAdClosed: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", rewardGranted=" + rewardGranted
                            + ", playbackCompleted=" + playbackCompleted
                            + ", adInfo=" + formatAdInfo(entity));
                        // Close does not resolve immediately; it leaves REWARD_SETTLE_DELAY_MS for
                        // onReward or play end to arrive and be counted.
                        scheduleResolvePendingCall(rewardName, rewardAmount, currentRequestSequence, REWARD_SETTLE_DELAY_MS);
                    }

                    @Override
                    public void onReward(ATAdInfo entity) {
                        if (currentRequestSequence != requestSequence) {
                            return;
                        }
                        rewardGranted = true;
                        Log.d(TAG, "onReward: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", adInfo=" + formatAdInfo(entity));

                        // Same shortcut as play end: a reward after close replaces the delayed
                        // resolve with an immediate one.
                        if (adClosed) {
                            scheduleResolvePendingCall(rewardName, rewardAmount, currentRequestSequence, 0L);
                        }
                    }

                    @Override
                    public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                        Log.d(TAG, "onRewardedVideoAdPlayClicked: request#" + currentRequestSequence
                            + ", elapsedMs=" + elapsedMs()
                            + ", adInfo=" + formatAdInfo(entity));
                    }
                });

                // Showing starts only from onRewardedVideoAdLoaded, after this asynchronous load.
                rewardVideoAd.load();
            } catch (Throwable throwable) {
                Log.e(TAG, "showRewardedAd failed: request#" + currentRequestSequence, throwable);
                // Exceptions while building or loading the ad reject the pending call and reset
                // state.
                rejectPendingCall("Rewarded ad request failed: " + throwable.getMessage());
            }
        });
    }

    /**
     * Shows the loaded ad once, if the Activity, the ad and the pending call all still exist. The
     * requestSequence parameter hides the field and is used only in log lines.
     */
    private void maybeShowRewardedAd(Activity activity, int requestSequence) {
        if (activity == null || rewardVideoAd == null || pendingRewardCall == null) {
            Log.d(TAG, "maybeShowRewardedAd skipped: request#" + requestSequence
                + ", activityNull=" + (activity == null)
                + ", rewardVideoAdNull=" + (rewardVideoAd == null)
                + ", pendingCallNull=" + (pendingRewardCall == null));
            return;
        }

        // Guards against a second load callback showing the same request twice.
        if (adShown) {
            Log.d(TAG, "maybeShowRewardedAd skipped: request#" + requestSequence + ", ad already shown");
            return;
        }

        ATAdStatusInfo statusInfo = rewardVideoAd.checkAdStatus();
        // Not ready yet: it returns without showing or settling, so the call stays pending until
        // another callback arrives.
        if (!rewardVideoAd.isAdReady()) {
            Log.d(TAG, "maybeShowRewardedAd waiting: request#" + requestSequence
                + ", elapsedMs=" + elapsedMs()
                + ", status=" + formatAdStatus(statusInfo));
            return;
        }

        try {
            Log.d(TAG, "maybeShowRewardedAd showing: request#" + requestSequence
                + ", elapsedMs=" + elapsedMs()
                + ", status=" + formatAdStatus(statusInfo));
            // The flag is set before show(), so it stays true even if show throws; in that case
            // the catch rejects the call anyway.
            adShown = true;
            rewardVideoAd.show(activity);
        } catch (Throwable throwable) {
            Log.e(TAG, "showRewardedAd display failed: request#" + requestSequence, throwable);
            rejectPendingCall("Rewarded ad display failed: " + throwable.getMessage());
        }
    }

    /**
     * Resolves the pending call and resets all per-request state; with no pending call it only
     * resets.
     */
    private void resolvePendingCall(String rewardName, int rewardAmount) {
        if (pendingRewardCall == null) {
            clearPendingState();
            return;
        }

        // Either signal counts as rewarded. For example, a close before any reward or play end
        // gives completed=true and rewarded=false.
        boolean rewarded = rewardGranted || playbackCompleted;

        JSObject ret = new JSObject();
        ret.put("completed", true);
        ret.put("rewarded", rewarded);
        ret.put("rewardName", rewardName);
        ret.put("rewardAmount", rewardAmount);

        pendingRewardCall.resolve(ret);
        clearPendingState();
    }

    /**
     * Queues resolvePendingCall on the main handler after delayMs, replacing any resolve already
     * queued so only the latest schedule runs.
     */
    private void scheduleResolvePendingCall(String rewardName, int rewardAmount, int requestSequence, long delayMs) {
        // Nothing to settle, so it only resets state, which also cancels any stale runnable.
        if (pendingRewardCall == null) {
            clearPendingState();
            return;
        }

        clearPendingResolveRunnable();
        pendingResolveRunnable = () -> {
            Log.d(TAG, "resolvePendingCall scheduled: request#" + requestSequence
                + ", elapsedMs=" + elapsedMs()
                + ", rewardGranted=" + rewardGranted
                + ", playbackCompleted=" + playbackCompleted
                + ", adClosed=" + adClosed);
            // Cleared first, so the clearPendingState run by resolvePendingCall has nothing left
            // to cancel.
            pendingResolveRunnable = null;
            resolvePendingCall(rewardName, rewardAmount);
        };

        // A zero delay is still posted rather than run inline, so the resolve happens after the
        // current listener callback returns.
        if (delayMs <= 0L) {
            mainHandler.post(pendingResolveRunnable);
        } else {
            mainHandler.postDelayed(pendingResolveRunnable, delayMs);
        }
    }

    /**
     * Cancels the queued resolve runnable, if any, so it never fires.
     */
    private void clearPendingResolveRunnable() {
        if (pendingResolveRunnable != null) {
            mainHandler.removeCallbacks(pendingResolveRunnable);
            pendingResolveRunnable = null;
        }
    }

    /**
     * Rejects the pending call with message and resets state; with no pending call it only resets.
     */
    private void rejectPendingCall(String message) {
        if (pendingRewardCall == null) {
            clearPendingState();
            return;
        }

        pendingRewardCall.reject(message);
        clearPendingState();
    }

    /**
     * Returns every per-request field to its idle value; this is the only place where
     * pendingRewardCall is cleared.
     */
    private void clearPendingState() {
        clearPendingResolveRunnable();
        pendingRewardCall = null;
        rewardVideoAd = null;
        rewardGranted = false;
        playbackCompleted = false;
        adClosed = false;
        adShown = false;
        currentPlacementId = "";
        loadStartedAtMs = 0L;
    }

    /**
     * Time since the current load started, or 0 when no request is active because loadStartedAtMs
     * was reset to 0.
     */
    private long elapsedMs() {
        if (loadStartedAtMs <= 0L) {
            return 0L;
        }
        return System.currentTimeMillis() - loadStartedAtMs;
    }

    /**
     * Prefers the SDK's full error text and falls back to toString; a null error yields "unknown".
     */
    private String formatAdError(AdError errorInfo) {
        if (errorInfo == null) {
            return "unknown";
        }
        String fullErrorInfo = errorInfo.getFullErrorInfo();
        if (!TextUtils.isEmpty(fullErrorInfo)) {
            return fullErrorInfo;
        }
        return errorInfo.toString();
    }

    /**
     * One-line log form of the ad status, including the top ad's details through formatAdInfo.
     */
    private String formatAdStatus(ATAdStatusInfo statusInfo) {
        if (statusInfo == null) {
            return "null";
        }
        return "{loading=" + statusInfo.isLoading()
            + ", ready=" + statusInfo.isReady()
            + ", topAd=" + formatAdInfo(statusInfo.getATTopAdInfo())
            + "}";
    }

    /**
     * One-line log form of the ad details; empty string fields are shown as "-".
     */
    private String formatAdInfo(ATAdInfo entity) {
        if (entity == null) {
            return "null";
        }
        return "{networkName=" + safeValue(entity.getNetworkName())
            + ", networkFirmId=" + entity.getNetworkFirmId()
            + ", adSourceId=" + safeValue(entity.getAdsourceId())
            + ", placementId=" + safeValue(entity.getPlacementId())
            + ", networkPlacementId=" + safeValue(entity.getNetworkPlacementId())
            + ", format=" + safeValue(entity.getFormat())
            + ", ecpm=" + entity.getEcpm()
            + ", requestId=" + safeValue(entity.getRequestId())
            + ", waterfallId=" + safeValue(entity.getWaterfallId())
            + "}";
    }

    /**
     * Any Throwable from the version query becomes "unknown", so logging the version never fails
     * the call.
     */
    private String safeSdkVersion() {
        try {
            return ATSDK.getSDKVersionName();
        } catch (Throwable throwable) {
            return "unknown";
        }
    }

    /**
     * Maps null or empty strings to "-" for log and error output.
     */
    private String safeValue(String value) {
        return TextUtils.isEmpty(value) ? "-" : value;
    }

    /**
     * Masks a secret for logs. Values of 8 characters or fewer become "****", and longer ones keep
     * 4 characters at each end, for example "abcdefghijkl" becomes "abcd****ijkl".
     */
    private String maskSecret(String value) {
        if (TextUtils.isEmpty(value)) {
            return "-";
        }
        if (value.length() <= 8) {
            return "****";
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }

    /**
     * Builds the report: package name, timestamp, system stats, directory snapshots and
     * APK/native-library artifacts, in that order.
     */
    private JSObject collectStorageBreakdown(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        File dataDir = context.getDataDir();
        // A single size cache shared by every snapshot in this report. Measuring dataDir first
        // caches all of its descendants, so later entries such as filesDir or cacheDir are cache
        // hits. Because those directories sit inside dataDir, their byte counts overlap, and
        // summing the entries double-counts.
        Map<String, Long> measuredPaths = new HashMap<>();

        JSObject result = new JSObject();
        result.put("packageName", context.getPackageName());
        result.put("generatedAtMs", System.currentTimeMillis());
        result.put("systemStats", collectSystemStats(context, dataDir));

        JSObject directories = new JSObject();
        directories.put("dataDir", buildDirectorySnapshot("dataDir", dataDir, measuredPaths));
        directories.put("filesDir", buildDirectorySnapshot("filesDir", context.getFilesDir(), measuredPaths));
        directories.put("noBackupDir", buildDirectorySnapshot("noBackupDir", context.getNoBackupFilesDir(), measuredPaths));
        directories.put("cacheDir", buildDirectorySnapshot("cacheDir", context.getCacheDir(), measuredPaths));
        directories.put("codeCacheDir", buildDirectorySnapshot("codeCacheDir", context.getCodeCacheDir(), measuredPaths));
        // The probe name is used only to find the parent, which is the databases directory.
        directories.put("databasesDir", buildDirectorySnapshot("databasesDir", context.getDatabasePath("qb_storage_probe").getParentFile(), measuredPaths));
        directories.put("sharedPrefsDir", buildDirectorySnapshot("sharedPrefsDir", new File(dataDir, "shared_prefs"), measuredPaths));
        directories.put("webViewDir", buildDirectorySnapshot("webViewDir", new File(dataDir, "app_webview"), measuredPaths));
        // Array entries that are null or repeat an earlier path are skipped.
        directories.put("externalCacheDirs", buildDirectorySnapshotArray("externalCacheDir", context.getExternalCacheDirs(), measuredPaths));
        directories.put("externalFilesDirs", buildDirectorySnapshotArray("externalFilesDir", context.getExternalFilesDirs(null), measuredPaths));
        result.put("directories", directories);

        JSObject artifacts = new JSObject();
        // Base APK first, then any split APKs, each measured as a single file.
        artifacts.put("apkPaths", buildFileArray("apkPath", collectApkFiles(applicationInfo), measuredPaths));
        artifacts.put("nativeLibraryDir", buildDirectorySnapshot("nativeLibraryDir", asFile(applicationInfo.nativeLibraryDir), measuredPaths));
        result.put("artifacts", artifacts);

        return result;
    }

    /**
     * Queries the package's app, data and cache byte totals from StorageStatsManager on the volume
     * that holds pathForUuid.
     */
    private JSObject collectSystemStats(Context context, File pathForUuid) {
        JSObject result = new JSObject();
        // Defaults are written first, so the result has the same keys whether the query succeeds,
        // is unsupported, or fails.
        result.put("available", false);
        result.put("appBytes", 0L);
        result.put("dataBytes", 0L);
        result.put("cacheBytes", 0L);

        // StorageStatsManager only exists from API 26 (O), so older devices get the defaults plus
        // an error message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result.put("error", "StorageStatsManager requires API 26+");
            return result;
        }

        try {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            if (storageStatsManager == null) {
                result.put("error", "StorageStatsManager unavailable");
                return result;
            }

            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            // The default storage UUID is used when the StorageManager or the path is unavailable.
            UUID uuid = StorageManager.UUID_DEFAULT;
            if (storageManager != null && pathForUuid != null) {
                uuid = storageManager.getUuidForPath(pathForUuid);
            }

            StorageStats stats = storageStatsManager.queryStatsForPackage(
                uuid,
                context.getPackageName(),
                android.os.Process.myUserHandle()
            );

            // Reached only after queryStatsForPackage returns; a throw from getUuidForPath or the
            // query leaves available=false.
            result.put("available", true);
            result.put("uuid", uuid.toString());
            result.put("appBytes", stats.getAppBytes());
            result.put("dataBytes", stats.getDataBytes());
            result.put("cacheBytes", stats.getCacheBytes());
        } catch (Throwable throwable) {
            // The error text is the exception's simple class name plus its message, or "-" when
            // there is no message.
            result.put("error", throwable.getClass().getSimpleName() + ": " + safeValue(throwable.getMessage()));
        }
        return result;
    }

    /**
     * Path stats for dir plus its largest direct children.
     */
    private JSObject buildDirectorySnapshot(String label, File dir, Map<String, Long> measuredPaths) {
        JSObject item = buildPathStats(label, dir, measuredPaths);
        item.put("children", buildChildrenArray(dir, measuredPaths));
        return item;
    }

    /**
     * Snapshots each non-null, distinct directory. Labels keep the original array index, so a
     * skipped entry leaves a gap, for example "externalCacheDir#0" and then "externalCacheDir#2".
     */
    private JSArray buildDirectorySnapshotArray(String label, File[] dirs, Map<String, Long> measuredPaths) {
        JSArray result = new JSArray();
        if (dirs == null) {
            return result;
        }

        Set<String> seenPaths = new HashSet<>();
        for (int index = 0; index < dirs.length; index++) {
            File dir = dirs[index];
            if (dir == null) {
                continue;
            }
            String absolutePath = dir.getAbsolutePath();
            // HashSet.add returns false for a path already seen, which drops the duplicate.
            if (!seenPaths.add(absolutePath)) {
                continue;
            }
            result.put(buildDirectorySnapshot(label + "#" + index, dir, measuredPaths));
        }
        return result;
    }

    /**
     * Path stats for each file in list order, labelled label#0, label#1 and so on.
     */
    private JSArray buildFileArray(String label, List<File> files, Map<String, Long> measuredPaths) {
        JSArray result = new JSArray();
        for (int index = 0; index < files.size(); index++) {
            result.put(buildPathStats(label + "#" + index, files.get(index), measuredPaths));
        }
        return result;
    }

    /**
     * Describes one path. A null path gives an empty name and path, and a missing path reports
     * exists=false, isDirectory=false and bytes=0.
     */
    private JSObject buildPathStats(String label, File path, Map<String, Long> measuredPaths) {
        JSObject item = new JSObject();
        boolean exists = path != null && path.exists();
        item.put("label", label);
        item.put("name", path == null ? "" : path.getName());
        item.put("path", path == null ? "" : path.getAbsolutePath());
        item.put("exists", exists);
        item.put("isDirectory", exists && path.isDirectory());
        item.put("bytes", exists ? measurePath(path, measuredPaths) : 0L);
        return item;
    }

    /**
     * Lists up to DIRECTORY_CHILDREN_LIMIT direct children of dir, largest first. A missing path,
     * a non-directory, or an unreadable or empty listing gives an empty array.
     */
    private JSArray buildChildrenArray(File dir, Map<String, Long> measuredPaths) {
        JSArray result = new JSArray();
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return result;
        }

        // listFiles returns null when the directory cannot be read, which is handled like an empty
        // directory.
        File[] children = dir.listFiles();
        if (children == null || children.length == 0) {
            return result;
        }

        List<File> sortedChildren = new ArrayList<>();
        Collections.addAll(sortedChildren, children);
        // The comparator calls measurePath for every comparison, but only the first call per child
        // walks the disk; later calls hit the cache. Equal sizes keep listing order because
        // List.sort is stable.
        sortedChildren.sort(Comparator.comparingLong((File child) -> measurePath(child, measuredPaths)).reversed());

        // Takes the first 20 after sorting. For example, 35 children give the 20 largest, and 3
        // children give all 3.
        int count = Math.min(DIRECTORY_CHILDREN_LIMIT, sortedChildren.size());
        for (int index = 0; index < count; index++) {
            File child = sortedChildren.get(index);
            JSObject childItem = new JSObject();
            childItem.put("name", child.getName());
            childItem.put("path", child.getAbsolutePath());
            childItem.put("exists", child.exists());
            childItem.put("isDirectory", child.isDirectory());
            childItem.put("bytes", measurePath(child, measuredPaths));
            result.put(childItem);
        }
        return result;
    }

    /**
     * Size in bytes: a file's length, or the recursive sum over a directory's contents. Missing
     * paths count as 0, and an unlistable directory counts as 0 bytes.
     */
    private long measurePath(File path, Map<String, Long> measuredPaths) {
        if (path == null || !path.exists()) {
            return 0L;
        }

        String absolutePath = path.getAbsolutePath();
        // Results are cached by absolute path. For example, a directory holding a 100-byte file
        // and a subdirectory with a 50-byte file stores 50 for the subdirectory and 150 for the
        // directory, and both are reused later.
        Long cached = measuredPaths.get(absolutePath);
        if (cached != null) {
            return cached;
        }

        long total;
        if (path.isFile()) {
            total = path.length();
        } else {
            total = 0L;
            File[] children = path.listFiles();
            if (children != null) {
                for (File child : children) {
                    total += measurePath(child, measuredPaths);
                }
            }
        }

        // Every measured path, including each nested file, is stored, so later snapshots of any
        // descendant skip the walk.
        measuredPaths.put(absolutePath, total);
        return total;
    }

    /**
     * Existing APK paths: sourceDir first, then each split, without duplicates.
     */
    private List<File> collectApkFiles(ApplicationInfo applicationInfo) {
        List<File> files = new ArrayList<>();
        Set<String> absolutePaths = new HashSet<>();

        addExistingFile(files, absolutePaths, asFile(applicationInfo.sourceDir));
        if (applicationInfo.splitSourceDirs != null) {
            for (String splitPath : applicationInfo.splitSourceDirs) {
                addExistingFile(files, absolutePaths, asFile(splitPath));
            }
        }
        return files;
    }

    /**
     * Appends file only if it is non-null, exists, and its absolute path was not already added.
     */
    private void addExistingFile(List<File> files, Set<String> absolutePaths, File file) {
        if (file == null || !file.exists()) {
            return;
        }

        String absolutePath = file.getAbsolutePath();
        if (!absolutePaths.add(absolutePath)) {
            return;
        }

        files.add(file);
    }

    /**
     * Null for a null or empty path, so callers can pass optional ApplicationInfo fields straight
     * through.
     */
    private File asFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return new File(path);
    }
}
