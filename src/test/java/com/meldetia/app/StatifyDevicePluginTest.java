/*
 * Calls StatifyDevice through the bridge and checks its effects on the activity: systemBars
 * validation and persistence in the activity's private preferences, the environment report, and
 * the throttling of selectionTick haptics. The throttling is timed on the main looper's clock.
 */
package com.meldetia.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatifyDevicePluginTest extends AppTest {
    @Test
    public void systemBarsTakesOpaqueRgbPairsAndPersistsThemUnlessAskedNot() throws Exception {
        // Mixed-case hex is accepted, and each colour is saved as an opaque int.
        resolved("StatifyDevice", "systemBars", json("top", "#102030", "bottom", "#A0b0C0"));
        assertEquals(Color.rgb(0x10, 0x20, 0x30), activity.getPreferences(Context.MODE_PRIVATE).getInt("system-bar-top", 0));
        assertEquals(Color.rgb(0xa0, 0xb0, 0xc0), activity.getPreferences(Context.MODE_PRIVATE).getInt("system-bar-bottom", 0));
        // With persist false the saved top stays #102030 from the previous call.
        resolved("StatifyDevice", "systemBars", json("top", "#FFFFFF", "bottom", "#FFFFFF", "persist", false));
        assertEquals(Color.rgb(0x10, 0x20, 0x30), activity.getPreferences(Context.MODE_PRIVATE).getInt("system-bar-top", 0));

        // Refused inputs: the three-digit short form, an eight-digit form with alpha, a colour
        // name, and a missing bottom. Each gets the same message.
        for (JSONObject refused : new JSONObject[] {json("top", "#FFF", "bottom", "#FFFFFF"),
                json("top", "#80102030", "bottom", "#FFFFFF"), json("top", "red", "bottom", "#FFFFFF"), json("top", "#FFFFFF")})
            assertEquals("Expected opaque RGB colours", rejected("StatifyDevice", "systemBars", refused));
    }

    @Test
    public void environmentReportsTheAppDeviceWebViewAndInsets() throws Exception {
        JSONObject environment = resolved("StatifyDevice", "environment", null);
        assertEquals("0.3.2-beta.2", environment.getString("appVersion"));
        assertEquals(291, environment.getInt("versionCode"));
        assertEquals("com.meldetia.app.global", environment.getString("packageName"));
        assertEquals(35, environment.getInt("androidApi"));
        assertEquals(1.0, environment.getDouble("fontScale"), 0);
        assertEquals("com.google.android.webview", environment.getString("webViewPackage"));
        // Inset values are reported in pixels under keys such as topPx.
        assertTrue(environment.getJSONObject("insets").has("topPx"));
        // No keyboard inset is applied at launch, so imeVisible is false.
        assertFalse(environment.getBoolean("imeVisible"));
    }

    @Test
    public void selectionTickGivesAtMostOneHapticFeedbackPer90Milliseconds() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ShadowView view = shadowOf(webView);
        resolved("StatifyDevice", "selectionTick", null);
        assertEquals(HapticFeedbackConstants.SEGMENT_TICK, view.lastHapticFeedbackPerformed());
        // LONG_PRESS is performed directly as a marker: if a tick is skipped, LONG_PRESS stays the
        // last feedback.
        webView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // 89 ms after the first tick is inside the 90 ms window, so this tick still resolves but
        // gives no feedback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(89));
        resolved("StatifyDevice", "selectionTick", null);
        assertEquals(HapticFeedbackConstants.LONG_PRESS, view.lastHapticFeedbackPerformed());
        // One more millisecond reaches 90 ms, and the next tick is performed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        resolved("StatifyDevice", "selectionTick", null);
        assertEquals(HapticFeedbackConstants.SEGMENT_TICK, view.lastHapticFeedbackPerformed());
    }
}
