/*
 * Maintains the device's PKI identity: a client certificate, its CA certificate and an identity
 * id, kept in SharedPreferences and the key store. Construction calls load(), which needs a stored
 * certificate plus a private key under "Circle Blue". If either is missing, renew() is queued on
 * the executor and asks the controller for initial enrollment or re-enrollment. enroll() posts a
 * CSR to the sign endpoint, stores the returned chain and calls load() again. That call posts the
 * certificate to the verify endpoint and, unless the controller is re-enrolling, invokes
 * completion. A handler repeats verification every six hours, and a negative verdict queues
 * renew().
 */
package com.torratix.ecrmodel.ecrPki

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.util.Base64
import android.util.Log

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ecrPki.security.CertificateBuilder
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.spongycastle.pkcs.PKCS10CertificationRequest

/**
 * completion runs from load() on each successful load while controller.reEnroll is false. It may
 * therefore run during construction, or later on an OkHttp callback thread after enrollment.
 */
class EcrPki(
    internal val ecrModel: Model,
    internal val context: Context,
    private val ecrPkiUrl: String,
    private val keyStore: KeyStore,
    internal val controller: EcrPkiController = EcrPkiController(context),
    private val completion: (EcrPki) -> Unit,
    ) {

    /**
     * These caches are filled lazily by the getters. The periodic task clears cachedCertificate so
     * the next read reparses the stored preference value.
     */
    private var cachedCertificate: X509Certificate? = null
    private var caCachedCertificate: X509Certificate? = null

    /**
     * renew() tasks submitted from init and from a failed verification run one at a time, in
     * submission order, on this single worker thread.
     */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs EcrPki, so the
     * periodic task runs on that thread.
     */
    private val handler: Handler = Handler()

    private fun isConnectedToNetwork(context: Context): Boolean {
        return NetworkConnection.isConnectedToNetwork(context)
    }


    /**
     * Re-verifies the certificate string captured by the last load(), then reposts itself. The
     * delay is 6 * 60 * 60 * 1000 = 21,600,000 ms, which is six hours after the first run at 60 s.
     */
    private val periodicRunnable = object : Runnable {
        override fun run() {
            cachedCertificate = null
            base64certificate?.let { verifyCertificate(it) }
            handler.postDelayed(this, 6 * 60 * 60 * 1000)
        }
    }

    /**
     * Broadcasts IDENTITY_RENEW first. It then picks the path only by whether a certificate is
     * stored: none means initial enrollment, and any stored one, expired or not, means
     * re-enrollment.
     */
    fun renew() {
        Log.d(TAG, "Renew")
        controller.onAction(ACTION_IDENTITY_RENEW)
        
        if (getCertificate() == null) {
            Log.d(TAG, "Certificate is Null")
            controller.onInitialEnrollmentRequested(this)
        } else {
            Log.d(TAG, "Certificate is Expired")
            controller.onReEnrollmentRequested(this)
        }
    }
//ECR PKI

     val client = getClientBuilderPki()// We will need this method to retrieve OkHttpClientBuilder and pass it to postEcrPki...

    /**
     * The helper builds the CSR from the key store. The signed result arrives asynchronously in
     * the callback of enrollCertificateRequestPki.
     */
    fun enroll() {
        Log.d(TAG, "Generate CSR to Enroll PKI")
        val ecrPkiHelper = EcrPkiHelper()
        val csr = ecrPkiHelper.generateCSR(keyStore)
        enrollCertificateRequestPki(csr)
    }

    companion object {
        const val KEY_SIZE = 2048
        const val TAG = "EcrPki"

        const val KEY_CERTIFICATE = "certificate"
        /**
         * This and KEY_CERTIFICATE_DATA share the value "data" but are read at different depths:
         * the response root and the nested certificate object.
         */
        const val KEY_RESPONSE_DATA = "data"
        const val KEY_CA = "ca"
        const val KEY_CERTIFICATE_DATA = "data"
        const val KEY_IDENTITY_ID = "identityId"

        const val PREF_IDENTITY_CERTIFICATE = "identity_certificate"
        const val PREF_IDENTITY_ID = "identity_ID"
        const val PREF_CA_CERTIFICATE = "ca_certificate"
        const val PREF_CERTIFICATE_BASE_64 = "base64_cert"

        const val SHARED_PREF_KEY  = "SHARED_PREFS"

        const val RETRY_TIME = 10000L
        const val ONLINE_DELAY = 3000L

        const val caAlias = "ca"

        const val ACTION_IDENTITY_ENROLLED = "IDENTITY_ENROLLED"
        const val ACTION_IDENTITY_REVOKED = "IDENTITY_REVOKED"
        const val ACTION_IDENTITY_RENEW = "IDENTITY_RENEW"
    }

    var identityId: String? = null
    var base64certificate: String? = null

    /**
     * Kotlin runs initializers in textual order, so client, executor, handler and periodicRunnable
     * already exist when load() starts verification or renew() is queued. A failed load schedules
     * enrollment, and the first periodic check comes 60,000 ms later in either case.
     */
    init {
        if (!load()){
            executor.submit(Callable { renew() })
        }

        handler.postDelayed(periodicRunnable, 60000L)
    }


    /**
     * Returns an empty string when no certificate is stored, even if an identity id was loaded, so
     * an id is never returned without its certificate.
     */
    fun getIdentity(): String {
        if (getCertificate() == null) return ""

        return identityId ?: ""
    }

    /**
     * Returns the cache if it is set. Otherwise it Base64-decodes the preference string to DER,
     * parses it as X.509 and caches the result; it returns null only when nothing is stored.
     */
    fun getCertificate(): X509Certificate? {
        if (cachedCertificate != null) return cachedCertificate

        val derCertificate = sharedPreferences.getString(PREF_IDENTITY_CERTIFICATE, null)
        if (derCertificate != null) {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val inputStream: InputStream = ByteArrayInputStream(Base64.decode(derCertificate, Base64.DEFAULT))
            cachedCertificate = certificateFactory.generateCertificate(inputStream) as X509Certificate
            if (cachedCertificate != null) return cachedCertificate
        }

        return null
    }

    /**
     * A null argument only clears the cache and leaves the stored value in place, so the next
     * getCertificate() reparses it.
     */
    internal fun setCertificate(certificate: X509Certificate?) {
        val editor = sharedPreferences.edit()
        certificate?.let { editor.putString(PREF_IDENTITY_CERTIFICATE, Base64.encodeToString(certificate.encoded, Base64.DEFAULT)).apply() }
        cachedCertificate = certificate
    }

    fun getCaCertificate(): X509Certificate? {
        if (caCachedCertificate != null) return caCachedCertificate

        val derCertificate = sharedPreferences.getString(PREF_CA_CERTIFICATE, null)
        if (derCertificate != null) {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val inputStream: InputStream = ByteArrayInputStream(Base64.decode(derCertificate, Base64.DEFAULT))
            caCachedCertificate = certificateFactory.generateCertificate(inputStream) as X509Certificate
            if (caCachedCertificate != null) return caCachedCertificate
        }

        return null
    }

    /**
     * Unlike setCertificate, a null argument removes the stored CA certificate and deletes the key
     * store entry "caCa Certificate".
     */
    internal fun setCaCertificate(certificate: X509Certificate?) {
        val editor = sharedPreferences.edit()
        if (certificate != null) {
            editor.putString(PREF_CA_CERTIFICATE, Base64.encodeToString(certificate.encoded, Base64.DEFAULT)).apply()
        } else {
            editor.remove(PREF_CA_CERTIFICATE).apply()
            keyStore.deleteEntry("caCa Certificate")
        }
        caCachedCertificate = certificate
    }
    /**
     * Re-fetched from the context on each access. Identity data lives in "SHARED_PREFS", while the
     * license id is read from a separate file.
     */
    internal val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE)

    /**
     * The client presents key managers built from the key store and checks the server with the
     * helper's trust managers. The first trust manager must be an X509TrustManager, or the cast
     * throws.
     */
    private fun getClientBuilderPki(): OkHttpClient.Builder {
        val trustManagers: Array<TrustManager> = EcrPkiHelper().getTrustManager()
        return OkHttpClient.Builder()
            .sslSocketFactory(
                EcrPkiHelper().createSSLContext(
                    EcrPkiHelper().createKeyManager(keyStore),
                    trustManagers
                ), trustManagers[0] as X509TrustManager
            )
    }

    val identityIdFromSharedPrefs: String
        @JvmName("identityIdFromSharedPrefsValue") get() = getIdentityIdFromSharedPrefs()

    fun getIdentityIdFromSharedPrefs(): String {
        return sharedPreferences.getString(PREF_IDENTITY_ID, "") ?: ""
    }

    private fun postEcrPkiCertificate( //This is the post to enroll certificate
        endpoint: String,
        json: String,
        callback: Callback
    ) {
        Log.d("EcrPki", "postEcrPkiCertificate, client $client")
        // Plain string concatenation; the endpoint paths already begin with a slash.
        val url = ecrPkiUrl + endpoint
        val request = getEcrPkiCertificateHeaders()
            .url(url)
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()

        // A fresh OkHttpClient is built from the shared builder for each request. The Firebase
        // wrapper enqueues the call asynchronously while recording network metrics, and callback
        // runs on an OkHttp thread.
        val httpClient = client.build()
        val call: Call = httpClient.newCall(request)

        FirebasePerfOkHttpClient.enqueue(call, callback)
    }

    private fun getEcrPkiCertificateHeaders(): Request.Builder {
        return Request.Builder()
            .addHeader("accept", "*/*")
            .addHeader("Content-Type", "application/json")
    }

    /**
     * The CSR is written as PEM, encoded by the helper and sent as the "data" field. The last
     * closed receipt number is added when one exists.
     */
    private fun enrollCertificateRequestPki(certificate_request: PKCS10CertificationRequest){
        val pemBytes = EcrPkiHelper().writeToPEM(certificate_request)
        val encodedRequest = EcrPkiHelper().encode(pemBytes)
        val json = buildCertificateRequestJson(encodedRequest)
        postEcrPkiCertificate(EcrPkiEndpoints.sign(), json, object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // Any non-200 status retries: retryEnrollment sleeps on this callback thread
                    // and then calls renew() again, with no attempt counter.
                    if (response.code != 200) {
                        Log.e(TAG, "Error response enroll certificate ecr pki: ${response.code}")
                        retryEnrollment()
                        return
                    }
                    val bodyString = response.body?.string()
                    // Expected shape: {"data": {"identityId": id, "certificate": {"data":
                    // leafBase64, "ca": [caBase64, ...]}}}. Only the first CA entry is used.
                    val jsonObject = JSONObject(bodyString.toString())
                    //this is for the Certificate given to client ( topmost certificate that is signed by the CA )
                    val certificate = jsonObject.get(KEY_RESPONSE_DATA) as? JSONObject
                    val data = certificate?.get(KEY_CERTIFICATE)
                    val identityId = jsonObject.get(KEY_RESPONSE_DATA) as? JSONObject
                    val id = identityId?.get(KEY_IDENTITY_ID) as? String
                    //this is for the CA certificate that is signing the client certificate
                    val ca = (data as JSONObject).getJSONArray(KEY_CA).get(0) as String

                    //these are converting the  string to X509 certificates and chaining between them
                    val data64 = (data as? JSONObject)?.get(KEY_CERTIFICATE_DATA) as String
                    val caCertificate = CertificateBuilder().build(ca)
                    val x509Certificate = CertificateBuilder().build(data64)
                    this@EcrPki.identityId = id
                    setCaCertificate(caCertificate)
                    setCertificate(x509Certificate)

                    // Stores the raw leaf Base64, which later verification uses, together with the
                    // id. A null id makes putString remove PREF_IDENTITY_ID.
                    val editor = sharedPreferences.edit().putString(PREF_CERTIFICATE_BASE_64, data64).putString(PREF_IDENTITY_ID,id)
                    editor.apply()
                    //Adds x509 certificates to the keystore with the private keys
                    keyStore.setKeyEntry("Circle Blue", EcrPkiHelper().generateKeyPair(keyStore).private, null, arrayOf(x509Certificate, caCertificate))

                    // The chain, leaf then CA, has just been stored with the helper's private key
                    // under "Circle Blue", the alias doesPrivateKeyExists checks. This load() can
                    // therefore pass, verify and invoke completion.
                    load()
                } catch (e: JSONException) {
                    // Parse errors are only logged; unlike a non-200 status, they do not retry.
                    Log.e(TAG, "Can't parse the response: $e")
                } finally {
                    response.body?.close()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Failed generating cert from response, try again")
              // Network failures retry only while no identity id is held, meaning null, the text
              // "null" or an empty string.
              if(identityId == null || identityId.equals("null") || identityId.equals("")){
                  retryEnrollment()
              }
            }
        })
    }

    /**
     * Blocks the calling thread for RETRY_TIME (10,000 ms) before calling renew(). It is reached
     * from OkHttp callback threads, not from the executor.
     */
    fun retryEnrollment(){
        Log.d(TAG, "Retry enrollment start")
        Thread.sleep(RETRY_TIME)
        renew()
        Log.d(TAG, "Retry enrollment finished")
    }

    private fun postEcrPkiVerifier( //This is post to verify the certificate we have in keystore against the boss
        endpoint: String,
        json: String,
        identityId: String,
        licenseId: String,
        callback: Callback
    ) {
        // Uses the same client and URL concatenation as the sign request, but the headers carry
        // the identity id and license id.
        val url = ecrPkiUrl + endpoint
        val request = getEcrPkiVerifyCertificateHeader(identityId, licenseId)
            .url(url)
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val httpClient = client.build()
        val call: Call = httpClient.newCall(request)
        FirebasePerfOkHttpClient.enqueue(call, callback)
    }

    private fun getEcrPkiVerifyCertificateHeader(identityId: String, licenseId: String): Request.Builder { //Stored headers to verify the certificate against the boss server
        return Request.Builder()
            .addHeader("accept", "*/*")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-SeaCat-Identity", identityId)
            .addHeader("x-license-id", licenseId)
    }

    /**
     * Reads LICENSE_ID from the separate "SHARED_PREFERENCES" file, not SHARED_PREF_KEY. A missing
     * value yields an empty string.
     */
    private fun getLicenseIdFromSharedPrefs(): String {
        return context.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE).getString("LICENSE_ID", "")?: ""
    }

    /**
     * Returns null when there is no closed receipt or its number is blank, so the JSON field is
     * then left out.
     */
    private fun getLastClosedReceiptNumber(): String? {
        val receipt = ecrModel.receiptProvider.getLastClosedReceipt()
        return receipt?.closedReceiptNumber?.takeIf { it.isNotBlank() }
    }

    /**
     * The body is {"data": certB64}, plus "lastClosedReceiptNumber" when available. It is used
     * both for the signing CSR and for the verification certificate.
     */
    private fun buildCertificateRequestJson(certB64: String): String {
        val body = JSONObject()
        body.put("data", certB64)

        val lastEcrId = getLastClosedReceiptNumber()
        if (!lastEcrId.isNullOrBlank()) {
            body.put("lastClosedReceiptNumber", lastEcrId)
        }

        return body.toString()
    }

    /**
     * Skips the request when the stored identity id is empty or the text "null". Only a 200 reply
     * whose success and data flags are both true counts as verified. False flags queue renew(),
     * while non-200 codes, parse errors and network failures are only logged.
     */
    private fun verifyCertificate(certB64: String) {
        val identityId = getIdentityIdFromSharedPrefs()
        val licenseId = getLicenseIdFromSharedPrefs()

        Log.d(TAG, "license id --------------> $licenseId")

        if (identityId.isNotEmpty() && identityId != "null") {
            val json = buildCertificateRequestJson(certB64)
            postEcrPkiVerifier(EcrPkiEndpoints.verifyCertificate(), json, identityId, licenseId, object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code != 200) {
                            Log.e(TAG, "Error response verifying certificate: ${response.code}")
                            return
                        }
                        val bodyString = response.body?.string()
                        val resp = JSONObject(bodyString.toString())
                        val success = resp.getBoolean("success")
                        val valid = resp.getBoolean(KEY_RESPONSE_DATA)
                        if (success && valid) {
                            Log.d(TAG, "Certificate verified")
                        } else {
                            Log.d(TAG, "Certificate not valid, trying renewal")
                            executor.submit(Callable { renew() })
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "Can't parse the response: $e")
                    } finally {
                        response.body?.close()
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Failed to verify cert from response")
                }
            })
        }
    }

    //Load method loads necessary information if we have all needed information to able to make requests

    internal fun load(): Boolean {
        // Reloads the id and certificate string from preferences, then succeeds only if a
        // certificate and the "Circle Blue" key both exist; the id itself is not required. On
        // success it starts an asynchronous verification, invokes completion unless
        // controller.reEnroll is set, and broadcasts IDENTITY_ENROLLED.
        Log.d(TAG, "load ")

        identityId = getIdentityIdFromSharedPrefs()
        Log.d(TAG, "identityId $identityId")

        base64certificate = sharedPreferences.getString(PREF_CERTIFICATE_BASE_64, null)
        if (getCertificate() == null) {
            return false
        }

        if (!doesPrivateKeyExists()){
            return false
        }

        base64certificate?.let { verifyCertificate(it) }
        if (!controller.reEnroll) {
            completion.invoke(this)
        }

        Log.d(TAG, "ACTION_IDENTITY_ENROLLED")

        controller.onAction(ACTION_IDENTITY_ENROLLED)

        return true

    }

    /**
     * Returns true only when a certificate exists, is already valid, and at least 30 days remain
     * (30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms). For example, notAfter 40 days ahead gives
     * true, 20 days ahead gives false, and a past notAfter or a future notBefore gives false.
     */
    internal fun verifyCertificateTimings(): Boolean {
        val certificate = getCertificate() ?: return false
        Log.d(TAG, "verify cert time expiry")
        
        val notBefore = certificate.notBefore.time
        val notAfter = certificate.notAfter.time
        val nowDate = Date().time

        // already expired
        val reEnroll = notAfter >= nowDate
        if (!reEnroll) return false

        // not yet valid
        val neverEnrolled = notBefore > nowDate
        if (neverEnrolled) return false

        // more than one month left before expiration
        val beforeExpiration = nowDate <= notAfter - 30L * 24 * 60 * 60 * 1000

        return beforeExpiration
    }

    /**
     * Any GeneralSecurityException while reading "Circle Blue" counts as no key; the key is read
     * with a null password.
     */
    private fun doesPrivateKeyExists(): Boolean {
        return try {
            keyStore.getKey("Circle Blue", null) != null
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    object Broadcasts {
        const val CATEGORY_ECR_PKI = "com.torratix.ecrmodel.category.ECRPKI"
    }
}
