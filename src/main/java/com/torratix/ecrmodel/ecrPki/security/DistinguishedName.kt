/*
 * Exposes one distinguished name as text, as a SpongyCastle X500Name, as a platform X500Principal
 * and as encoded bytes.
 */
package com.torratix.ecrmodel.ecrPki.security

import javax.security.auth.x500.X500Principal
import org.spongycastle.asn1.x500.X500Name

interface DistinguishedName {
    val name: String
    val x500Name: X500Name
    val x500Principal: X500Principal
    val encoded: ByteArray
}
