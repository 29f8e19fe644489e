// Stand-in for the part of Android's PackageManager that Robolectric leaves out: it reads an APK's
// manifest (with Debian's aapt, `aapt dump badging`) and its signer certificates (java.util.jar), and
// gives the installed app the certificate of the release key that the build makes
// (target/stubs/release.p12), as a release build installed on a device would have.
package com.meldetia.app.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        if (info.signingInfo == null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0 &&
                packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try (InputStream input = new FileInputStream(new File(System.getProperty("stubs.dir"), "release.p12"))) {
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(input, "changeit".toCharArray());
                info.signingInfo = signingInfo(new Signature[] {new Signature(store.getCertificate("release").getEncoded())});
            } catch (Exception error) {
                throw new IllegalStateException("The release key is missing: run the build first", error);
            }
        }
        return info;
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archivePath, int flags) {
        try {
            // Only package name, versionCode, versionName and minSdkVersion come from aapt's
            // badging; other PackageInfo fields stay at their defaults, while Android's parser
            // fills them from the manifest.
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", archivePath).redirectErrorStream(true).start();
            String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher manifest = Pattern.compile("package: name='([^']*)' versionCode='([0-9]*)' versionName='([^']*)'").matcher(badging);
            if (aapt.waitFor() != 0 || !manifest.find()) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = manifest.group(1);
            info.setLongVersionCode(Long.parseLong(manifest.group(2)));
            info.versionName = manifest.group(3);
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            Matcher sdk = Pattern.compile("sdkVersion:'([0-9]+)'").matcher(badging);
            info.applicationInfo.minSdkVersion = sdk.find() ? Integer.parseInt(sdk.group(1)) : 1;
            Signature[] signers = signers(archivePath);
            if (signers != null && (flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signingInfo(signers);
            if (signers != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers;
            return info;
        } catch (Exception error) {
            return null;
        }
    }

    /** The certificates that signed every entry of the archive, or null when any entry is unsigned or signed apart. */
    private static Signature[] signers(String archivePath) throws Exception {
        List<Certificate> common = null;
        // Only JAR signatures are read, so an archive signed only with APK Signature Scheme v2 or
        // later has no signers here, while Android takes its certificates from those schemes.
        try (JarFile jar = new JarFile(archivePath, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // The signers are known only once the entry has been read, which also checks its digest.
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                List<Certificate> certificates = new ArrayList<>();
                for (CodeSigner signer : codeSigners) certificates.add(signer.getSignerCertPath().getCertificates().get(0));
                if (common == null) common = certificates;
                else if (!common.equals(certificates)) return null;
            }
        }
        if (common == null) return null;
        Signature[] signatures = new Signature[common.size()];
        for (int index = 0; index < signatures.length; index++) signatures[index] = new Signature(common.get(index).getEncoded());
        return signatures;
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(Arrays.copyOf(signers, signers.length));
        return info;
    }
}
