package com.meldetia.app;

import android.content.Intent;
import android.util.Base64;

import com.meldetia.app.stubs.HttpsStandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StatifyPaymentsPluginTest extends AppTest {
    /**
     * The API base. readSession also passes it as associated data, so a session written under any
     * other origin fails to decrypt.
     */
    private static final String API = "https://app.membership.example/global-live/api/v1";
    /**
     * The message used when a response is refused, as well as when the service cannot be reached.
     */
    private static final String UNREACHABLE = "Cannot connect to membership service. Check your connection and try again.";

    private int status(String path, String body) throws Exception {
        // For a null body, the body key is left out entirely rather than sent as null.
        return resolved("StatifyPayments", "request", body == null ? json("path", path) : json("path", path, "body", body)).getInt("status");
    }

    /**
     * The session lives in the no-backup files folder.
     */
    private File sessionFile() { return new File(activity.getNoBackupFilesDir(), "payment-session"); }

    private Key key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore is opened with a null load parameter, and its key is read with no
        // password.
        store.load(null);
        return store.getKey("statify-payment-session-v1", null);
    }

    private JSONObject readSession() throws Exception {
        JSONObject wrapped = new JSONObject(new String(Files.readAllBytes(sessionFile().toPath()), StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the stored base64 text. A wrong key, IV or associated data makes
        // doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(wrapped.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD(API.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(wrapped.getString("value"), Base64.NO_WRAP)), StandardCharsets.UTF_8));
    }

    private void writeSession(String origin, JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher makes a fresh one, which getIV then reads back for
        // storage.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(origin.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(sessionFile().toPath(), json("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
            "value", Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requestKeepsTheSessionCookieEncryptedAndSendsIt() throws Exception {
        assertEquals(401, status("/me", null));
        assertEquals(200, status("/auth/login", "{\"email\":\"ada@example.org\"}"));
        // The stored file must not show the session cookie's name in plain text.
        assertFalse(new String(Files.readAllBytes(sessionFile().toPath()), StandardCharsets.UTF_8).contains("statify_global_session"));
        JSONObject me = resolved("StatifyPayments", "request", json("path", "/me"));
        assertEquals(200, me.getInt("status"));
        assertEquals("ada@example.org", me.getJSONObject("data").getJSONObject("account").getString("email"));
        assertEquals(200, status("/auth/logout", "{}"));
        // Logout deletes the session file, and /me is refused again.
        assertFalse(sessionFile().exists());
        assertEquals(401, status("/me", null));
    }

    @Test
    public void requestRefusesUnlistedPathsBodylessDeletionAndLargeBodies() throws Exception {
        assertEquals("Invalid membership request path", rejected("StatifyPayments", "request", json("path", "/admin")));
        // Deletion is refused when no body is given.
        assertEquals("Invalid account deletion request", rejected("StatifyPayments", "request", json("path", "/auth/delete")));
        // The body limit is 64 KiB: 65537 characters are refused and exactly 65536 are accepted.
        assertEquals("Request is too large", rejected("StatifyPayments", "request", json("path", "/config", "body", "x".repeat(64 * 1024 + 1))));
        assertEquals(200, status("/config", "x".repeat(64 * 1024)));
    }

    @Test
    public void theAccountLicenceIsKeptEncryptedAndAnEmptyValueDeletesIt() throws Exception {
        resolved("StatifyPayments", "writeAccountLicense", json("value", "licence-token"));
        // The licence is stored encrypted in its own file in the no-backup folder.
        File file = new File(activity.getNoBackupFilesDir(), "global-live-account-license");
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("licence-token"));
        assertEquals("licence-token", resolved("StatifyPayments", "readAccountLicense", null).getString("value"));
        // An empty value deletes the file, and reading afterwards gives an empty string, not an
        // error.
        resolved("StatifyPayments", "writeAccountLicense", json("value", ""));
        assertFalse(file.exists());
        assertEquals("", resolved("StatifyPayments", "readAccountLicense", null).getString("value"));
    }

    @Test
    public void clearCnAccountSessionEndsTheSession() throws Exception {
        assertEquals(200, status("/auth/login", "{}"));
        // Clearing the session makes the next /me call unauthorised.
        resolved("StatifyPayments", "clearCnAccountSession", null);
        assertEquals(401, status("/me", null));
    }

    @Test
    public void openCheckoutOpensOnlyPayPalAndAlipayIsRefused() throws Exception {
        resolved("StatifyPayments", "openCheckout", json("url", "https://www.paypal.com/checkoutnow?token=1"));
        // The page log records the VIEW intent started for the URL, with the slashes escaped as
        // JSON writes them.
        assertTrue(page.log().contains("{\"activity\":{\"action\":\"android.intent.action.VIEW\",\"data\":\"https:\\/\\/www.paypal.com\\/checkoutnow?token=1\"}}"));
        for (String refused : new String[] {"https://paypal.com/", "http://www.paypal.com/"})
            assertEquals("Invalid payment URL", rejected("StatifyPayments", "openCheckout", json("url", refused)));
        // Alipay payment is refused in this build with the message shown.
        assertEquals("此安装包不支持支付宝沙箱付款", rejected("StatifyPayments", "payAlipay", json("orderString", "x")));
    }

    @Test
    public void thePageHearsResumeOnResumeAndNewIntent() throws Exception {
        String listener = page.post("StatifyPayments", "addListener", json("eventName", "resume"));
        // One pause and resume plus one new intent should give exactly two resume events.
        controller.pause().resume();
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        int events = 0;
        for (JSONObject message : page.settle()) if (message.getString("callbackId").equals(listener)) events++;
        assertEquals(2, events);
    }

    @Test
    public void aSessionWrittenUnderAnotherOriginOrExpiredIsDropped() throws Exception {
        assertEquals(200, status("/auth/login", "{}"));
        JSONObject session = readSession();
        // Re-encrypted under another origin, the session cannot be decrypted, so it is dropped,
        // its file deleted and /me refused.
        writeSession("https://other.example/global-live/api/v1", session);
        assertEquals(401, status("/me", null));
        assertFalse(sessionFile().exists());
        // An expiry 1 ms in the past also drops the session and deletes the file.
        writeSession(API, session.put("expires", System.currentTimeMillis() - 1));
        assertEquals(401, status("/me", null));
        assertFalse(sessionFile().exists());
        // The same session with an expiry a minute ahead is accepted, so the earlier drops came
        // only from origin and expiry.
        writeSession(API, session.put("expires", System.currentTimeMillis() + 60_000));
        assertEquals(200, status("/me", null));
    }

    @Test
    public void responsesWithForeignOrInvalidCookiesOrNoJsonAreHandledByTheirRules() throws Exception {
        // The server returned by serve gets an extra config handler that answers with whatever
        // Set-Cookie and Content-Type are set in answer.
        HttpServer server = HttpsStandIn.serve(served);
        // answer[0] is the cookie, or none when null, and answer[1] is the content type; as array
        // slots they can change while the lambda reads them.
        String[] answer = new String[2];
        server.createContext("/global-live/api/v1/config", exchange -> {
            if (answer[0] != null) exchange.getResponseHeaders().set("Set-Cookie", answer[0]);
            exchange.getResponseHeaders().set("Content-Type", answer[1]);
            // The declared length of 2 matches the "{}" body written below.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream output = exchange.getResponseBody()) { output.write("{}".getBytes(StandardCharsets.UTF_8)); }
        });
        try {
            // A cookie with another name is ignored: the call succeeds and no session is saved.
            answer[0] = "other_session=" + "a".repeat(43) + "; Path=/; HttpOnly";
            answer[1] = "application/json";
            assertEquals(200, status("/config", null));
            assertFalse(sessionFile().exists());
            // The right cookie name with a short value makes the whole response be refused.
            answer[0] = "statify_global_session=short; Path=/; HttpOnly";
            assertEquals(UNREACHABLE, rejected("StatifyPayments", "request", json("path", "/config")));
            // A value of proper length without HttpOnly is refused too, and nothing is saved.
            answer[0] = "statify_global_session=" + "a".repeat(43) + "; Path=/";
            assertEquals(UNREACHABLE, rejected("StatifyPayments", "request", json("path", "/config")));
            assertFalse(sessionFile().exists());
            answer[0] = null;
            // With no cookie but an HTML content type, the call is refused as not ready.
            answer[1] = "text/html";
            assertEquals("Membership service is not ready. Try again later.", rejected("StatifyPayments", "request", json("path", "/config")));
        } finally {
            server.removeContext("/global-live/api/v1/config");
        }
    }
}
