package com.torratix.ecr.cro.api

import com.torratix.ecr.Application
import com.torratix.ecr.cro.BuildConfig

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the back office: login, company data and licences go to baseUrl joined with a
 * relative path from FreshApEndpoints. The update check and the migration service calls take the
 * whole URL from the caller. Every call is asynchronous and answers on an OkHttp thread.
 */
class FreshApApiManager(val baseUrl: String) {
    private val client: OkHttpClient = OkHttpClient()

    /**
     * Sends the JWT of the logged-in user as a bearer token; a null token sends no header.
     */
    private fun requestBuilder(token: String?): Request.Builder {
        val builder = Request.Builder()
            .header("accept", "application/json")
        if (token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /**
     * The licence id travels in the x-license-id header, as in the PKI certificate check.
     */
    private fun migrationRequestBuilder(licenseId: String): Request.Builder {
        return Request.Builder()
            .header("accept", "application/json")
            .header("x-license-id", licenseId)
    }

    private fun getUrl(path: String) = "$baseUrl$path".toHttpUrl()

    private fun jsonBody(json: String) = json.toRequestBody(JSON_MEDIA_TYPE)

    fun get(path: String, jwt: String, callback: Callback) {
        val request = requestBuilder(jwt)
            .url(getUrl(path))
            .get()
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * A non-null readTimeoutMillis replaces the client's read timeout for this call only.
     */
    fun postJson(path: String, json: String, token: String?, readTimeoutMillis: Long?, callback: Callback) {
        val request = requestBuilder(token)
            .url(getUrl(path))
            .post(jsonBody(json))
            .build()
        val callClient = if (readTimeoutMillis != null) {
            client.newBuilder().readTimeout(readTimeoutMillis, TimeUnit.MILLISECONDS).build()
        } else {
            client
        }
        callClient.newCall(request).enqueue(callback)
    }

    fun postLicenseStatus(path: String, json: String, jwt: String, callback: Callback) {
        val request = requestBuilder(jwt)
            .url(getUrl(path))
            .post(jsonBody(json))
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Takes the licence for this device, named by its PKI identity. A retry first drops the
     * pooled connections, so it is not sent over the connection that just failed.
     */
    fun updateLicense(path: String, identityId: String, token: String, isRetry: Boolean, callback: Callback) {
        if (isRetry) client.connectionPool.evictAll()
        val json = JSONObject().apply { put(KEY_DEVICE_ID, identityId) }
        val request = requestBuilder(token)
            .header(HEADER_IDENTITY, identityId)
            .url(getUrl(path))
            .post(jsonBody(json.toString()))
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Frees the licence held by this device. completion gets true only for an HTTP success whose
     * body has "result": true; a network failure or any other answer gives false.
     */
    fun releaseLicense(
        path: String,
        identityId: String,
        token: String,
        isRetry: Boolean,
        completion: (Boolean) -> Unit
    ) {
        if (isRetry) client.connectionPool.evictAll()
        val json = JSONObject().apply { put(KEY_DEVICE_ID, identityId) }
        val request = requestBuilder(token)
            .header(HEADER_IDENTITY, identityId)
            .url(getUrl(path))
            .post(jsonBody(json.toString()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val success = try {
                    response.isSuccessful &&
                            JSONObject(response.body?.string().toString()).optBoolean(KEY_RESULT, false)
                } catch (e: JSONException) {
                    false
                } catch (e: IOException) {
                    false
                } finally {
                    response.body?.close()
                }
                completion(success)
            }
        })
    }

    fun getLatestFreshAppVersion(url: String, identityId: String, callback: Callback) {
        val request = Request.Builder()
            .addHeader("accept", "application/json")
            .addHeader("x-identity-id", identityId)
            .url(url)
            .get()
            .build()
        client.newCall(request).enqueue(callback)
    }

    /**
     * Asks the migration service for the state of this licence's migration.
     */
    fun getMigration(url: String, licenseId: String, callback: Callback) =
        enqueueMigrationCall(url, licenseId, null, callback)

    fun revertMigration(url: String, licenseId: String, callback: Callback) =
        enqueueMigrationCall("$url$PATH_REVERT", licenseId, EMPTY_JSON, callback)

    fun finalizeMigration(url: String, licenseId: String, callback: Callback) =
        enqueueMigrationCall("$url$PATH_FINALIZE", licenseId, EMPTY_JSON, callback)

    fun postHttpJsonDocument(url: String, licenseId: String, json: String, callback: Callback) =
        enqueueMigrationCall("$url$PATH_DOCUMENT", licenseId, json, callback)

    fun postHttpJsonDataUsage(url: String, licenseId: String, json: String, callback: Callback) =
        enqueueMigrationCall("$url$PATH_DATA_USAGE", licenseId, json, callback)

    /**
     * Stores the encrypted certificate under this licence, sent as "data" like the PKI
     * certificate check does.
     */
    fun postEncryptedCert(url: String, licenseId: String, certificateBase64: String, callback: Callback) =
        enqueueMigrationCall("$url$PATH_CERTIFICATE", licenseId,
            JSONObject().apply { put(KEY_DATA, certificateBase64) }.toString(), callback)

    /**
     * Fetches the encrypted certificate stored under this licence; the body is the certificate.
     */
    fun getUserCertificate(urlPath: String, licenseId: String, callback: Callback) =
        enqueueMigrationCall("$urlPath$PATH_CERTIFICATE", licenseId, null, callback)

    /** A GET without [json], else a POST of it, with the migration service's headers. */
    private fun enqueueMigrationCall(url: String, licenseId: String, json: String?, callback: Callback) {
        val builder = migrationRequestBuilder(licenseId).url(url)
        client.newCall((if (json == null) builder.get() else builder.post(jsonBody(json))).build()).enqueue(callback)
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private const val EMPTY_JSON = "{}"
        private const val HEADER_IDENTITY = "X-SeaCat-Identity"
        private const val KEY_DEVICE_ID = "deviceId"
        private const val KEY_RESULT = "result"
        private const val KEY_DATA = "data"

        /**
         * Paths of the migration service, joined to the URL the caller gives.
         */
        private const val PATH_REVERT = "/revert"
        private const val PATH_FINALIZE = "/finalize"
        private const val PATH_DOCUMENT = "/document"
        private const val PATH_DATA_USAGE = "/data-usage"
        private const val PATH_CERTIFICATE = "/certificate"

        @Volatile
        private var INSTANCE: FreshApApiManager? = null

        /**
         * One manager for the whole process, on the back office of this build.
         */
        val instance: FreshApApiManager
            get() = INSTANCE ?: synchronized(this) {
                INSTANCE ?: FreshApApiManager(Application.serverUrl(BuildConfig.FRESHAPP_URL)).also { INSTANCE = it }
            }

        /**
         * The same manager as [instance]; its JVM name differs from the property getter's.
         */
        @JvmName("getSharedInstance")
        fun getInstance(): FreshApApiManager = instance
    }
}
