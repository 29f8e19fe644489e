/*
 * Exercises MainActivity through Robolectric. The WebView shadow from the WebViewProvider stub
 * records evaluated scripts and their callbacks, and page() asks the bridge's local server for a
 * path as the WebView would. The tests cover asset serving, system bar colours saved across a
 * relaunch, inset handling, orientation choice, back handling, configuration changes and the trial
 * watchdog. Native graphics mode lets topColour draw the content backdrop into a real bitmap.
 */
package com.meldetia.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.meldetia.app.stubs.WebViewProvider;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTest {
    /**
     * Returns the shadow attached to the bridge's WebView as the stub's Host type, which keeps the
     * last script and its callback.
     */
    private WebViewProvider.Host web() { return Shadow.extract(activity.getBridge().getWebView()); }

    private String lastScript() { return web().getLastEvaluatedJavascript(); }

    /** What the bridge's local server answers for the path, as the WebView would load it. */
    private String page(String path) throws Exception {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://localhost" + path); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = activity.getBridge().getLocalServer().shouldInterceptRequest(request);
        // The body is read whole and decoded as UTF-8; the stream is closed afterwards.
        try (InputStream input = response.getData()) { return new String(input.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Draws the content view's background into a 4 by 4 bitmap and samples the pixel at (2, 2),
     * which the tests compare with the top colour given to systemBars.
     */
    private int topColour() {
        Drawable backdrop = activity.findViewById(android.R.id.content).getBackground();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        backdrop.setBounds(0, 0, 4, 4);
        backdrop.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    @Test
    public void launchServesTheBundledPublicAssets() throws Exception {
        assertTrue(page("/index.html").contains("<title>Statify</title>"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void savedSystemBarColoursAreRestoredOnTheNextLaunch() throws Exception {
        // The colour shown at first launch, before any colour has been saved.
        assertEquals(Color.rgb(164, 151, 173), topColour());
        resolved("StatifyDevice", "systemBars", json("top", "#102030", "bottom", "#405060"));
        // With persist false the backdrop turns white but the saved pair stays, so the relaunch
        // below brings back #102030.
        resolved("StatifyDevice", "systemBars", json("top", "#FFFFFF", "bottom", "#FFFFFF", "persist", false));
        assertEquals(Color.WHITE, topColour());
        relaunch();
        assertEquals(Color.rgb(0x10, 0x20, 0x30), topColour());
    }

    @Test
    public void insetsPadTheContentOrReachThePageBehindTheStatusBar() throws Exception {
        View content = activity.findViewById(android.R.id.content);
        // Status bar 72 px at the top and 48 px at the bottom, with a 300 px keyboard; the
        // expected bottom padding of 300 shows that the larger keyboard inset wins.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(72, content.getPaddingTop());
        assertEquals(300, content.getPaddingBottom());
        // While the content itself is padded, the page is told its safe top is 0px.
        assertTrue(lastScript(), lastScript().contains("'--android-safe-top','0.0px'"));

        // drawBehindStatusBar moves the 72 px out of the padding and into the page's
        // --android-safe-top variable.
        resolved("StatifyDevice", "systemBars", json("top", "#000000", "bottom", "#000000", "drawBehindStatusBar", true));
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(0, content.getPaddingTop());
        assertTrue(lastScript(), lastScript().contains("'--android-safe-top','72.0px'"));
    }

    @Test
    public void phonesGetPortraitAndLargeOrUndefinedOrMultiWindowScreensDoNot() {
        // 411 dp gives portrait and 600 dp does not, so the phone cutoff lies between them; an
        // undefined width, or multi-window as the second argument, also gives unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, MainActivity.screenOrientationFor(411, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, MainActivity.screenOrientationFor(600, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
            MainActivity.screenOrientationFor(Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, MainActivity.screenOrientationFor(411, true));
    }

    /**
     * A back press makes the activity evaluate a statifySystemBack script. Feeding its callback
     * the page's answer, "true" or "false", completes the press.
     */
    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(lastScript().contains("statifySystemBack"));
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageThenExitsOnASecondUnhandledPressWithinTwoSeconds() {
        // The page handled the press, so no toast is shown.
        back("true");
        assertEquals(0, ShadowToast.shownToastCount());
        back("false");
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2001 ms later the window has closed, so the next unhandled press counts as a first press
        // again: a second toast and no finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_001));
        back("false");
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // 1500 ms after that second toast, within two seconds, a further unhandled press finishes
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeFollowsTheFontScaleAndTellsThePage() {
        Configuration changed = new Configuration(activity.getResources().getConfiguration());
        // A font scale of 1.3 should give a text zoom of 130, and a smallest width of 720 dp
        // should give unspecified orientation.
        changed.fontScale = 1.3f;
        changed.smallestScreenWidthDp = 720;
        controller.configurationChange(changed);
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals("window.dispatchEvent(new Event('statify:configuration'))", lastScript());
    }

    @Test
    public void watchdogRollsBackATrialNotReportedReadyWithin45SecondsOfResumedTime() throws Exception {
        // A 64-hex-character sha with no bundle behind it; the preferences are written directly to
        // fake a running trial, with the identity copied from the store's current state.
        String trial = "ab".repeat(32);
        FrontendRuntime runtime = FrontendRuntime.get(activity);
        activity.getSharedPreferences("statify-frontend-resources", 0).edit().putString("active", trial)
            .putString("trial", trial).putString("identity", runtime.store.state().get("identity")).commit();
        File bundle = temporary.newFolder("trial");
        Files.write(new File(bundle, "index.html").toPath(), "trial".getBytes(StandardCharsets.UTF_8));
        // Pointing the server at a folder holding a trial index.html shows that the trial is being
        // served before the rollback.
        activity.getBridge().setServerBasePath(bundle.getAbsolutePath());
        assertTrue(page("/index.html").contains("trial"));

        // Only resumed time counts: 30 s, then 60 s paused that are not counted, then 14 s makes
        // 44 s, so the trial is still running; 2 s more reaches 46 s, past 45.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(runtime.trial());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(runtime.trial());
        // The rollback blocks the trial sha, clears the active directory and serves the bundled
        // assets again.
        assertEquals(trial, runtime.store.state().get("blocked"));
        assertNull(runtime.activeDirectory());
        assertTrue(page("/index.html").contains("<title>Statify</title>"));
    }
}
