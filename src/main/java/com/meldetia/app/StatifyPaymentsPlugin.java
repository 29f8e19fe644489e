/*
 * Proxies membership API calls from the web layer to one fixed HTTPS origin, allowing only listed
 * paths, and carries the login session itself. The session cookie is kept in an AES-GCM encrypted
 * file in no-backup storage. It is attached as a Cookie header before each request and replaced
 * from Set-Cookie after a JSON reply parses. An account license string is stored the same way,
 * with the same keystore key but different associated data. PayPal checkout URLs are opened in a
 * browser. session and saveSession are synchronized on the plugin, so concurrent requests touch
 * the session file one at a time.
 */
package com.meldetia.app;

import android.content.Intent;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "StatifyPayments")
public class StatifyPaymentsPlugin extends Plugin {
    /**
     * Keystore alias of the one AES key that encrypts both the session file and the account
     * license file.
     */
    private static final String KEY = "statify-payment-session-v1";
    private final AtomicBoolean alipayBusy = new AtomicBoolean();

    /**
     * Clearing the default handler affects every HttpURLConnection in the process, so cookies are
     * neither stored nor sent automatically. request adds the Cookie header and saveSession reads
     * Set-Cookie by hand.
     */
    @Override
    public void load() {
        // Capacitor's cookie manager, the default CookieHandler, would keep the session cookie in
        // the WebView's cookie store and send it on; the session lives only in the session file.
        CookieHandler.setDefault(null);
    }

    @PluginMethod
    public void payAlipay(PluginCall call) {
        call.reject("此安装包不支持支付宝沙箱付款");
    }

    /**
     * Resolves with the resultStatus string from AlipayLauncher.pay, rejects on any exception, and
     * clears alipayBusy in every case.
     */
    private void launchAlipay(PluginCall call) {
        try {
            final String orderString = call.getString("orderString", "");
            String resultStatus = AlipayLauncher.pay(getActivity(), orderString);
            call.resolve(new JSObject().put("resultStatus", resultStatus));
        } catch (Exception e) {
            call.reject("支付宝返回结果未确认，请刷新原订单");
        } finally {
            alipayBusy.set(false);
        }
    }

    private String cookieName() {
        return "statify_global_session";
    }

