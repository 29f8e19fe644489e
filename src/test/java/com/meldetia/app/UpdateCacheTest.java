/*
 * Checks UpdateCache.clean on a folder of empty files named like cached downloads, with installed
 * versionCode 291 and a fixed clock.
 */
package com.meldetia.app;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class UpdateCacheTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    private static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);

    private List<String> clean(String active, String... names) throws Exception {
        File folder = temporary.newFolder();
        long now = System.currentTimeMillis();
        for (String name : names) {
            File file = new File(folder, name);
            file.createNewFile();
            // Only the 293-C archive is dated a minute past the retention window, so age alone
            // decides its fate.
            if (name.startsWith("293-" + C)) file.setLastModified(now - UpdateCache.RETAIN_MILLIS - 60_000);
        }
        UpdateCache.clean(folder, 291, active, now);
        String[] kept = folder.list();
        Arrays.sort(kept);
        return Arrays.asList(kept);
    }

    @Test
    public void keepsTheActiveReleaseAndRecentNewerArchivesOnly() throws Exception {
        String[] names = {"292-" + A + ".apk", "292-" + A + ".part", "293-" + B + ".apk", "293-" + B + ".part",
            "293-" + C + ".apk", "291-" + A + ".apk", "download.part", "notes.txt"};
        // With 292-A active, four files go: 291-A is not newer than 291, 293-C is too old,
        // download.part lacks the versionCode-hash name and 293-B.part is an inactive partial;
        // notes.txt stays. With no active release, 293-B.part stays as well.
        assertEquals(Arrays.asList("292-" + A + ".apk", "292-" + A + ".part", "293-" + B + ".apk", "notes.txt"),
            clean("292-" + A, names));
        assertEquals(Arrays.asList("292-" + A + ".apk", "292-" + A + ".part", "293-" + B + ".apk", "293-" + B + ".part", "notes.txt"),
            clean(null, names));
    }
}
