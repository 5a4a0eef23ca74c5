/*
 * Passes each OkHttp request on unchanged and, once the response comes back, logs the TLS version,
 * cipher suite and certificates of its connection at verbose level.
 */
package com.torratix.ecrmodel.ecrPki

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class EcrPkiInterceptor : Interceptor {

	companion object {
		private const val TAG = "OkHttp3-SSLHandshake"
	}

	override fun intercept(chain: Interceptor.Chain): Response {
		val response = chain.proceed(chain.request())
		printTlsAndCipherSuiteInfo(response)
		return response
	}


	private fun printTlsAndCipherSuiteInfo(response: Response?) {
		val handshake = response?.handshake

		// A plain HTTP connection has no TLS handshake, so handshake is null and nothing is
		// logged.
		handshake?.let {
			val localCertificates = it.localCertificates
			val peerCertificates = it.peerCertificates
			val cipherSuite = it.cipherSuite

			val message = "TLS: ${it.tlsVersion}, " +
					"CipherSuite: $cipherSuite, " +
					"Cert: $localCertificates, " +
					"Peer: $peerCertificates"

			Log.v(TAG, message)
			Log.v(TAG, "${response?.networkResponse}")

		}

	}

}
