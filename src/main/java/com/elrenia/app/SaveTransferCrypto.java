/*
 * Wraps archive text in AES-256-GCM behind a fixed header. The output is the header (magic as
 * ASCII, then a 4-byte big-endian version), a random 12-byte IV, then the ciphertext with its
 * 16-byte tag appended. The header is also fed to GCM as associated data, so changing the magic or
 * version breaks authentication even though the header is stored in clear. encryptArchive and
 * decryptArchive must be given the same magic, version and key. buildHeaderPrefix and
 * buildSecretKey reject unusable values before the cipher is initialised.
 */
package com.elrenia.app;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SaveTransferCrypto {
    /**
     * Fixes the key at 32 bytes, which selects AES-256; buildSecretKey rejects any other decoded
     * length.
     */
    static final int AES_KEY_BYTES = 32;
    static final int GCM_TAG_BITS = 128;
    static final int GCM_IV_BYTES = 12;

    private SaveTransferCrypto() {
    }

    static byte[] encryptArchive(String plainText, String magic, int version, String keyBase64) throws GeneralSecurityException {
        if (plainText == null || plainText.isEmpty()) {
            throw new GeneralSecurityException("Archive plaintext is empty");
        }

        byte[] aad = buildHeaderPrefix(magic, version);
        byte[] iv = new byte[GCM_IV_BYTES];
        // A new random IV on every call means that encrypting the same text twice gives different
        // bytes.
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, buildSecretKey(keyBase64), new GCMParameterSpec(GCM_TAG_BITS, iv));
        cipher.updateAAD(aad);

        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // For example, with magic QBST and version 1 the layout is 8 header bytes, 12 IV bytes,
        // then ciphertext plus 16 tag bytes, so a 100-byte UTF-8 text yields 136 bytes.
        ByteBuffer output = ByteBuffer.allocate(aad.length + iv.length + cipherText.length);
        output.put(aad);
        output.put(iv);
        output.put(cipherText);
        return output.array();
    }

    static String decryptArchive(byte[] archiveBytes, String magic, int version, String keyBase64) throws GeneralSecurityException {
        if (archiveBytes == null) {
            throw new GeneralSecurityException("Archive data is missing");
        }

        byte[] aad = buildHeaderPrefix(magic, version);
        // With a 4-byte magic this minimum is 8 + 12 + 16 = 36 bytes, the size of an archive whose
        // ciphertext is empty. Anything shorter cannot hold the header, IV and tag.
        int minimumLength = aad.length + GCM_IV_BYTES + (GCM_TAG_BITS / 8);
        if (archiveBytes.length < minimumLength) {
            throw new GeneralSecurityException("Archive data is truncated");
        }

        // Checking the clear header first gives a specific error for a file that is not an
        // archive, before any decryption is attempted.
        byte[] headerPrefix = Arrays.copyOfRange(archiveBytes, 0, aad.length);
        if (!Arrays.equals(aad, headerPrefix)) {
            throw new GeneralSecurityException("Archive header mismatch");
        }

        int ivStart = aad.length;
        int cipherStart = ivStart + GCM_IV_BYTES;
        byte[] iv = Arrays.copyOfRange(archiveBytes, ivStart, cipherStart);
        byte[] cipherText = Arrays.copyOfRange(archiveBytes, cipherStart, archiveBytes.length);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, buildSecretKey(keyBase64), new GCMParameterSpec(GCM_TAG_BITS, iv));
        cipher.updateAAD(aad);
        // doFinal verifies the tag over the header and the ciphertext. It throws a
        // GeneralSecurityException subtype when the key, the header or any byte differs.
        byte[] plainText = cipher.doFinal(cipherText);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec buildSecretKey(String keyBase64) throws GeneralSecurityException {
        if (keyBase64 == null || keyBase64.trim().isEmpty()) {
            throw new GeneralSecurityException("Missing archive key");
        }

        byte[] keyBytes;
        try {
            // Malformed input surfaces as IllegalArgumentException and is rewrapped, so callers
            // only have to handle GeneralSecurityException.
            keyBytes = Base64.decode(keyBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Archive key is not valid base64", error);
        }

        if (keyBytes.length != AES_KEY_BYTES) {
            throw new GeneralSecurityException("Archive key must be 32 bytes");
        }

        return new SecretKeySpec(keyBytes, "AES");
    }

    private static byte[] buildHeaderPrefix(String magic, int version) throws GeneralSecurityException {
        byte[] magicBytes = buildMagicBytes(magic);
        // ByteBuffer writes the int big-endian, so version 1 adds the bytes 00 00 00 01 after the
        // magic.
        return ByteBuffer.allocate(magicBytes.length + Integer.BYTES)
            .put(magicBytes)
            .putInt(version)
            .array();
    }

    private static byte[] buildMagicBytes(String magic) throws GeneralSecurityException {
        if (magic == null || magic.trim().isEmpty()) {
            throw new GeneralSecurityException("Archive magic is missing");
        }

        byte[] magicBytes = magic.getBytes(StandardCharsets.US_ASCII);
        // The magic must be 4 to 16 bytes long, and the loop below requires every byte to lie in
        // 0x20 to 0x7E.
        if (magicBytes.length < 4 || magicBytes.length > 16) {
            throw new GeneralSecurityException("Archive magic length is invalid");
        }

        for (byte magicByte : magicBytes) {
            if (magicByte < 0x20 || magicByte > 0x7E) {
                throw new GeneralSecurityException("Archive magic must be printable ASCII");
            }
        }

        return magicBytes;
    }
}
