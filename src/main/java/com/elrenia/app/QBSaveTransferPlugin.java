/*
 * Connects calls from the web layer to the Android document picker for three flows: exporting an
 * encrypted archive, exporting plain text and importing an archive. Each export method checks its
 * arguments and stores the payload in a map under the call's callback id. It then launches
 * ACTION_CREATE_DOCUMENT, and the matching activity callback takes the payload back out, writes it
 * to the chosen URI and resolves with the file's display name. Import opens a picked document,
 * reads all of its bytes and passes them to SaveTransferCrypto for decryption. Every callback path
 * with a non-null saved call ends in resolveAndRelease or rejectAndRelease, so the call is both
 * settled and released.
 */
package com.elrenia.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "QBSaveTransfer")
public class QBSaveTransferPlugin extends Plugin {
    /**
     * Only cancellation is rejected with this code, so the caller can tell a dismissed picker from
     * a failure, which is rejected without a code.
     */
    private static final String CANCELLED_ERROR_CODE = "ERR_CANCELLED";
    /**
     * Holds archive text while its picker is open, keyed by callback id. An entry is added just
     * before the picker launches and removed at the start of the callback, whatever the result.
     */
    private final Map<String, String> pendingExportPayloads = new HashMap<>();
    /**
     * Does the same hand-off as pendingExportPayloads for plain-text exports, storing the text
     * together with the requested MIME type.
     */
    private final Map<String, PlainTextExportPayload> pendingPlainTextExports = new HashMap<>();

    @PluginMethod
    public void exportArchive(PluginCall call) {
        // A blank or whitespace-only name becomes empty after trim and is rejected below, so the
        // picker never gets an empty title.
        String suggestedFileName = call.getString("suggestedFileName", "").trim();
        String plainTextArchive = call.getString("plainTextArchive", "");
        if (suggestedFileName.isEmpty()) {
            call.reject("Missing suggested file name");
            return;
        }
        if (plainTextArchive == null || plainTextArchive.isEmpty()) {
            call.reject("Missing archive payload");
            return;
        }

        // After the text moves into the map and is deleted from the call data, the saved call
        // carries only the file name. The callback finds the text again by the same callback id.
        pendingExportPayloads.put(call.getCallbackId(), plainTextArchive);
        call.getData().remove("plainTextArchive");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(getDocumentMimeType());
        intent.putExtra(Intent.EXTRA_TITLE, suggestedFileName);

        // The string names the @ActivityCallback method that Capacitor invokes with this call once
        // the picker returns.
        startActivityForResult(call, intent, "handleExportArchiveResult");
    }

    @PluginMethod
    public void exportPlainTextDocument(PluginCall call) {
        String suggestedFileName = call.getString("suggestedFileName", "").trim();
        String plainText = call.getString("plainText", "");
        String mimeType = call.getString("mimeType", "text/plain");
        if (suggestedFileName.isEmpty()) {
            call.reject("Missing suggested file name");
            return;
        }
        if (plainText == null || plainText.isEmpty()) {
            call.reject("Missing document payload");
            return;
        }

        pendingPlainTextExports.put(call.getCallbackId(), new PlainTextExportPayload(plainText, mimeType));
        call.getData().remove("plainText");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A null or blank mimeType falls back to text/plain for the picker filter, while the
        // stored payload keeps whatever value was passed.
        intent.setType(mimeType != null && !mimeType.trim().isEmpty() ? mimeType : "text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, suggestedFileName);

        startActivityForResult(call, intent, "handleExportPlainTextDocumentResult");
    }

    @PluginMethod
    public void importArchive(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { getDocumentMimeType(), "application/octet-stream" });
        startActivityForResult(call, intent, "handleImportArchiveResult");
    }

