package com.elrenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.elrenia.device.AndroidKeyStoreProvider;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: plays the host's part of a device and no more, then runs the app as Android does.
 * It gives the installed package a signing certificate, the device a WebView package (version from
 * -Dwebview.version) and its AndroidKeyStore, launches MainActivity through create, start, resume
 * and window focus, and prints the Android log and any dialog. Each line of the file named by
 * -Dcalls is then posted to the bridge exactly as native-bridge.js posts it, and each reply that
 * the bridge evaluates in the WebView is printed. A document picker that a call opens is answered
 * with the file in that line's "pick" field, or cancelled when there is none.
 *
 * <p>Run: {@code mvn -q test -Dtest=AppLauncher -Dcalls=calls.jsonl}. The tests start the app
 * through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    static final String DEFAULT_WEBVIEW_VERSION = "131.0.6778.200";
    private static final long REPLY_WAIT_STEP_MS = 50L;
    private static final long REPLY_TIMEOUT_MS = 30_000L;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        int starts = Integer.parseInt(System.getProperty("starts", "1"));
        ActivityController<MainActivity> controller = null;
        for (int start = 1; start <= starts; start++) {
            System.out.println("== start " + start);
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            controller = launch(System.getProperty("webview.version", DEFAULT_WEBVIEW_VERSION));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
                // The player presses the dialog's only button.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idleMainLooper();
                System.out.println("dialog: pressed " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            }
        }
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("call: " + line);
            System.out.println("reply: " + call(controller.get(), line));
        }
    }

    /** Installs what the device has, then starts MainActivity as Android launches it. */
    static ActivityController<MainActivity> launch(String webViewVersion) {
        RecordingWebView.evaluated.clear();
        RecordingWebView.loadedUrls.clear();
        RecordingWebView.webContentsDebuggingEnabled = false;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        PackageInfo appPackage = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        appPackage.signatures = new Signature[] { new Signature("3082017a30820120a00302010202") };
        appPackage.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(appPackage.signingInfo).setSignatures(appPackage.signatures);

        AndroidKeyStoreProvider.install();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        idleMainLooper();
        return controller;
    }

    /** Removes what launch installed JVM-wide. */
    static void shutDown() {
        AndroidKeyStoreProvider.uninstall();
    }

    /**
     * Posts one message line to the bridge's androidBridge interface and waits for the reply to its
     * callbackId, answering a document picker on the way with the line's "pick" file. Returns the
     * reply's JSON.
     */
    static JSONObject call(MainActivity activity, String line) throws Exception {
        post(activity, line);
        JSONObject message = new JSONObject(line);
        return awaitReply(activity, message.getString("callbackId"), message.optString("pick", null));
    }

    /** Posts a message as native-bridge.js does, without waiting for its reply. */
    static void post(MainActivity activity, String line) {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(line);
    }

    static JSONObject awaitReply(MainActivity activity, String callbackId, String pick) throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            idleMainLooper();
            ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
            if (picker != null) {
                answerPicker(shadowActivity, picker.intent, pick);
                continue;
            }
            JSONObject reply = findReply(callbackId);
            if (reply != null) {
                return reply;
            }
            // The plugin thread works in real time; the main looper's delayed work in its own.
            Thread.sleep(5L);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(REPLY_WAIT_STEP_MS));
        }
        throw new AssertionError("No reply to callback " + callbackId);
    }

    private static void answerPicker(ShadowActivity activity, Intent request, String pick) {
        if (pick == null) {
            activity.receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        } else {
            activity.receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pick).getAbsoluteFile())));
        }
    }

    private static JSONObject findReply(String callbackId) throws Exception {
        for (String script : RecordingWebView.snapshot()) {
            int open = script.indexOf("fromNative(");
            if (open < 0) {
                continue;
            }
            JSONObject reply = new JSONObject(script.substring(open + "fromNative(".length(), script.lastIndexOf(')')));
            if (callbackId.equals(reply.optString("callbackId"))) {
                return reply;
            }
        }
        return null;
    }

    static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps every script the app evaluates in a WebView, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> evaluated = Collections.synchronizedList(new ArrayList<>());
        static final List<String> loadedUrls = Collections.synchronizedList(new ArrayList<>());
        static boolean webContentsDebuggingEnabled = false;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loadedUrls.add(url);
            super.loadUrl(url);
        }

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            webContentsDebuggingEnabled = enabled;
        }

        static List<String> snapshot() {
            synchronized (evaluated) {
                return new ArrayList<>(evaluated);
            }
        }
    }
}
