/*
 * Produces X.509 certificates in two ways: it decodes an existing certificate from Base64 text or
 * raw bytes through the platform CertificateFactory, or it issues a new one with SpongyCastle. For
 * issuing, the chainable setters store the issuer name and key pair, the subject name and public
 * key, the validity dates, the extensions and the signature algorithm. The no-argument build()
 * reads all of these, adds the extensions and signs with the issuer's private key. The lateinit
 * fields must be set before build(), or it throws UninitializedPropertyAccessException; only the
 * serial number, dates and algorithm have defaults.
 */
package com.torratix.ecrmodel.ecrPki.security

import android.os.Build
import android.util.Base64
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Date
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo
import org.spongycastle.cert.CertIOException
import org.spongycastle.cert.X509v3CertificateBuilder
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.operator.ContentSigner
import org.spongycastle.operator.OperatorCreationException
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

class CertificateBuilder {

    private lateinit var issuerDistinguishedName: DistinguishedName
    /**
     * The default serial is a random non-negative integer of at most 128 bits, from 0 up to 2^128
     * − 1.
     */
    private var serialNumber = BigInteger(128, SecureRandom())
    /**
     * The default dates are taken when the builder is created, not when build() runs.
     */
    private var notBefore: Date = Date()
    /**
     * The default is one year after creation; ZonedDateTime needs API 26 (O), so older devices
     * fall back to Calendar.
     */
    private var notAfter: Date =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Date.from(ZonedDateTime.now().plusYears(1).toInstant())
                } else {
                    oneYearAfter()
                }
	private lateinit var issuerKeyPair: KeyPair
    private lateinit var subjectDistinguishedName: DistinguishedName
    private lateinit var subjectPublicKey: PublicKey
    private lateinit var extensions: List<CertificateExtension>
    /**
     * Only the no-argument build() uses this; the decoding build overloads ignore all builder
     * state.
     */
    private var signatureAlgorithm: SignatureAlgorithm = SignatureAlgorithm.RS512


    fun serialNumber(serialNumber: BigInteger) = this.apply {
        this.serialNumber = serialNumber
    }

    private fun oneYearAfter(): Date {
        val cal = Calendar.getInstance()
        cal.time = Date() // Set time to current date-time
        // Calendar adjusts an invalid day down, so 29 Feb 2024 plus one year gives 28 Feb 2025.
        cal.add(Calendar.YEAR, 1)

        return cal.time
    }

    fun issuerDistinguishedName(issuerDistinguishedName: DistinguishedName) = this.apply {
        this.issuerDistinguishedName = issuerDistinguishedName
    }

    fun issuerKeyPair(issuerKeyPair: KeyPair) = this.apply {
        this.issuerKeyPair = issuerKeyPair
    }

    fun subjectDistinguishedName(subjectDistinguishedName: DistinguishedName) = this.apply {
        this.subjectDistinguishedName = subjectDistinguishedName
    }


    fun subjectPublicKey(subjectPublicKey: PublicKey) = this.apply {
        this.subjectPublicKey = subjectPublicKey
    }

    fun notBefore(notBefore: Date) = this.apply {
        this.notBefore = notBefore
    }

    fun notAfter(notAfter: Date) = this.apply {
        this.notAfter = notAfter
    }

    fun extensions(extensions: List<CertificateExtension>) = this.apply {
        this.extensions = extensions
    }

    fun signatureAlgorithm(signatureAlgorithm: SignatureAlgorithm) = this.apply {
        this.signatureAlgorithm = signatureAlgorithm
    }

    /**
     *  Takes a String that contains the Base64 encoded certificate, decodes it to a ByteArray
     *  and then builds a X509Certificate out of it
     */
    fun build(certificateBase64: String): X509Certificate {
        // Base64 encoded certificate as bytes
        val base64EncodedCertificate = certificateBase64.toByteArray(Charsets.UTF_8)
        // Convert Certificate from base64 encoding to a ByteArray
        val byteArrayCertificate: ByteArray = Base64.decode(base64EncodedCertificate, Base64.NO_WRAP)
        // Return X509Certificate from ByteArray containing the Certificate
        return build(byteArrayCertificate)
    }

    /**
     *  Takes a ByteArray that contains the encoded certificate and
     *  uses a CertificateFactory to decode the certificate.
     */
    fun build(certificateByteArray: ByteArray): X509Certificate {
        // Get Certificate Factory for X.509 certificate type
        val certificates = CertificateFactory.getInstance("X.509")
        //Use input stream to populate certificate with certificate bytes
        val certificateStream = ByteArrayInputStream(certificateByteArray)
        // Malformed bytes make generateCertificate throw CertificateException before the cast is
        // reached.
        return certificates.generateCertificate(certificateStream) as X509Certificate
    }


    @Throws(OperatorCreationException::class, CertIOException::class)
    fun build(): X509Certificate {
        // The encoded form of the key is parsed here as a DER SubjectPublicKeyInfo structure.
        val subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(subjectPublicKey.encoded)

        val certificateBuilder = X509v3CertificateBuilder(
            issuerDistinguishedName.x500Name,
            serialNumber,
            notBefore,
            notAfter,
            subjectDistinguishedName.x500Name,
            subjectPublicKeyInfo
        ).run { addExtension(this, extensions) }

        // The builder accepts only an algorithm name it recognises that also matches the private
        // key type; otherwise it throws OperatorCreationException.
        val contentSigner: ContentSigner = JcaContentSignerBuilder(signatureAlgorithm.jcaName)
            .build(issuerKeyPair.private)

        val certificateHolder = certificateBuilder.build(contentSigner)

        // Converts SpongyCastle's certificate holder into a standard java.security
        // X509Certificate.
        return JcaX509CertificateConverter().getCertificate(certificateHolder)
    }

    /**
     * Because extensions is lateinit, a certificate without extensions still needs
     * extensions(emptyList()) to be called first.
     */
    private fun addExtension(
        certificateBuilder: X509v3CertificateBuilder,
        extensions: List<CertificateExtension>,
    ): X509v3CertificateBuilder {
        // Each extension is added in list order, and adding the same OID twice makes the
        // SpongyCastle builder throw.
        return certificateBuilder.apply {
            extensions.forEach { extension ->
                addExtension(extension.oid, extension.isCritical, extension.value)
            }
        }
    }

}
