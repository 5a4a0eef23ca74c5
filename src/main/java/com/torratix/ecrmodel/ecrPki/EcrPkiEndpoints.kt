/*
 * Relative paths appended to the PKI base URL for signing and verification.
 */
package com.torratix.ecrmodel.ecrPki

object EcrPkiEndpoints {
    fun sign() = "/api/v1/sign"
    fun verifyCertificate() = "/api/v1/verify"
}
