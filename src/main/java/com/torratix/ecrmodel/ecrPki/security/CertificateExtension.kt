/*
 * Holds one X.509 extension's OID, critical flag and value, which CertificateBuilder adds to
 * certificates it issues.
 */
package com.torratix.ecrmodel.ecrPki.security

import org.spongycastle.asn1.ASN1Encodable
import org.spongycastle.asn1.ASN1ObjectIdentifier

open class CertificateExtension(
    val oid: ASN1ObjectIdentifier,
    val isCritical: Boolean,
    val value: ASN1Encodable
) {
    override fun toString(): String {
        return "Extension [$oid=$value]"
    }
}
