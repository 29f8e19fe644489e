/*
 * Tests UpdatePolicy's rules on their own: which URLs count as official, whether feed metadata
 * names this build, and whether a downloaded archive is an acceptable upgrade.
 */
package com.meldetia.app;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class UpdatePolicyTest {
    private static final String APP = "com.meldetia.app.global", SHA = "ab".repeat(32);
    private static final String APK = "https://updates.example/downloads/statify-292.apk";

    @Test
    public void onlyTheOfficialHostsPathsAndPortAreAccepted() {
        // The boolean picks the feed or archive case: the feed URL passes with false, an archive
        // URL only with true, and the www host and an explicit :443 are accepted.
        assertTrue(UpdatePolicy.official(UpdatePolicy.FEED, false));
        assertTrue(UpdatePolicy.official("https://www.updates.example:443/downloads/a.apk", true));
        assertFalse(UpdatePolicy.official(APK, false));
        // Refused: plain http, another host, another port, a query string and null.
        for (String refused : new String[] {"http://updates.example/downloads/a.apk", "https://app.example/downloads/a.apk",
                "https://updates.example:8443/downloads/a.apk", "https://updates.example/downloads/a.apk?x=1", null})
            assertFalse(refused, UpdatePolicy.official(refused, true));
        // The package name without .global yields no region.
        assertNull(UpdatePolicy.region("com.meldetia.app"));
    }

    @Test
    public void releaseMetadataMustNameThisBuildAndAnOfficialArchive() throws Exception {
        UpdatePolicy.metadata(APP, "global", "direct-download", APP, 292, 1, SHA, APK);
        assertThrows(UpdatePolicy.Failure.class, () -> UpdatePolicy.metadata(APP, "cn", "direct-download", APP, 292, 1, SHA, APK));
        // An upper-case hash is refused, so the feed's sha256 must be lower-case hex.
        assertThrows(UpdatePolicy.Failure.class, () -> UpdatePolicy.metadata(APP, "global", "direct-download", APP, 292, 1, SHA.toUpperCase(), APK));
        assertThrows(UpdatePolicy.Failure.class, () -> UpdatePolicy.metadata(APP, "global", "direct-download", APP, 292, 1, SHA, UpdatePolicy.FEED));
    }

    private static String archive(long installed, long apk, String apkVersion, String[] installedSigners, String[] apkSigners) {
        // Fixes the release at versionCode 292 and name 0.3.3 and turns a Failure into its code.
        try {
            UpdatePolicy.archive(APP, installed, APP, 292, APP, apk, apkVersion, "0.3.3", installedSigners, apkSigners);
            return "ok";
        } catch (UpdatePolicy.Failure failure) {
            return failure.code;
        }
    }

    @Test
    public void anArchiveMustBeTheNewerReleasedBuildSignedByTheSameKeys() {
        String[] keys = {"a", "b"};
        // Signers compare as sets, so order and duplicates do not matter.
        assertEquals("ok", archive(291, 292, "0.3.3", keys, new String[] {"b", "a", "a"}));
        // The archive must be newer than the installed build and match the release's versionCode
        // and name exactly; an empty signer set fails even when both sides are empty.
        assertEquals("UPDATE_IDENTITY", archive(292, 292, "0.3.3", keys, keys));
        assertEquals("UPDATE_IDENTITY", archive(291, 293, "0.3.3", keys, keys));
        assertEquals("UPDATE_IDENTITY", archive(291, 292, "0.3.4", keys, keys));
        assertEquals("UPDATE_SIGNATURE", archive(291, 292, "0.3.3", keys, new String[] {"a"}));
        assertEquals("UPDATE_SIGNATURE", archive(291, 292, "0.3.3", new String[0], new String[0]));
    }
}
