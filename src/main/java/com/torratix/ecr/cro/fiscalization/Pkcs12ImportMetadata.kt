/*
 * Describes a keystore that is already loaded, for display before import. It picks one alias,
 * takes that alias's X.509 certificate, and parses the subject and issuer names into attribute
 * maps. It returns the chosen name fields with the expiry time and the alias.
 */
package com.torratix.ecr.cro.fiscalization

import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import java.util.Collections

/**
 * Reads subject/issuer and expiry from the first usable certificate in a PKCS#12 keystore for import UI.
 */
object Pkcs12ImportMetadata {

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun fromLoadedKeystore(ks: KeyStore, password: CharArray): ImportCertificateDisplayInfo {
        // Prefers the first alias holding a key entry and otherwise uses the first alias of any
        // kind. first() throws NoSuchElementException when the keystore has no aliases.
        val alias = Collections.list(ks.aliases()).firstOrNull { ks.isKeyEntry(it) }
            ?: Collections.list(ks.aliases()).first()

        val entry = ks.getEntry(alias, KeyStore.PasswordProtection(password))
        // Each cast throws if the certificate is not X.509. The else branch also throws if
        // getCertificate returns null.
        val x509: X509Certificate = when (entry) {
            is KeyStore.PrivateKeyEntry -> entry.certificate as X509Certificate
            is KeyStore.TrustedCertificateEntry -> entry.trustedCertificate as X509Certificate
            else -> ks.getCertificate(alias) as X509Certificate
        }
        val subjectMap = X500PrincipalAttributeParser.parseX500PrincipalToAttributeMap(x509.subjectX500Principal)
        val issuerMap = X500PrincipalAttributeParser.parseX500PrincipalToAttributeMap(x509.issuerX500Principal)
        // An attribute missing from a name becomes a null field. validToMillis is the
        // certificate's notAfter as epoch milliseconds.
        return ImportCertificateDisplayInfo(
            subjectCN = subjectMap["CN"],
            subjectO = subjectMap["O"],
            subjectOU = subjectMap["OU"],
            issuerCN = issuerMap["CN"],
            issuerO = issuerMap["O"],
            validToMillis = x509.notAfter.time,
            alias = alias,
        )
    }
}
