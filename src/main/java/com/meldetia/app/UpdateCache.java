/*
 * Deletes update files in a cache directory that are no longer needed. A leftover "download.part"
 * is always removed. A file named "<version>-<sha256>.apk" or ".part" is kept only if its build is
 * newer than the installed one, and it is either the active download or no older than the
 * retention window. A recent ".part" file is kept only when no download is active. Entries that
 * are not plain files, or whose canonical path differs from their absolute path, are never
 * touched.
 */
package com.meldetia.app;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class UpdateCache {
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    static final long RETAIN_MILLIS = 7L * 24 * 60 * 60 * 1000;
    private static final Pattern NAME =
        Pattern.compile("([0-9]+)-([a-f0-9]{64})\\.(apk|part)");

    static void clean(File directory, long installedVersion, String active, long now)
        throws IOException {
        File[] files = directory.listFiles();
        if (files == null) throw new UpdatePolicy.Failure("UPDATE_STORAGE");
        for (File file : files) {
            if (!file.isFile() || !file.getCanonicalFile().equals(file.getAbsoluteFile()))
                continue;
            Matcher matcher = NAME.matcher(file.getName());
            boolean delete = file.getName().equals("download.part");
            if (matcher.matches()) {
                delete = true;
                long version;
                try {
                    version = Long.parseLong(matcher.group(1));
                } catch (NumberFormatException error) {
                    // A version too large for a long is skipped rather than deleted.
                    continue;
                }
                // "active" carries no extension, so both the .apk and the .part file of the active
                // build count as current.
                boolean current = (matcher.group(1) + "-" + matcher.group(2)).equals(active);
                // Newer builds are kept if active, or if recent and not a stale partial download.
                if (version > installedVersion &&
                    (current || (!"part".equals(matcher.group(3)) || active == null) &&
                        now - file.lastModified() <= RETAIN_MILLIS)) delete = false;
            }
            // One failed delete aborts the whole pass.
            if (delete && !file.delete()) throw new UpdatePolicy.Failure("UPDATE_STORAGE");
        }
    }
}
