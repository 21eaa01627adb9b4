/*
 * Drives the QBSaveTransfer plugin through the app's bridge under Robolectric. Each test calls a
 * plugin method with JSON options and, where a picker is involved, the path the picker is to hand
 * back. It then checks the file on disk and the reply's data or error text. Within a test, one
 * temporary file is both written by exportArchive and read by importArchive, so a round trip needs
 * no other storage. A null picker result is treated as a cancelled picker.
 */
package com.elrenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class QBSaveTransferPluginTest extends AppTestBase {
    private static final String TRANSFER = "QBSaveTransfer";
    /**
     * Holds non-ASCII text, so the round trip also checks that multi-byte UTF-8 survives
     * encryption unchanged; as UTF-8 it is 39 bytes, 18 of them from the six three-byte
     * characters.
     */
    private static final String ARCHIVE_TEXT = "{\"slot\":0,\"城池\":[\"邯郸\",\"大梁\"]}";

    /**
     * A fresh directory per test, removed afterwards, holds the picked files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startApp() {
        start();
    }

    @Test
    public void exportArchiveWritesAnEncryptedArchiveThatImportReadsBack() throws Exception {
        File picked = folder.newFile("save.qbsave");
        // The last argument is the path handed back as the picker's choice, so the archive is
        // written into the temporary file.
        JSONObject exported = data(call(TRANSFER, "exportArchive", archiveOptions("save.qbsave"), picked.getPath()));
        assertEquals("save.qbsave", exported.getString("displayName"));
        byte[] bytes = Files.readAllBytes(picked.toPath());
        // The first eight bytes are the header: the four ASCII magic bytes QBST, then format
        // version 1 as a big-endian four-byte integer.
        assertArrayEquals(new byte[] { 'Q', 'B', 'S', 'T', 0, 0, 0, 1 }, Arrays.copyOf(bytes, 8));
        // The JSON key "slot" must not appear anywhere in the file, so the payload is not stored
        // as readable text.
        assertFalse(new String(bytes, StandardCharsets.UTF_8).contains("slot"));

        // Import needs no options; the picked file alone yields the decrypted text, which must
        // equal the exported text exactly.
        assertEquals(ARCHIVE_TEXT, data(call(TRANSFER, "importArchive", "{}", picked.getPath())).getString("plainTextArchive"));
    }

    @Test
    public void exportPlainTextDocumentWritesUtf8Text() throws Exception {
        File picked = folder.newFile("save.txt");
        JSONObject exported = data(call(TRANSFER, "exportPlainTextDocument",
            new JSONObject().put("suggestedFileName", "save.txt").put("plainText", ARCHIVE_TEXT).toString(), picked.getPath()));
        assertEquals("save.txt", exported.getString("displayName"));
        assertEquals(ARCHIVE_TEXT, new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void importRejectsPlainTextAndTamperedFiles() throws Exception {
        File picked = folder.newFile("save.qbsave");
        Files.write(picked.toPath(), ARCHIVE_TEXT.repeat(2).getBytes(StandardCharsets.UTF_8));
        // The repeated text is 78 bytes, enough to pass the length check, so the header comparison
        // is what rejects it, and the plugin prefixes the crypto message with "Import archive
        // failed: ".
        assertEquals("Import archive failed: Archive header mismatch", error(call(TRANSFER, "importArchive", "{}", picked.getPath())));

        data(call(TRANSFER, "exportArchive", archiveOptions("save.qbsave"), picked.getPath()));
        byte[] bytes = Files.readAllBytes(picked.toPath());
        // Twenty bytes from the end lies inside the ciphertext, four bytes ahead of the 16-byte
        // tag, so the header stays valid but authentication fails on import.
        bytes[bytes.length - 20] ^= 1;
        Files.write(picked.toPath(), bytes);
        // Only the prefix is checked, because the rest is the message of the authentication
        // failure, which the crypto provider chooses.
        assertTrue(error(call(TRANSFER, "importArchive", "{}", picked.getPath())).startsWith("Import archive failed: "));
    }

    @Test
    public void cancelledPickersRejectWithErrCancelledAndReleaseTheCall() throws Exception {
        String[][] calls = {
            { "exportArchive", archiveOptions("save.qbsave") },
            { "exportPlainTextDocument", "{\"suggestedFileName\":\"save.txt\",\"plainText\":\"text\"}" },
            { "importArchive", "{}" },
        };
        for (String[] methodAndOptions : calls) {
            // The null picker result makes each of the three methods see a cancelled picker.
            String line = message(TRANSFER, methodAndOptions[0], methodAndOptions[1], null);
            JSONObject reply = AppLauncher.call(activity, line);
            assertEquals(methodAndOptions[0], "ERR_CANCELLED", reply.getJSONObject("error").getString("code"));
            // After rejecting, the bridge must no longer hold the call under its callbackId, so a
            // cancelled call is not left waiting.
            assertNull(activity.getBridge().getSavedCall(new JSONObject(line).getString("callbackId")));
        }
    }

    @Test
    public void exportsWithoutANameOrPayloadAreRejectedBeforeAnyPicker() throws Exception {
        // A name of only spaces counts as missing, the same as an absent name on the line after
        // next.
        assertEquals("Missing suggested file name", error(call(TRANSFER, "exportArchive", "{\"suggestedFileName\":\"  \",\"plainTextArchive\":\"x\"}")));
        assertEquals("Missing archive payload", error(call(TRANSFER, "exportArchive", "{\"suggestedFileName\":\"a\"}")));
        assertEquals("Missing suggested file name", error(call(TRANSFER, "exportPlainTextDocument", "{\"plainText\":\"x\"}")));
        // An empty plainText is reported as missing, the same as an absent payload.
        assertEquals("Missing document payload", error(call(TRANSFER, "exportPlainTextDocument", "{\"suggestedFileName\":\"a\",\"plainText\":\"\"}")));
        // None of the four calls launched an activity for a result, so these checks run before any
        // picker opens.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static String archiveOptions(String name) throws Exception {
        return new JSONObject().put("suggestedFileName", name).put("plainTextArchive", ARCHIVE_TEXT).toString();
    }
}
