/*
 * Launches MainActivity under Robolectric and checks what start-up sets up from the shipped assets
 * and from per-test CSV files: plugin registration, the first page load, hidden system bars, the
 * low-WebView warning, performance diagnostics, the privacy guard and device layer rules.
 * TestAssets replaces AssetManager.open so that a test can put its own pipe-separated text in
 * place of an asset, and each test first clears those overrides to start from the shipped files.
 * Several tests start more than once; each start launches a new activity after the launcher clears
 * the recorded scripts and URLs, so counts such as loadedUrls.size() cover the latest launch only.
 */
package com.elrenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Config(shadows = MainActivityTest.TestAssets.class)
public class MainActivityTest extends AppTestBase {
    /**
     * Column order of the device rule file; each row after it gives one value per column,
     * separated by a pipe.
     */
    private static final String DEVICE_COMPAT_HEADER = "enabled|manufacturer|brand|model|sdkMin|sdkMax|webViewLayerType|reason\n";

    @Before
    public void shipAssetsAsTheyAre() {
        // files is static, so without this an override left by an earlier test would reach this
        // one.
        TestAssets.files.clear();
    }

    @Test
    public void startRegistersThePluginsLoadsTheAppAndKeepsSystemBarsHidden() {
        // Launches through AppLauncher directly to keep the controller, which the pause, resume
        // and focus steps below need.
        ActivityController<MainActivity> controller = AppLauncher.launch(AppLauncher.DEFAULT_WEBVIEW_VERSION);
        activity = controller.get();
        Bridge bridge = activity.getBridge();
        assertTrue(bridge.getPlugin("AdupRewardedAd").getInstance() instanceof AdupRewardedAdPlugin);
        assertTrue(bridge.getPlugin("QBLicense").getInstance() instanceof LicensePlugin);
        assertTrue(bridge.getPlugin("QBSaveStorage").getInstance() instanceof QBSaveStoragePlugin);
        assertTrue(bridge.getPlugin("QBSaveTransfer").getInstance() instanceof QBSaveTransferPlugin);
        // The first URL the WebView loads is the app's local origin.
        assertEquals("https://localhost", AppLauncher.RecordingWebView.loadedUrls.get(0));
        assertFalse(systemBarsVisible());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getDecorView().getWindowInsetsController().getSystemBarsBehavior());

        // The system may bring the bars back; resume and focus regain hide them again.
        showSystemBars();
        // Resume alone, with no focus change, must hide the bars again.
        controller.pause().resume();
        assertFalse(systemBarsVisible());
        showSystemBars();
        controller.windowFocusChanged(true);
        assertFalse(systemBarsVisible());

