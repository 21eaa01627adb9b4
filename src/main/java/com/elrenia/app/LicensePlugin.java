/*
 * Exposes a Capacitor plugin that ties an ad-free entitlement to one install. It derives a device
 * fingerprint as the uppercase SHA-256 hex of the package name, the signing-certificate hash and a
 * random install ID, and shows that fingerprint to the user as a grouped device code. An
 * activation code is accepted only if it is an ECDSA signature over a payload naming that
 * fingerprint, or naming a fallback fingerprint built from ANDROID_ID. On success, the code and
 * the matched fingerprint go into encrypted preferences. Every status check reloads them and
 * verifies the signature again, and wipes them when any step fails.
 */
package com.elrenia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

/**
 * Registered with Capacitor under the name QBLicense; the web side reaches the four plugin methods
 * through that name.
 */
@CapacitorPlugin(name = "QBLicense")
public class LicensePlugin extends Plugin {
    private static final String TAG = "QBLicense";
    private static final String PREFS_NAME = "qb_license_store";
    /**
     * Key of the random UUID that feeds the fingerprint; clearStoredLicense never removes it, so
     * the device code stays the same after the license is cleared.
     */
    private static final String KEY_INSTALL_ID = "installId";
    private static final String KEY_ACTIVATION_CODE = "activationCode";
    /**
     * Holds the fingerprint that the activation code was verified against, which may be the
     * ANDROID_ID-based one rather than the current fingerprint.
     */
    private static final String KEY_FINGERPRINT_HEX = "fingerprintHex";
    private static final String KEY_ACTIVATED_AT = "activatedAt";
    private static final String KEY_SCHEME_VERSION = "schemeVersion";

    /**
     * Parsed lazily by getPublicKey and reused for later verifications on this plugin instance.
     */
    private PublicKey cachedPublicKey;

    @PluginMethod
    public void getDeviceCode(PluginCall call) {
        try {
            String fingerprintHex = getCurrentFingerprintHex();
            JSObject result = new JSObject();
            result.put("supported", true);
            result.put("deviceCode", formatDeviceCode(fingerprintHex));
            result.put("schemeVersion", BuildConfig.LICENSE_SCHEME_VERSION);
            call.resolve(result);
        } catch (Throwable error) {
            Log.e(TAG, "getDeviceCode failed", error);
            call.reject("Failed to read device code: " + error.getMessage());
        }
    }

    @PluginMethod
    public void getLicenseStatus(PluginCall call) {
        try {
            String fingerprintHex = getCurrentFingerprintHex();
            // The stored signature is verified again on every status query instead of trusting a
            // saved flag.
            LicenseState state = loadLicenseState(fingerprintHex);
            JSObject result = new JSObject();
            result.put("supported", true);
            result.put("active", state.active);
            result.put("source", state.active ? "license" : "none");
            result.put("deviceCode", formatDeviceCode(fingerprintHex));
            call.resolve(result);
        } catch (Throwable error) {
            Log.e(TAG, "getLicenseStatus failed", error);
            call.reject("Failed to read license status: " + error.getMessage());
        }
    }

    @PluginMethod
    public void activateAdFree(PluginCall call) {
        try {
            String currentFingerprintHex = getCurrentFingerprintHex();
            String rawActivationCode = call.getString("activationCode", "");
            // Strips whitespace and the QBACT1. prefix; returns null for anything malformed.
            String licenseCode = normalizeActivationCode(rawActivationCode);
            if (TextUtils.isEmpty(licenseCode)) {
                call.resolve(buildActivationResult(false, false, "设备校验失败，请确认兑换码是否完整"));
                return;
            }
            // Null when the signature matches neither the current fingerprint nor the
            // ANDROID_ID-based one.
            String matchedFingerprintHex = resolveVerifiedActivationFingerprint(licenseCode, currentFingerprintHex);
            if (TextUtils.isEmpty(matchedFingerprintHex)) {
                // A failed attempt also wipes any license stored earlier.
                clearStoredLicense();
                call.resolve(buildActivationResult(false, false, "设备校验失败，请确认兑换码是否完整"));
                return;
            }

            SharedPreferences preferences = getEncryptedPreferences();
            // The code is stored with its prefix restored, so loadLicenseState can pass it through
            // normalizeActivationCode again.
            preferences.edit()
                .putString(KEY_ACTIVATION_CODE, buildStoredActivationCode(licenseCode))
                .putString(KEY_FINGERPRINT_HEX, matchedFingerprintHex)
                .putLong(KEY_ACTIVATED_AT, System.currentTimeMillis())
                .putInt(KEY_SCHEME_VERSION, BuildConfig.LICENSE_SCHEME_VERSION)
                .apply();

            // Reads back through the normal status path, so the returned active flag matches what
            // later getLicenseStatus calls report.
            LicenseState licenseState = loadLicenseState(currentFingerprintHex);
            call.resolve(buildActivationResult(true, licenseState.active, "本机设备校验已完成"));
        } catch (Throwable error) {
            Log.e(TAG, "activateAdFree failed", error);
            call.resolve(buildActivationResult(false, false, "设备校验失败，请确认兑换码是否完整"));
        }
    }

