/*
 * Base for the plugin tests. start launches MainActivity through AppLauncher and keeps it in
 * activity, and call builds a bridge message with a fresh callbackId, posts it and waits for its
 * reply. data and error then split a reply by its success flag, each failing the test on the other
 * outcome. After every test, the key store provider that launch installed is removed again.
 */
package com.elrenia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app through AppLauncher, as the start command does, and posts calls as the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    /**
     * Counts up for each test instance, so no two messages in one test share a callbackId, even
     * across repeated starts.
     */
    private int nextCallbackId = 1;

    @After
    public void shutDownHost() {
        AppLauncher.shutDown();
    }

    protected MainActivity start(String webViewVersion) {
        activity = AppLauncher.launch(webViewVersion).get();
        return activity;
    }

    protected MainActivity start() {
        return start(AppLauncher.DEFAULT_WEBVIEW_VERSION);
    }

    protected String message(String pluginId, String method, String options, String pick) throws Exception {
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(nextCallbackId++))
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", new JSONObject(options));
        // Left out when null; the launcher then cancels any document picker the call opens.
        if (pick != null) {
            message.put("pick", pick);
        }
        return message.toString();
    }

    protected JSONObject call(String pluginId, String method, String options, String pick) throws Exception {
        return AppLauncher.call(activity, message(pluginId, method, options, pick));
    }

    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        return call(pluginId, method, options, null);
    }

    /** The resolved data of a reply, failing on a rejection. */
    protected static JSONObject data(JSONObject reply) throws Exception {
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A resolve without data gives an empty object, so callers can read fields without a null
        // check.
        return reply.has("data") ? reply.getJSONObject("data") : new JSONObject();
    }

    /** The message of a rejected reply. */
    protected static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
