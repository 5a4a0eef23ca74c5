/*
 * Posts a SOAP XML request over HTTPS with TLS client-certificate authentication and returns the
 * response body as a string. sendSoap gets its connection from openConnection, which sets timeouts
 * and POST and installs the socket factory that setSSLsocketFactory builds from the caller's key
 * store and password. The target URL is passed through Application.serverUrl together with
 * SERVER_PROPERTY. Failures inside sendSoap do not reach the caller: it returns an empty string
 * and appends a message to the caller's error builder, preferring the server's error-stream text.
 */
package com.torratix.ecr.cro.fiscalization

import android.util.Log

import com.torratix.ecr.cro.tryClose
import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object FiscalService {
    /**
     * Ten seconds each, in milliseconds, for connecting and for reading.
     */
    private const val CONNECT_TIMEOUT = 10 * 1000
    private const val READ_TIMEOUT = 10 * 1000

    /**
     * System property naming one server (scheme://host:port) that stands in for the fiscal service, e.g. one on
     * this machine when the app runs on a desktop JVM; the path is kept. Unset on a device.
     */
    const val SERVER_PROPERTY = "ecr.fiscal.server"

    /**
     * Returns the body only on HTTP 200; otherwise it returns "". In that case it appends the
     * error-stream text, or the exception's message if that text is empty, plus a newline to
     * error. Because error is only appended to, one builder can collect messages across several
     * calls.
     */
    fun sendSoap(soapXml: String, urlString: String, ks: KeyStore, pass: CharArray, error: StringBuilder): String {
        val connection: HttpsURLConnection? = openConnection(urlString, ks, pass, error)

        // null connection means opening failed, so check
        if (connection == null) {
            return ""
        }
        Log.v(javaClass.name, "Connection opened successfully")
        Log.v(javaClass.name, "Writing XML \n $soapXml \n")

        var out: OutputStreamWriter? = null
        var isr: InputStream? = null
        var returnedXml = ""
        var ostream: ByteArrayOutputStream

        try {
            // The request is encoded as UTF-8 and flushed before responseCode is read, because
            // asking for the code sends the request and waits for the reply.
            out = OutputStreamWriter(connection.outputStream, Charset.forName("UTF-8"))
            out.write(soapXml) //actual writing of the soap xml
            out.flush()

            val responseCode = connection.responseCode
            Log.d(javaClass.name, "responseCode = $responseCode")

            if (responseCode == HttpURLConnection.HTTP_OK) {
                isr = connection.inputStream

                ostream = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var len: Int
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while (isr.read(buffer).also { len = it } != -1) {
                    ostream.write(buffer, 0, len)
                }

                // Decoded with the platform default charset.
                returnedXml = String(ostream.toByteArray())
            }

            // Also reached on a 200 with an empty body, which then appends whatever the error
            // stream holds.
            if (returnedXml.isEmpty()) {
                error.append(getErrorStreamResponse(connection)).append('\n')
            }

        } catch (exp: UnknownHostException) {

        } catch (exp: Exception) {
            Log.e(javaClass.name, exp.stackTraceToString())
            // The error stream can hold the server's fault body even when the exchange threw.
            val errorResponse = getErrorStreamResponse(connection)
            if (errorResponse.isEmpty()) {
                error.append(exp.message).append('\n')
            } else {
                error.append(errorResponse).append('\n')
            }

        } finally {
            try {
                // Runs on every path, so the connection is released whether or not the exchange
                // succeeded; the streams are closed afterwards.
                connection.disconnect()
            } catch (e: IOException) {
            }

            out?.tryClose()
            isr?.tryClose()
        }
        Log.d(javaClass.name, "Response length = " + returnedXml.length)

        return returnedXml
    }

    /**
     * Reads one byte at a time and appends each as one char, so multibyte UTF-8 comes out as
     * separate chars. It stops at end of stream or at a zero byte (c <= 0). It returns "" when
     * there is no error stream or reading fails.
     */
    private fun getErrorStreamResponse(connection: URLConnection): String {
        Log.d(javaClass.name, "Trying to read error stream")
        val error = StringBuilder()
        var errorStream: InputStream? = null
        try {
            errorStream = (connection as HttpURLConnection).errorStream
            if (errorStream != null) {
                while (true) {
                    val c: Int = errorStream.read()
                    if (c <= 0) break
                    error.append(c.toChar())
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            if (errorStream != null) errorStream.tryClose()
        }
        return error.toString()
    }

    /**
     * Returns null and appends to error only on IOException. A non-HTTPS URL (failed cast) and key
     * store errors from setSSLsocketFactory propagate to sendSoap's caller. No network traffic
     * happens here; connecting waits until sendSoap asks for the output stream.
     */
    private fun openConnection(urlString: String, ks: KeyStore, pass: CharArray, error: StringBuilder): HttpsURLConnection? {
        try {
            val url = FirebasePerfUrlConnection.instrument(URL(com.torratix.ecr.Application.serverUrl(urlString, SERVER_PROPERTY)).openConnection()) as HttpsURLConnection
            url.connectTimeout = CONNECT_TIMEOUT
            url.readTimeout = READ_TIMEOUT
            url.sslSocketFactory = setSSLsocketFactory(ks, pass)
            url.doOutput = true
            url.doInput = true
            url.requestMethod = "POST"
            url.hostnameVerifier = HostnameVerifier { _, _ -> true } // Always accepts
            return url
        } catch (ioe: IOException) {
            error.append(ioe.message ?: "Connection failure")
        }
        return null
    }

    private fun setSSLsocketFactory(ks: KeyStore, pass: CharArray): SSLSocketFactory {
        //(uses TlsSocketFactory)
        var tlsSocketFactory: SSLSocketFactory?
        // Create a trust manager that does not validate certificate chains
        val trustAllCerts = arrayOf<TrustManager>(
            object : X509TrustManager {
                override fun getAcceptedIssuers(): Array<X509Certificate> {
                    return arrayOf()
                }

                override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {}
            }
        )
        val tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmFactory.init(ks)

        // The key managers built from ks and pass supply the client certificate and private key
        // presented in the TLS handshake; pass must match the key entry's password.
        val kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmFactory.init(ks, pass)

        // The protocol is fixed to TLSv1.2; a null SecureRandom selects the default source.
        val sslc = SSLContext.getInstance("TLSv1.2")
        sslc.init(
            kmFactory.keyManagers,
            trustAllCerts,
            null
        )
        tlsSocketFactory = sslc.socketFactory
        tlsSocketFactory = TlsSocketFactory(tlsSocketFactory)

        return tlsSocketFactory
    }
}