    @PluginMethod
    public void clearAdFree(PluginCall call) {
        try {
            clearStoredLicense();
            call.resolve(buildActivationResult(true, false, "设备校验状态已清除"));
        } catch (Throwable error) {
            Log.e(TAG, "clearAdFree failed", error);
            call.resolve(buildActivationResult(false, false, "清除设备校验状态失败"));
        }
    }

    private JSObject buildActivationResult(boolean success, boolean active, String message) {
        JSObject result = new JSObject();
        result.put("success", success);
        result.put("active", active);
        result.put("message", message);
        return result;
    }

    /**
     * Returns inactive when nothing is stored. A scheme-version mismatch, a malformed stored code
     * or a failed signature also deletes the stored license, so the next check starts empty.
     * Errors from opening the preferences propagate to the caller.
     */
    private LicenseState loadLicenseState(String currentFingerprintHex)
        throws GeneralSecurityException, IOException {
        SharedPreferences preferences = getEncryptedPreferences();
        String activationCode = preferences.getString(KEY_ACTIVATION_CODE, "");
        String storedFingerprintHex = preferences.getString(KEY_FINGERPRINT_HEX, "");
        int schemeVersion = preferences.getInt(KEY_SCHEME_VERSION, 0);
        if (TextUtils.isEmpty(activationCode) || TextUtils.isEmpty(storedFingerprintHex)) {
            return LicenseState.inactive();
        }
        // A missing version reads as 0, which differs from scheme version 1, so such an entry is
        // cleared.
        if (schemeVersion != BuildConfig.LICENSE_SCHEME_VERSION) {
            clearStoredLicense(preferences);
            return LicenseState.inactive();
        }
        String licenseCode = normalizeActivationCode(activationCode);
        if (TextUtils.isEmpty(licenseCode)
            || !verifyStoredLicense(licenseCode, storedFingerprintHex, currentFingerprintHex)) {
            clearStoredLicense(preferences);
            return LicenseState.inactive();
        }
        return LicenseState.active();
    }

