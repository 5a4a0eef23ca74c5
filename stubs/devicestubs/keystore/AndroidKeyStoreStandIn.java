// Stand-in for the device's hardware-backed key store ("AndroidKeyStore") and its trusted-CA store ("AndroidCAStore"),
// which the JVM that hosts the app under Robolectric does not have. A java.security.Provider: keys generated with a
// KeyGenParameterSpec are kept in memory for the process under their alias, with a self-signed certificate as the
// device keeps them; "AndroidCAStore" lists the JVM's trusted CAs. Install it with AndroidKeyStoreStandIn.install().
package devicestubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final char[] NO_PASSWORD = new char[0];
    /**
     * Keys live only in this static field, so every entry is lost when the process ends, unlike
     * the device key store, which keeps keys across restarts.
     */
    private static KeyStore keys;

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", 1.0, "stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
        put("KeyPairGenerator.RSA", DeviceKeyPairGenerator.class.getName());
        put("KeyStore.AndroidCAStore", TrustedCaStore.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Forgets every stored key, as a new device would have none. */
    public static synchronized void forgetAllKeys() {
        keys = null;
    }

    static synchronized KeyStore deviceKeys() {
        if (keys == null) {
            try {
                keys = KeyStore.getInstance("PKCS12");
                keys.load(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    /** The device key store: entries live in one in-memory PKCS12 store shared by the process. */
    public static final class DeviceKeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            try { return deviceKeys().getKey(alias, NO_PASSWORD); } catch (Exception e) { return null; }
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            try { return deviceKeys().getCertificateChain(alias); } catch (Exception e) { return null; }
        }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return deviceKeys().getCertificate(alias); } catch (Exception e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) {
            try { return deviceKeys().getCreationDate(alias); } catch (Exception e) { return null; }
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
            deviceKeys().setKeyEntry(alias, key, NO_PASSWORD, chain);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not taken");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws java.security.KeyStoreException {
            deviceKeys().setCertificateEntry(alias, cert);
        }
        @Override public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            deviceKeys().deleteEntry(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            try { return deviceKeys().aliases(); } catch (Exception e) { return Collections.emptyEnumeration(); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return deviceKeys().containsAlias(alias); } catch (Exception e) { return false; }
        }
        @Override public int engineSize() {
            try { return deviceKeys().size(); } catch (Exception e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            try { return deviceKeys().isKeyEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            try { return deviceKeys().isCertificateEntry(alias); } catch (Exception e) { return false; }
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return deviceKeys().getCertificateAlias(cert); } catch (Exception e) { return null; }
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device key store is not exported");
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
            deviceKeys();
        }
    }

    /** RSA key pairs made in the device key store under the spec's alias, with a self-signed certificate. */
    public static final class DeviceKeyPairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * The pair is made in software and its private key is an ordinary exportable RSA key,
         * unlike on the device, whose private keys never leave the key store; the spec's
         * certificate subject, serial number and validity dates are not used (here the subject is
         * CN= plus the alias, the serial is 1, and the certificate is valid for ten years from a
         * minute ago), nor are its purposes or user authentication settings, which the device
         * enforces.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                X500Name subject = new X500Name("CN=" + spec.getKeystoreAlias());
                Date from = new Date(System.currentTimeMillis() - 60_000L);
                Date to = new Date(from.getTime() + 3650L * 24 * 3600 * 1000);
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, from, to, subject, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(pair.getPrivate())));
                deviceKeys().setKeyEntry(spec.getKeystoreAlias(), pair.getPrivate(), NO_PASSWORD, new Certificate[]{cert});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The trusted CAs: those of the JVM's cacerts file, read-only as on the device. */
    public static final class TrustedCaStore extends KeyStoreSpi {
        private KeyStore cas;

        /**
         * Aliases and certificates are those of the JVM's cacerts file only, unlike the device's
         * store, whose aliases start with "system:" or "user:" and which also lists CAs the user
         * added.
         */
        private KeyStore cas() {
            if (cas == null) {
                try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
                    cas = KeyStore.getInstance(KeyStore.getDefaultType());
                    cas.load(in, null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return cas;
        }

        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) {
            try { return cas().getCertificate(alias); } catch (Exception e) { return null; }
        }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() {
            try { return cas().aliases(); } catch (Exception e) { return Collections.emptyEnumeration(); }
        }
        @Override public boolean engineContainsAlias(String alias) {
            try { return cas().containsAlias(alias); } catch (Exception e) { return false; }
        }
        @Override public int engineSize() {
            try { return cas().size(); } catch (Exception e) { return 0; }
        }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return engineContainsAlias(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            try { return cas().getCertificateAlias(cert); } catch (Exception e) { return null; }
        }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { cas(); }
    }
}
