/*
 * Configures a Capacitor bridge activity from pipe-delimited CSV assets bundled with the app. On
 * creation it registers plugins, lets the superclass build the bridge and WebView, and then runs
 * these steps in order: a low WebView version advisory, optional console forwarding for
 * performance summaries, an optional privacy guard that injects a document-start script and
 * rewrites response headers, a per-device layer-type rule, and immersive fullscreen. Each step
 * reads its own asset, and a missing asset or absent bridge makes that step log and return rather
 * than throw. Fullscreen is reapplied on resume and whenever the window regains focus.
 */
package com.elrenia.app;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "QBMainActivity";
    private static final String PERFORMANCE_LOG_TAG = "QBPerf";
    /**
     * Asset names are opened through getAssets(), so they resolve inside the app's assets folder.
     * Each asset is a pipe-delimited table whose first line is a header row.
     */
    private static final String WEBVIEW_PRIVACY_ASSET = "qb_webview_privacy.csv";
    private static final String PERFORMANCE_DIAGNOSTICS_ASSET = "qb_performance_diagnostics.csv";
    private static final String DEVICE_COMPAT_ASSET = "qb_android_device_compat.csv";
    private static final String WEBVIEW_COMPAT_ASSET = "qb_webview_compat.csv";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge is created there and
        // takes the registered plugins at that point.
        registerPlugin(AdupRewardedAdPlugin.class);
        registerPlugin(LicensePlugin.class);
        registerPlugin(QBSaveStoragePlugin.class);
        registerPlugin(QBSaveTransferPlugin.class);
        super.onCreate(savedInstanceState);
        // Every step below reads bridge.getWebView(), which exists only after super.onCreate, and
        // each step checks for null itself. Diagnostics replaces the chrome client and the privacy
        // guard replaces the view client, so the two do not overwrite each other.
        showLowWebViewWarningIfNeeded();
        applyPerformanceDiagnostics();
        applyWebViewPrivacyGuard();
        applyDeviceWebViewCompatibility();
        applyImmersiveFullscreen();
    }

    /**
     * Shows the advisory until the user taps the continue button once. The acknowledgement is
     * stored under ackKey in private preferences, so closing the dialog by back or an outside tap
     * stores nothing and the dialog appears again on the next launch.
     */
    private void showLowWebViewWarningIfNeeded() {
        if (bridge == null || bridge.getWebView() == null) {
            Log.w(TAG, "Low WebView warning skipped: bridge/webView unavailable");
            return;
        }

        Map<String, String> config = readKeyValueAsset(WEBVIEW_COMPAT_ASSET);
        // The warning is on by default: a missing asset, a missing key or an unrecognised value
        // all yield true.
        if (!parseBoolean(config.get("lowVersionWarningEnabled"), true)) {
            return;
        }

        // -1 is returned for missing or non-numeric values. Zero and negative values are rejected
        // as well, so only a positive major enables the check.
        int recommendedMajor = parseOptionalInt(config.get("minRecommendedChromeMajor"), -1);
        if (recommendedMajor < 1) {
            Log.w(TAG, "Low WebView warning skipped: invalid recommended version");
            return;
        }

        // The key name is configurable; changing it in the CSV makes users who already
        // acknowledged the old key see the dialog again.
        String ackKey = configuredText(config, "acknowledgeStorageKey", "__QB_WEBVIEW_LOW_VERSION_ACK__");
        SharedPreferences preferences = getSharedPreferences("qb_webview_compat", MODE_PRIVATE);
        if (preferences.getBoolean(ackKey, false)) {
            return;
        }

        // getCurrentWebViewPackage exists only from API 26, so on older devices the package is
        // null and the version string falls back to empty.
        PackageInfo webViewPackage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        String webViewVersion = webViewPackage == null ? "" : safe(webViewPackage.versionName);
        // Prefers the Chrome major taken from the user agent. If that is below 1, it falls back to
        // the package versionName. A result still below 1 is smaller than any valid recommended
        // major, so the dialog is shown with the unrecognised label.
        int currentMajor = WebViewVersionGate.parseChromeMajorFromUserAgent(bridge.getWebView().getSettings().getUserAgentString());
        if (currentMajor < 1) {
            currentMajor = WebViewVersionGate.parseVersionMajor(webViewVersion);
        }

        // Example: with recommended 100, a Chrome/120 agent returns here, while Chrome/90 goes on
        // to show a message with current 90 and recommended 100.
        if (currentMajor >= recommendedMajor) {
            return;
        }

        // A major of zero or below means neither source gave a usable version, so a fixed label
        // replaces the number.
        String currentLabel = currentMajor > 0 ? String.valueOf(currentMajor) : "无法识别";
        // The {current} and {recommended} placeholders are replaced in either the configured text
        // or the default text. Configured text without placeholders is shown unchanged.
        String message = configuredText(
            config,
            "lowVersionWarningAndroidMessage",
            "当前 Android WebView/Chrome 内核版本为 {current}，建议升级到 {recommended} 或更高版本。请在应用商店更新 Android System WebView 和 Chrome。升级前仍可点“继续游戏”尝试进入。"
        )
            .replace("{current}", currentLabel)
            .replace("{recommended}", String.valueOf(recommendedMajor));

        // Only the positive button writes the acknowledgement, using apply(), which saves
        // asynchronously.
        new AlertDialog.Builder(this)
            .setTitle(configuredText(config, "lowVersionWarningTitle", "当前 WebView 版本偏低"))
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton("继续游戏", (dialog, which) -> preferences.edit().putBoolean(ackKey, true).apply())
            .show();

        Log.w(TAG, "Displayed advisory WebView warning: current=" + (webViewPackage == null ? "unknown" : safe(webViewPackage.packageName) + "/" + webViewVersion) + ", recommendedMajor=" + recommendedMajor);
    }

    /**
     * Off by default: forwarding is installed only when the asset sets enabled to true, 1 or yes.
     */
    private void applyPerformanceDiagnostics() {
        if (bridge == null || bridge.getWebView() == null) {
            Log.w(TAG, "Performance diagnostics skipped: bridge/webView unavailable");
            return;
        }

        Map<String, String> config = readKeyValueAsset(PERFORMANCE_DIAGNOSTICS_ASSET);
        if (!parseBoolean(config.get("enabled"), false)) {
            return;
        }

        // This is a static switch, so it enables remote content debugging for every WebView in the
        // process, not just the bridge's.
        WebView.setWebContentsDebuggingEnabled(true);
        // Replaces the bridge's chrome client with a subclass that still delegates every console
        // message to BridgeWebChromeClient.
        bridge.getWebView().setWebChromeClient(new PerformanceDiagnosticsWebChromeClient(bridge));
        Log.i(TAG, "Applied performance diagnostics WebView console forwarding");
    }

    @Override
    public void onResume() {
        super.onResume();
        // System bars can come back while the activity is paused, so hiding is repeated on every
        // resume.
        applyImmersiveFullscreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs, such as the advisory shown in onCreate, take window focus. When focus returns,
        // the bars are hidden again.
        if (hasFocus) {
            applyImmersiveFullscreen();
        }
    }

    private void applyImmersiveFullscreen() {
        // Lets the content draw behind the system bar areas instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
            getWindow(),
            getWindow().getDecorView()
        );
        if (controller == null) {
            return;
        }

        controller.hide(WindowInsetsCompat.Type.systemBars());
        // Swiping shows the bars temporarily, and they then hide again without the app calling
        // hide.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void applyWebViewPrivacyGuard() {
        if (bridge == null || bridge.getWebView() == null) {
            Log.w(TAG, "WebView privacy guard skipped: bridge/webView unavailable");
            return;
        }

        // A missing or empty asset gives a disabled config, so the guard is opt-in.
        WebViewPrivacyConfig config = readWebViewPrivacyConfig();
        if (!config.enabled) {
            Log.i(TAG, "WebView privacy guard disabled by CSV");
            return;
        }

        WebView webView = bridge.getWebView();
        // The script is installed and the client replaced before the reload below. The page that
        // began loading in super.onCreate has neither, and the reload brings it back under both.
        installDocumentStartSensorGuard(webView, config);
        bridge.setWebViewClient(new PrivacyGuardWebViewClient(
            bridge,
            config.permissionsPolicy,
            config.featurePolicy
        ));

        // Defaults to true when the asset exists but omits the key.
        if (config.reloadAfterInstall) {
            webView.stopLoading();
            bridge.reload();
        }

        Log.i(TAG, "Applied WebView privacy guard");
    }

    private void installDocumentStartSensorGuard(WebView webView, WebViewPrivacyConfig config) {
        // Without this WebView feature, the sensor script is skipped, but the header rewriting
        // installed by the caller still applies.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "Document-start sensor guard is unavailable in current WebView");
            return;
        }

        String script = buildSensorGuardScript(config);
        // An empty script means both sensor lists are empty, so there is nothing to inject.
        if (script.isEmpty()) {
            return;
        }

        try {
            // The script runs before page scripts in each frame whose origin matches the bridge's
            // allowed origin rules. androidx throws IllegalArgumentException when a rule is
            // invalid, and that case is logged instead of crashing onCreate.
            WebViewCompat.addDocumentStartJavaScript(
                webView,
                script,
                bridge.getAllowedOriginRules()
            );
        } catch (IllegalArgumentException error) {
            Log.w(TAG, "Failed to install document-start sensor guard", error);
        }
    }

    private WebViewPrivacyConfig readWebViewPrivacyConfig() {
        Map<String, String> config = readKeyValueAsset(WEBVIEW_PRIVACY_ASSET);
        // The map is empty when the asset is missing, its header lacks key or value columns, or it
        // has no usable rows.
        if (config.isEmpty()) {
            return WebViewPrivacyConfig.disabled();
        }
        return WebViewPrivacyConfig.from(config);
    }

    private void applyDeviceWebViewCompatibility() {
        if (bridge == null || bridge.getWebView() == null) {
            Log.w(TAG, "WebView compatibility skipped: bridge/webView unavailable");
            return;
        }

        logWebViewEnvironment();

        // Only the first enabled row that matches this device is used; later rows are never
        // consulted.
        DeviceCompatRule rule = findMatchingDeviceCompatRule();
        if (rule == null) {
            return;
        }

        WebView webView = bridge.getWebView();
        // Matching is case-insensitive. Any other value, including empty, leaves the layer type as
        // it is and only logs the matched reason.
        String layerType = rule.webViewLayerType.toLowerCase(Locale.US);
        if ("software".equals(layerType)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Log.w(TAG, "Applied WebView software layer compatibility rule: " + rule.reason);
        } else if ("hardware".equals(layerType)) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            Log.i(TAG, "Applied WebView hardware layer compatibility rule: " + rule.reason);
        } else {
            Log.i(TAG, "Matched device compatibility rule with default layer: " + rule.reason);
        }
    }

    private void logWebViewEnvironment() {
        PackageInfo packageInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        String webViewInfo = packageInfo == null ? "unknown" : packageInfo.packageName + "/" + packageInfo.versionName;
        Log.i(TAG, "Device environment: manufacturer=" + safe(Build.MANUFACTURER)
            + ", brand=" + safe(Build.BRAND)
            + ", model=" + safe(Build.MODEL)
            + ", sdk=" + Build.VERSION.SDK_INT
            + ", webView=" + webViewInfo);
    }

    /**
     * Scans the table row by row, mapping each row onto the header names, and returns the first
     * enabled rule matching this device. It returns null when the asset is missing, empty or
     * malformed, or when no row matches.
     */
    private DeviceCompatRule findMatchingDeviceCompatRule() {
        try (InputStream inputStream = getAssets().open(DEVICE_COMPAT_ASSET);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String headerLine = reader.readLine();
            if (headerLine == null) {
                return null;
            }

            // The -1 limit keeps trailing empty fields, so a header or row ending in a pipe keeps
            // its column count.
            String[] headers = headerLine.split("\\|", -1);
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Blank lines and lines starting with # are skipped as comments.
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                String[] values = line.split("\\|", -1);
                Map<String, String> row = new HashMap<>();
                for (int index = 0; index < headers.length; index++) {
                    String key = headers[index].trim();
                    if (key.isEmpty()) {
                        continue;
                    }
                    // A row shorter than the header gets empty strings for its missing columns,
                    // and an empty string counts as a wildcard when matching.
                    String value = index < values.length ? values[index].trim() : "";
                    row.put(key, value);
                }

                DeviceCompatRule rule = DeviceCompatRule.from(row);
                if (rule.enabled && rule.matchesCurrentDevice()) {
                    return rule;
                }
            }
        } catch (IOException error) {
            Log.d(TAG, "No device compatibility CSV loaded: " + DEVICE_COMPAT_ASSET, error);
        } catch (RuntimeException error) {
            Log.w(TAG, "Invalid device compatibility CSV: " + DEVICE_COMPAT_ASSET, error);
        }
        return null;
    }

    /**
     * Reads a two-column lookup from an asset. The key and value columns are located by header
     * name, case-insensitively and at any position, so extra columns are ignored. When a key
     * repeats, the later row overwrites the earlier one.
     */
    private Map<String, String> readKeyValueAsset(String assetName) {
        Map<String, String> values = new HashMap<>();
        try (InputStream inputStream = getAssets().open(assetName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

            String headerLine = reader.readLine();
            if (headerLine == null) {
                return values;
            }

            String[] headers = headerLine.split("\\|", -1);
            int keyIndex = -1;
            int valueIndex = -1;
            for (int index = 0; index < headers.length; index++) {
                String header = headers[index].trim();
                if ("key".equalsIgnoreCase(header)) {
                    keyIndex = index;
                } else if ("value".equalsIgnoreCase(header)) {
                    valueIndex = index;
                }
            }
            // Without both named columns no row can be read, so an empty map is returned.
            if (keyIndex < 0 || valueIndex < 0) {
                Log.w(TAG, "Invalid key-value CSV header: " + assetName);
                return values;
            }

            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                String[] parts = line.split("\\|", -1);
                // Rows too short to reach either column are dropped rather than padded.
                if (keyIndex >= parts.length || valueIndex >= parts.length) {
                    continue;
                }
                String key = parts[keyIndex].trim();
                if (key.isEmpty()) {
                    continue;
                }
                values.put(key, parts[valueIndex].trim());
            }
        } catch (IOException error) {
            Log.d(TAG, "No key-value CSV loaded: " + assetName, error);
        }
        return values;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Accepts true/1/yes and false/0/no, ignoring case and surrounding space. Example: " Yes "
     * gives true, while "on" or null gives the fallback.
     */
    private static boolean parseBoolean(String value, boolean fallback) {
        String normalized = safe(value).trim().toLowerCase(Locale.US);
        if (normalized.isEmpty()) {
            return fallback;
        }
        if ("true".equals(normalized) || "1".equals(normalized) || "yes".equals(normalized)) {
            return true;
        }
        if ("false".equals(normalized) || "0".equals(normalized) || "no".equals(normalized)) {
            return false;
        }
        return fallback;
    }

    /**
     * Splits on commas, trims each item and drops empty items. Example: "a, ,b" gives [a, b], and
     * null gives an empty list.
     */
    private static List<String> splitCommaList(String value) {
        List<String> values = new ArrayList<>();
        String[] parts = safe(value).split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values;
    }

    /**
     * Builds a self-invoking script. It makes each blocked constructor, and each "on" property for
     * a blocked event, on window read as undefined and ignore writes, falling back to plain
     * assignment if defineProperty throws. It then wraps EventTarget.prototype addEventListener
     * and removeEventListener so that blocked event types are silently ignored.
     */
    private static String buildSensorGuardScript(WebViewPrivacyConfig config) {
        if (config.disabledSensorConstructors.isEmpty() && config.disabledSensorEvents.isEmpty()) {
            return "";
        }

        String constructors = toJsStringArray(config.disabledSensorConstructors);
        // Event names are lowercased into a lookup object, so "DeviceMotion" in the CSV blocks
        // "devicemotion" listeners and the "ondevicemotion" property.
        String eventNames = toJsStringArray(config.disabledSensorEvents);
        // The non-configurable __qbSensorEventGuard marker stops the listener methods from being
        // wrapped a second time if the script runs again in the same window.
        return "(function(){"
            + "var blockedConstructors=" + constructors + ";"
            + "var blockedEvents=" + eventNames + ".reduce(function(acc,eventName){acc[String(eventName).toLowerCase()]=true;return acc;},{});"
            + "function disableWindowProperty(name){"
            + "try{Object.defineProperty(window,name,{configurable:true,get:function(){return undefined;},set:function(){}});}"
            + "catch(error){try{window[name]=undefined;}catch(ignored){}}"
            + "}"
            + "blockedConstructors.forEach(disableWindowProperty);"
            + "Object.keys(blockedEvents).forEach(function(eventName){disableWindowProperty('on'+eventName);});"
            + "var targetPrototype=window.EventTarget&&window.EventTarget.prototype;"
            + "if(!targetPrototype||targetPrototype.__qbSensorEventGuard)return;"
            + "var originalAddEventListener=targetPrototype.addEventListener;"
            + "var originalRemoveEventListener=targetPrototype.removeEventListener;"
            + "Object.defineProperty(targetPrototype,'__qbSensorEventGuard',{configurable:false,value:true});"
            + "targetPrototype.addEventListener=function(type,listener,options){"
            + "if(typeof type==='string'&&blockedEvents[type.toLowerCase()])return;"
            + "return originalAddEventListener.call(this,type,listener,options);"
            + "};"
            + "targetPrototype.removeEventListener=function(type,listener,options){"
            + "if(typeof type==='string'&&blockedEvents[type.toLowerCase()])return;"
            + "return originalRemoveEventListener.call(this,type,listener,options);"
            + "};"
            + "})();";
    }

    /**
     * Example: [Accelerometer, it's] becomes ['Accelerometer','it\'s'], and an empty list becomes
     * [].
     */
    private static String toJsStringArray(List<String> values) {
        StringBuilder builder = new StringBuilder("[");
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append('\'').append(escapeJsString(values.get(index))).append('\'');
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * The backslash is escaped first so that the backslashes added by the later replacements are
     * not doubled again.
     */
    private static String escapeJsString(String value) {
        return safe(value)
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }

    /**
     * A null, blank or "*" pattern matches anything. Otherwise the match requires whole-value,
     * case-insensitive equality after trimming, with no prefix or partial matching.
     */
    private static boolean matchesTextField(String pattern, String value) {
        String normalizedPattern = safe(pattern).trim();
        if (normalizedPattern.isEmpty() || "*".equals(normalizedPattern)) {
            return true;
        }
        return normalizedPattern.equalsIgnoreCase(safe(value).trim());
    }

    /**
     * Example: " 29 " gives 29, while "29a" or an empty value gives the fallback.
     */
    private static int parseOptionalInt(String value, int fallback) {
        String normalized = safe(value).trim();
        if (normalized.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * A blank configured value is treated the same as a missing one.
     */
    private static String configuredText(Map<String, String> config, String key, String fallback) {
        String value = safe(config.get(key)).trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Privacy guard settings parsed once from the key-value asset and read by the guard, the
     * script builder and the header-rewriting client.
     */
    private static final class WebViewPrivacyConfig {
        final boolean enabled;
        final String permissionsPolicy;
        final String featurePolicy;
        final List<String> disabledSensorConstructors;
        final List<String> disabledSensorEvents;
        final boolean reloadAfterInstall;

        private WebViewPrivacyConfig(
            boolean enabled,
            String permissionsPolicy,
            String featurePolicy,
            List<String> disabledSensorConstructors,
            List<String> disabledSensorEvents,
            boolean reloadAfterInstall
        ) {
            this.enabled = enabled;
            this.permissionsPolicy = permissionsPolicy;
            this.featurePolicy = featurePolicy;
            this.disabledSensorConstructors = disabledSensorConstructors;
            this.disabledSensorEvents = disabledSensorEvents;
            this.reloadAfterInstall = reloadAfterInstall;
        }

        static WebViewPrivacyConfig disabled() {
            return new WebViewPrivacyConfig(false, "", "", new ArrayList<>(), new ArrayList<>(), false);
        }

        /**
         * Empty policy strings mean that no header is added. Enabled defaults to false and reload
         * to true when the keys are absent.
         */
        static WebViewPrivacyConfig from(Map<String, String> config) {
            return new WebViewPrivacyConfig(
                parseBoolean(config.get("enabled"), false),
                safe(config.get("permissionsPolicy")),
                safe(config.get("featurePolicy")),
                splitCommaList(config.get("disabledSensorConstructors")),
                splitCommaList(config.get("disabledSensorEvents")),
                parseBoolean(config.get("reloadAfterInstall"), true)
            );
        }
    }

    /**
     * One row of the device compatibility table. Text fields left empty act as wildcards, and an
     * SDK bound of -1 means that side is unbounded.
     */
    private static final class DeviceCompatRule {
        final boolean enabled;
        final String manufacturer;
        final String brand;
        final String model;
        final int sdkMin;
        final int sdkMax;
        final String webViewLayerType;
        final String reason;

        private DeviceCompatRule(
            boolean enabled,
            String manufacturer,
            String brand,
            String model,
            int sdkMin,
            int sdkMax,
            String webViewLayerType,
            String reason
        ) {
            this.enabled = enabled;
            this.manufacturer = manufacturer;
            this.brand = brand;
            this.model = model;
            this.sdkMin = sdkMin;
            this.sdkMax = sdkMax;
            this.webViewLayerType = webViewLayerType;
            this.reason = reason;
        }

        static DeviceCompatRule from(Map<String, String> row) {
            return new DeviceCompatRule(
                "true".equalsIgnoreCase(safe(row.get("enabled"))),
                row.get("manufacturer"),
                row.get("brand"),
                row.get("model"),
                parseOptionalInt(row.get("sdkMin"), -1),
                parseOptionalInt(row.get("sdkMax"), -1),
                safe(row.get("webViewLayerType")),
                safe(row.get("reason"))
            );
        }

        /**
         * Every condition must hold, and the SDK range includes both ends. Example: sdkMin 24 and
         * sdkMax 28 match SDK 28 but not SDK 29.
         */
        boolean matchesCurrentDevice() {
            if (!matchesTextField(manufacturer, Build.MANUFACTURER)) {
                return false;
            }
            if (!matchesTextField(brand, Build.BRAND)) {
                return false;
            }
            if (!matchesTextField(model, Build.MODEL)) {
                return false;
            }
            if (sdkMin >= 0 && Build.VERSION.SDK_INT < sdkMin) {
                return false;
            }
            return sdkMax < 0 || Build.VERSION.SDK_INT <= sdkMax;
        }
    }

    /**
     * Adds configured policy headers to responses that the bridge itself serves.
     */
    private static final class PrivacyGuardWebViewClient extends BridgeWebViewClient {
        private final String permissionsPolicy;
        private final String featurePolicy;

        PrivacyGuardWebViewClient(Bridge bridge, String permissionsPolicy, String featurePolicy) {
            super(bridge);
            this.permissionsPolicy = safe(permissionsPolicy).trim();
            this.featurePolicy = safe(featurePolicy).trim();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = super.shouldInterceptRequest(view, request);
            // A null response means the bridge is not serving this request, so the WebView loads
            // it normally and no headers are added.
            if (response == null) {
                return null;
            }

            // The copy keeps the original header order. A configured policy replaces an existing
            // header with the same exact name.
            Map<String, String> headers = new LinkedHashMap<>();
            Map<String, String> responseHeaders = response.getResponseHeaders();
            if (responseHeaders != null) {
                headers.putAll(responseHeaders);
            }
            if (!permissionsPolicy.isEmpty()) {
                headers.put("Permissions-Policy", permissionsPolicy);
            }
            if (!featurePolicy.isEmpty()) {
                headers.put("Feature-Policy", featurePolicy);
            }
            response.setResponseHeaders(headers);
            return response;
        }
    }

    /**
     * Sends console messages carrying the performance summary marker to the separate QBPerf log
     * tag.
     */
    private static final class PerformanceDiagnosticsWebChromeClient extends BridgeWebChromeClient {
        PerformanceDiagnosticsWebChromeClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = consoleMessage == null ? "" : safe(consoleMessage.message());
            if (message.contains("[QB_PERF_SUMMARY]")) {
                Log.i(PERFORMANCE_LOG_TAG, message);
            }
            // Every message, marked or not, is still passed to the bridge's own console handling.
            return super.onConsoleMessage(consoleMessage);
        }
    }
}