        // The shipped settings: a current WebView gets no warning, diagnostics and device rules are off.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The exact class, not a subclass, shows that diagnostics left the chrome client alone.
        assertSame(BridgeWebChromeClient.class, shadowOf(bridge.getWebView()).getWebChromeClient().getClass());
        assertFalse(AppLauncher.RecordingWebView.webContentsDebuggingEnabled);
        assertEquals(View.LAYER_TYPE_NONE, bridge.getWebView().getLayerType());
    }

    @Test
    public void lowWebViewWarningShowsUntilTheContinueButtonIsPressed() {
        // Major 90 is below the recommended 100 of the shipped settings, so the warning appears.
        start("90.0.4430.91");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("当前 WebView 版本偏低", shadowOf(dialog).getTitle().toString());
        assertTrue(dialogMessage(dialog).startsWith("当前 Android WebView/Chrome 内核版本为 90，建议升级到 100 或更高版本。"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idleMainLooper();
        // reset forgets the earlier dialog, so a null below can only mean that the second launch
        // showed none; the pressed button's effect outlives the activity.
        ShadowAlertDialog.reset();
        start("90.0.4430.91");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowWebViewWarningTakesConfiguredTextsAndCountsAnUnreadableVersionAsTooOld() {
        // Overrides the threshold to 120 and both texts; {current} and {recommended} are filled
        // into the message.
        TestAssets.files.put("qb_webview_compat.csv", "key|value\nminRecommendedChromeMajor|120\n"
            + "lowVersionWarningTitle|Old WebView\nlowVersionWarningAndroidMessage|{current} < {recommended}\n");
        // beta has no readable major number, so {current} gets the fixed unreadable-version text
        // and the warning still shows.
        start("beta");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Old WebView", shadowOf(dialog).getTitle().toString());
        assertEquals("无法识别 < 120", dialogMessage(dialog));

        ShadowAlertDialog.reset();
        // Major 120 equals the threshold and draws no warning, so an equal version passes.
        start("120.0.1");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void diagnosticsLogSummaryConsoleLinesUnderQBPerfAndStillHandThemToCapacitor() {
        // Enabling diagnostics turns on WebView debugging and installs a chrome client subclass.
        TestAssets.files.put("qb_performance_diagnostics.csv", "key|value\nenabled|true\n");
        start();
        assertTrue(AppLauncher.RecordingWebView.webContentsDebuggingEnabled);
        BridgeWebChromeClient client = (BridgeWebChromeClient) shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        assertNotEquals(BridgeWebChromeClient.class, client.getClass());

        // Capacitor's handling answers true where a plain WebChromeClient answers false.
        assertTrue(client.onConsoleMessage(consoleMessage("[QB_PERF_SUMMARY] fps=58")));
        assertTrue(client.onConsoleMessage(consoleMessage("ordinary line")));
        List<ShadowLog.LogItem> perf = ShadowLog.getLogsForTag("QBPerf");
        // Only the line with the summary tag reaches the QBPerf log, while both lines still go on
        // to Capacitor's handling, which answered true.
        assertEquals(1, perf.size());
        assertEquals("[QB_PERF_SUMMARY] fps=58", perf.get(0).msg);
    }

    @Test
    public void privacyGuardAddsPolicyHeadersToBridgeResponsesAndReloads() {
        start();
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With the shipped privacy file, the guard wraps the web view client.
        assertNotEquals(BridgeWebViewClient.class, client.getClass());
        // Two loads: the first page load and the reload after the guard is installed.
        assertEquals(2, AppLauncher.RecordingWebView.loadedUrls.size());
        // Robolectric's WebView has no document-start scripts, so this fallback message is logged.
        assertTrue(hasLog("QBMainActivity", "Document-start sensor guard is unavailable in current WebView"));

        WebResourceResponse response = client.shouldInterceptRequest(webView, request("https://localhost/"));
        assertEquals("accelerometer=(), gyroscope=(), magnetometer=()", response.getResponseHeaders().get("Permissions-Policy"));
        assertEquals("accelerometer 'none'; gyroscope 'none'; magnetometer 'none'", response.getResponseHeaders().get("Feature-Policy"));
        // Other origins are not intercepted, so the WebView loads them unchanged.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/x.js")));
    }

    @Test
    public void privacyGuardStaysOffForAnEmptyOrDisabledFile() {
        // An empty file and an explicit enabled false both keep the plain client and a single
        // load, even with reloadAfterInstall true.
        for (String csv : new String[] { "", "key|value\nenabled|false\nreloadAfterInstall|true\n" }) {
            TestAssets.files.put("qb_webview_privacy.csv", csv);
            start();
            assertSame(BridgeWebViewClient.class, shadowOf(activity.getBridge().getWebView()).getWebViewClient().getClass());
            assertEquals(1, AppLauncher.RecordingWebView.loadedUrls.size());
        }
    }

    @Test
    public void firstEnabledMatchingDeviceRuleSetsTheLayerType() {
        setDevice("Acme", "AcmeBrand", "X1");
        // In order: the first row names model X2, the yes and 1 rows are not true, the # row is a
        // comment and the blank row is skipped; the TRUE row matches in any letter case, and its
        // SDK bounds of 35 to 35 hold here, so it wins over the later hardware row.
        TestAssets.files.put("qb_android_device_compat.csv", DEVICE_COMPAT_HEADER
            + "true|Acme|*|X2|||hardware|other model\n"
            + "yes|Acme|||||hardware|only true enables\n"
            + "1|Acme|||||hardware|only true enables\n"
            + "# true|Acme|||||hardware|comment\n"
            + "\n"
            + "TRUE|acme|acmebrand|x1|35|35|Software|first match\n"
            + "true|Acme|||||hardware|later match\n");
        start();
        // The layer name Software, written in mixed case in the row, maps to LAYER_TYPE_SOFTWARE.
        assertEquals(View.LAYER_TYPE_SOFTWARE, activity.getBridge().getWebView().getLayerType());
    }

    @Test
    public void deviceRulesOutsideTheirSdkBoundsAreSkippedAndAShortRowMatchesWithTheDefaultLayer() {
        setDevice("Acme", "AcmeBrand", "X1");
        // sdkMin 36 lies above and sdkMax 34 below this device's level, so only the short row,
        // with every later column empty, can match.
        TestAssets.files.put("qb_android_device_compat.csv", DEVICE_COMPAT_HEADER
            + "true|Acme|||36||software|too new\n"
            + "true|Acme||||34|software|too old\n"
            + "true|Acme\n");
        start();
        assertEquals(View.LAYER_TYPE_NONE, activity.getBridge().getWebView().getLayerType());
        // The short row names no layer type, so NONE stays and the match is logged with this
        // message.
        assertTrue(hasLog("QBMainActivity", "Matched device compatibility rule with default layer: "));
    }

    @Test
    public void keyValueFilesSkipCommentsBlankAndShortRowsAndKeepTheLastRepeatedKey() {
        // Header names in any case and order; yes/no spellings; an unknown spelling falls back.
        TestAssets.files.put("qb_performance_diagnostics.csv", "VALUE|Key\n# diagnostics\n\nlonely\nno|enabled\nYES|enabled\n");
        start();
        assertTrue(AppLauncher.RecordingWebView.webContentsDebuggingEnabled);

        // maybe is neither a yes nor a no spelling, so enabled falls back to off.
        TestAssets.files.put("qb_performance_diagnostics.csv", "key|value\nenabled|maybe\n");
        start();
        assertFalse(AppLauncher.RecordingWebView.webContentsDebuggingEnabled);
    }

    private boolean systemBarsVisible() {
        AppLauncher.idleMainLooper();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        assertNotNull(insets);
        // systemBars() includes the caption bar, which Robolectric never shows, so each bar is asked.
        return insets.isVisible(WindowInsetsCompat.Type.statusBars()) || insets.isVisible(WindowInsetsCompat.Type.navigationBars());
    }

    private void showSystemBars() {
        activity.getWindow().getDecorView().getWindowInsetsController().show(WindowInsetsCompat.Type.systemBars());
        // Asserting that the bars show first makes the later hidden checks meaningful.
        assertTrue(systemBarsVisible());
    }

    private static void setDevice(String manufacturer, String brand, String model) {
        // These are the Build fields that the device rules compare against.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
    }

    private static String dialogMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean hasLog(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> message.equals(item.msg));
    }

    private static ConsoleMessage consoleMessage(String text) {
        return new ConsoleMessage(text, "https://localhost/", 1, ConsoleMessage.MessageLevel.LOG);
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with no headers; only the URL differs between the requests.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Puts a test's own CSV in place of a shipped asset for that test; the shipped files stay. */
    @Implements(AssetManager.class)
    public static class TestAssets extends ShadowArscAssetManager14 {
        /**
         * Maps an asset name to its replacement text; a name with no entry opens the shipped
         * asset.
         */
        static final Map<String, String> files = new HashMap<>();

        @RealObject
        AssetManager assets;

        @Implementation
        protected InputStream open(String fileName, int accessMode) throws IOException {
            String text = files.get(fileName);
            if (text != null) {
                // An override is served as UTF-8 bytes, as a text asset would be read.
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            }
            // Reaches the real AssetManager.open through the Direct reflector; calling open on
            // assets would come back to this shadow.
            return reflector(Opener.class, assets).open(fileName, accessMode);
        }
    }

    @ForType(AssetManager.class)
    interface Opener {
        /**
         * Direct makes the call skip the shadow and reach the framework's own implementation.
         */
        @Direct
        InputStream open(String fileName, int accessMode) throws IOException;
    }
}
