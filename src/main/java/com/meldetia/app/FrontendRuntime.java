/*
 * Chooses between the frontend built into the APK and a downloaded, signed replacement bundle, and
 * keeps that choice on disk across launches. The constructor reads bundled metadata, binds a
 * FrontendUpdateStore to a SharedPreferences-backed state port, and then checks the active bundle,
 * rejecting up to two before it settles. check() fetches a signed manifest, downloads a newer
 * bundle into a temporary file and hands it to the store for staging. ready() and failBoot() then
 * confirm or roll back a bundle running on trial. Progress is kept in volatile fields that
 * status() reports.
 */
package com.meldetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.meldetia.app.FrontendUpdateStore.Offer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class FrontendRuntime {
	/**
	 * Single process-wide instance, created lazily under the class lock in get().
	 */
	private static FrontendRuntime instance;
	private static final String ORIGIN = "https://resources.example";
	final String region = BuildConfig.CN_ACCOUNT ? "cn" : "global";
	final String packageName;
	final long code;
	final String compatibility;
	private final File root;
	final FrontendUpdateStore store;
	private volatile String active = "builtin";
	private volatile String phase = "current";
	private volatile long received, total;
	private final AtomicBoolean checking = new AtomicBoolean();

	static synchronized FrontendRuntime get(Context context) throws Exception {
		if (instance == null) {
			// The application context is stored, so the singleton keeps no reference to the
			// caller's Activity.
			instance = new FrontendRuntime(context.getApplicationContext());
		}
		return instance;
	}

	FrontendRuntime(Context context) throws Exception {
		packageName = context.getPackageName();
		// The version code becomes part of the store key and of the manifest URL built in check().
		code = context.getPackageManager().
				getPackageInfo(packageName, 0).versionCode;
		JSONObject metadata;
		try (InputStream input =
				context.getAssets().open("public/native-frontend.json")) {
			// Metadata larger than 4096 bytes makes read throw RESOURCE_SIZE, so construction
			// fails.
			metadata = new JSONObject(new String(read(input, 4096),
					StandardCharsets.UTF_8));
		}
		// Metadata for another region or protocol makes the constructor, and so get(), throw.
		if (!region.equals(metadata.getString("region")) ||
				metadata.getInt("protocol") != 1) {
			throw new IOException("RESOURCE_COMPATIBILITY");
		}
		compatibility = metadata.getString("compatibility");
		root = new File(context.getNoBackupFilesDir(), "frontend-resources");
		SharedPreferences preferences = context.getSharedPreferences(
				"statify-frontend-resources", Context.MODE_PRIVATE);
		// The port exposes only string-valued preferences, and write clears the file first, so
		// keys absent from the map are removed. The last argument keys state to this install, e.g.
		// "app:5:abc" for version code 5 and compatibility "abc".
		store = new FrontendUpdateStore(root,
				new FrontendUpdateStore.StatePort() {
					public Map<String, String> read() {
						Map<String, String> values = new HashMap<>();
						for (Map.Entry<String, ?> entry :
								preferences.getAll().entrySet()) {
							if (entry.getValue() instanceof String) {
								values.put(entry.getKey(),
										(String) entry.getValue());
							}
						}
						return values;
					}
					public void write(Map<String, String> values)
							throws IOException {
						SharedPreferences.Editor editor =
								preferences.edit().clear();
						for (Map.Entry<String, String> entry : values.entrySet())
								 {
							editor.putString(entry.getKey(), entry.getValue());
						}
						if (!editor.commit()) {
							throw new IOException("RESOURCE_STORAGE");
						}
					}
				}, packageName + ":" + code + ":" + compatibility);
		// begin() yields the bundle id to run; "builtin" means the APK's own assets.
		active = store.begin();
		validateActive();
	}

	boolean supported() {
		return packageName.equals(region.equals("cn") ?
				"com.meldetia.app.cntest" : "com.meldetia.app.global");
	}

	private void validateActive() throws Exception {
		// At most two stored bundles are checked; each failure calls reject(), which supplies the
		// next id, and the loop ends early once "builtin" is reached.
		for (int attempt = 0; !active.equals("builtin") && attempt < 2;
				attempt++) {
			try {
				File dir = store.directory(active);
				Offer offer;
				try (InputStream input = new FileInputStream(
						new File(dir, "offer.json"))) {
					// The stored offer.json goes through the same signature and identity checks as
					// a download, and its sha must equal the directory id before the files under
					// www are verified.
					offer = offer(read(input, 2000000));
				}
				if (!active.equals(offer.sha)) {
					throw new IOException("RESOURCE_INTEGRITY");
				}
				FrontendUpdateStore.verifyFiles(new File(dir, "www"), offer);
				return;
			} catch (Exception ignored) {
				// Any failure here, such as a bad signature or a missing file, discards the bundle
				// and reports the phase as rollback.
				active = store.reject();
				phase = "rollback";
			}
		}
	}

	synchronized File activeDirectory() throws IOException {
		// null tells callers to serve the built-in assets.
		return active.equals("builtin") ? null :
				new File(store.directory(active), "www");
	}

	synchronized boolean trial() {
		// A "trial" key in store state means the active bundle has not yet been confirmed healthy.
		return store.state().containsKey("trial");
	}

	/**
	 * The frontend's reported compatibility marker must match the bundled one; on mismatch this
	 * throws and the bundle is not marked healthy.
	 */
	synchronized void ready(String markerCompatibility) throws Exception {
		if (!compatibility.equals(markerCompatibility)) {
			throw new IOException("RESOURCE_COMPATIBILITY");
		}
		store.healthy(active);
	}

	synchronized void failBoot() throws Exception {
		// Only a bundle on trial is rolled back; a confirmed or built-in bundle is left active.
		if (!trial()) return;
		active = store.reject();
		phase = "rollback";
		validateActive();
	}

	JSObject status() {
		Map<String, String> state = store.state();
		JSObject result = new JSObject();
		result.put("supported", supported());
		result.put("active", active);
		result.put("pending", state.getOrDefault("pending", ""));
		result.put("phase", phase);
		result.put("received", received);
		result.put("total", total);
		// rolledBack reflects any lastError kept in the persisted state, not only a rollback in
		// this session.
		result.put("rolledBack", state.containsKey("lastError"));
		return result;
	}

	/**
	 * The size test runs before each write, e.g. with max 4096 a single 5000-byte chunk throws
	 * before anything is buffered; the 30-second limit is checked only after a read returns.
	 */
	static byte[] read(InputStream input, int max) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long started = System.nanoTime();
		int read;
		while ((read = input.read(buffer)) != -1) {
			if (output.size() + read > max ||
					System.nanoTime() - started > 30_000_000_000L) {
				throw new IOException("RESOURCE_SIZE");
			}
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	/**
	 * The payload is verified against FRONTEND_PUBLIC_KEY before it is parsed, so no manifest
	 * field is read from unverified bytes.
	 */
	private Offer offer(byte[] envelopeBytes) throws Exception {
		JSONObject envelope = new JSONObject(new String(envelopeBytes,
				StandardCharsets.UTF_8));
		if (envelope.getInt("protocol") != 1) {
			throw new IOException("RESOURCE_MANIFEST");
		}
		byte[] payload = Base64.decode(envelope.getString("payload"),
				Base64.NO_WRAP);
		FrontendUpdateStore.signature(
				Base64.decode(
						BuildConfig.FRONTEND_PUBLIC_KEY, Base64.NO_WRAP),
				payload, Base64.decode(envelope.getString("signature"),
						Base64.NO_WRAP));
		JSONObject manifest = new JSONObject(new String(payload,
				StandardCharsets.UTF_8));
		if (manifest.getInt("protocol") != 1) {
			throw new IOException("RESOURCE_MANIFEST");
		}
		Offer offer = new Offer();
		offer.region = manifest.getString("region");
		offer.packageName = manifest.getString("packageName");
		offer.code = manifest.getLong("nativeCode");
		offer.compatibility = manifest.getString("compatibility");
		offer.sequence = manifest.getLong("sequence");
		offer.action = manifest.getString("action");
		offer.envelope = envelopeBytes;
		// Only "bundle" actions carry sha, url and a file list; other actions leave them unset.
		if (offer.action.equals("bundle")) {
			offer.sha = manifest.getString("sha256");
			offer.url = manifest.getString("url");
			offer.bytes = manifest.getLong("bytes");
			// The URL must match exactly, e.g. sha "abc" in region global needs ORIGIN +
			// "/downloads/frontend-global-abc.zip".
			if (!offer.url.equals(ORIGIN + "/downloads/frontend-" +
					region + "-" + offer.sha + ".zip")) {
				throw new IOException("RESOURCE_URL");
			}
			JSONArray files = manifest.getJSONArray("files");
			for (int index = 0; index < files.length(); index++) {
				JSONObject file = files.getJSONObject(index);
				// A non-null result from put means the same path was listed twice.
				if (offer.files.put(file.getString("path"),
						new FrontendUpdateStore.Asset(
								file.getLong("bytes"),
								file.getString("sha256"))) != null) {
					throw new IOException("RESOURCE_DUPLICATE");
				}
			}
		}
		// The offer is checked against this install's region, package, version code and
		// compatibility.
		FrontendUpdateStore.identity(offer, region, packageName, code,
				compatibility);
		return offer;
	}

	private HttpsURLConnection connect(String address) throws Exception {
		HttpsURLConnection connection =
				(HttpsURLConnection) new URL(address).openConnection();
		// Caches, redirects and compression are turned off, so any 3xx response fails the 200
		// check below and the bytes read are the bytes sent.
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(20_000);
		connection.setRequestProperty("Accept-Encoding", "identity");
		connection.setRequestProperty("Cache-Control", "no-cache");
		if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("RESOURCE_NETWORK");
		}
		return connection;
	}

	void check(Runnable notify) throws Exception {
		// No update check runs while the package is unsupported or while a bundle is on trial.
		if (!supported() || trial()) {
			return;
		}
		// A second concurrent caller fails at once with RESOURCE_BUSY instead of waiting.
		if (!checking.compareAndSet(false, true)) {
			throw new IOException("RESOURCE_BUSY");
		}
		File temporary = new File(root, "download.part");
		try {
			phase = "checking";
			notify.run();
			// The manifest is named by version code, and the timestamp query makes each request
			// distinct.
			HttpsURLConnection metaConnection = connect(ORIGIN +
					"/downloads/frontend-" + region + "-" + code + ".json" +
					"?t=" + System.currentTimeMillis());
			Offer offer;
			try (InputStream input = metaConnection.getInputStream()) {
				offer = offer(read(input, 2000000));
			} finally {
				metaConnection.disconnect();
			}
			// The sequence must strictly exceed the stored one, with 0 when none is stored; an
			// offer of 7 against a stored 7 counts as current.
			if (offer.sequence <= Long.parseLong(store.state()
					.getOrDefault("sequence", "0"))) {
				phase = "current";
				return;
			}
			if (offer.action.equals("bundle")) {
				received = 0;
				total = offer.bytes;
				phase = "downloading";
				notify.run();
				HttpsURLConnection connection = connect(offer.url);
				long started = System.nanoTime(), lastNotify = started;
				try (InputStream input = connection.getInputStream();
						FileOutputStream output =
								new FileOutputStream(temporary)) {
					byte[] buffer = new byte[65536];
					int read;
					while ((read = input.read(buffer)) != -1) {
						// Bytes are counted before writing, so a body longer than the signed size
						// aborts; the whole download is limited to 600 seconds.
						received += read;
						if (received > total || System.nanoTime() - started >
								600_000_000_000L) {
							throw new IOException("RESOURCE_SIZE");
						}
						output.write(buffer, 0, read);
						// Progress callbacks are throttled to roughly four per second.
						if (System.nanoTime() - lastNotify > 250_000_000L) {
							notify.run();
							lastNotify = System.nanoTime();
						}
					}
					// The data is synced to disk before stage() reads the file.
					output.getFD().sync();
				} finally {
					connection.disconnect();
				}
			}
			// Offers that are not bundles also reach stage(), with no download file present.
			store.stage(temporary, offer);
			phase = "current";
		} catch (Exception failure) {
			phase = "failed";
			throw failure;
		} finally {
			// Whatever the outcome, the partial file is removed, the busy flag is cleared and
			// listeners are notified of the final phase.
			if (temporary.exists()) temporary.delete();
			checking.set(false);
			notify.run();
		}
	}
}
