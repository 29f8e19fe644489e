/*
 * Lets the web layer check for, download, verify and install app updates. check reads an HTTPS
 * release feed, keeps the one entry for this app's region in offer, and reports whether it is
 * newer than the installed build. download re-reads the feed, confirms the same versionCode and
 * sha256, resumes the archive into a .part file, then verifies it and renames it to the .apk.
 * install and openBackup act only on that stored offer. Task-based operations run one at a time on
 * one worker thread. cancelled and connection are shared so cancelDownload and destruction can
 * abort a request from another thread.
 */
package com.meldetia.app;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "StatifyUpdates")
public class StatifyUpdatesPlugin extends Plugin {
  /**
   * Body of a worker task: its result resolves the call, and any exception it throws becomes a
   * rejection code.
   */
  private interface Work { JSObject run() throws Exception; }
  /**
   * One parsed feed entry. json() leaves out url and leaves out backupDownloadUrl while it is
   * null.
   */
  private static final class Release {
    String region, packageName, version, sha256, url, notesZh, notesEn, backupDownloadUrl;
    long versionCode, bytes;
    JSObject json() { JSObject object = new JSObject(); object.put("region", region); object.put("packageName", packageName); object.put("version", version); object.put("versionCode", versionCode); object.put("bytes", bytes); object.put("sha256", sha256); object.put("notesZh", notesZh); object.put("notesEn", notesEn); if (backupDownloadUrl != null) object.put("backupDownloadUrl", backupDownloadUrl); return object; }
  }

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Set by task before it submits work and cleared in its finally, so a second call made during an
   * operation is rejected with UPDATE_BUSY rather than queued.
   */
  private final AtomicBoolean busy = new AtomicBoolean(false);
  /**
   * Reset when each task starts and set by cancelDownload or destruction. While it is set, any
   * failure is reported as UPDATE_CANCELLED whatever its cause.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean(false);
  /**
   * The request now open, published so another thread can disconnect it and unblock a read in
   * progress.
   */
  private volatile HttpsURLConnection connection;
  /**
   * Release from the latest check. download, install and openBackup reject with UPDATE_CHANGED
   * unless a check has stored one.
   */
  private volatile Release offer;
  private volatile boolean destroyed;

