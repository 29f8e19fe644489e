/*
 * Tests FrontendUpdateStore directly against a temporary resources folder, with an in-memory map
 * standing in for its persisted state. Helpers build zipped bundles and matching Offers and stage
 * them. The tests then walk the cycle the store expects: stage records a pending bundle, begin
 * starts a trial of it at launch, and healthy or reject settles the trial. Failures arrive as
 * IOExceptions whose message is a code such as RESOURCE_TRIAL, which code() pulls out. The static
 * verifyFiles and signature helpers are checked as well.
 */
package com.meldetia.app;

import com.meldetia.app.FrontendUpdateStore.Asset;
import com.meldetia.app.FrontendUpdateStore.Offer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FrontendUpdateStoreTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * The store's persisted values. read hands out a copy, so the store can change them only
     * through write, which replaces the whole map.
     */
    private final Map<String, String> saved = new HashMap<>();
    private File root;
    private FrontendUpdateStore store;

    @Before
    public void open() throws Exception {
        root = temporary.newFolder("resources");
        store = new FrontendUpdateStore(root, new FrontendUpdateStore.StatePort() {
            public Map<String, String> read() { return new HashMap<>(saved); }
            public void write(Map<String, String> values) { saved.clear(); saved.putAll(values); }
        }, "com.meldetia.app.global:291:1");
    }

    private static String sha(byte[] bytes) throws Exception {
        return UpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A zip of the given entries, and an offer whose manifest lists the files given after the zip's entries. */
    private Offer bundle(long sequence, Map<String, String> entries, Map<String, String> listed) throws Exception {
        File zip = temporary.newFile();
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTime(0L); // the same files give the same zip, and so the same sha, at any time
                output.putNextEntry(zipEntry);
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        Offer offer = offer(sequence, "bundle");
        byte[] bytes = Files.readAllBytes(zip.toPath());
        offer.sha = sha(bytes);
        offer.bytes = bytes.length;
        offer.url = zip.getAbsolutePath();
        for (Map.Entry<String, String> file : listed.entrySet()) {
            byte[] content = file.getValue().getBytes(StandardCharsets.UTF_8);
            offer.files.put(file.getKey(), new Asset(content.length, sha(content)));
        }
        return offer;
    }

    /**
     * Entries and manifest are the same two files, so the bundle is well formed, and the same
     * index text always gives the same sha.
     */
    private Offer bundle(long sequence, String index) throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        files.put("index.html", index);
        files.put("native-frontend.json", "{}");
        return bundle(sequence, files, files);
    }

    /**
     * Only sequence and action vary between offers; the region, package, code 291, compatibility
     * "1" and the "{}" envelope are fixed.
     */
    private static Offer offer(long sequence, String action) {
        Offer offer = new Offer();
        offer.region = "global";
        offer.packageName = "com.meldetia.app.global";
        offer.code = 291;
        offer.compatibility = "1";
        offer.sequence = sequence;
        offer.action = action;
        offer.envelope = "{}".getBytes(StandardCharsets.UTF_8);
        return offer;
    }

    /**
     * Offers without a url, such as the "none" and "builtin" ones, are staged with the path
     * "none", which is never created.
     */
    private void stage(Offer offer) throws Exception { store.stage(new File(offer.url == null ? "none" : offer.url), offer); }

    /**
     * The test fails unless an IOException is thrown, and the code returned is that exception's
     * message.
     */
    private static String code(ThrowingRunnable work) {
        return assertThrows(IOException.class, work::run).getMessage();
    }

    /**
     * Runnable cannot throw checked exceptions; this interface lets lambdas call stage and
     * signature.
     */
    private interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void aStagedBundleIsTriedAtTheNextLaunchAndKeptOnceHealthy() throws Exception {
        Offer offer = bundle(1, "<p>one</p>");
        stage(offer);
        assertEquals(offer.sha, store.state().get("pending"));
        File www = new File(store.directory(offer.sha), "www");
        assertEquals("<p>one</p>", new String(Files.readAllBytes(new File(www, "index.html").toPath()), StandardCharsets.UTF_8));
        FrontendUpdateStore.verifyFiles(www, offer);

        // begin returns what to load. Here the pending sha becomes the trial, and previous records
        // builtin as the frontend active before it.
        assertEquals(offer.sha, store.begin());
        assertEquals(offer.sha, store.state().get("trial"));
        assertEquals("builtin", store.state().get("previous"));
        // healthy drops the trial key, so the next begin keeps the same bundle without starting
        // another trial.
        store.healthy(offer.sha);
        assertFalse(store.state().containsKey("trial"));
        assertEquals(offer.sha, store.begin());
    }

    @Test
    public void aRejectedTrialOrOneStillSetAtLaunchIsRolledBackBlockedAndNeverStagedAgain() throws Exception {
        Offer offer = bundle(1, "<p>one</p>");
        stage(offer);
        store.begin();
        // While a trial is running, any new stage is refused with RESOURCE_TRIAL.
        assertEquals("RESOURCE_TRIAL", code(() -> stage(bundle(2, "<p>two</p>"))));
        // A begin that finds the trial still set treats it as failed. It rolls back to builtin,
        // blocks the sha and records RESOURCE_ROLLBACK.
        assertEquals("builtin", store.begin());
        assertEquals(offer.sha, store.state().get("blocked"));
        assertEquals("RESOURCE_ROLLBACK", store.state().get("lastError"));
        Offer again = bundle(3, "<p>one</p>");
        // A newer sequence with identical content gives the same sha, so the block follows the
        // content, not the sequence.
        assertEquals(offer.sha, again.sha);
        assertEquals("RESOURCE_BLOCKED", code(() -> stage(again)));

        Offer second = bundle(4, "<p>two</p>");
        stage(second);
        store.begin();
        // reject ends a running trial at once, returns the previous frontend and blocks the
        // rejected sha.
        assertEquals("builtin", store.reject());
        assertEquals(second.sha, store.state().get("blocked"));
    }

    @Test
    public void offersWithAnOldSequenceAreIgnoredAndBuiltinOrNoneNeedNoBundle() throws Exception {
        // A "none" action raises the stored sequence to 5 but stages nothing.
        stage(offer(5, "none"));
        assertEquals("5", store.state().get("sequence"));
        assertNull(store.state().get("pending"));
        // Sequence 5 again is not newer, so this bundle is dropped without an exception and
        // nothing is written under root.
        stage(bundle(5, "<p>old</p>"));
        assertNull(store.state().get("pending"));
        assertEquals(0, root.list().length);

        Offer bundle = bundle(6, "<p>six</p>");
        stage(bundle);
        store.begin();
        store.healthy(bundle.sha);
        // A "builtin" action stages builtin as pending, and begin switches to it without a trial.
        stage(offer(7, "builtin"));
        assertEquals("builtin", store.state().get("pending"));
        assertEquals("builtin", store.begin());
        assertFalse(store.state().containsKey("trial"));
    }

    @Test
    public void unsafeOrUnlistedZipEntriesAreRefusedAndLeaveNothingStaged() throws Exception {
        Map<String, String> listed = new LinkedHashMap<>();
        listed.put("index.html", "x");
        listed.put("native-frontend.json", "{}");
        Map<String, String> unsafe = new LinkedHashMap<>(listed);
        unsafe.put("../escape.html", "x");
        // An entry that would land outside the bundle folder is refused.
        assertEquals("RESOURCE_PATH", code(() -> stage(bundle(1, unsafe, listed))));
        Map<String, String> extra = new LinkedHashMap<>(listed);
        extra.put("extra.js", "x");
        // An entry present in the zip but absent from the manifest is refused with the same code.
        assertEquals("RESOURCE_PATH", code(() -> stage(bundle(1, extra, listed))));
        Map<String, String> missing = new LinkedHashMap<>(listed);
        missing.remove("native-frontend.json");
        // A file listed in the manifest but missing from the zip fails integrity instead.
        assertEquals("RESOURCE_INTEGRITY", code(() -> stage(bundle(1, missing, listed))));
        // None of the three refusals leaves a folder under root or a pending value.
        assertEquals(0, root.list().length);
        assertNull(store.state().get("pending"));
    }

    @Test
    public void cleanupKeepsOnlyReferencedBundles() throws Exception {
        Offer first = bundle(1, "<p>one</p>"), second = bundle(2, "<p>two</p>");
        // 64 hex characters, the length of a SHA-256 sha, naming a folder no state refers to;
        // staging first removes it.
        File stray = store.directory("cd".repeat(32));
        assertTrue(stray.mkdirs());
        stage(first);
        assertFalse(stray.exists());
        store.begin();
        store.healthy(first.sha);
        stage(second);
        store.begin();
        store.healthy(second.sha);
        // After the second bundle is healthy, the first is still on disk, being the frontend
        // active before it.
        assertTrue(store.directory(first.sha).isDirectory());
        assertTrue(store.directory(second.sha).isDirectory());
        stage(offer(3, "builtin"));
        store.begin();
        store.healthy("builtin");
        // Once builtin is healthy, the first bundle is deleted and the second, now the one before
        // builtin, is kept.
        assertFalse(store.directory(first.sha).exists());
        assertTrue(store.directory(second.sha).isDirectory());
    }

    @Test
    public void signatureAcceptsOnlyTheSignedPayload() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] payload = "{\"protocol\":1}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        byte[] signature = signer.sign();
        // Passes without an exception on the unchanged payload; the key is given in its encoded
        // X.509 form.
        FrontendUpdateStore.signature(pair.getPublic().getEncoded(), payload, signature);
        // Changing one byte after signing must make the same signature fail with
        // RESOURCE_SIGNATURE.
        payload[1] = '!';
        assertEquals("RESOURCE_SIGNATURE", code(() -> FrontendUpdateStore.signature(pair.getPublic().getEncoded(), payload, signature)));
    }
}
