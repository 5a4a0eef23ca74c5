/*
 * Builds the pieces a client certificate TLS connection needs. These are the key store, one RSA
 * identity key pair kept under KEY_ALIAS, a PEM certificate request for that pair, and key and
 * trust managers joined into a socket factory. The key manager presents whatever chain is stored
 * under the alias, so it gives the signed certificate only when built after that chain has been
 * stored. createSSLContext takes both manager arrays built here.
 */
package com.torratix.ecrmodel.ecrPki

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.torratix.ecrmodel.ecrPki.security.CertificateRequestBuilder
import com.torratix.ecrmodel.ecrPki.security.SignatureAlgorithm
import com.torratix.ecrmodel.ecrPki.security.impl.DistinguishedNameImpl
import java.io.StringWriter
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import org.spongycastle.openssl.jcajce.JcaPEMWriter
import org.spongycastle.pkcs.PKCS10CertificationRequest

/**
 * Key material and TLS plumbing of the ECR PKI: the identity key pair lives in the
 * AndroidKeyStore under KEY_ALIAS, a PKCS#10 request for it is sent for signing, and the signed
 * chain is stored back under the same alias so the key manager can present it as client
 * certificate.
 */
class EcrPkiHelper {

    companion object {
        const val TAG = "EcrPkiHelper"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val ANDROID_CA_STORE = "AndroidCAStore"

        /** Alias of the identity key entry; EcrPki stores the signed chain under the same name. */
        const val KEY_ALIAS = "Circle Blue"
    }

    fun getKeyStore(): KeyStore {
        // The AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
        return KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    }

    /**
     * Returns the identity key pair of the key store, generating it first when the alias holds no
     * key yet. The same pair is returned on every call, so the key that signed the request is the
     * one stored with the signed certificate.
     */
    fun generateKeyPair(keyStore: KeyStore): KeyPair {
        // Both halves are needed: the private key from the entry and the public key from the
        // certificate stored with it; with either missing, a new pair is generated under the
        // alias.
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as? PrivateKey
        val publicKey = keyStore.getCertificate(KEY_ALIAS)?.publicKey
        if (privateKey != null && publicKey != null) {
            return KeyPair(publicKey, privateKey)
        }

        // Generating through the AndroidKeyStore provider stores the pair under KEY_ALIAS as it is
        // made, which is why the lookup above finds it on later calls.
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
        val parameterSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        ).run {
            setKeySize(EcrPki.KEY_SIZE)
            // NONE and PKCS#1 serve TLS 1.2 handshake signatures, PSS those of TLS 1.3, SHA-256
            // with PKCS#1 the request signature
            setDigests(
                KeyProperties.DIGEST_NONE,
                KeyProperties.DIGEST_SHA256,
                KeyProperties.DIGEST_SHA384,
                KeyProperties.DIGEST_SHA512
            )
            // Both paddings are allowed here, since the key store refuses signatures with a
            // padding the key was not created for.
            setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            build()
        }
        keyPairGenerator.initialize(parameterSpec)
        return keyPairGenerator.generateKeyPair()
    }

    /**
     * Certificate signing request for the identity key pair, signed with its private key.
     */
    fun generateCSR(keyStore: KeyStore): PKCS10CertificationRequest {
        // Reuses the stored pair; only the subject differs between calls, as a fresh random UUID
        // becomes its CN each time.
        val keyPair = generateKeyPair(keyStore)
        return CertificateRequestBuilder()
            .keyPair(keyPair)
            .distinguishedName(DistinguishedNameImpl("CN=${UUID.randomUUID()}"))
            .signatureAlgorithm(SignatureAlgorithm.RS256)
            .build()
    }

    /** PEM text ("-----BEGIN CERTIFICATE REQUEST-----" ...) of the request, as UTF-8 bytes. */
    fun writeToPEM(certificateRequest: PKCS10CertificationRequest): ByteArray {
        val writer = StringWriter()
        // Closing the PEM writer flushes its buffer into the StringWriter; reading the text before
        // that could give it incomplete.
        JcaPEMWriter(writer).use { pemWriter ->
            pemWriter.writeObject(certificateRequest)
        }
        return writer.toString().toByteArray(Charsets.UTF_8)
    }

    fun encode(bytes: ByteArray): String {
        // NO_WRAP gives one line of base64 with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Trust managers over the device's CA store; the first one is an X509TrustManager.
     */
    fun getTrustManager(): Array<TrustManager> {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The device's CA store, loaded before use, is the source of trust.
        val androidCAStore = KeyStore.getInstance(ANDROID_CA_STORE)
        androidCAStore.load(null)
        trustManagerFactory.init(androidCAStore)
        return trustManagerFactory.trustManagers
    }

    /**
     * Key managers that present the key store's identity entry as client certificate.
     */
    fun createKeyManager(keyStore: KeyStore): Array<KeyManager> {
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // A null password suffices because AndroidKeyStore entries are not password protected.
        keyManagerFactory.init(keyStore, null)
        return keyManagerFactory.keyManagers
    }

    /**
     * Returns the socket factory of a new TLS context built from both manager arrays and a fresh
     * SecureRandom; the context itself is not kept.
     */
    fun createSSLContext(keyManagers: Array<KeyManager>, trustManagers: Array<TrustManager>): SSLSocketFactory {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagers, trustManagers, SecureRandom())
        return sslContext.socketFactory
    }
}
