// Stand-in for Android's device keystore ("AndroidKeyStore"), which Robolectric does not have: a JCA
// provider whose KeyStore holds the AES keys that its KeyGenerator makes from a KeyGenParameterSpec,
// under the spec's alias, for as long as the JVM runs. The cipher that uses them stays the JDK's.
// Installed by stubs/java.security, which every run and test names with -Djava.security.properties.
package com.meldetia.app.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private final SecureRandom random = new SecureRandom();
        private String alias;
        private int bits = 256;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom ignored) {
            // The spec is Android's KeyGenParameterSpec, from the Android class loader, so it is read by name.
            try {
                // Only the alias and key size are read; the spec's purposes, block modes and
                // paddings are ignored, so any use of the key passes here, unlike Android, which
                // refuses uses the spec does not authorize.
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException error) {
                throw new IllegalArgumentException("Expected a KeyGenParameterSpec", error);
            }
        }
        @Override protected void engineInit(SecureRandom ignored) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected void engineInit(int size, SecureRandom ignored) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key carries its raw bytes, so getEncoded answers them, unlike an Android
            // keystore key, whose getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream input, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream output, char[] password) { throw new UnsupportedOperationException(); }
    }
}
