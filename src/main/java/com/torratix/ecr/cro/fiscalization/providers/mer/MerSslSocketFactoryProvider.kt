/*
 * Keeps one lazily built SSLSocketFactory for the MER hosts in a process-wide singleton. get()
 * builds it from a TLSv1.2 SSLContext over the platform's default trust managers, wraps it in
 * TlsSocketFactory and caches it, and init only warms that cache. isMerHost lets callers choose
 * this factory by URL.
 */
package com.torratix.ecr.cro.fiscalization.providers.mer

import android.content.Context
import android.net.Uri
import android.util.Log
import com.torratix.ecr.cro.fiscalization.TlsSocketFactory
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Socket factory for the MER (Moj eRačun) REST hosts: the platform's trusted CAs, with TLS 1.1
 * and 1.2 enabled on every socket so older devices can reach the service. Built once at
 * application start by [init], or on first use.
 */
object MerSslSocketFactoryProvider {

    private const val TAG = "MerSslSocketFactory"
    private const val MER_DOMAIN = "moj-eracun.hr"

    @Volatile
    private var factory: SSLSocketFactory? = null

    fun init(@Suppress("UNUSED_PARAMETER") context: Context) {
        try {
            get()
        } catch (e: Exception) {
            // A failure here is not fatal: get() tries again on the first MER request.
            Log.e(TAG, "MER socket factory could not be created", e)
        }
    }

    @Synchronized
    fun get(): SSLSocketFactory {
        // A cached factory is returned at once. A build that throws leaves factory null, so the
        // next call builds again.
        factory?.let { return it }
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val sslContext = SSLContext.getInstance("TLSv1.2")
        sslContext.init(null, trustManagerFactory.trustManagers, null)
        return TlsSocketFactory(sslContext.socketFactory).also { factory = it }
    }

    /** True for the MER domain itself and any of its subdomains. */
    fun isMerHost(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        // The leading dot stops a host that only ends in the same letters from matching, and a URL
        // with no host has already returned false above.
        return host == MER_DOMAIN || host.endsWith(".$MER_DOMAIN")
    }
}
