/*
 * Checks the QBSaveStorage plugin through the bridge: the app version, reading, writing and
 * removing save items as JSON files under the app's files directory, and which stored keys count
 * toward hasAnySaveData. The key rule is also checked by calling the static isAllowedKey directly,
 * without the bridge.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class QBSaveStoragePluginTest extends AppTestBase {
    private static final String STORAGE = "QBSaveStorage";

    @Before
    public void startApp() {
        start();
    }

    @Test
    public void appVersionIsTheInstalledVersionName() throws Exception {
        // The version name installed for the app package.
        assertEquals("1.5", data(call(STORAGE, "getAppVersion", "{}")).getString("version"));
    }

    @Test
    public void itemsAreJsonFilesUnderFilesSave() throws Exception {
        // An absent item resolves with a JSON null value, not with a rejection.
        assertTrue(data(call(STORAGE, "getItem", "{\"key\":\"zhanguo_save_slot_1\"}")).isNull("value"));
        data(call(STORAGE, "setItem", "{\"key\":\"zhanguo_save_slot_1\",\"value\":\"{\\\"城\\\":3}\"}"));
        File file = new File(activity.getFilesDir(), "save/zhanguo_save_slot_1.json");
        // The file holds the value string itself, non-ASCII text included, in UTF-8, one file per
        // key named after the key with .json added.
        assertEquals("{\"城\":3}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("{\"城\":3}", data(call(STORAGE, "getItem", "{\"key\":\"zhanguo_save_slot_1\"}")).getString("value"));

        data(call(STORAGE, "removeItem", "{\"key\":\"zhanguo_save_slot_1\"}"));
        // Removal deletes the file, and a later read gives null again.
        assertFalse(file.exists());
        assertTrue(data(call(STORAGE, "getItem", "{\"key\":\"zhanguo_save_slot_1\"}")).isNull("value"));

        // A key outside the allowed set fails the write, with the reason after the write-failure
        // prefix; a missing value is rejected with its own message.
        assertEquals("Write save data failed: Unsupported save key", error(call(STORAGE, "setItem", "{\"key\":\"../x\",\"value\":\"1\"}")));
        assertEquals("Missing save data value", error(call(STORAGE, "setItem", "{\"key\":\"zhanguo_save_slot_1\"}")));
    }

    @Test
    public void allowedKeysAreThreeSlotsTheirBackupsAndTheNamedSaves() {
        for (String key : new String[] { "zhanguo_save_slot_0", "zhanguo_save_slot_2", "qb_background_v2_original_0",
            "qb_background_v2_original_2", "zhanguo_save_meta", "zhanguo_auto_save", "zhanguo_auto_save_meta",
            "zhanguo_with_five_save", "qb_background_v2_original_auto" }) {
            assertTrue(key, QBSaveStoragePlugin.isAllowedKey(key));
        }
        // Slot and backup numbers stop at 2, an empty suffix is no slot, and empty or null keys
        // are refused.
        for (String key : new String[] { "zhanguo_save_slot_3", "qb_background_v2_original_3", "zhanguo_save_slot_", "", null }) {
            assertFalse(key, QBSaveStoragePlugin.isAllowedKey(key));
        }
    }

    @Test
    public void onlySlotsAndTheAutoSaveCountAsSaveData() throws Exception {
        assertFalse(hasSave());
        // Meta and background items are stored but do not count as saves.
        data(call(STORAGE, "setItem", "{\"key\":\"zhanguo_save_meta\",\"value\":\"{}\"}"));
        data(call(STORAGE, "setItem", "{\"key\":\"qb_background_v2_original_0\",\"value\":\"{}\"}"));
        assertFalse(hasSave());

        // The auto save alone counts, and so does any slot; removing the last one leaves no save.
        data(call(STORAGE, "setItem", "{\"key\":\"zhanguo_auto_save\",\"value\":\"{}\"}"));
        assertTrue(hasSave());
        data(call(STORAGE, "removeItem", "{\"key\":\"zhanguo_auto_save\"}"));
        data(call(STORAGE, "setItem", "{\"key\":\"zhanguo_save_slot_2\",\"value\":\"{}\"}"));
        assertTrue(hasSave());
        data(call(STORAGE, "removeItem", "{\"key\":\"zhanguo_save_slot_2\"}"));
        assertFalse(hasSave());
    }

    private boolean hasSave() throws Exception {
        return data(call(STORAGE, "hasAnySaveData", "{}")).getBoolean("hasSave");
    }
}
