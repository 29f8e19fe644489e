/*
 * Hosts the Capacitor bridge and points its web server at the directory FrontendRuntime reports as
 * active, falling back to the packaged public assets. A watchdog that runs only while the activity
 * is resumed gives a trial frontend 45 seconds; if the runtime still reports a trial then, the
 * boot is failed and the bridge is repointed. The activity also draws edge to edge, colouring the
 * area behind the system bars with a backdrop and passing insets to the page. It locks small
 * single-window screens to portrait, and sends back presses to the page before a double-press
 * exit.
 */
package com.meldetia.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private static final int LARGE_SCREEN_WIDTH_DP = 600;
    private long exitArmedAt = 0;
    private Toast exitToast;
    private SystemBarBackdrop systemBarBackdrop;
    private boolean backPending = false;
    private boolean drawBehindStatusBar = false;
    private final Handler frontendWatchdog = new Handler(Looper.getMainLooper());
    private long frontendStarted;
    /**
     * Budget left in ms; onPause subtracts the resumed time used. Pausing after 30 s leaves 15000,
     * and the next resume posts 15 s.
     */
    private long frontendRemaining = 45_000;
    /**
     * Returns unless the runtime still reports a trial. Otherwise it calls failBoot() and points
     * the bridge at the directory active afterwards, or at the packaged public assets when there
     * is none. Any failure is only logged.
     */
    private final Runnable frontendTimeout = () -> {
        try {
            FrontendRuntime runtime = FrontendRuntime.get(this);
            if (!runtime.trial()) return;
            runtime.failBoot();
            File active = runtime.activeDirectory();
            if (active == null) getBridge().setServerAssetPath("public");
            else getBridge().setServerBasePath(active.getAbsolutePath());
        } catch (Exception ignored) {
            Log.w("StatifyFrontend", "RESOURCE_ROLLBACK_FAILED");
        }
    };

    @Override
    protected void load() {
        File active = null;
        try { active = FrontendRuntime.get(this).activeDirectory(); }
        catch (Exception ignored) { Log.w("StatifyFrontend", "RESOURCE_BUILTIN_FALLBACK"); }
        // Drop any base path persisted by the bridge so the server path chosen here applies.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit()
            .remove("serverBasePath")
            .commit();
        bridgeBuilder.setServerPath(active == null
            ? new ServerPath(ServerPath.PathType.ASSET_PATH, "public")
            : new ServerPath(ServerPath.PathType.BASE_PATH, active.getAbsolutePath()));
        super.load();
    }

    /**
     * When the setting changes, the insets listener reruns and recomputes the top padding and
     * --android-safe-top.
     */
    public void setStatusBarOverlay(boolean enabled) {
        if (drawBehindStatusBar == enabled) return;
        drawBehindStatusBar = enabled;
        ViewCompat.requestApplyInsets(findViewById(android.R.id.content));
    }

    /**
     * Portrait only when the width is known, below 600 dp and not in multi-window: 411 dp gives
     * portrait, while 600 dp, an undefined width or split screen give unspecified.
     */
    static int screenOrientationFor(int smallestWidthDp, boolean multiWindow) {
        return smallestWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED &&
            smallestWidthDp < LARGE_SCREEN_WIDTH_DP && !multiWindow
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private void applyScreenOrientation(Configuration configuration) {
        // isInMultiWindowMode exists only from API 24, so older devices count as single-window.
        boolean multiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode();
        int orientation = screenOrientationFor(configuration.smallestScreenWidthDp, multiWindow);
        // Runs on every resume and configuration change, so it only requests an orientation that
        // differs.
        if (getRequestedOrientation() != orientation) setRequestedOrientation(orientation);
    }

    public void setSystemBarColors(int topColor, int bottomColor) {
        setSystemBarColors(topColor, bottomColor, true);
    }

    public void setSystemBarColors(int topColor, int bottomColor, boolean persist) {
        View root = findViewById(android.R.id.content);
        // The backdrop is installed on the content view once and then only recoloured.
        if (systemBarBackdrop == null) {
            systemBarBackdrop = new SystemBarBackdrop(topColor, bottomColor);
            root.setBackground(systemBarBackdrop);
        } else systemBarBackdrop.colors(topColor, bottomColor);
        // Below API 35 the bars are made transparent so the backdrop shows through; from API 29
        // contrast scrims are also turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), root);
        // A luminance above .179 gives dark icons; the default top colour rgb(164,151,173) has
        // about 0.33, so the status bar gets dark icons.
        controller.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(topColor) > .179);
        controller.setAppearanceLightNavigationBars(ColorUtils.calculateLuminance(bottomColor) > .179);
        // With persist false the bars are recoloured but onCreate still restores the saved colours
        // next time.
        if (persist) getPreferences(MODE_PRIVATE).edit()
            .putInt("system-bar-top", topColor)
            .putInt("system-bar-bottom", bottomColor)
            .apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyScreenOrientation(getResources().getConfiguration());
        // Plugins are registered before super.onCreate so the bridge it builds includes them.
        registerPlugin(StatifyPaymentsPlugin.class);
        registerPlugin(StatifyDevicePlugin.class);
        registerPlugin(StatifyUpdatesPlugin.class);
        registerPlugin(StatifyFrontendPlugin.class);
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        WebView.setWebContentsDebuggingEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Page text follows the system font scale: 1.15 becomes 115 percent.
        webView.getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), false);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        setSystemBarColors(
            getPreferences(MODE_PRIVATE).getInt("system-bar-top", Color.rgb(164, 151, 173)),
            getPreferences(MODE_PRIVATE).getInt("system-bar-bottom", Color.rgb(244, 231, 207))
        );
        // When drawing behind the status bar, the top padding is dropped and the page gets the
        // status bar height in CSS pixels: 72 px at density 3 becomes 24.0px. Otherwise the
        // variable is 0px and padding does the work. Bottom padding is the larger of the
        // navigation bar and keyboard insets, and consuming the insets stops child views applying
        // them again.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets value = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            int top = drawBehindStatusBar ? 0 : value.top;
            float density = getResources().getDisplayMetrics().density;
            webView.evaluateJavascript(
                "document.documentElement.style.setProperty('--android-safe-top'," +
                    "'" + (drawBehindStatusBar ? value.top / density : 0) + "px');" +
                    "window.dispatchEvent(new Event('resize'))",
                null
            );
            view.setPadding(value.left, top, value.right, Math.max(value.bottom, keyboard.bottom));
            systemBarBackdrop.bottomInset(Math.max(value.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(content);
        // Back first goes to the in-app handler; the app only exits after two
        // unhandled presses within two seconds.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // A visible keyboard is hidden first and the exit disarmed, without asking the
                // page.
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
                if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                    WindowCompat.getInsetsController(getWindow(), content)
                        .hide(WindowInsetsCompat.Type.ime());
                    exitArmedAt = 0;
                    return;
                }
                // Presses are ignored while a page query is in flight, so each answer matches one
                // press.
                if (backPending) return;
                backPending = true;
                webView.evaluateJavascript(
                    "typeof window.statifySystemBack === 'function' ? window.statifySystemBack() : false",
                    result -> {
                        backPending = false;
                        if (isFinishing() || isDestroyed()) return;
                        // The callback gets the script's value as JSON text, so only the string
                        // true means the page handled back.
                        if ("true".equals(result)) { exitArmedAt = 0; return; }
                        long now = SystemClock.elapsedRealtime();
                        if (exitArmedAt != 0 && now - exitArmedAt <= 2_000) {
                            if (exitToast != null) exitToast.cancel();
                            finish();
                            return;
                        }
                        exitArmedAt = now;
                        if (exitToast != null) exitToast.cancel();
                        exitToast = Toast.makeText(MainActivity.this, "Press back again to exit", Toast.LENGTH_SHORT);
                        exitToast.show();
                    }
                );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        applyScreenOrientation(getResources().getConfiguration());
        // Math.max keeps the delay at least 1 ms once the budget is spent, so the trial check
        // still runs on later resumes.
        frontendStarted = SystemClock.elapsedRealtime();
        frontendWatchdog.postDelayed(frontendTimeout, Math.max(1, frontendRemaining));
    }

    @Override
    public void onPause() {
        // Removing the callback before subtracting keeps background time out of the budget;
        // pausing also disarms the pending exit.
        frontendWatchdog.removeCallbacks(frontendTimeout);
        frontendRemaining -= Math.max(0, SystemClock.elapsedRealtime() - frontendStarted);
        exitArmedAt = 0;
        if (exitToast != null) exitToast.cancel();
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyScreenOrientation(newConfig);
        getBridge().getWebView().getSettings().setTextZoom(Math.round(newConfig.fontScale * 100f));
        // Informs the page after the zoom and orientation updates, since the WebView stays loaded
        // through the change.
        getBridge().getWebView().evaluateJavascript(
            "window.dispatchEvent(new Event('statify:configuration'))",
            null
        );
    }
}
