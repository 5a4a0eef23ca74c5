package com.torratix.ecrmodel.ecrPki.security.impl

import com.torratix.ecrmodel.ecrPki.security.DistinguishedName
import com.torratix.ecrmodel.ecrPki.security.X509Exception
import java.io.IOException
import javax.security.auth.x500.X500Principal
import org.spongycastle.asn1.x500.X500Name

/**
 * Wraps a SpongyCastle X500Name; both constructors set it, so the nullable field is never null
 * after construction.
 */
class DistinguishedNameImpl : DistinguishedName {
    private var x500Name: X500Name?

    constructor(name: X500Name) {
        x500Name = name
    }

    constructor(name: String) {
        x500Name = X500Name(name)
    }

    override fun getX500Name(): X500Name {
        return x500Name!!
    }

    /**
     * Encoding failures surface as X509Exception rather than IOException, same as getEncoded.
     */
    override fun getX500Principal(): X500Principal {
        try {
            return X500Principal(x500Name!!.encoded)
        } catch (e: IOException) {
            throw X509Exception(e)
        }
    }

    override fun getEncoded(): ByteArray {
        return try {
            x500Name!!.encoded
        } catch (e: IOException) {
            throw X509Exception(e)
        }
    }

    /**
     * Delegates to X500Name.toString, so the string form follows that library's formatting.
     */
    override fun getName(): String {
        return x500Name.toString()
    }


    override fun toString(): String {
        return getName()
    }
}
