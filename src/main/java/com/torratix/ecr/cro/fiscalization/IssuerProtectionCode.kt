/*
 * Builds the issuer protection code entirely in the constructor. It joins the TIN, the issue time,
 * the receipt number with slashes and spaces removed, and the total. It signs that text with
 * SHA1withRSA under the given private key and exposes the MD5 of the signature as lowercase hex in
 * result. result stays empty if any step throws.
 */
package com.torratix.ecr.cro.fiscalization

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature

/**
 * Creates an Issuer Protection Code (IPC)
 */
class IssuerProtectionCode(companyTin: String, issueTime: String, receiptNumber: String, receiptTotal: BigDecimal, privateKey: PrivateKey) {

    var result: String = ""
        private set

    companion object {
        const val MD5 = "MD5"
        const val IPCAlgorithm = "SHA1withRSA"
    }

    init {
        result = ""
        // For example, receipt number "12/POS 1/1" becomes "12POS11". The total is appended with
        // BigDecimal's toString, so its scale is kept: 10.50 stays "10.50".
        val stringToEncrypt = companyTin + issueTime + receiptNumber.replace('/', ' ').replace(" ", "") + receiptTotal
        try {
            val sig = Signature.getInstance(IPCAlgorithm)
            sig.initSign(privateKey)
            sig.update(stringToEncrypt.toByteArray())
            val signatureBytes = sig.sign()
            result = md5(signatureBytes)
        } catch (ex:Exception) {
        }
    }

    private fun md5(s: ByteArray): String {
        try {
            val digest = MessageDigest.getInstance(MD5)
            digest.update(s)
            val messageDigest = digest.digest()
            val hexString = StringBuffer()
            for (aMessageDigest in messageDigest) {
                // Masking with 0xFF maps a negative byte such as -1 to "ff", and padding turns
                // 0x0a into "0a". A successful 16-byte digest therefore gives 32 characters.
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
