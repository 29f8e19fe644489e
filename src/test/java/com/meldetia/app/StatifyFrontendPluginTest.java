package com.meldetia.app;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StatifyFrontendPluginTest extends AppTest {
    @Test
    public void statusReportsTheBuiltinFrontend() throws Exception {
        JSONObject status = resolved("StatifyFrontend", "status", null);
        assertTrue(status.getBoolean("supported"));
        assertEquals("builtin", status.getString("active"));
        // Pending is an empty string when nothing is staged.
        assertEquals("", status.getString("pending"));
    }

    @Test
    public void readyNeedsTheBundledCompatibility() throws Exception {
        resolved("StatifyFrontend", "ready", json("compatibility", "1"));
        // Only the bundled compatibility, "1", passes; any other value is refused with
        // RESOURCE_HEALTH.
        assertEquals("RESOURCE_HEALTH", rejected("StatifyFrontend", "ready", json("compatibility", "2")));
    }

    @Test
    public void checkRefusesAnOfferNotSignedByTheFrontendKeyAndKeepsTheBuiltinFrontend() throws Exception {
        // post returns the listener's callback id, and the status events are later matched against
        // it among the settled messages.
        String listener = page.post("StatifyFrontend", "addListener", json("eventName", "status"));
        // The payload matches the app's region, package, code and compatibility with a builtin
        // action, so only the signing key is wrong.
        byte[] payload = json("protocol", 1, "region", "global", "packageName", "com.meldetia.app.global",
            "nativeCode", 291, "compatibility", "1", "sequence", 1, "action", "builtin").toString().getBytes(StandardCharsets.UTF_8);
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(other.getPrivate());
        signer.update(payload);
        // The file is placed where a check for region global and code 291 fetches its offer.
        serve("resources.example/downloads/frontend-global-291.json", json("protocol", 1,
            "payload", Base64.getEncoder().encodeToString(payload),
            "signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8));

        assertEquals("RESOURCE_REJECTED", rejected("StatifyFrontend", "check", null));
        List<String> phases = new ArrayList<>();
        for (JSONObject message : page.settle())
            if (message.getString("callbackId").equals(listener)) phases.add(message.getJSONObject("data").getString("phase"));
        // The listener hears exactly a checking phase followed by a failed one.
        assertEquals(List.of("checking", "failed"), phases);
        assertEquals("builtin", resolved("StatifyFrontend", "status", null).getString("active"));

        assertTrue(new File(served, "resources.example/downloads/frontend-global-291.json").delete());
        // With the offer file deleted, check still rejects with the same code.
        assertEquals("RESOURCE_REJECTED", rejected("StatifyFrontend", "check", null));
    }
}
