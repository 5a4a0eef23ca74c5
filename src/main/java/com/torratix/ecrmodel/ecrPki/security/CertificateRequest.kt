/*
 * Describes a certificate request as a subject distinguished name plus a public key.
 */
package com.torratix.ecrmodel.ecrPki.security

import java.security.PublicKey

interface CertificateRequest {
    val subject: DistinguishedName
    val publicKey: PublicKey
}