    /**
     * Builds a new master-key handle and encrypted preferences object on each call. Preference
     * names are encrypted with AES256-SIV, which is deterministic, so lookups by name still work;
     * values are encrypted with AES256-GCM.
     */
    private SharedPreferences getEncryptedPreferences()
        throws GeneralSecurityException, IOException {
        Context context = getContext();
        if (context == null) {
            throw new IOException("Application context is unavailable");
        }
        MasterKey masterKey = new MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * Only logs failures, so callers already on a failure path can clear without a second try
     * block.
     */
    private void clearStoredLicense() {
        try {
            SharedPreferences preferences = getEncryptedPreferences();
            clearStoredLicense(preferences);
        } catch (Throwable error) {
            Log.w(TAG, "clearStoredLicense failed", error);
        }
    }

    /**
     * Removes the four license keys in one edit but keeps the install ID.
     */
    private void clearStoredLicense(SharedPreferences preferences) {
        preferences.edit()
            .remove(KEY_ACTIVATION_CODE)
            .remove(KEY_FINGERPRINT_HEX)
            .remove(KEY_ACTIVATED_AT)
            .remove(KEY_SCHEME_VERSION)
            .apply();
    }

    /**
     * The activation code is the URL-safe, unpadded Base64 of the signature. It is checked against
     * the ASCII payload, for example "QB_LICENSE|1|AD_FREE|" followed by 64 hex characters. Any
     * decode or crypto error counts as not verified.
     */
    private boolean verifySignature(String activationCode, String activationFingerprintHex) {
        try {
            byte[] signatureBytes = Base64.decode(activationCode, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(getPublicKey());
            verifier.update(
                buildLicensePayload(activationFingerprintHex).getBytes(StandardCharsets.US_ASCII)
            );
            return verifier.verify(signatureBytes);
        } catch (Throwable error) {
            Log.w(TAG, "verifySignature failed", error);
            return false;
        }
    }

    /**
     * When the stored fingerprint differs from the current one, as it does for a license matched
     * on the ANDROID_ID fingerprint, the signature is checked against the stored value, so such a
     * license stays active.
     */
    private boolean verifyStoredLicense(
        String licenseCode,
        String storedFingerprintHex,
        String currentFingerprintHex
    ) {
        if (storedFingerprintHex.equals(currentFingerprintHex)) {
            return verifySignature(licenseCode, currentFingerprintHex);
        }
        return verifySignature(licenseCode, storedFingerprintHex);
    }

    /**
     * Tries the current fingerprint first. The ANDROID_ID fingerprint is tried only when it is
     * non-empty and different, which avoids verifying the same payload twice.
     */
    private String resolveVerifiedActivationFingerprint(String licenseCode, String currentFingerprintHex) {
        if (verifySignature(licenseCode, currentFingerprintHex)) {
            return currentFingerprintHex;
        }
        // Fall back to the fingerprint derived from ANDROID_ID
        try {
            String legacyFingerprintHex = getLegacyAndroidIdFingerprintHex();
            if (!TextUtils.isEmpty(legacyFingerprintHex)
                && !legacyFingerprintHex.equals(currentFingerprintHex)
                && verifySignature(licenseCode, legacyFingerprintHex)) {
                return legacyFingerprintHex;
            }
        } catch (Throwable error) {
            Log.w(TAG, "legacy activation fingerprint check failed", error);
        }
        return null;
    }

    /**
     * Throws if the key constant is empty. The decoded bytes must form an X.509-encoded EC public
     * key, or generatePublic throws.
     */
    private PublicKey getPublicKey() throws GeneralSecurityException {
        if (cachedPublicKey != null) {
            return cachedPublicKey;
        }
        if (TextUtils.isEmpty(BuildConfig.LICENSE_PUBLIC_KEY_BASE64)) {
            throw new GeneralSecurityException("Missing license public key");
        }
        byte[] publicKeyBytes = Base64.decode(BuildConfig.LICENSE_PUBLIC_KEY_BASE64, Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        cachedPublicKey = keyFactory.generatePublic(keySpec);
        return cachedPublicKey;
    }

    /**
     * Calls getOrCreateInstallId, so the first call on a new install creates and stores the
     * install ID. Clearing app data therefore yields a new fingerprint.
     */
    private String getCurrentFingerprintHex() throws GeneralSecurityException, PackageManager.NameNotFoundException, IOException {
        Context context = getContext();
        if (context == null) {
            throw new GeneralSecurityException("Application context is unavailable");
        }

        String packageName = context.getPackageName();
        String certSha256Hex = getSigningCertSha256Hex(context, packageName);
        String installId = getOrCreateInstallId();

        // Example source: "com.elrenia.app|<64 hex>|<uuid>". The result is 64 uppercase hex
        // characters.
        String fingerprintSource = packageName + "|" + certSha256Hex + "|" + installId;
        return sha256Hex(fingerprintSource.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Built like the current fingerprint, but the third field is ANDROID_ID, or empty when that is
     * null, instead of the install ID.
     */
    private String getLegacyAndroidIdFingerprintHex() throws GeneralSecurityException, PackageManager.NameNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new GeneralSecurityException("Application context is unavailable");
        }

        String packageName = context.getPackageName();
        String certSha256Hex = getSigningCertSha256Hex(context, packageName);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String fingerprintSource = packageName
            + "|"
            + certSha256Hex
            + "|"
            + (androidId == null ? "" : androidId);
        return sha256Hex(fingerprintSource.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the new UUID at once; apply persists it asynchronously.
     */
    private String getOrCreateInstallId() throws GeneralSecurityException, IOException {
        SharedPreferences preferences = getEncryptedPreferences();
        String installId = preferences.getString(KEY_INSTALL_ID, "");
        if (!TextUtils.isEmpty(installId)) {
            return installId;
        }

        String nextInstallId = UUID.randomUUID().toString();
        preferences.edit().putString(KEY_INSTALL_ID, nextInstallId).apply();
        return nextInstallId;
    }

    /**
     * Uses the call that matches the SDK level: PackageInfoFlags on 33 and up,
     * GET_SIGNING_CERTIFICATES on 28 and up, and GET_SIGNATURES below that.
     */
    private String getSigningCertSha256Hex(Context context, String packageName)
        throws PackageManager.NameNotFoundException, GeneralSecurityException {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageInfo = packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES)
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        } else {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }

        android.content.pm.Signature[] signatures;
        // Falls back to the signatures field when signingInfo is null, even on 28 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && packageInfo.signingInfo != null) {
            signatures = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) {
            throw new GeneralSecurityException("Package signature is unavailable");
        }
        // Only the first signer is hashed, which gives 64 uppercase hex characters.
        return sha256Hex(signatures[0].toByteArray());
    }

    private String buildLicensePayload(String fingerprintHex) {
        return BuildConfig.LICENSE_PAYLOAD_PREFIX
            + '|'
            + BuildConfig.LICENSE_SCHEME_VERSION
            + '|'
            + BuildConfig.LICENSE_ENTITLEMENT
            + '|'
            + fingerprintHex;
    }

    private String buildStoredActivationCode(String licenseCode) {
        return BuildConfig.LICENSE_ACTIVATION_CODE_PREFIX
            + BuildConfig.LICENSE_SCHEME_VERSION
            + '.'
            + licenseCode;
    }

    /**
     * Example: " qbact1.ab_c.DE-f " becomes "ab_cDE-f". Whitespace is removed, the prefix is
     * matched ignoring case, dots are dropped from the rest, and only Base64url characters may
     * remain.
     */
    private String normalizeActivationCode(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return null;
        }
        String normalized = rawValue.replaceAll("\\s+", "");
        String prefix = BuildConfig.LICENSE_ACTIVATION_CODE_PREFIX
            + BuildConfig.LICENSE_SCHEME_VERSION
            + '.';
        // The <= test rejects input that consists of nothing but the prefix.
        if (normalized.length() <= prefix.length()
            || !normalized.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        String licensePayload = normalized.substring(prefix.length()).replace(".", "");
        if (!licensePayload.matches("^[A-Za-z0-9_-]+$")) {
            return null;
        }
        return licensePayload;
    }

    /**
     * With group size 4 and a 64-character fingerprint, the result is "QBDEV1-" followed by 16
     * groups of four joined by dashes. Math.max keeps a zero or negative group size from causing a
     * modulo by zero.
     */
    private String formatDeviceCode(String fingerprintHex) {
        int groupSize = Math.max(1, BuildConfig.LICENSE_DEVICE_CODE_GROUP_SIZE);
        StringBuilder builder = new StringBuilder();
        builder.append(BuildConfig.LICENSE_DEVICE_CODE_PREFIX)
            .append(BuildConfig.LICENSE_SCHEME_VERSION)
            .append('-');
        for (int index = 0; index < fingerprintHex.length(); index += 1) {
            if (index > 0 && index % groupSize == 0) {
                builder.append('-');
            }
            builder.append(fingerprintHex.charAt(index));
        }
        return builder.toString();
    }

    private String sha256Hex(byte[] value) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hashBytes = digest.digest(value);
        StringBuilder builder = new StringBuilder(hashBytes.length * 2);
        for (byte hashByte : hashBytes) {
            // For a negative byte, %02X prints the unsigned value, so -1 becomes "FF".
            builder.append(String.format(Locale.US, "%02X", hashByte));
        }
        return builder.toString();
    }

    /**
     * Immutable result of loadLicenseState; only the two factory methods create it.
     */
    private static final class LicenseState {
        static LicenseState inactive() {
            return new LicenseState(false);
        }

        static LicenseState active() {
            return new LicenseState(true);
        }

        final boolean active;

        private LicenseState(boolean active) {
            this.active = active;
        }
    }
}
