/*
 * Exercises SaveTransferCrypto directly. encryptArchive turns text, a magic string, a version and
 * a base64 key into header, IV, ciphertext and tag. decryptArchive reverses this after checking
 * presence, length and header. Each argument check throws a GeneralSecurityException whose exact
 * message is pinned here. A tampered archive or a wrong key fails instead in authentication.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

/** android.util.Base64 decodes the key, so these run under Robolectric too. */
@RunWith(RobolectricTestRunner.class)
public class SaveTransferCryptoTest {
    private static final String KEY = BuildConfig.SAVE_TRANSFER_KEY_BASE64;

    @Test
    public void archivesRoundTripWithAFreshIvEachTime() throws Exception {
        byte[] first = SaveTransferCrypto.encryptArchive("存档", "QBST", 1, KEY);
        byte[] second = SaveTransferCrypto.encryptArchive("存档", "QBST", 1, KEY);
        // 8 header bytes, a 12-byte IV, the 6 UTF-8 bytes of the two three-byte characters and a
        // 16-byte tag: 42 in all.
        assertEquals(8 + 12 + 6 + 16, first.length);
        // The two outputs differ because each call draws a new IV; Arrays.toString compares
        // contents, not array identity.
        assertNotEquals(Arrays.toString(first), Arrays.toString(second));
        assertEquals("存档", SaveTransferCrypto.decryptArchive(second, "QBST", 1, KEY));
    }

    @Test
    public void decryptChecksLengthHeaderAndTag() throws Exception {
        byte[] archive = SaveTransferCrypto.encryptArchive("save", "QBST", 1, KEY);
        // 35 bytes is one short of the 36 that header, IV and tag take with no ciphertext at all.
        assertMessage("Archive data is truncated", () -> SaveTransferCrypto.decryptArchive(Arrays.copyOf(archive, 35), "QBST", 1, KEY));
        // A version other than the one written fails the same header check as a different magic.
        assertMessage("Archive header mismatch", () -> SaveTransferCrypto.decryptArchive(archive, "QBST", 2, KEY));
        assertMessage("Archive header mismatch", () -> SaveTransferCrypto.decryptArchive(archive, "QBSX", 1, KEY));
        assertMessage("Archive data is missing", () -> SaveTransferCrypto.decryptArchive(null, "QBST", 1, KEY));
        byte[] tampered = archive.clone();
        tampered[tampered.length - 1] ^= 1;
        // Flipping a bit of the last byte corrupts the tag, which the AEAD cipher reports as
        // AEADBadTagException rather than one of the fixed messages.
        assertThrows(AEADBadTagException.class, () -> SaveTransferCrypto.decryptArchive(tampered, "QBST", 1, KEY));
        // A different key that still decodes to 32 bytes, so decryption passes the key checks and
        // fails only on the tag.
        String otherKey = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        assertThrows(AEADBadTagException.class, () -> SaveTransferCrypto.decryptArchive(archive, "QBST", 1, otherKey));
    }

    @Test
    public void keysMustBe32BytesOfBase64() {
        assertMessage("Missing archive key", () -> SaveTransferCrypto.encryptArchive("save", "QBST", 1, " "));
        assertMessage("Archive key is not valid base64", () -> SaveTransferCrypto.encryptArchive("save", "QBST", 1, "not*base64!"));
        // 24 base64 characters with two padding signs decode to 16 bytes, so only the length check
        // fails.
        assertMessage("Archive key must be 32 bytes", () -> SaveTransferCrypto.encryptArchive("save", "QBST", 1, "AAAAAAAAAAAAAAAAAAAAAA=="));
        assertMessage("Archive plaintext is empty", () -> SaveTransferCrypto.encryptArchive("", "QBST", 1, KEY));
    }

    @Test
    public void magicMustBeFourToSixteenPrintableAsciiBytes() {
        assertMessage("Archive magic is missing", () -> SaveTransferCrypto.encryptArchive("save", "", 1, KEY));
        // Three bytes is below the minimum of four, and the next magic has 17 characters, one past
        // sixteen.
        assertMessage("Archive magic length is invalid", () -> SaveTransferCrypto.encryptArchive("save", "QBS", 1, KEY));
        assertMessage("Archive magic length is invalid", () -> SaveTransferCrypto.encryptArchive("save", "QBST-QBST-QBST-QB", 1, KEY));
        // A tab is ASCII but not printable, so it is rejected even though its length of 5 is
        // valid.
        assertMessage("Archive magic must be printable ASCII", () -> SaveTransferCrypto.encryptArchive("save", "QB\tST", 1, KEY));
    }

    /**
     * Accepts a GeneralSecurityException of any subclass and compares its message exactly.
     */
    private static void assertMessage(String message, org.junit.function.ThrowingRunnable action) {
        assertEquals(message, assertThrows(GeneralSecurityException.class, action).getMessage());
    }
}
