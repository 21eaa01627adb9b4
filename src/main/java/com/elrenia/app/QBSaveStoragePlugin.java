/*
 * Exposes a Capacitor plugin that keeps game save data as UTF-8 text files named <key>.json in a
 * "save" folder under the app's internal files directory. Every read, write and delete goes
 * through getFileForKey, which rejects any key outside a fixed allow-list, so callers can only
 * reach those files. Writes go to a sibling .tmp file, which is synced and then renamed over the
 * target. hasAnySaveData reports whether any numbered slot or the auto save exists.
 */
package com.elrenia.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "QBSaveStorage")
public class QBSaveStoragePlugin extends Plugin {
  private static final String TAG = "QBSaveStorage";
  private static final String SAVE_META_KEY = "zhanguo_save_meta";
  private static final String AUTO_SAVE_KEY = "zhanguo_auto_save";
  private static final String AUTO_SAVE_META_KEY = "zhanguo_auto_save_meta";
  private static final String LEGACY_SAVE_KEY = "zhanguo_with_five_save";
  private static final String BACKGROUND_V2_AUTO_BACKUP_KEY = "qb_background_v2_original_auto";
  private static final String BACKGROUND_V2_BACKUP_PREFIX = "qb_background_v2_original_";
  private static final String SAVE_KEY_PREFIX = "zhanguo_save_slot_";
  /**
   * Slots are numbered 0 to 2, which allows zhanguo_save_slot_0 to _2 and
   * qb_background_v2_original_0 to _2.
   */
  private static final int SAVE_SLOT_COUNT = 3;

  @PluginMethod
  public void getAppVersion(PluginCall call) {
    try {
      JSObject result = new JSObject();
      // Uses flags 0 and returns versionName; a missing context or a failed package lookup lands
      // in the catch and rejects.
      result.put("version", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
      call.resolve(result);
    } catch (Throwable error) {
      call.reject("Read app version failed: " + error.getMessage());
    }
  }

  @PluginMethod
  public void getItem(PluginCall call) {
    try {
      File file = getFileForCall(call);
      JSObject result = new JSObject();
      // A missing file resolves with value null instead of an error, so callers can tell an absent
      // save from a failure.
      result.put("value", file.exists() ? readText(file) : null);
      call.resolve(result);
    } catch (Throwable error) {
      Log.e(TAG, "getItem failed", error);
      call.reject("Read save data failed: " + error.getMessage());
    }
  }

  @PluginMethod
  public void setItem(PluginCall call) {
    try {
      String value = call.getString("value", null);
      // Only a missing value is rejected; an empty string is written as an empty file.
      if (value == null) {
        call.reject("Missing save data value");
        return;
      }
      File file = getFileForCall(call);
      writeTextAtomic(file, value);
      call.resolve();
    } catch (Throwable error) {
      Log.e(TAG, "setItem failed", error);
      call.reject("Write save data failed: " + error.getMessage());
    }
  }

  @PluginMethod
  public void removeItem(PluginCall call) {
    try {
      File file = getFileForCall(call);
      // Removing a key whose file does not exist still resolves.
      if (file.exists() && !file.delete()) {
        throw new IOException("Failed to delete " + file.getName());
      }
      call.resolve();
    } catch (Throwable error) {
      Log.e(TAG, "removeItem failed", error);
      call.reject("Delete save data failed: " + error.getMessage());
    }
  }

  @PluginMethod
  public void hasAnySaveData(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("hasSave", hasAnySaveFile());
      call.resolve(result);
    } catch (Throwable error) {
      Log.e(TAG, "hasAnySaveData failed", error);
      call.reject("Read save status failed: " + error.getMessage());
    }
  }

  private File getFileForCall(PluginCall call) throws IOException {
    // A missing key defaults to "", which isAllowedKey rejects.
    return getFileForKey(call.getString("key", ""));
  }

  private File getFileForKey(String key) throws IOException {
    if (!isAllowedKey(key)) {
      throw new IOException("Unsupported save key");
    }

    File root = getSaveRoot();
    // For example, key "zhanguo_auto_save" maps to files/save/zhanguo_auto_save.json.
    return new File(root, key + ".json");
  }

  private File getSaveRoot() throws IOException {
    if (getContext() == null) {
      throw new IOException("Application context is unavailable");
    }
    File root = new File(getContext().getFilesDir(), "save");
    if (!root.exists() && !root.mkdirs()) {
      throw new IOException("Failed to create save directory");
    }
    return root;
  }

  static boolean isAllowedKey(String key) {
    if (
      SAVE_META_KEY.equals(key)
      || AUTO_SAVE_KEY.equals(key)
      || AUTO_SAVE_META_KEY.equals(key)
      || LEGACY_SAVE_KEY.equals(key)
      || BACKGROUND_V2_AUTO_BACKUP_KEY.equals(key)
    ) {
      return true;
    }
    for (int index = 0; index < SAVE_SLOT_COUNT; index += 1) {
      if ((SAVE_KEY_PREFIX + index).equals(key) || (BACKGROUND_V2_BACKUP_PREFIX + index).equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the numbered slots and the auto save count; meta, legacy and backup keys are ignored.
   */
  private boolean hasAnySaveFile() throws IOException {
    for (int index = 0; index < SAVE_SLOT_COUNT; index += 1) {
      if (getFileForKey(SAVE_KEY_PREFIX + index).exists()) {
        return true;
      }
    }
    return getFileForKey(AUTO_SAVE_KEY).exists();
  }

  private String readText(File file) throws IOException {
    try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int length;
      while ((length = input.read(buffer)) != -1) {
        output.write(buffer, 0, length);
      }
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }

  private void writeTextAtomic(File file, String value) throws IOException {
    File parent = file.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      throw new IOException("Failed to create save directory");
    }

    // The temp file sits in the same directory, so the rename stays on one filesystem; append
    // false overwrites a .tmp left by an earlier failed rename.
    File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(tempFile, false)) {
      output.write(value.getBytes(StandardCharsets.UTF_8));
      output.flush();
      // Syncing before the rename puts the bytes on storage first, so a crash cannot leave the
      // target renamed but empty.
      output.getFD().sync();
    }

    // renameTo replaces an existing file in one step, so a reader sees the old save or the new one.
    if (!tempFile.renameTo(file)) {
      throw new IOException("Failed to finalize save file");
    }
  }
}