    @ActivityCallback
    private void handleExportArchiveResult(PluginCall savedCall, ActivityResult activityResult) {
        if (savedCall == null) {
            return;
        }

        // Removing the entry before any check clears it even when the user cancels, so an
        // abandoned export leaves nothing in the map.
        String plainTextArchive = pendingExportPayloads.remove(savedCall.getCallbackId());
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            rejectAndRelease(savedCall, "User cancelled export", CANCELLED_ERROR_CODE, null);
            return;
        }
        if (plainTextArchive == null || plainTextArchive.isEmpty()) {
            rejectAndRelease(savedCall, "Export archive payload was lost", null, null);
            return;
        }

        Intent resultData = activityResult.getData();
        // A successful result can still lack its intent or its URI, and both cases end in the same
        // rejection.
        Uri targetUri = resultData == null ? null : resultData.getData();
        if (targetUri == null) {
            rejectAndRelease(savedCall, "Export target is unavailable", null, null);
            return;
        }

        try {
            ContentResolver resolver = getContentResolverOrThrow();
            // The archive is encrypted in memory before the target is opened, so an encryption
            // failure is rejected without writing anything to the document.
            byte[] archiveBytes = SaveTransferCrypto.encryptArchive(
                plainTextArchive,
                BuildConfig.SAVE_TRANSFER_MAGIC,
                BuildConfig.SAVE_TRANSFER_ARCHIVE_VERSION,
                BuildConfig.SAVE_TRANSFER_KEY_BASE64
            );
            // Try-with-resources closes the stream even when write throws, and the catch below
            // turns that exception into a rejection.
            try (OutputStream outputStream = resolver.openOutputStream(targetUri, "w")) {
                if (outputStream == null) {
                    throw new IOException("Output stream is unavailable");
                }
                outputStream.write(archiveBytes);
                outputStream.flush();
            }

            JSObject result = new JSObject();
            // Prefers the provider's name for the new document, because the user can edit the
            // title in the picker. The suggested name from the call data is the fallback.
            result.put("displayName", queryDisplayName(resolver, targetUri, savedCall.getString("suggestedFileName", "")));
            resolveAndRelease(savedCall, result);
        } catch (Exception error) {
            rejectAndRelease(savedCall, "Export archive failed: " + error.getMessage(), null, error);
        }
    }

    @ActivityCallback
    private void handleExportPlainTextDocumentResult(PluginCall savedCall, ActivityResult activityResult) {
        if (savedCall == null) {
            return;
        }

        // The entry is removed up front for the same reason as in the archive callback, so a
        // cancelled picker still clears it.
        PlainTextExportPayload plainTextExport = pendingPlainTextExports.remove(savedCall.getCallbackId());
        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            rejectAndRelease(savedCall, "User cancelled export", CANCELLED_ERROR_CODE, null);
            return;
        }
        if (plainTextExport == null || plainTextExport.plainText == null || plainTextExport.plainText.isEmpty()) {
            rejectAndRelease(savedCall, "Export document payload was lost", null, null);
            return;
        }

        Intent resultData = activityResult.getData();
        Uri targetUri = resultData == null ? null : resultData.getData();
        if (targetUri == null) {
            rejectAndRelease(savedCall, "Export target is unavailable", null, null);
            return;
        }

        try {
            ContentResolver resolver = getContentResolverOrThrow();
            try (OutputStream outputStream = resolver.openOutputStream(targetUri, "w")) {
                if (outputStream == null) {
                    throw new IOException("Output stream is unavailable");
                }
                // The text is written as unencrypted UTF-8 bytes, unlike the archive export, which
                // goes through SaveTransferCrypto.
                outputStream.write(plainTextExport.plainText.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }

            JSObject result = new JSObject();
            result.put("displayName", queryDisplayName(resolver, targetUri, savedCall.getString("suggestedFileName", "")));
            resolveAndRelease(savedCall, result);
        } catch (Exception error) {
            rejectAndRelease(savedCall, "Export document failed: " + error.getMessage(), null, error);
        }
    }

    @ActivityCallback
    private void handleImportArchiveResult(PluginCall savedCall, ActivityResult activityResult) {
        if (savedCall == null) {
            return;
        }

        if (activityResult.getResultCode() != Activity.RESULT_OK) {
            rejectAndRelease(savedCall, "User cancelled import", CANCELLED_ERROR_CODE, null);
            return;
        }

        Intent resultData = activityResult.getData();
        Uri sourceUri = resultData == null ? null : resultData.getData();
        if (sourceUri == null) {
            rejectAndRelease(savedCall, "Import source is unavailable", null, null);
            return;
        }

        try {
            ContentResolver resolver = getContentResolverOrThrow();
            byte[] archiveBytes;
            // The whole document is read into memory, because decryptArchive takes the complete
            // byte array, including the header and tag.
            try (InputStream inputStream = resolver.openInputStream(sourceUri)) {
                if (inputStream == null) {
                    throw new IOException("Input stream is unavailable");
                }
                archiveBytes = readAllBytes(inputStream);
            }

            // Decryption checks both the header and the GCM tag, so a foreign file, edited bytes
            // or a different key all fail here and reach the catch as a rejection.
            String plainTextArchive = SaveTransferCrypto.decryptArchive(
                archiveBytes,
                BuildConfig.SAVE_TRANSFER_MAGIC,
                BuildConfig.SAVE_TRANSFER_ARCHIVE_VERSION,
                BuildConfig.SAVE_TRANSFER_KEY_BASE64
            );
            JSObject result = new JSObject();
            result.put("plainTextArchive", plainTextArchive);
            // Import has no suggested name, so the result carries an empty string when the
            // provider offers no name.
            result.put("displayName", queryDisplayName(resolver, sourceUri, ""));
            resolveAndRelease(savedCall, result);
        } catch (Exception error) {
            rejectAndRelease(savedCall, "Import archive failed: " + error.getMessage(), null, error);
        }
    }

    /**
     * Throws IOException instead of returning null, so each caller's single catch reports a
     * missing context like any other I/O failure.
     */
    private ContentResolver getContentResolverOrThrow() throws IOException {
        if (getContext() == null) {
            throw new IOException("Application context is unavailable");
        }
        return getContext().getContentResolver();
    }

    private String getDocumentMimeType() {
        return BuildConfig.SAVE_TRANSFER_MIME_TYPE;
    }

    /**
     * Returns the first row's DISPLAY_NAME when it exists and is not blank. A null cursor, a
     * missing column, a blank value or any exception from the query yields fallbackName instead,
     * or an empty string when that is null.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri, String fallbackName) {
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayNameIndex >= 0) {
                    String displayName = cursor.getString(displayNameIndex);
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        return displayName;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return fallbackName == null ? "" : fallbackName;
    }

    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Reads in 8192-byte chunks until end of stream. For example, a 20000-byte file takes
        // reads of 8192, 8192 and 3616 bytes, then -1 returns all 20000 bytes.
        byte[] buffer = new byte[8192];
        while (true) {
            int bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                return outputStream.toByteArray();
            }
            outputStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Resolves first and then releases the saved call, so the bridge no longer keeps it after the
     * result is delivered.
     */
    private void resolveAndRelease(PluginCall savedCall, JSObject result) {
        savedCall.resolve(result);
        bridge.releaseCall(savedCall);
    }

    private void rejectAndRelease(PluginCall savedCall, String message, String code, Exception error) {
        // A null code uses the message-and-exception overload, passing a null error for plain
        // failures. With a code, the overload depends on whether an exception exists, so a
        // cancellation carries ERR_CANCELLED and no exception.
        if (code == null) {
            savedCall.reject(message, error);
        } else {
            if (error == null) {
                savedCall.reject(message, code);
            } else {
                savedCall.reject(message, code, error);
            }
        }
        bridge.releaseCall(savedCall);
    }

    /**
     * Pairs the export text with the MIME type requested for it.
     */
    private static final class PlainTextExportPayload {
        final String plainText;
        final String mimeType;

        PlainTextExportPayload(String plainText, String mimeType) {
            this.plainText = plainText;
            this.mimeType = mimeType;
        }
    }
}
