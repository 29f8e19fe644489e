/*
 * Stores downloaded web frontend bundles on disk and tracks which one the app should load, using a
 * trial-and-rollback cycle. identity() first checks an offer against the running build. stage()
 * then checks the zip's size and SHA-256, extracts it under root/stage/www, checks each file
 * against the manifest, moves it to a directory named by the zip hash and marks it pending.
 * begin() promotes pending to active as a trial, and healthy() confirms it; reject(), or a trial
 * still set at the next begin(), rolls back and blocks that hash. The bookkeeping is a string map
 * passed whole through StatePort and reread through state() by each synchronized method.
 */
package com.meldetia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class FrontendUpdateStore {
    /**
     * Upper bound on the declared zip size, 128 MiB (134,217,728 bytes).
     */
    static final long MAX_ZIP = 128L * 1024 * 1024;
    /**
     * Upper bound on the summed declared sizes of all extracted files, 256 MiB, checked as a
     * running total in identity().
     */
    static final long MAX_FILES = 256L * 1024 * 1024;

    /**
     * Persists the state map. The keys used here are identity, active, previous, pending, trial,
     * blocked, sequence and lastError, and write() always receives the whole map.
     */
    interface StatePort {
        Map<String, String> read();
        void write(Map<String, String> values) throws IOException;
    }

    static final class Asset {
        final long bytes;
        final String sha;
        Asset(long bytes, String sha) { this.bytes = bytes; this.sha = sha; }
    }

    /**
     * Parsed update offer. action is bundle, builtin or none; for a bundle, bytes and sha describe
     * the zip and files lists every file it must contain. envelope is written as-is to offer.json.
     */
    static final class Offer {
        String url;
        String region;
        String packageName;
        long code;
        String compatibility;
        long sequence;
        long bytes;
        String sha;
        String action;
        byte[] envelope;
        final Map<String, Asset> files = new LinkedHashMap<>();
    }

    private final File root;
    private final StatePort port;
    /**
     * Expected value of the stored identity key; on a mismatch state() discards everything and
     * starts again from builtin at sequence 0.
     */
    private final String identity;

    /**
     * The payload must be the exact signed bytes, and the key must be X.509-encoded RSA. Any
     * mismatch throws RESOURCE_SIGNATURE.
     */
    static void signature(byte[] publicKey, byte[] payload, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // A key that is not a valid X.509 RSA encoding fails here with a key-spec exception from
        // KeyFactory, not with RESOURCE_SIGNATURE.
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("RESOURCE_SIGNATURE");
    }

    /**
     * Requires region, package, code and compatibility to match this build exactly, a positive
     * sequence and a known action; only bundle offers go on to the manifest checks.
     */
    static void identity(Offer offer, String region, String packageName, long code,
            String compatibility) throws IOException {
        if (!region.equals(offer.region) || !packageName.equals(offer.packageName) ||
                code != offer.code || !compatibility.equals(offer.compatibility) ||
                offer.sequence <= 0 || (!offer.action.equals("bundle") &&
                        !offer.action.equals("builtin") && !offer.action.equals("none")))
            throw new IOException("RESOURCE_COMPATIBILITY");
        if (!offer.action.equals("bundle")) return;
        // A bundle must declare a zip size in 1..MAX_ZIP, a valid hash, 1 to 20000 files, and both
        // index.html and native-frontend.json.
        if (offer.bytes <= 0 || offer.bytes > MAX_ZIP || !digest(offer.sha) ||
                offer.files.isEmpty() || offer.files.size() > 20000 ||
                !offer.files.containsKey("index.html") || !offer.files.containsKey("native-frontend.json"))
            throw new IOException("RESOURCE_MANIFEST");
        // Checked after each addition: three files of 100 MiB fail on the third, at 300 MiB. A
        // negative size is rejected before it is added, so it cannot lower the total.
        long expanded = 0;
        for (Map.Entry<String, Asset> entry : offer.files.entrySet()) {
            path(entry.getKey());
            if (!digest(entry.getValue().sha) || entry.getValue().bytes < 0 ||
                    (expanded += entry.getValue().bytes) > MAX_FILES)
                throw new IOException("RESOURCE_MANIFEST");
        }
    }

    /**
     * Exactly 64 lowercase hex characters, the form sha() produces; this also marks which root
     * children are bundle directories.
     */
    static boolean digest(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

    /**
     * Rejects names that could leave the target directory or be read ambiguously: empty, absolute,
     * containing backslash, colon, percent, ?, #, control characters, or any empty, . or ..
     * segment.
     */
    static void path(String value) throws IOException {
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\") ||
                value.matches(".*[:%?#\\x00-\\x1f].*") ||
                Arrays.stream(value.split("/", -1)).anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals("..")))
            throw new IOException("RESOURCE_PATH");
    }

    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[64 * 1024];
            for (int read; (read = input.read(bytes)) != -1; ) digest.update(bytes, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 255 gives 0..255, so byte -1 prints as ff; 32 digest bytes give 64
        // characters.
        for (byte item : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", item & 255));
        return out.toString();
    }

    /**
     * Canonicalising once lets erase() and cleanup() compare against a resolved root path.
     */
    FrontendUpdateStore(File root, StatePort port, String identity) throws IOException {
        this.root = root.getCanonicalFile();
        this.port = port;
        this.identity = identity;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("RESOURCE_STORAGE");
    }

    synchronized Map<String, String> state() {
        Map<String, String> value = new HashMap<>(port.read());
        if (!identity.equals(value.get("identity"))) {
            value.clear();
            value.put("identity", identity);
            value.put("active", "builtin");
            value.put("sequence", "0");
        }
        return value;
    }

    /**
     * Only hash-shaped names are accepted, so the result is always a direct child of root.
     */
    File directory(String name) throws IOException {
        if (!digest(name)) throw new IOException("RESOURCE_PATH");
        return new File(root, name);
    }

    /**
     * Every manifest file must resolve inside www, be a regular file and match its size and hash.
     * Because manifest keys are distinct and each was found, an equal recursive count proves there
     * are no extra files.
     */
    static void verifyFiles(File www, Offer offer) throws Exception {
        for (Map.Entry<String, Asset> expected : offer.files.entrySet()) {
            path(expected.getKey());
            File file = new File(www, expected.getKey()).getCanonicalFile();
            if (!file.getPath().startsWith(www.getCanonicalPath() + File.separator) ||
                    !file.isFile() || file.length() != expected.getValue().bytes ||
                    !sha(file).equals(expected.getValue().sha))
                throw new IOException("RESOURCE_INTEGRITY");
        }
        if (countFiles(www) != offer.files.size()) throw new IOException("RESOURCE_EXTRA_FILE");
    }

    /**
     * Counts non-directory entries at every depth; an unreadable directory throws rather than
     * counting as empty.
     */
    private static int countFiles(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("RESOURCE_STORAGE");
        int count = 0;
        for (File child : children) count += child.isDirectory() ? countFiles(child) : 1;
        return count;
    }

    /**
     * Offers at or below the stored sequence return with no change: with 5 stored, offer 5 is
     * ignored and 6 proceeds. A trial awaiting healthy() blocks staging. On success the sequence
     * is saved, and a bundle or builtin target becomes pending for begin().
     */
    synchronized void stage(File zip, Offer offer) throws Exception {
        Map<String, String> value = state();
        long current = Long.parseLong(value.getOrDefault("sequence", "0"));
        if (offer.sequence <= current) return;
        if (value.containsKey("trial")) throw new IOException("RESOURCE_TRIAL");
        if (offer.action.equals("bundle")) {
            // A hash blocked by an earlier rollback is never staged again.
            if (offer.sha.equals(value.get("blocked"))) throw new IOException("RESOURCE_BLOCKED");
            if (zip.length() != offer.bytes || !sha(zip).equals(offer.sha))
                throw new IOException("RESOURCE_INTEGRITY");
            File staged = new File(root, "stage");
            // Leftovers from an interrupted stage are removed so the tree holds only this zip.
            erase(staged);
            if (!staged.mkdirs()) throw new IOException("RESOURCE_STORAGE");
            File www = new File(staged, "www");
            if (!www.mkdir()) throw new IOException("RESOURCE_STORAGE");
            try {
                Set<String> seen = new HashSet<>();
                try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
                    byte[] bytes = new byte[64 * 1024];
                    for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                        String name = entry.getName();
                        path(name);
                        Asset expected = offer.files.get(name);
                        // Each entry must be a listed file and appear only once; parent
                        // directories are created from file paths instead.
                        if (entry.isDirectory() || expected == null || !seen.add(name))
                            throw new IOException("RESOURCE_PATH");
                        File out = new File(www, name).getCanonicalFile();
                        if (!out.getPath().startsWith(www.getCanonicalPath() + File.separator))
                            throw new IOException("RESOURCE_PATH");
                        File parent = out.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("RESOURCE_STORAGE");
                        long copied = 0;
                        try (FileOutputStream output = new FileOutputStream(out)) {
                            for (int read; (read = input.read(bytes)) != -1; ) {
                                // Copying stops once an entry exceeds its declared size, whatever
                                // the zip header claims; short or missing entries are caught by
                                // verifyFiles.
                                if ((copied += read) > expected.bytes) throw new IOException("RESOURCE_SIZE");
                                output.write(bytes, 0, read);
                            }
                            output.getFD().sync();
                        }
                    }
                }
                verifyFiles(www, offer);
                try (FileOutputStream offerFile = new FileOutputStream(new File(staged, "offer.json"))) {
                    offerFile.write(offer.envelope);
                    offerFile.getFD().sync();
                }
                // An existing directory for this hash is re-verified and kept, and the new stage
                // is dropped; otherwise the stage is renamed into place.
                File target = directory(offer.sha);
                if (target.exists()) {
                    verifyFiles(new File(target, "www"), offer);
                    erase(staged);
                } else if (!staged.renameTo(target)) throw new IOException("RESOURCE_STORAGE");
                value.put("pending", offer.sha);
            } catch (Exception error) {
                erase(staged);
                throw error;
            }
        } else if (offer.action.equals("builtin")) {
            // builtin schedules a return to the packaged assets; none only advances the sequence.
            value.put("pending", "builtin");
        }
        value.put("sequence", Long.toString(offer.sequence));
        port.write(value);
        cleanup();
    }

    /**
     * Runs before loading. A trial still set means the last promoted bundle was never confirmed,
     * so it is rolled back. A differing pending value is then promoted: active builtin with
     * pending H gives previous builtin, active H, trial H.
     */
    synchronized String begin() throws IOException {
        erase(new File(root, "stage"));
        erase(new File(root, "download.part"));
        Map<String, String> value = state();
        if (value.containsKey("trial")) rollback(value);
        String pending = value.remove("pending");
        if (pending != null && !pending.equals(value.get("active"))) {
            value.put("previous", value.getOrDefault("active", "builtin"));
            value.put("active", pending);
            if (!pending.equals("builtin")) value.put("trial", pending);
        }
        port.write(value);
        return value.getOrDefault("active", "builtin");
    }

    /**
     * Records the failing active value as blocked, restores previous (default builtin) and sets
     * lastError.
     */
    private static void rollback(Map<String, String> value) {
        value.put("blocked", value.getOrDefault("active", "builtin"));
        value.put("active", value.getOrDefault("previous", "builtin"));
        value.remove("previous");
        value.remove("trial");
        value.put("lastError", "RESOURCE_ROLLBACK");
    }

    synchronized String reject() throws IOException {
        Map<String, String> value = state();
        rollback(value);
        port.write(value);
        return value.get("active");
    }

    /**
     * Throws RESOURCE_CHANGED if active has moved on, so a late confirmation cannot end a
     * different trial.
     */
    synchronized void healthy(String active) throws IOException {
        Map<String, String> value = state();
        if (!active.equals(value.get("active"))) throw new IOException("RESOURCE_CHANGED");
        value.remove("trial");
        value.remove("lastError");
        port.write(value);
        cleanup();
    }

    /**
     * Erases hash-named root children not referenced by active, previous, pending or trial; stage
     * and download.part are left alone.
     */
    private void cleanup() throws IOException {
        Map<String, String> value = state();
        Set<String> retained = new HashSet<>();
        for (String key : Arrays.asList("active", "previous", "pending", "trial")) retained.add(value.get(key));
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) if (digest(child.getName()) && !retained.contains(child.getName())) erase(child);
    }

    /**
     * Recursive delete confined to root: a target whose canonical path is not strictly below root
     * throws, so root itself is never deleted. A missing target is a no-op.
     */
    private void erase(File target) throws IOException {
        if (!target.exists()) return;
        if (!target.getCanonicalPath().startsWith(root.getPath() + File.separator))
            throw new IOException("RESOURCE_PATH");
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("RESOURCE_STORAGE");
            for (File child : children) erase(child);
        }
        if (!target.delete()) throw new IOException("RESOURCE_STORAGE");
    }
}
