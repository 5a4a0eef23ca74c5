/*
 * Sends a JSON POST through an HttpURLConnection wrapped by Firebase Performance instrumentation
 * and returns the body of a 2xx response. Failures are reported by appending text to a
 * caller-supplied StringBuilder rather than by throwing. Only MER hosts get the socket factory
 * from MerSslSocketFactoryProvider, and it is set before the request body is written. An empty
 * return with nothing appended means a 2xx response that had no readable body.
 */
package com.torratix.ecr.cro.fiscalization.providers.mer

import android.util.Log
import com.torratix.ecr.cro.tryClose
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import kotlin.text.Charsets

/**
 * HTTP transport for MER (Moj eRačun) REST endpoints.
 *
 * Uses HttpURLConnection directly. Returns the raw response body (JSON) or a
 * populated error string.
 */
object MerRestService {

    private const val TAG = "MerRestService"
    /**
     * Both timeouts are in milliseconds, so connecting and each blocking read may take up to 10
     * seconds.
     */
    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT = 10_000

    /**
     * POST a JSON body to [urlString] and return the raw response body string.
     * On any failure, appends a description to [error] and returns "".
     */
    fun postJson(urlString: String, jsonBody: String, error: StringBuilder): String {
        // These are declared outside the try block so the finally block can release whatever was
        // opened before a failure.
        var connection: HttpURLConnection? = null
        var output: OutputStreamWriter? = null
        var input: InputStream? = null
        var response = ""

        try {
            val url = URL(urlString)
            connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection.connectTimeout = CONNECT_TIMEOUT
            connection.readTimeout = READ_TIMEOUT
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Charset", "utf-8")
            connection.setRequestProperty("User-Agent", "CircleBlue-ECR-MER/1.0")

            // The factory has to be set before outputStream is requested at the write below,
            // because HttpsURLConnection rejects a socket factory once it is connected.
            if (connection is javax.net.ssl.HttpsURLConnection &&
                MerSslSocketFactoryProvider.isMerHost(urlString)
            ) {
                connection.sslSocketFactory = MerSslSocketFactoryProvider.get()
            }

            Log.v(TAG, "POST $urlString")
            Log.v(TAG, "JSON body:\n$jsonBody")

            output = OutputStreamWriter(connection.outputStream, Charset.forName("UTF-8"))
            output.write(jsonBody)
            output.flush()

            // Reading the code sends the request and blocks until the status line arrives.
            val responseCode = connection.responseCode
            Log.d(TAG, "responseCode = $responseCode")

            // inputStream throws for non-2xx codes, so errorStream is read instead; it may be null
            // when the server sent no body.
            input = if (responseCode in 200..299) connection.inputStream else connection.errorStream

            if (input != null) {
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(1024)
                var n: Int
                // All chunks are gathered first, so a multi-byte UTF-8 character split across two
                // 1024-byte reads is decoded only once, from the full buffer.
                while (input.read(chunk).also { n = it } != -1) buffer.write(chunk, 0, n)
                val raw = buffer.toString(Charsets.UTF_8.name())
                if (responseCode in 200..299) {
                    response = raw
                } else {
                    // A non-2xx body goes only into error, so the method still returns an empty
                    // string.
                    error.append(raw).append('\n')
                }
            } else if (responseCode !in 200..299) {
                error.append("HTTP $responseCode (no body)").append('\n')
            }
        } catch (e: SSLHandshakeException) {
            Log.e(TAG, "MER SSL handshake failed", e)
            error.append("SSL handshake failed: ${e.message}").append('\n')
            val cause = e.cause
            error.append("Cause: ${cause?.javaClass?.name}: ${cause?.message}").append('\n')
        } catch (e: Exception) {
            Log.e(TAG, "MER request failed", e)
            error.append("${e.javaClass.simpleName}: ${e.message ?: "Network error"}").append('\n')
        } finally {
            // disconnect has its own guard so an exception from it cannot skip closing the two
            // streams.
            try { connection?.disconnect() } catch (_: Exception) {}
            output?.tryClose()
            input?.tryClose()
        }

        Log.d(TAG, "Response length = ${response.length}")
        return response
    }
}
