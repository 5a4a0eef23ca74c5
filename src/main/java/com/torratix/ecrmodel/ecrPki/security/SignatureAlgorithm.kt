/*
 * Enumerates the signature algorithms, each with a short identifier, a readable description and
 * the matching Java Cryptography Architecture algorithm name. forName turns an identifier back
 * into its constant and throws SignatureException when nothing matches. Three private lists group
 * the HMAC, RSA and ECDSA families by preference.
 */
package com.torratix.ecrmodel.ecrPki.security

import java.security.SignatureException
import java.util.Collections

enum class SignatureAlgorithm(
    val value: String, val description: String, val jcaName: String
) {
    NONE("none", "No digital signature", "None"), HS256(
        "HS256",
        "HMAC using SHA-256",
        "HmacSHA256"
    ),
    HS512(
        "HS512",
        "HMAC using SHA-512",
        "HmacSHA512"
    ),
    RS256("RS256", "RSASSA-PKCS-v1_5 using SHA-256", "SHA256withRSA"), RS512(
        "RS512",
        "RSASSA-PKCS-v1_5 using SHA-512",
        "SHA512withRSA"
    ),
    ES256("ES256", "ECDSA using P-256 and SHA-256", "SHA256withECDSA"), ES512(
        "ES512",
        "ECDSA using P-512 and SHA-512",
        "SHA512withECDSA"
    );

    companion object {
        @Throws(SignatureException::class)
        fun forName(value: String): SignatureAlgorithm {
            // Scans every constant in declaration order and returns the first whose value matches
            // ignoring case, so "rs256" yields RS256 and "none" yields NONE.
            for (alg in SignatureAlgorithm.values()) if (alg.value.equals(
                    value,
                    ignoreCase = true
                )
            ) return alg
            throw SignatureException("Unsupported signature algorithm '$value'")
        }

        /**
         * Each read-only preference list puts the SHA-512 variant ahead of the SHA-256 one.
         */
        private val PREFERRED_HMAC_ALGORITHM: List<SignatureAlgorithm> =
            Collections.unmodifiableList(listOf(HS512, HS256))

        private val PREFERRED_RSA_ALGORITHM: List<SignatureAlgorithm> = Collections.unmodifiableList(
            listOf(
                RS512,
                RS256
            )
        )

        private val PREFERRED_EC_ALGORITHM: List<SignatureAlgorithm> =
            Collections.unmodifiableList(listOf(ES512, ES256))
    }
}
