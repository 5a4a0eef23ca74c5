/*
 * Wraps a SpongyCastle X500Name, taken as given or parsed from a string, and exposes it as the
 * name itself, an X500Principal, DER-encoded bytes or text. Encoding failures are rethrown as
 * X509Exception, so callers handle one exception type.
 */
package com.torratix.ecrmodel.ecrPki.security.impl

import com.torratix.ecrmodel.ecrPki.security.DistinguishedName
import com.torratix.ecrmodel.ecrPki.security.X509Exception
import java.io.IOException
import javax.security.auth.x500.X500Principal
import org.spongycastle.asn1.x500.X500Name

class DistinguishedNameImpl : DistinguishedName {
    private var x500NameValue: X500Name?

    constructor(name: X500Name) {
        x500NameValue = name
    }

    constructor(name: String) {
        // The string is parsed once, here, so a malformed name fails at construction rather than
        // on later access.
        x500NameValue = X500Name(name)
    }

    override val x500Name: X500Name
        get() {
        return x500NameValue!!
    }

    override val x500Principal: X500Principal
        get() {
        try {
            // A new principal is built from the encoded bytes on each read.
            return X500Principal(x500NameValue!!.encoded)
        } catch (e: IOException) {
            throw X509Exception(e)
        }
    }

    override val encoded: ByteArray
        get() {
        return try {
            x500NameValue!!.encoded
        } catch (e: IOException) {
            throw X509Exception(e)
        }
    }

    override val name: String
        get() {
        return x500NameValue.toString()
    }


    override fun toString(): String {
        return name
    }
}
