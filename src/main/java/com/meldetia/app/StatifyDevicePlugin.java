/*
 * Gives the web layer three native helpers that each run on the UI thread and then resolve: a
 * throttled haptic tick for selection changes, colour and overlay settings for the system bars
 * passed to the host MainActivity, and a snapshot of app, device, WebView and window-inset
 * details. The only shared state is the time of the last tick that actually played.
 */
package com.meldetia.app;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StatifyDevice")
public class StatifyDevicePlugin extends Plugin {
    /**
     * Starts at -1000 so the first call always passes the 90 ms gap check, because elapsedRealtime
     * is never negative: at now = 5 the gap is 1005.
     */
    private long lastSelectionTick = -1000;

    @PluginMethod
    public void selectionTick(PluginCall call) {
        // The timestamp is read and written only inside this UI-thread runnable, so it needs no
        // locking. Calls inside the window still resolve, just silently: ticks at 100, 150 and 200
        // ms play at 100 and 200 (gap 100) but not at 150 (gap 50).
        getActivity().runOnUiThread(() -> {
            long now = SystemClock.elapsedRealtime();
            if (now - lastSelectionTick >= 90) {
                lastSelectionTick = now;
                // Segment tick on API 34+, clock tick before.
                getBridge().getWebView().performHapticFeedback(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        ? HapticFeedbackConstants.SEGMENT_TICK
                        : HapticFeedbackConstants.CLOCK_TICK);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void systemBars(PluginCall call) {
        String top = call.getString("top");
        String bottom = call.getString("bottom");
        // Only the seven-character #RRGGBB form passes, so #RGB and #AARRGGBB are refused before
        // Color.parseColor and every colour passed on is opaque. Bad input rejects at once,
        // without reaching the UI thread.
        if (top == null || bottom == null
                || !top.matches("#[0-9a-fA-F]{6}")
                || !bottom.matches("#[0-9a-fA-F]{6}")) {
            call.reject("Expected opaque RGB colours");
            return;
        }
        // Overlay defaults to false and persist to true when omitted, and the overlay flag is
        // applied before the colours.
        getActivity().runOnUiThread(() -> {
            ((MainActivity) getActivity()).setStatusBarOverlay(
                call.getBoolean("drawBehindStatusBar", false));
            ((MainActivity) getActivity()).setSystemBarColors(
                Color.parseColor(top), Color.parseColor(bottom),
                call.getBoolean("persist", true));
            call.resolve();
        });
    }

    @PluginMethod
    public void environment(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject value = new JSObject();
            // Version name and code come from BuildConfig, not from the installed package.
            value.put("appVersion", BuildConfig.VERSION_NAME);
            value.put("versionCode", BuildConfig.VERSION_CODE);
            value.put("packageName", getContext().getPackageName());
            value.put("androidApi", Build.VERSION.SDK_INT);
            value.put("androidVersion", Build.VERSION.RELEASE);
            value.put("brand", Build.BRAND);
            value.put("model", Build.MODEL);
            value.put("fontScale", getContext().getResources()
                .getConfiguration().fontScale);
            value.put("density", getContext().getResources()
                .getDisplayMetrics().density);
            PackageInfo webView = WebViewCompat
                .getCurrentWebViewPackage(getContext());
            if (webView != null) {
                value.put("webViewPackage", webView.packageName);
                value.put("webViewVersion", webView.versionName);
            }
            View root = getActivity().findViewById(android.R.id.content);
            WindowInsetsCompat insets = ViewCompat
                .getRootWindowInsets(root);
            // The root insets are null while the view is detached, and the insets and imeVisible
            // keys are then left out, just as the WebView keys are when no WebView package is
            // found.
            if (insets != null) {
                // Combining systemBars with displayCutout gives the larger of the two on each
                // side, in physical pixels. JS can divide by density, e.g. a 96 px top at density
                // 3.0 is 32 dp.
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                JSObject measured = new JSObject();
                measured.put("leftPx", bars.left);
                measured.put("topPx", bars.top);
                measured.put("rightPx", bars.right);
                measured.put("bottomPx", bars.bottom);
                value.put("insets", measured);
                value.put("imeVisible", insets.isVisible(
                    WindowInsetsCompat.Type.ime()));
            }
            call.resolve(value);
        });
    }
}
