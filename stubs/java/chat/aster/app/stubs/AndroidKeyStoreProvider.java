/*
 * Backs the AndroidKeyStore name with one static in-memory map: install registers the provider,
 * each generated key is stored under its alias, and every Store instance reads and deletes from
 * that same map.
 */
package chat.aster.app.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import java.security.InvalidAlgorithmParameterException;

/**
 * Stands in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks. Software keys:
 * a KeyGenerator (AES, HmacSHA256) reads the KeyGenParameterSpec's alias and key size, makes the
 * key with the JDK's own KeyGenerator and keeps it in memory under the alias; the KeyStore lists,
 * returns and deletes them. Keys are plain SecretKeySpecs, so the JDK's Cipher and Mac use them.
 * There is no StrongBox here (a StrongBox request fails as on a phone without one), and user
 * authentication and the other key restrictions are not enforced.
 */
public final class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory software stand-in for AndroidKeyStore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyGenerator.HmacSHA256", HmacSha256.class.getName());
    }

    /** Registers the provider once (again only if a provider of another class loader holds the name). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) instanceof AndroidKeyStoreProvider) return;
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing a key throws here, whether by setKeyEntry or by setEntry, which reaches this
         * method through KeyStoreSpi's default. Android's provider instead imports the key under
         * the restrictions given in a KeyProtection.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    abstract static class Gen extends KeyGeneratorSpi {
        private final String alg; private final int defaultBits;
        private KeyGenParameterSpec spec;
        Gen(String alg, int defaultBits) { this.alg = alg; this.defaultBits = defaultBits; }

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) p;
        }
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int bits, SecureRandom r) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }

        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox");
            try {
                KeyGenerator g = KeyGenerator.getInstance(alg);
                g.init(spec.getKeySize() > 0 ? spec.getKeySize() : defaultBits);
                SecretKey k = g.generateKey();
                KEYS.put(spec.getKeystoreAlias(), k);
                return k;
            } catch (java.security.GeneralSecurityException e) { throw new java.security.ProviderException(e); }
        }
    }
    public static final class Aes extends Gen { public Aes() { super("AES", 128); } }
    public static final class HmacSha256 extends Gen { public HmacSha256() { super("HmacSHA256", 256); } }
}
