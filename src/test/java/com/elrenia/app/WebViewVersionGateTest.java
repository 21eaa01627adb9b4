/*
 * Checks WebViewVersionGate's two parsers. parseVersionMajor trims the string and reads its
 * leading number. parseChromeMajorFromUserAgent reads the text after the Chrome/ token. Both
 * return -1 when no positive major is found, including for null.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebViewVersionGateTest {
    @Test
    public void versionMajorIsTheLeadingPositiveNumberOrMinusOne() {
        assertEquals(120, WebViewVersionGate.parseVersionMajor(" 120.0.6099.43 "));
        assertEquals(99, WebViewVersionGate.parseVersionMajor("99"));
        // Zero is not positive, so it is treated like no number at all.
        assertEquals(-1, WebViewVersionGate.parseVersionMajor("0.5"));
        assertEquals(-1, WebViewVersionGate.parseVersionMajor("-3.1"));
        assertEquals(-1, WebViewVersionGate.parseVersionMajor("beta.1"));
        assertEquals(-1, WebViewVersionGate.parseVersionMajor(""));
        assertEquals(-1, WebViewVersionGate.parseVersionMajor(null));
    }

    @Test
    public void chromeMajorComesFromTheUserAgentsChromeToken() {
        assertEquals(120, WebViewVersionGate.parseChromeMajorFromUserAgent(
            "Mozilla/5.0 (Linux; Android 14; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.43 Mobile Safari/537.36"));
        assertEquals(-1, WebViewVersionGate.parseChromeMajorFromUserAgent("Mozilla/5.0 (Linux; Android 14) Safari/537.36"));
        // With no dot after the token the rest of the agent is parsed, and fails.
        assertEquals(-1, WebViewVersionGate.parseChromeMajorFromUserAgent("Chrome/120 Mobile"));
        // When the token ends the agent, the rest is just the number, which parses.
        assertEquals(121, WebViewVersionGate.parseChromeMajorFromUserAgent("Chrome/121"));
        assertEquals(-1, WebViewVersionGate.parseChromeMajorFromUserAgent(null));
    }
}
