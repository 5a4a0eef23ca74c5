/*
 * Posts a POS mark and an establishment mark to a validation endpoint over HTTPS and reports the
 * parsed answer through a callback. The client's TLS setup comes from EcrPkiHelper's key store,
 * key manager and trust manager, and hostnames are checked by the platform verifier. Each check is
 * sent asynchronously, and the OkHttp callback turns the failure or the response body into an
 * EstablishmentValidationResponse for the completion. The companion builds a fresh instance on
 * every access.
 */
package com.torratix.ecr.cro.api

import com.torratix.ecrmodel.ecrPki.EcrPkiHelper

import android.util.Log

import java.io.IOException
import java.security.KeyStore

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class SyncApiManager(val baseUrl: String) {
    /**
     * The builder is a computed property with no backing field, so reading it above its
     * declaration still works.
     */
    private val client: OkHttpClient = clientBuilderFreshApp.build()

    private val clientBuilderFreshApp: OkHttpClient.Builder
        get() {
            // Set up the custom SSL context with custom trust manager
            val trustManager = EcrPkiHelper().getTrustManager()
            val builder = OkHttpClient.Builder()
            // Separate EcrPkiHelper instances supply the key store, the key manager built from it
            // and the SSL context that pairs it with the same trust manager array.
            val sslSocketFactory = EcrPkiHelper().createSSLContext(
                EcrPkiHelper().createKeyManager(EcrPkiHelper().getKeyStore()),
                trustManager
            )
            // OkHttp needs the X509TrustManager alongside the socket factory. A first entry of
            // another type throws ClassCastException while the client is built.
            return builder.sslSocketFactory(sslSocketFactory, (trustManager[0] as X509TrustManager))
                .hostnameVerifier { hostname: String?, session: SSLSession? ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                } // Verify hostnames with the platform default verifier
        }

    /**
     * Builds a new trust manager from the device CA store on each call, separate from the one the
     * client uses.
     */
    fun getTrustManager(): X509TrustManager {
        val trustManagers = createTrustManagers()
        return trustManagers[0] as X509TrustManager
    }

    private fun createTrustManagers(): Array<TrustManager?> {
        val trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm()
        )
        // The key store must be loaded, here with a null parameter, before the factory can read
        // it.
        val androidCAStore = KeyStore.getInstance("AndroidCAStore")
        androidCAStore.load(null)
        trustManagerFactory.init(androidCAStore)
        return trustManagerFactory.trustManagers
    }

    /**
     * Returns at once. Completion runs later on an OkHttp worker thread.
     */
    fun checkPosAndEstablishmentMark(
        posMark: String,
        establishmentMark: String,
        identityId: String,
        completion: (EstablishmentValidationResponse) -> Unit
    ) {
        val jsonBody = JSONObject().apply {
            put("establishmentmark", establishmentMark)
            put("posmark", posMark)
        }

        // Throws IllegalArgumentException on the caller's thread, before any callback, if baseUrl
        // plus the path is not a valid URL.
        val url = "$baseUrl$VALIDATION_URL".toHttpUrl()

        val mediaType = "application/json; charset=utf-8".toMediaType()

        val request = Request.Builder()
            .header("accept", "application/json")
            .header("Content-Type", "application/json")
            .header("X-SeaCat-Identity", identityId)
            .url(url)
            .post(jsonBody.toString().toRequestBody(mediaType))
            .build()

        val call = client.newCall(request)
        call.enqueue(object : Callback {
            // Network errors, timeouts and cancellations land here. The response gets the call's
            // string form and true as its last argument, where success uses false.
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                val errorMessage = call.toString()
                Log.e(TAG, "onFailure: $call")
                completion(
                    EstablishmentValidationResponse(
                        null, null,
                        errorMessage, true
                    )
                )
            }

            // The HTTP status is not checked, so any body, error pages included, goes through the
            // same parsing.
            override fun onResponse(call: Call, response: Response) {
                // Set before completion runs, so if completion throws, the catch only logs and
                // never calls it twice.
                var completed = false
                try {
                    // string() consumes the body. A null or empty body leaves every result field
                    // null.
                    val responseBody = response.body?.string()
                    Log.e(TAG, responseBody ?: "")

                    val result = EstablishmentValidationResponse(
                        null, null, null, false
                    )

                    // Each mark has its own try, so a missing posmark still lets establishmentmark
                    // be read. A missing message or data reaches the outer catch, and completion
                    // still gets the result.
                    if (responseBody?.isNotEmpty() == true) {
                        try {
                            val jsonObject = JSONObject(responseBody)
                            result.message = jsonObject.getString("message")

                            val dataObject = jsonObject.getJSONObject("data")

                            try {
                                // For "posmark":{"exists":true,"value":"A1"} this yields
                                // ValidationResult(true, "A1"). A missing or non-boolean exists
                                // key leaves the mark null.
                                val posMarkExists = dataObject
                                    .getJSONObject("posmark")
                                    .getBoolean(ValidationResult.PROPERTY_EXISTS)
                                val posMarkValue = dataObject
                                    .getJSONObject("posmark")
                                    .getString(ValidationResult.PROPERTY_VALUE)
                                result.posMarkValidationResult =
                                    ValidationResult(posMarkExists, posMarkValue)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error extracting validation", e)
                            }

                            try {
                                val establishmentMarkExists = dataObject
                                    .getJSONObject("establishmentmark")
                                    .getBoolean(ValidationResult.PROPERTY_EXISTS)
                                val establishmentMarkValue = dataObject
                                    .getJSONObject("establishmentmark")
                                    .getString(ValidationResult.PROPERTY_VALUE)
                                result.establishmentValidationResult =
                                    ValidationResult(establishmentMarkExists, establishmentMarkValue)
                            } catch (e: Exception) {
                                Log.e(TAG, "Error extracting validation", e)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error parsing JSON response", e)
                        }
                    }

                    completed = true
                    completion(result)
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing response", e)
                    if (!completed) {
                        completion(
                            EstablishmentValidationResponse(
                                null, null,
                                e.toString(), true
                            )
                        )
                    }
                } finally {
                    // Runs even when parsing or completion throws, releasing the connection.
                    response.body?.close()
                }
            }
        })
    }

    companion object {
        const val VALIDATION_URL = "/validator/validate/establishment"
        private const val FRESHAP_URL_PROD: String = "https://api.ecr-sync.example/v3/sync"
        private const val TAG = "TAG"

        /**
         * Every access builds a new SyncApiManager, and with it a new client and TLS setup.
         */
        val instance: SyncApiManager
            get() = SyncApiManager(com.torratix.ecr.Application.serverUrl(FRESHAP_URL_PROD))

        /**
         * The same as [instance]; its JVM name differs from the property getter's.
         */
        @JvmName("getSharedInstance")
        fun getInstance(): SyncApiManager = instance
    }
}
