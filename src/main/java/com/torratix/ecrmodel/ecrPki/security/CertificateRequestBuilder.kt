/*
 * Builds a PKCS#10 certificate signing request from a key pair, a subject name and a signature
 * algorithm. These are given through the constructor or the chainable setters, and the request is
 * signed with the key pair's private key.
 */
package com.torratix.ecrmodel.ecrPki.security

import java.security.KeyPair
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.pkcs.PKCS10CertificationRequest
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder

class CertificateRequestBuilder(
	var keyPair: KeyPair? = null,
	var distinguishedName: DistinguishedName? = null,
	var signatureAlgorithm: SignatureAlgorithm? = null
) {
	fun keyPair(keyPair: KeyPair): CertificateRequestBuilder = apply { this.keyPair = keyPair }

	fun distinguishedName(distinguishedName: DistinguishedName): CertificateRequestBuilder =
		apply { this.distinguishedName = distinguishedName }

	fun signatureAlgorithm(signatureAlgorithm: SignatureAlgorithm): CertificateRequestBuilder =
		apply { this.signatureAlgorithm = signatureAlgorithm }

	/**
	 * All three values must be set before build(); if any is still null, the !! checks throw
	 * NullPointerException.
	 */
	fun build(): PKCS10CertificationRequest {
		val csrBuilder = JcaPKCS10CertificationRequestBuilder(
			distinguishedName!!.x500Name, keyPair!!.public
		)
		return csrBuilder.build(
			JcaContentSignerBuilder(signatureAlgorithm!!.jcaName)
				.build(keyPair!!.private)
		)
	}
}