  private void task(PluginCall call, Work work) {
    if (destroyed || !busy.compareAndSet(false, true)) { call.reject("Update operation busy", "UPDATE_BUSY"); return; }
    // Cleared only after busy is won, so a cancel left over from an earlier operation cannot abort
    // this one.
    cancelled.set(false);
    try { worker.execute(() -> {
    // Errors from FutureTask.get are unwrapped to their cause. SocketTimeoutException is tested
    // before IOException because it is a subclass of it. A missing or mistyped JSON field surfaces
    // as UPDATE_IDENTITY.
    try { JSObject result = work.run(); if (!destroyed) call.resolve(result); }
    catch (Exception error) { Throwable cause = error instanceof ExecutionException ? error.getCause() : error; String code = cancelled.get() ? "UPDATE_CANCELLED" : cause instanceof UpdatePolicy.Failure ? ((UpdatePolicy.Failure) cause).code : cause instanceof JSONException ? "UPDATE_IDENTITY" : cause instanceof SocketTimeoutException ? "UPDATE_TIMEOUT" : cause instanceof IOException ? "UPDATE_NETWORK" : "UPDATE_FAILED"; Log.w("StatifyUpdates", code + " (" + cause.getClass().getSimpleName() + ")"); if (!destroyed) call.reject(code, code); }
    finally { connection = null; busy.set(false); }
    }); } catch (RejectedExecutionException rejected) { busy.set(false); if (!destroyed) call.reject("Update worker unavailable", "UPDATE_FAILED"); }
  }
  /**
   * getLongVersionCode exists only from API 28; older releases expose only the int field.
   */
  private long code(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode; }
  private int signingFlags() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES; }
  private PackageInfo installed() throws Exception { return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), signingFlags()); }
  private String[] signers(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners()) : info.signatures;
    if (signatures == null || signatures.length == 0) throw new UpdatePolicy.Failure("UPDATE_SIGNATURE");
    String[] values = new String[signatures.length];
    // One lowercase hex SHA-256 per signing certificate, in the order the platform
    // returns them.
    for (int index = 0; index < signatures.length; index += 1) values[index] = UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray()));
    return values;
  }
  private HttpsURLConnection open(String value, boolean download) throws Exception { return open(value, download, 0L); }
  /**
   * Follows redirects by hand, at most 4 hops, and re-checks every hop with UpdatePolicy.official.
   * A redirect with no Location header leaves an empty string for that check. Four redirects in a
   * row end in UPDATE_NETWORK.
   */
  private HttpsURLConnection open(String value, boolean download, long offset) throws Exception {
    String current = value;
    for (int redirects = 0; redirects < 4; ++redirects) {
      if (cancelled.get()) throw new UpdatePolicy.Failure("UPDATE_CANCELLED");
      if (!UpdatePolicy.official(current, download)) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
      // Stored before connecting, so cancelDownload can also interrupt a connect that is still
      // pending.
      HttpsURLConnection next = (HttpsURLConnection) new URL(current).openConnection(); connection = next;
      next.setInstanceFollowRedirects(false); next.setUseCaches(false); next.setConnectTimeout(15_000); next.setReadTimeout(30_000);
      // The identity encoding keeps the received bytes equal to the archive bytes, which the byte
      // count and the Range offset depend on.
      next.setRequestProperty("Cache-Control", "no-cache"); next.setRequestProperty("User-Agent", "Statify-Android-Update/1"); next.setRequestProperty("Accept-Encoding", "identity");
      // For example, offset 5000 requests "bytes=5000-", the rest of the file after 5000 bytes
      // already kept.
      if (download && offset > 0L) next.setRequestProperty("Range", "bytes=" + offset + "-");
      int response;
      // Disconnects before rethrowing, so a failed connect or timeout does not leave the
      // connection open.
      try { response = next.getResponseCode(); } catch (Exception error) { next.disconnect(); throw error; }
      if (response >= 300 && response <= 399) { String target = next.getHeaderField("Location"); current = target == null ? "" : new URL(new URL(current), target).toString(); next.disconnect(); continue; }
      // 206 Partial Content is accepted only for downloads; any other non-200 status ends the
      // request.
      if (response != 200 && !(download && response == 206)) { next.disconnect(); throw new UpdatePolicy.Failure(response == 429 ? "UPDATE_RATE_LIMIT" : "UPDATE_SERVICE"); }
      return next;
    }
    throw new UpdatePolicy.Failure("UPDATE_NETWORK");
  }
  /**
   * Accepts only whole JSON numbers. For example, 3.0 gives 3, but 3.5 fails because 3.5 != 3, and
   * the string "3" fails as a non-number. A missing key makes get throw JSONException.
   */
  private long number(JSONObject object, String key) throws Exception {
    Object value = object.get(key);
    if (!(value instanceof Number)) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    Number number = (Number) value;
    if (Double.isNaN(number.doubleValue()) || Double.isInfinite(number.doubleValue()) || number.doubleValue() != number.longValue()) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    return number.longValue();
  }
  /**
   * Returns null when no entry matches this app's region. A second matching entry, a schema other
   * than 1, or more than 8 entries fail with UPDATE_IDENTITY.
   */
  private Release publication() throws Exception {
    String packageName = getContext().getPackageName(); String region = UpdatePolicy.region(packageName);
    if (region == null) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    HttpsURLConnection current = open(UpdatePolicy.FEED, false);
    byte[] body;
    try (InputStream input = current.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      // The size is checked before writing, so the body never exceeds MAX_FEED_BYTES.
      byte[] buffer = new byte[4096]; for (int count; (count = input.read(buffer)) != -1;) { if (output.size() + count > UpdatePolicy.MAX_FEED_BYTES) throw new UpdatePolicy.Failure("UPDATE_IDENTITY"); output.write(buffer, 0, count); }
      body = output.toByteArray();
    } finally { current.disconnect(); }
    JSONObject document = new JSONObject(new String(body, StandardCharsets.UTF_8));
    if (number(document, "schema") != 1L) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    JSONArray releases = document.getJSONArray("releases"); if (releases.length() > 8) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    Release result = null;
    for (int index = 0; index < releases.length(); ++index) {
      JSONObject item = releases.getJSONObject(index); if (!region.equals(item.optString("region"))) continue; if (result != null) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
      result = new Release(); result.region = region; result.packageName = item.getString("packageName"); result.version = item.getString("version"); result.versionCode = number(item, "versionCode"); result.bytes = number(item, "bytes"); result.sha256 = item.getString("sha256"); result.url = item.getString("url"); JSONObject notes = item.getJSONObject("notes"); result.notesZh = notes.optString("zh", ""); result.notesEn = notes.optString("en", "");
      if (result.version.isEmpty() || result.version.length() > 100 || result.notesZh.length() > 8_000 || result.notesEn.length() > 8_000) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
      // The channel field is read only to pass it to this check. A failure here rejects the whole
      // feed, not just this entry.
      UpdatePolicy.metadata(packageName, region, item.getString("channel"), result.packageName, result.versionCode, result.bytes, result.sha256, result.url);
      // Any other backup value leaves the field null, so openBackup will refuse it.
      String backupDownloadUrl = item.optString("backupDownloadUrl", ""); if ("cn".equals(region) && UpdatePolicy.baiduShare(backupDownloadUrl)) result.backupDownloadUrl = backupDownloadUrl;
    }
    return result;
  }
  /**
   * Created on first use under the app cache directory; failure to create it reports
   * UPDATE_STORAGE.
   */
  private File folder() throws Exception { File value = new File(getContext().getCacheDir(), "apk-updates"); if (!value.isDirectory() && !value.mkdirs()) throw new UpdatePolicy.Failure("UPDATE_STORAGE"); return value; }
  /**
   * For example, versionCode 42 with hash abc gives "42-abc.apk". download uses the same stem for
   * the .part file and as the key kept by UpdateCache.clean.
   */
  private File destination(Release release) throws Exception { return new File(folder(), release.versionCode + "-" + release.sha256 + ".apk"); }
  /**
   * Runs the cheap length check first, then hashes in 64 KiB chunks while checking for
   * cancellation, and only then parses the archive. applicationInfo.minSdkVersion exists only from
   * API 24, which is why the OS check depends on N.
   */
  private void verifyArchive(File file, Release release) throws Exception {
    if (file.length() != release.bytes) throw new UpdatePolicy.Failure("UPDATE_INTEGRITY"); MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65_536]; for (int count; (count = input.read(buffer)) != -1;) { if (cancelled.get()) throw new UpdatePolicy.Failure("UPDATE_CANCELLED"); digest.update(buffer, 0, count); } }
    if (!UpdatePolicy.hex(digest.digest()).equals(release.sha256)) throw new UpdatePolicy.Failure("UPDATE_INTEGRITY");
    PackageInfo archive = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signingFlags()); PackageInfo current = installed();
    if (archive == null) throw new UpdatePolicy.Failure("UPDATE_IDENTITY");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && archive.applicationInfo != null && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new UpdatePolicy.Failure("UPDATE_OS");
    // Passes installed, published and archive identities together, including both sets of signer
    // digests.
    UpdatePolicy.archive(current.packageName, code(current), release.packageName, release.versionCode, archive.packageName, code(archive), archive.versionName, release.version, signers(current), signers(archive));
  }
  /**
   * Cleans the cache once with no entry to keep, then again keeping the published release's stem.
   * downloaded is true only when an existing .apk passes verification. A failing one is deleted,
   * except that a cancellation is rethrown and leaves it in place.
   */
  @PluginMethod public void check(PluginCall call) { task(call, () -> { JSObject object = new JSObject(); PackageInfo current = installed(); object.put("packageName", current.packageName); object.put("version", current.versionName); object.put("versionCode", code(current)); if (UpdatePolicy.region(current.packageName) == null) { object.put("status", "unsupported"); return object; } UpdateCache.clean(folder(), code(current), null, System.currentTimeMillis()); Release release = publication(); offer = release; UpdateCache.clean(folder(), code(current), release == null ? null : release.versionCode + "-" + release.sha256, System.currentTimeMillis()); if (release == null) { object.put("status", "unavailable"); return object; } object.put("release", release.json()); object.put("status", release.versionCode > code(current) ? "available" : "current"); boolean downloaded = false; if (release.versionCode > code(current) && destination(release).isFile()) try { verifyArchive(destination(release), release); downloaded = true; } catch (UpdatePolicy.Failure failure) { if ("UPDATE_CANCELLED".equals(failure.code)) throw failure; if (!destination(release).delete()) throw new UpdatePolicy.Failure("UPDATE_STORAGE"); } object.put("downloaded", downloaded); return object; }); }
  /**
   * Needs a stored offer newer than the installed build and an unchanged feed entry. The required
   * space is the missing bytes plus 1 MiB: 30,000,000 published bytes with 10,000,000 partial need
   * 21,048,576. Progress is emitted for each new connection and otherwise at most every 150 ms,
   * plus at the final byte. Before retry n the backoff sleeps 10·2^(n−1) periods of 100 ms, so
   * retry 3 waits 4 s, and it checks for cancellation between periods.
   */
  @PluginMethod public void download(PluginCall call) { task(call, () -> { Release expected = offer; if (expected == null || expected.versionCode <= code(installed())) throw new UpdatePolicy.Failure("UPDATE_CHANGED"); Release current = publication(); if (current == null || current.versionCode != expected.versionCode || !current.sha256.equals(expected.sha256)) throw new UpdatePolicy.Failure("UPDATE_CHANGED"); File target = destination(expected), part = new File(folder(), expected.versionCode + "-" + expected.sha256 + ".part"); UpdateCache.clean(folder(), code(installed()), expected.versionCode + "-" + expected.sha256, System.currentTimeMillis()); if (part.length() > expected.bytes && !part.delete()) throw new UpdatePolicy.Failure("UPDATE_STORAGE"); long required = Math.max(0L, expected.bytes - part.length()) + 1_048_576L; if (folder().getUsableSpace() < required) throw new UpdatePolicy.Failure("UPDATE_STORAGE");
    // The partial file is kept for resuming unless the transfer itself completed.
    boolean fetched = false; try { final long[] lastProgress = { 0L }; final boolean[] restart = { true }; UpdateDownload.download(part, expected.bytes, expected.sha256, offset -> { restart[0] = true; return open(expected.url, true, offset); }, cancelled::get, received -> { long now = SystemClock.elapsedRealtime(); if (!restart[0] && now - lastProgress[0] <= 150 && received != expected.bytes) return; JSObject progress = new JSObject(); progress.put("received", received); progress.put("total", expected.bytes); progress.put("restart", restart[0]); restart[0] = false; notifyListeners("progress", progress); lastProgress[0] = now; }, attempts -> { for (int remaining = (1 << (attempts - 1)) * 10; remaining > 0; --remaining) { if (cancelled.get()) throw new UpdatePolicy.Failure("UPDATE_CANCELLED"); Thread.sleep(100L); } }); fetched = true; verifyArchive(part, expected); if (cancelled.get()) throw new UpdatePolicy.Failure("UPDATE_CANCELLED"); if (target.exists() && !target.delete()) throw new UpdatePolicy.Failure("UPDATE_STORAGE"); if (!part.renameTo(target)) throw new UpdatePolicy.Failure("UPDATE_STORAGE"); JSObject result = new JSObject(); result.put("status", "downloaded"); return result; }
    finally { if (fetched && !cancelled.get() && part.isFile()) part.delete(); } }); }
  /**
   * Not routed through task, so it works while another operation holds busy. The disconnect
   * unblocks a stalled read.
   */
  @PluginMethod public void cancelDownload(PluginCall call) { cancelled.set(true); HttpsURLConnection current = connection; if (current != null) current.disconnect(); call.resolve(); }
  /**
   * Re-verifies the archive before installing. The UI work runs on the main thread, and the worker
   * waits up to 15 s for it, with any error or timeout becoming UPDATE_FAILED. From API 26,
   * without install permission it opens the settings screen and returns permission-required, so
   * the caller must call install again afterwards.
   */
  @PluginMethod public void install(PluginCall call) { task(call, () -> { Release release = offer; if (release == null) throw new UpdatePolicy.Failure("UPDATE_CHANGED"); File archive = destination(release); verifyArchive(archive, release); FutureTask<JSObject> task = new FutureTask<>(() -> { JSObject result = new JSObject(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) { getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName()))); result.put("status", "permission-required"); return result; } Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".updates", archive); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, "application/vnd.android.package-archive"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(ClipData.newUri(getContext().getContentResolver(), "Statify update", contentUri)); getActivity().startActivity(intent); result.put("status", "installer-opened"); return result; }); getActivity().runOnUiThread(task); try { return task.get(15, TimeUnit.SECONDS); } catch (Exception failure) { task.cancel(false); throw new UpdatePolicy.Failure("UPDATE_FAILED"); } }); }
  /**
   * The caller must pass the versionCode and sha256 of the stored offer, so the link opens only
   * for the exact release the web layer showed.
   */
  @PluginMethod public void openBackup(PluginCall call) { task(call, () -> { Release release = offer; if (release == null || !"cn".equals(release.region) || !UpdatePolicy.baiduShare(release.backupDownloadUrl) || release.versionCode <= code(installed()) || !Long.valueOf(release.versionCode).equals(call.getLong("versionCode")) || !release.sha256.equals(call.getString("sha256"))) throw new UpdatePolicy.Failure("UPDATE_CHANGED"); FutureTask<JSObject> task = new FutureTask<>(() -> { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.backupDownloadUrl))); JSObject result = new JSObject(); result.put("status", "external-opened"); return result; }); getActivity().runOnUiThread(task); try { return task.get(15, TimeUnit.SECONDS); } catch (Exception failure) { task.cancel(false); throw new UpdatePolicy.Failure("UPDATE_FAILED"); } }); }
  /**
   * Runs outside task, so it needs no check first and works while busy. The page language follows
   * the region.
   */
  @PluginMethod public void openNotes(PluginCall call) { String packageName = getContext().getPackageName(), region = UpdatePolicy.region(packageName); if (region == null) { call.reject("Unsupported channel", "UPDATE_IDENTITY"); return; } getActivity().runOnUiThread(() -> { try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/" + ("cn".equals(region) ? "zh-CN" : "en") + "/updates/"))); call.resolve(); } catch (Exception error) { call.reject("Could not open notes", "UPDATE_FAILED"); } }); }
  /**
   * destroyed is set first so the worker neither resolves nor rejects after teardown. shutdownNow
   * then interrupts backoff sleeps and rejects later submissions.
   */
  @Override protected void handleOnDestroy() { destroyed = true; cancelled.set(true); HttpsURLConnection current = connection; if (current != null) current.disconnect(); worker.shutdownNow(); super.handleOnDestroy(); }
}
