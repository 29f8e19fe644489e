/*
 * Holds the update rules shared by the download and cache code. These cover size limits, the feed
 * address, the mapping from package to region, URL checks, release metadata and APK identity
 * checks, and a copy that hashes as it goes. Every rejection is a Failure: an IOException whose
 * code string callers compare by value to choose between retrying and discarding.
 */
package com.meldetia.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class UpdatePolicy {
    /**
     * 256 KiB, which is 262,144 bytes.
     */
    static final int MAX_FEED_BYTES = 256 * 1024;
    /**
     * 256 MiB, which is 268,435,456 bytes.
     */
    static final long MAX_APK_BYTES = 256L * 1024 * 1024;
    static final String FEED = "https://updates.example/android-updates.json";

    interface Cancelled { boolean get(); }
    interface Progress { void changed(long downloadedBytes); }

    /**
     * Because Failure extends IOException, it passes through I/O catch blocks unless they rethrow
     * it explicitly.
     */
    static final class Failure extends IOException {
        final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    static String region(String packageName) {
        // Only these two package names map to a region; any other returns null, which metadata
        // rejects.
        if ("com.meldetia.app.global".equals(packageName)) return "global";
        if ("com.meldetia.app.cntest".equals(packageName)) return "cn";
        return null;
    }

    static boolean official(String value, boolean apk) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equals(uri.getScheme()) &&
                ("updates.example".equals(host) || "www.updates.example".equals(host)) &&
                (uri.getPort() == -1 || uri.getPort() == 443) &&
                uri.getUserInfo() == null && uri.getRawQuery() == null &&
                uri.getRawFragment() == null && (apk ?
                    uri.getRawPath().matches("/downloads/[A-Za-z0-9._-]+\\.apk") :
                    "/android-updates.json".equals(uri.getRawPath()));
        } catch (Exception error) {
            // Any exception while parsing or checking the URI, null input included, means the URL
            // is not official.
            return false;
        }
    }

    static boolean baiduShare(String value) {
        // The link may be at most 512 characters long; the optional password must be exactly four
        // letters or digits.
        return value != null && value.length() <= 512 &&
            value.matches("https://pan\\.baidu\\.com/s/[A-Za-z0-9_-]+(?:\\?pwd=[A-Za-z0-9]{4})?");
    }

    static void metadata(String packageName, String expectedRegion, String delivery,
        String releasePackage, long releaseVersion, long size, String sha256, String apkUrl)
        throws Failure {
        String region = region(packageName);
        // The version code must fit in an int, so 2147483648 is rejected.
        if (region == null || !region.equals(expectedRegion) || !packageName.equals(releasePackage) ||
            !"direct-download".equals(delivery) || releaseVersion < 1 ||
            releaseVersion > Integer.MAX_VALUE || size < 1 || size > MAX_APK_BYTES ||
            sha256 == null || !sha256.matches("[a-f0-9]{64}") || !official(apkUrl, true))
            throw new Failure("UPDATE_IDENTITY");
    }

    static void archive(String installedPackage, long installedVersion, String releasePackage,
        long releaseVersionCode, String apkPackage, long apkVersionCode, String apkVersionName,
        String releaseVersion, String[] installedSignatures, String[] apkSignatures) throws Failure {
        // The release must be strictly newer than the installed build and must match the APK's own
        // version code and version name.
        if (!installedPackage.equals(releasePackage) || !installedPackage.equals(apkPackage) ||
            releaseVersionCode <= installedVersion || releaseVersionCode != apkVersionCode ||
            !releaseVersion.equals(apkVersionName)) throw new Failure("UPDATE_IDENTITY");
        // Comparing sets ignores order and duplicates. An empty installed set is rejected so that
        // two empty arrays cannot match.
        Set<String> installed = new HashSet<>(Arrays.asList(installedSignatures));
        Set<String> candidate = new HashSet<>(Arrays.asList(apkSignatures));
        if (installed.isEmpty() || !installed.equals(candidate))
            throw new Failure("UPDATE_SIGNATURE");
    }

    static void copy(InputStream input, OutputStream output, long expectedSize,
        String expectedSha256, Cancelled cancelled, Progress progress) throws Exception {
        if (expectedSize < 1 || expectedSize > MAX_APK_BYTES)
            throw new Failure("UPDATE_IDENTITY");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int count;
        long total = 0;
        while ((count = input.read(buffer)) != -1) {
            if (cancelled.get() || Thread.currentThread().isInterrupted())
                throw new Failure("UPDATE_CANCELLED");
            total += count;
            // This check comes before the write, so output never receives more than expectedSize
            // bytes.
            if (total > expectedSize) throw new Failure("UPDATE_INTEGRITY");
            output.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            progress.changed(total);
        }
        // The loop checks for cancellation only when data arrives, so it is checked once more
        // after the last read.
        if (cancelled.get()) throw new Failure("UPDATE_CANCELLED");
        if (total != expectedSize || !hex(digest.digest()).equals(expectedSha256))
            throw new Failure("UPDATE_INTEGRITY");
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // "& 255" maps a signed byte to 0–255, so -1 becomes "ff"; a 32-byte digest yields 64
        // characters.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }
}
