/*
 * Both parsers return a positive major version or -1 for anything unusable, so callers need one
 * sentinel check before comparing.
 */
package com.elrenia.app;

/**
 * Parses the major version number out of version strings and Chrome user agents.
 */
public final class WebViewVersionGate {
    private WebViewVersionGate() {}

    public static int parseVersionMajor(String version) {
        String safeVersion = version == null ? "" : version.trim();
        if (safeVersion.isEmpty()) {
            return -1;
        }

        int dotIndex = safeVersion.indexOf('.');
        String majorPart = dotIndex >= 0 ? safeVersion.substring(0, dotIndex) : safeVersion;
        try {
            int major = Integer.parseInt(majorPart);
            // Zero, negatives and non-numeric parts all map to -1: "120.0.1" gives 120, while
            // "0.5" and "abc" give -1.
            return major > 0 ? major : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    public static int parseChromeMajorFromUserAgent(String userAgent) {
        String safeUserAgent = userAgent == null ? "" : userAgent;
        String marker = "Chrome/";
        int markerIndex = safeUserAgent.indexOf(marker);
        if (markerIndex < 0) {
            return -1;
        }

        int versionStart = markerIndex + marker.length();
        // Keeps only the text up to the next dot, so "Chrome/120.0.6099.43 Mobile" gives "120".
        // With no later dot, the rest of the string is parsed and usually fails.
        int dotIndex = safeUserAgent.indexOf('.', versionStart);
        String majorPart = dotIndex >= 0
            ? safeUserAgent.substring(versionStart, dotIndex)
            : safeUserAgent.substring(versionStart);
        return parseVersionMajor(majorPart);
    }
}
