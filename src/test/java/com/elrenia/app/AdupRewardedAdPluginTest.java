/*
 * Exercises the AdupRewardedAd plugin through the bridge as the page calls it, on an app freshly
 * launched before each test. Each call posts a message and then idles the main looper until the
 * reply with the same callbackId appears, so a reply's delay is measured on Robolectric's looper
 * clock, which the wait advances in 50 ms steps. The tests cover the credential checks and
 * repeated initialisation, the settled reward result, and the guards against an uninitialised SDK,
 * a missing placement and overlapping ads. They also check the storage report built over the app's
 * files directory.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

public class AdupRewardedAdPluginTest extends AppTestBase {
    private static final String AD = "AdupRewardedAd";
    /**
     * Both fields are present here; the tests drop one at a time to reach each required-field
     * message.
     */
    private static final String CREDENTIALS = "{\"appId\":\"app-1\",\"appKey\":\"key-123456789\"}";

    @Before
    public void startApp() {
        start();
    }

    @Test
    public void ensureInitializedInitialisesOnceForTheSameCredentials() throws Exception {
        assertTrue(data(call(AD, "ensureInitialized", CREDENTIALS)).getBoolean("initialized"));
        assertTrue(data(call(AD, "ensureInitialized", CREDENTIALS)).getBoolean("initialized"));
        // Only the second call logs a skip under QBAdup, so identical credentials initialise once
        // yet both calls still resolve with initialized true.
        assertEquals(1, ShadowLog.getLogsForTag("QBAdup").stream().filter(item -> item.msg.startsWith("ensureInitialized skipped")).count());

        assertEquals("Adup appId is required", error(call(AD, "ensureInitialized", "{\"appKey\":\"key-123456789\"}")));
        assertEquals("Adup appKey is required", error(call(AD, "ensureInitialized", "{\"appId\":\"app-1\"}")));
    }

    @Test
    public void showRewardedAdResolvesTheRewardOnceTheSettleDelayHasPassed() throws Exception {
        data(call(AD, "ensureInitialized", CREDENTIALS));
        long before = SystemClock.uptimeMillis();
        JSONObject result = data(call(AD, "showRewardedAd",
            "{\"placementId\":\"p-1\",\"rewardName\":\"gold\",\"rewardAmount\":5,\"userId\":\"u-1\",\"mediaExtra\":\"m\"}"));
        // uptimeMillis is the looper clock that the reply wait advances 50 ms at a time, so at
        // least 1200 ms of it must pass before the reward is posted.
        assertTrue(SystemClock.uptimeMillis() - before >= 1200L);
        assertTrue(result.getBoolean("completed"));
        assertTrue(result.getBoolean("rewarded"));
        assertEquals("gold", result.getString("rewardName"));
        assertEquals(5, result.getInt("rewardAmount"));
    }

    @Test
    public void showRewardedAdIsRejectedUninitialisedWithoutPlacementAndWhileAnotherIsInProgress() throws Exception {
        assertEquals("Adup SDK is not initialized", error(call(AD, "showRewardedAd", "{\"placementId\":\"p-1\"}")));
        data(call(AD, "ensureInitialized", CREDENTIALS));
        assertEquals("Adup rewarded placementId is required", error(call(AD, "showRewardedAd", "{}")));

        // Posted without waiting, so this ad is still running when the next call arrives; its
        // negative amount comes back as 0 and its missing name as "reward".
        String first = message(AD, "showRewardedAd", "{\"placementId\":\"p-1\",\"rewardAmount\":-3}", null);
        AppLauncher.post(activity, first);
        assertEquals("Another rewarded ad is already in progress", error(call(AD, "showRewardedAd", "{\"placementId\":\"p-2\"}")));
        JSONObject firstResult = data(AppLauncher.awaitReply(activity, new JSONObject(first).getString("callbackId"), null));
        assertEquals("reward", firstResult.getString("rewardName"));
        assertEquals(0, firstResult.getInt("rewardAmount"));
        // Once settled, the next ad is accepted.
        assertTrue(data(call(AD, "showRewardedAd", "{\"placementId\":\"p-2\"}")).getBoolean("completed"));
    }

    @Test
    public void storageBreakdownListsSavedFilesLargestFirstUpToTwenty() throws Exception {
        data(call("QBSaveStorage", "setItem", "{\"key\":\"zhanguo_save_slot_0\",\"value\":\"" + "x".repeat(1000) + "\"}"));
        for (int index = 1; index <= 25; index++) {
            Files.write(new File(activity.getFilesDir(), "file-" + index).toPath(), new byte[index]);
        }

        JSONObject report = data(call(AD, "getStorageBreakdown", "{}"));
        assertEquals("com.elrenia.app", report.getString("packageName"));
        JSONObject filesDir = report.getJSONObject("directories").getJSONObject("filesDir");
        // The 1000-character ASCII save is 1000 bytes under save/, and the files of 1 to 25 bytes
        // add 325, so the total is 1325.
        assertEquals(1000 + 325, filesDir.getLong("bytes"));
        JSONArray children = filesDir.getJSONArray("children");
        // Twenty entries: the save directory at 1000 bytes first, then 19 files from file-25 down
        // to file-7, so file-6 to file-1 are dropped.
        assertEquals(20, children.length());
        assertEquals("save", children.getJSONObject(0).getString("name"));
        assertEquals(1000, children.getJSONObject(0).getLong("bytes"));
        assertEquals("file-25", children.getJSONObject(1).getString("name"));
        assertEquals("file-7", children.getJSONObject(19).getString("name"));
        // dataDir contains filesDir, so it is at least as large as the 1325 bytes above.
        assertTrue(report.getJSONObject("directories").getJSONObject("dataDir").getLong("bytes") >= 1325);
        // Robolectric keeps no storage stats: the report says so and goes on.
        JSONObject systemStats = report.getJSONObject("systemStats");
        assertFalse(systemStats.getBoolean("available"));
        assertTrue(systemStats.has("error"));
    }
}