    /**
     * Any user info, query, fragment, explicit port or path fails the check. Appending
     * "/global-live/api/v1" and a path therefore gives a well-formed URL, and the returned string
     * serves as both the Origin header and the associated-data prefix.
     */
    private String origin() throws Exception {
        URL url = new URL("https://app.membership.example");
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || url.getQuery() != null || url.getRef() != null
                || url.getPort() != -1
                || !url.getPath().isEmpty()) {
            throw new IllegalStateException("Payment origin is not configured");
        }
        return url.toString();
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated once on first use and reused afterwards. GCM with no padding
        // matches the AES/GCM/NoPadding ciphers built elsewhere.
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    private AtomicFile sessionFile() {
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(),
            "payment-session"));
    }

    /**
     * Returns the stored cookie pair or null. The origin string is the GCM associated data, so a
     * file written under another string fails authentication. Any failure, such as a missing
     * field, bad Base64 or a tag mismatch, deletes the file, so a broken session is dropped rather
     * than retried on every request.
     */
    private synchronized String session(String origin) {
        AtomicFile file = sessionFile();
        if (!file.getBaseFile().exists()) return null;
        try {
            JSObject wrapped = new JSObject(new String(file.readFully(), StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(wrapped.getString("iv"), Base64.NO_WRAP)));
            cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
            JSObject value = new JSObject(new String(cipher.doFinal(
                Base64.decode(wrapped.getString("value"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
            // Expired sessions are deleted on read, so the seven days set by saveSession hold
            // locally whatever lifetime the server gave the cookie.
            if (value.getLong("expires") <= System.currentTimeMillis()) {
                file.delete();
                return null;
            }
            String cookie = value.getString("cookie");
            // Checks the decrypted value against the same name-plus-43-character pattern that
            // saveSession enforces.
            return cookie != null && cookie.matches(cookieName() + "=[A-Za-z0-9_-]{43}")
                ? cookie : null;
        } catch (Exception e) {
            file.delete();
            return null;
        }
    }

    private synchronized void saveSession(String origin, String setCookie) throws Exception {
        // A Set-Cookie for any other name is ignored without error.
        if (!setCookie.startsWith(cookieName() + "=")) return;
        // Keeps only name=value before the first semicolon. For example,
        // "statify_global_session=abc; Path=/; HttpOnly" becomes "statify_global_session=abc".
        String cookie = setCookie.split(";", 2)[0];
        AtomicFile file = sessionFile();
        // An empty value is treated as the server clearing the session, so the file is deleted.
        if (cookie.equals(cookieName() + "=")) {
            file.delete();
            return;
        }
        // A malformed value or a Set-Cookie without HttpOnly throws, and request turns that into a
        // rejected call even though the HTTP reply itself was fine.
        if (!cookie.matches(cookieName() + "=[A-Za-z0-9_-]{43}")
                || !setCookie.contains("HttpOnly")) {
            throw new IllegalStateException("Invalid session cookie");
        }
        // Expiry is now plus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        JSObject value = new JSObject()
            .put("cookie", cookie)
            .put("expires", System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a fresh random one. It is read back with getIV
        // and stored beside the ciphertext for session to use when decrypting.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        JSObject wrapped = new JSObject()
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put("value", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        // AtomicFile swaps the new file in on finishWrite. failWrite discards a partial write and
        // keeps the previous file, and the exception is rethrown.
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(wrapped.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw e;
        }
    }

    @PluginMethod
    public void request(PluginCall call) {
        execute(() -> {
            HttpURLConnection connection = null;
            try {
                String origin = origin();
                String path = call.getString("path", "");
                // Whole-string allow-list of API paths and their only permitted query shapes.
                // Version ids must start with 1-9, so "/cloud/versions/12" passes and
                // "/cloud/versions/012" fails. wait_ms allows at most four digits, so up to 9999.
                if (!path.matches(
                        "/(config|me|licenses/status|auth/(register|login|logout|delete)|trial|codes/redeem|cloud(/sync|/versions(/[1-9][0-9]{0,14})?)?|orders(/[a-z0-9-]{36}/(capture|refund-request))?)(\\?(before=[A-Za-z0-9%_-]+&)?expected_account_id=[a-z0-9-]{36}|\\?before=[A-Za-z0-9%_-]+)?|/cloud/changes\\?after=[0-9]{1,16}(&wait_ms=[0-9]{1,4})?&expected_account_id=[a-z0-9-]{36}|/cloud/timer-reservations(/[a-z0-9-]{36}/cancellation)?|/feature-polls/v023(/votes)?(\\?catalog=2)?|/config\\?offer_version=2|/usage/(heartbeat|forget)")) {
                    call.reject(message("会员请求地址不正确", "Invalid membership request path"));
                    return;
                }
                String body = call.getString("body");
                // Deletion must be a POST with a body. The query form that the allow-list would
                // accept, e.g. "/auth/delete?expected_account_id=…", is refused here.
                if ((path.equals("/auth/delete") && body == null)
                        || path.startsWith("/auth/delete?")) {
                    call.reject(message("账号注销请求不正确", "Invalid account deletion request"));
                    return;
                }
                byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
                // The request cap is 132,096 × 1024 = 135,266,304 bytes for /cloud/sync and 65,536
                // bytes for everything else, measured in UTF-8 bytes, not characters.
                if (bytes != null && bytes.length > (path.equals("/cloud/sync")
                    ? 132_096 * 1024 : 64 * 1024)) {
                    call.reject(message("请求过大", "Request is too large"));
                    return;
                }
                connection = (HttpURLConnection) new URL(
                    origin + "/global-live/api/v1" + path).openConnection();
                // Redirects are not followed, so a 3xx reply reaches the Content-Type check below
                // and the Cookie header is never carried to another host.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                // Cloud paths get a 60 s read timeout, longer than the change feed's largest
                // wait_ms of 9999. Other paths get 20 s.
                connection.setReadTimeout(path.startsWith("/cloud") ? 60_000 : 20_000);
                connection.setRequestMethod(body == null ? "GET" : "POST");
                connection.setRequestProperty("Origin", origin);
                connection.setRequestProperty("Accept", "application/json");

                // This associated data must equal the string passed to saveSession below, or the
                // stored session fails to decrypt and is deleted.
                String cookie = session(origin + "/global-live/api/v1");
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                if (bytes != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
                }

                int status = connection.getResponseCode();
                String contentType = connection.getHeaderField("Content-Type");
                // Any non-JSON reply, such as a redirect or an HTML error page, is rejected before
                // the body is read.
                if (contentType == null || !(contentType.startsWith("application/json")
                    || contentType.startsWith("application/problem+json"))) {
                    call.reject(message(
                        "会员服务尚未就绪，请稍后重试",
                        "Membership service is not ready. Try again later."));
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Statuses of 400 and above are read from the error stream. The call still
                // resolves with that status, so JS receives API errors as data.
                try (InputStream input = status >= 400
                        ? connection.getErrorStream() : connection.getInputStream()) {
                    if (input == null) {
                        call.reject(message("会员服务未返回结果", "Membership service returned no result"));
                        return;
                    }
                    byte[] chunk = new byte[4096];
                    for (int count; (count = input.read(chunk)) != -1;) {
                        // The cap is checked before each chunk is copied: 256 KiB = 262,144 bytes,
                        // or 135,266,304 for /cloud paths. Going over throws and ends in the
                        // generic connection rejection.
                        if (output.size() + count > (path.startsWith("/cloud")
                            ? 132_096 * 1024 : 256 * 1024)) {
                            throw new IllegalStateException("Response too large");
                        }
                        output.write(chunk, 0, count);
                    }
                }
                // The body must be a JSON object; an array or an empty body throws. The session
                // then stays unchanged, because the Set-Cookie step comes after this parse.
                JSObject value = new JSObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
                // getHeaderField returns only the last value when several Set-Cookie headers
                // arrive.
                String setCookie = connection.getHeaderField("Set-Cookie");
                if (setCookie != null) saveSession(origin + "/global-live/api/v1", setCookie);
                call.resolve(new JSObject().put("status", status).put("data", value));
            } catch (Exception e) {
                call.reject(message(
                    "暂时无法连接会员服务，请检查网络后重试",
                    "Cannot connect to membership service. Check your connection and try again."));
            } finally {
                // Runs on every path, including the early returns inside the try.
                if (connection != null) connection.disconnect();
            }
        });
    }

    @PluginMethod
    public void readAccountLicense(PluginCall call) {
        try {
            AtomicFile file = new AtomicFile(new File(getContext().getNoBackupFilesDir(),
                "global-live-account-license"));
            // A missing file resolves with an empty string, the same value whose write deletes the
            // file.
            if (!file.getBaseFile().exists()) {
                call.resolve(new JSObject().put("value", ""));
                return;
            }
            JSObject wrapped = new JSObject(new String(file.readFully(), StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(wrapped.getString("iv"), Base64.NO_WRAP)));
            // The "|global-live-license-v1" suffix keeps license and session ciphertexts from
            // authenticating as each other under the shared key. Unlike session, a failed decrypt
            // rejects but leaves the file in place.
            cipher.updateAAD((origin() + "|global-live-license-v1").getBytes(StandardCharsets.UTF_8));
            String value = new String(cipher.doFinal(Base64.decode(wrapped.getString("value"),
                Base64.NO_WRAP)), StandardCharsets.UTF_8);
            call.resolve(new JSObject().put("value", value));
        } catch (Exception e) {
            call.reject(message(
                "本地账号许可无法读取，请联网登录",
                "Local account license could not be read. Sign in online."));
        }
    }

    @PluginMethod
    public void writeAccountLicense(PluginCall call) {
        AtomicFile file = new AtomicFile(new File(getContext().getNoBackupFilesDir(),
            "global-live-account-license"));
        FileOutputStream output = null;
        try {
            String value = call.getString("value", "");
            if (value.isEmpty()) {
                file.delete();
                call.resolve();
                return;
            }
            // Values over 65,536 UTF-8 bytes are refused through the catch below.
            if (value.getBytes(StandardCharsets.UTF_8).length > 64 * 1024) {
                throw new IllegalArgumentException();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD((origin() + "|global-live-license-v1").getBytes(StandardCharsets.UTF_8));
            JSObject wrapped = new JSObject()
                .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("value", Base64.encodeToString(cipher.doFinal(
                    value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            output = file.startWrite();
            output.write(wrapped.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            call.resolve();
        } catch (Exception e) {
            // failWrite runs only if startWrite succeeded. An earlier error, such as in
            // encryption, leaves the old file untouched.
            if (output != null) file.failWrite(output);
            call.reject(message(
                "账号许可未能保存，请稍后重试",
                "Account license could not be saved. Try again."));
        }
    }

    @PluginMethod
    public void clearCnAccountSession(PluginCall call) {
        // Later requests send no Cookie until a new Set-Cookie is saved.
        sessionFile().delete();
        call.resolve();
    }

    @PluginMethod
    public void openCheckout(PluginCall call) {
        try {
            Uri target = Uri.parse(call.getString("url", ""));
            if (!"https".equals(target.getScheme())
                    || !"www.paypal.com".equals(target.getHost())
                    || target.getUserInfo() != null || target.getPort() != -1) {
                call.reject(message(
                    "支付地址不正确",
                    "Invalid payment URL"));
                return;
            }
            // If no activity can handle the browsable view intent, startActivity throws and the
            // call rejects.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, target)
                .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (Exception e) {
            call.reject(message(
                "无法打开浏览器，请先安装浏览器后重试",
                "No browser could be opened. Install a browser and try again."));
        }
    }

    /**
     * Resume and new-intent both send the same empty resume event, so listeners cannot tell which
     * occurred.
     */
    @Override
    protected void handleOnResume() { notifyListeners("resume", new JSObject()); }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        notifyListeners("resume", new JSObject());
    }

    /**
     * Returns only the English text; the Chinese argument is not used.
     */
    private String message(String chinese, String english) { return english; }
}
