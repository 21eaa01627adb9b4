/*
 * Calls the QBLicense plugin through the bridge on a freshly launched app and checks the
 * device-code format and its stability, the status with no license, the refusal of bad activation
 * codes and the clearing of the status. Each case reads the device code again afterwards to show
 * that the call left it unchanged.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class LicensePluginTest extends AppTestBase {
    private static final String LICENSE = "QBLicense";
    /**
     * The refusal message that the plugin puts in a resolved result, compared exactly.
     */
    private static final String REFUSED = "设备校验失败，请确认兑换码是否完整";

    @Before
    public void startApp() {
        start();
    }

    @Test
    public void deviceCodeIsSixteenGroupsOfFourHexDigitsAndStaysTheSame() throws Exception {
        JSONObject result = data(call(LICENSE, "getDeviceCode", "{}"));
        assertTrue(result.getBoolean("supported"));
        assertEquals(1, result.getInt("schemeVersion"));
        // QBDEV1 followed by sixteen dash-separated groups of four uppercase hex digits, 64 digits
        // in all.
        assertTrue(result.getString("deviceCode"), result.getString("deviceCode").matches("QBDEV1(-[0-9A-F]{4}){16}"));
        assertEquals(result.getString("deviceCode"), deviceCode());
    }

    @Test
    public void licenseStatusIsInactiveWithNoLicense() throws Exception {
        JSONObject status = data(call(LICENSE, "getLicenseStatus", "{}"));
        assertFalse(status.getBoolean("active"));
        assertEquals("none", status.getString("source"));
        assertEquals(deviceCode(), status.getString("deviceCode"));
    }

    @Test
    public void activationRefusesEmptyUnprefixedAndUnverifiedCodesAndKeepsTheDevice() throws Exception {
        String before = deviceCode();
        for (String code : new String[] { "", "ABCDEF0123", "qbact1. AbC-d_9.xyz" }) {
            // Refusals still resolve: data passes on the reply's success, while the result's own
            // success flag is false.
            JSONObject result = data(call(LICENSE, "activateAdFree", new JSONObject().put("activationCode", code).toString()));
            assertFalse(code, result.getBoolean("success"));
            assertFalse(result.getBoolean("active"));
            assertEquals(REFUSED, result.getString("message"));
        }
        assertFalse(data(call(LICENSE, "getLicenseStatus", "{}")).getBoolean("active"));
        // A refused code must leave the device code as it was before the attempts.
        assertEquals(before, deviceCode());
    }

    @Test
    public void clearAdFreeClearsTheStatusAndKeepsTheDeviceCode() throws Exception {
        String before = deviceCode();
        JSONObject result = data(call(LICENSE, "clearAdFree", "{}"));
        assertTrue(result.getBoolean("success"));
        assertFalse(result.getBoolean("active"));
        // Clearing resolves with its own fixed message and leaves the device code untouched.
        assertEquals("设备校验状态已清除", result.getString("message"));
        assertEquals(before, deviceCode());
    }

    private String deviceCode() throws Exception {
        return data(call(LICENSE, "getDeviceCode", "{}")).getString("deviceCode");
    }
}
