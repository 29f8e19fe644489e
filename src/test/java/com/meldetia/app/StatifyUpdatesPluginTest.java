/*
 * Drives the update plugin end to end through the app page. Each test builds a real signed archive
 * with aapt and jarsigner, then publishes a one-release feed and the archive's bytes under
 * updates.example. It then calls check, download, cancelDownload, install, openBackup or
 * openNotes, and checks the answers, the apk-updates cache folder and the activities started.
 * Every test calls check before acting on the release. The feed entry and the served bytes are
 * passed separately, so a test can serve bytes that the feed does not describe.
 */
package com.meldetia.app;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatifyUpdatesPluginTest extends AppTest {
    /** An update archive as a release is made: a manifest that aapt packages, signed with the release key. */
    private byte[] archive(int versionCode, String versionName) throws Exception {
        // The package name matches the build under test and the minimum SDK is 23, so only
        // versionCode and versionName vary between archives.
        File folder = temporary.newFolder(), apk = new File(folder, "app.apk"), manifest = new File(folder, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" " +
            "package=\"com.meldetia.app.global\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" +
            versionName + "\"><uses-sdk android:minSdkVersion=\"23\" /></manifest>").getBytes(StandardCharsets.UTF_8));
        // aapt resolves the android: manifest attributes against the framework resources at this
        // path.
        run("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
        // jarsigner signs with the key under alias release in the same PKCS12 store that
        // ArchivePackageManager reads as the installed app's certificate, so the archive's signer
        // matches the installed build.
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", System.getProperty("stubs.dir") + "/release.p12",
            "-storepass", "changeit", apk.getPath(), "release");
        return Files.readAllBytes(apk.toPath());
    }

    private static void run(String... command) throws Exception {
        // Standard error is merged and the output is read to its end before waitFor, so a chatty
        // tool cannot fill the pipe and block; the output becomes the failure message when the
        // exit code is not 0.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }

    private static String sha(byte[] bytes) throws Exception {
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Serves a feed with one release of the archive for the region, and the archive's bytes as served. */
    private JSONObject publish(String region, int versionCode, byte[] archive, byte[] servedBytes) throws Exception {
        // The entry describes the true archive by its length and SHA-256, whatever bytes are then
        // served at its url.
        JSONObject release = json("region", region, "packageName", "com.meldetia.app.global", "channel", "direct-download",
            "version", "0.3.3", "versionCode", versionCode, "bytes", archive.length, "sha256", sha(archive),
            "url", "https://updates.example/downloads/statify.apk", "notes", json("en", "Fixes", "zh", "修复"));
        // The feed holds this single release, and later calls in the same test publish again to
        // move the next check to another case.
        serve("updates.example/android-updates.json", json("schema", 1, "releases", new org.json.JSONArray().put(release))
            .toString().getBytes(StandardCharsets.UTF_8));
        serve("updates.example/downloads/statify.apk", servedBytes);
        return release;
    }

    /**
     * listFiles gives null when the folder does not exist, so callers that read a length rely on a
     * download having created it.
     */
    private File[] cached() { return new File(activity.getCacheDir(), "apk-updates").listFiles(); }

    private JSONObject lastStarted() throws Exception {
        // The page is settled first so that activity starts queued by the last call reach the log;
        // the last one logged is returned, or null if none was.
        page.settle();
        JSONObject started = null;
        for (String line : page.log()) if (line.startsWith("{\"activity\"")) started = new JSONObject(line).getJSONObject("activity");
        return started;
    }

    @Test
    public void checkAnswersAvailableCurrentOrUnavailable() throws Exception {
        byte[] archive = archive(292, "0.3.3");
        publish("global", 292, archive, archive);
        // With versionCode 292 check answers available and with 291 current, so the installed
        // build sits at 291 for these cases.
        JSONObject available = resolved("StatifyUpdates", "check", null);
        assertEquals("available", available.getString("status"));
        assertEquals(292, available.getJSONObject("release").getInt("versionCode"));
        // The answer leaves out the download url, and downloaded stays false while no archive for
        // the release is cached.
        assertFalse(available.getJSONObject("release").has("url"));
        assertFalse(available.getBoolean("downloaded"));
        publish("global", 291, archive, archive);
        assertEquals("current", resolved("StatifyUpdates", "check", null).getString("status"));
        // A release for region cn does not serve this global build, so the same archive becomes
        // unavailable.
        publish("cn", 292, archive, archive);
        assertEquals("unavailable", resolved("StatifyUpdates", "check", null).getString("status"));
    }

    @Test
    public void downloadReportsProgressAndKeepsTheVerifiedArchive() throws Exception {
        byte[] archive = archive(292, "0.3.3");
        publish("global", 292, archive, archive);
        resolved("StatifyUpdates", "check", null);
        // The returned id is the callback id under which later progress events arrive.
        String listener = page.post("StatifyUpdates", "addListener", json("eventName", "progress"));
        assertEquals("downloaded", resolved("StatifyUpdates", "download", null).getString("status"));
        JSONObject last = null;
        // Only the last progress event for the listener is kept, and it must report the whole
        // archive as both received and total.
        for (JSONObject message : page.settle()) if (message.getString("callbackId").equals(listener)) last = message.getJSONObject("data");
        assertEquals(archive.length, last.getLong("received"));
        assertEquals(archive.length, last.getLong("total"));
        // The verified archive is kept as versionCode-sha256.apk, here 292- followed by the
        // archive's hash.
        assertEquals("292-" + sha(archive) + ".apk", cached()[0].getName());
        assertTrue(resolved("StatifyUpdates", "check", null).getBoolean("downloaded"));
    }

    @Test
    public void aServedArchiveUnlikeTheFeedFailsIntegrityAndLeavesNoFile() throws Exception {
        byte[] archive = archive(292, "0.3.3"), other = archive.clone();
        // Flipping the lowest bit of the middle byte keeps the length, so only the hash can tell
        // the served bytes from the feed's.
        other[other.length / 2] ^= 1;
        publish("global", 292, archive, other);
        resolved("StatifyUpdates", "check", null);
        assertEquals("UPDATE_INTEGRITY", rejected("StatifyUpdates", "download", null));
        assertEquals(0, cached().length);
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        byte[] archive = archive(292, "0.3.3");
        publish("global", 292, archive, archive);
        resolved("StatifyUpdates", "check", null);
        // post sends download without waiting, so cancelDownload reaches it while it runs, and its
        // reply then carries UPDATE_CANCELLED.
        String download = page.post("StatifyUpdates", "download", null);
        resolved("StatifyUpdates", "cancelDownload", null);
        assertEquals("UPDATE_CANCELLED", page.reply(download).getJSONObject("error").getString("code"));
    }

    @Test
    public void installAsksForThePermissionThenOpensTheInstaller() throws Exception {
        byte[] archive = archive(292, "0.3.3");
        publish("global", 292, archive, archive);
        resolved("StatifyUpdates", "check", null);
        resolved("StatifyUpdates", "download", null);
        // Until package installs are allowed, install answers permission-required and opens the
        // unknown-sources settings screen.
        assertEquals("permission-required", resolved("StatifyUpdates", "install", null).getString("status"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastStarted().getString("action"));

        // Once installs are allowed, install opens ACTION_VIEW on a content URI of the updates
        // authority that points into apk-updates/292-.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("installer-opened", resolved("StatifyUpdates", "install", null).getString("status"));
        JSONObject installer = lastStarted();
        assertEquals(Intent.ACTION_VIEW, installer.getString("action"));
        assertTrue(installer.getString("data"), installer.getString("data")
            .startsWith("content://com.meldetia.app.global.updates/apk-updates/292-"));
    }

    @Test
    public void openBackupIsRefusedOnThisGlobalBuildAndOpenNotesOpensTheNotesPage() throws Exception {
        byte[] archive = archive(292, "0.3.3");
        publish("global", 292, archive, archive);
        resolved("StatifyUpdates", "check", null);
        // openBackup is refused with UPDATE_CHANGED even when given the checked release's
        // versionCode and hash.
        assertEquals("UPDATE_CHANGED", rejected("StatifyUpdates", "openBackup", json("versionCode", 292, "sha256", sha(archive))));
        resolved("StatifyUpdates", "openNotes", null);
        // openNotes starts a view of the en notes page.
        assertEquals("https://app.example/en/updates/", lastStarted().getString("data"));
    }
}
