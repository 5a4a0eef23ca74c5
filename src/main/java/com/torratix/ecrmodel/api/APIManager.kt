/*
 * Builds OkHttp clients and requests for the sync backend, and sends JSON, multipart, query and
 * websocket traffic through them. Two basic clients are built at construction. setEcrPkiContext
 * later creates the ECR PKI clients, and the client and wsClient getters prefer those over the
 * basic ones. Every backend request starts from requestBuilder, which stamps the current ECR PKI
 * identity, and URLs resolve to currentSyncService only while model.ecrPki holds a certificate.
 * downloadFileSynchronously streams a response to disk and forwards its progress to the sync
 * service that matches the realm number.
 */
package com.torratix.ecrmodel.api

import android.util.Log
import com.torratix.ecrmodel.Manager
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.ecrPki.EcrPkiHelper
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The APIManager provides all methods used to communicate with the backend / SyncService
 */

class APIManager(model: Model, private val keyStore: KeyStore, val syncServiceUrl:String, val syncServiceUrlHttps:String,private val syncServiceWebSocketUrl:String) : Manager(model) {
    /**
     * Base URL that getUrlStr puts in front of every path and that getUrlQuery strips down to a
     * host. It is a var, so changing it redirects all later requests.
     */
    var currentSyncService = syncServiceUrlHttps

    /**
     * Client with default OkHttp settings and no key material; client uses it only while
     * ecrPkiHttpClient is null.
     */
    private val basicHttpClient: OkHttpClient
    /**
     * Built from the keyStore with the websocket ping and timeouts; wsClient falls back to it
     * while ecrPkiWSClient is null.
     */
    private val basicWsClient: OkHttpClient
    /**
     * Both stay null until setEcrPkiContext runs. The async methods call them with ?., so a
     * request made before then is neither sent nor reported to its callback.
     */
    var ecrPkiHttpClient: OkHttpClient? = null
    var ecrPkiWSClient: OkHttpClient? = null
    /**
     * Running sum of Content-Length values across downloadFileSynchronously calls. A response
     * without that header adds -1.
     */
    var totalInput=0

    companion object {
        const val TAG = "APIManager"
        const val WS_PING_INTERVAL_SECONDS = 20L
    }

    /**
     * Rebuilds both PKI clients from the current keyStore. evictAll first closes the idle pooled
     * connections of the previous clients, so none of their sockets stay open after the
     * replacement.
     */
    fun setEcrPkiContext() {

        ecrPkiHttpClient?.connectionPool?.evictAll()
        ecrPkiWSClient?.connectionPool?.evictAll()

        Log.d(TAG, "Create HTTP Client With ECR PKI")
        val okHttpClientWSlient = getWebsocketClientBuilderPki().build()
        Log.d(TAG, "Create WS Client With ECR PKI")
        val okHttpClientHttpClient = getWebsocketClientBuilderPki().build()
        ecrPkiHttpClient = okHttpClientHttpClient
        ecrPkiWSClient = okHttpClientWSlient
    }

    /**
     * These are resolved at each call, so synchronous calls switch to the PKI clients as soon as
     * setEcrPkiContext has run.
     */
    private val client: OkHttpClient get() = ecrPkiHttpClient ?: basicHttpClient
    private val wsClient: OkHttpClient get() = ecrPkiWSClient ?: basicWsClient

    /**
     * Both basic clients are built before the URL check. An empty HTTPS URL therefore fails
     * construction with a RuntimeException only after that work is done.
     */
    init {
        basicHttpClient = getClientBuilderPki().build()
        basicWsClient = getWebsocketClientBuilderPki().build()

        if (currentSyncService.isEmpty()) {
            throw RuntimeException("syncServiceUrl must not be empty.")
        }
    }

    private fun getClientBuilderPki(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
    }

    /**
     * Casts the first trust manager from EcrPkiHelper to X509TrustManager, so the helper's array
     * must hold one at index 0. The key manager from keyStore supplies the client-side key
     * material for the SSL context.
     */
    private fun getClientBuilderPki(keyStore: KeyStore): OkHttpClient.Builder {
        Log.d(TAG, "Get Trust Certificate")
        val trustManager = EcrPkiHelper().getTrustManager()
        val okHttpClientBuilder = OkHttpClient.Builder()
        val keyManager = EcrPkiHelper().createKeyManager(keyStore)
        val sslContext = EcrPkiHelper().createSSLContext(keyManager, trustManager)
        okHttpClientBuilder.sslSocketFactory(sslContext, trustManager[0] as X509TrustManager)
        return okHttpClientBuilder
    }

    /*
     * PKI client with a ping interval and long read/write timeouts for websocket connections.
     */
    private fun getWebsocketClientBuilderPki(): OkHttpClient.Builder {
        // The 20 s ping keeps long-lived sockets active through idle periods and lets OkHttp fail
        // a connection whose peer stops answering. The 300 s read and write timeouts allow slow
        // transfers.
        return getClientBuilderPki(keyStore)
            .pingInterval(WS_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
    }

    /**
     * A getter, so each access yields a fresh builder that carries the identity read from
     * model.ecrPki at that moment. Callers add the method, URL and any extra headers.
     */
    private val requestBuilder: Request.Builder
        get() {
            return Request.Builder()
                .addHeader("X-SeaCat-Identity", model.ecrPki.identityId.toString())
        }

    /**
     * Sends the JSON body with PUT through the PKI websocket client; the callback receives the
     * response or failure.
     */
    fun postJson(path: String, json: String, callback: Callback) {
        val url = getUrl(path)

        val request = requestBuilder
            .url(url)
            .put(RequestBody.create("application/json; charset=utf-8".toMediaType(), json))
            .build()
        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Same PUT as postJson, but sent through the PKI HTTP client with the offset in an Offset
     * header.
     */
    fun postHttpJson(path: String, json: String, offset: Long, callback: Callback) {

        val url = getUrl(path)

        val request = requestBuilder
            .addHeader("Offset", "${offset}")
            .url(url)
            .put(json.toRequestBody(contentType = "application/json; charset=utf-8".toMediaType()))
            .build()
        ecrPkiHttpClient?.newCall(request)?.enqueue(callback)
    }

    fun postJsonMethod(path: String, json: String, callback: Callback) { // the post in OKHttp was used instead of put
        val url = getUrl(path)
        val request = requestBuilder
            .url(url)
            .post(RequestBody.create("application/json; charset=utf-8".toMediaType(), json))
            .build()
        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Uploads the file as one multipart form field named file, using the file's own name and an
     * octet-stream type.
     */
    fun postZipFile(path: String, file: File, callback: Callback) {
        val url = getUrl(path)
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()

        val request =
            requestBuilder
                .url(url)
                .post(multipartBody)
                .build()
        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Same upload as postZipFile, with an added Token header.
     */
    fun postRestoreZipFile(
        token: String,
        path: String,
        file: File,
        callback: Callback
    ) {
        val url = getUrl(path)
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
            .build()

        val request =
            requestBuilder
                .addHeader("Token", token)
                .url(url)
                .post(multipartBody)
                .build()
        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Opens the websocket to syncServiceWebSocketUrl and falls back to basicWsClient when no PKI
     * client exists. header() replaces any existing value, so an entry in headers overrides a
     * same-named header such as the identity one.
     */
    fun createWebsocket(headers: Map<String, String>, listener: WebSocketListener): WebSocket {
        val request = requestBuilder
            .url(getUrlWs())
        headers.map {
            request.header(it.key, it.value)
        }

        val webSocket = wsClient.newWebSocket(request.build(), listener)

        // evictAll closes only idle pooled connections of the websocket client.
        wsClient.connectionPool.evictAll()

        wsClient.networkInterceptors

        return webSocket
    }


    fun get(path: String, callback: Callback) {
        val url = getUrl(path)
        val request = requestBuilder
            .url(url)
            .get()
            .build()

        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Uses path as a complete URL instead of joining it to currentSyncService.
     */
    fun getFirebaseToken(path: String, headers: String, callback: Callback) {
        val request: Request = requestBuilder
            .url(path)
            .get()
            .addHeader("x-api-key", "YOUR_FIREBASE_TOKEN_API_KEY")
            .build()
        ecrPkiWSClient?.newCall(request)?.enqueue(callback)
    }

    fun getHttps(path: String, callback: Callback) {
        val url = getUrl(path)
        val request = requestBuilder.url(url).get().build()
        ecrPkiHttpClient?.newCall(request)?.enqueue(callback)
    }

    fun getHttpsQuery(path: String, realm: Int, offset: Long, callback: Callback) {
        val url = getUrlQuery(path, realm, offset)
        val request = requestBuilder.url(url).get().build()
        ecrPkiHttpClient?.newCall(request)?.enqueue(callback)
    }

    /**
     * Blocks the calling thread until headers arrive; the caller must close the returned Response.
     */
    @Throws(IOException::class)
    fun getSynchronously(path: String): Response {
        val url = getUrl(path)
        val request = requestBuilder.url(url).get().build()
        return client.newCall(request).execute()
    }
    @Throws(IOException::class)
    fun getSynchronouslyWithWsClient(path: String): Response {
        val url = getUrl(path)
        val request = requestBuilder.url(url).get().build()
        return wsClient.newCall(request).execute()
    }
    /**
     * Runs on GlobalScope, so the blocking call stays off the caller's thread, and it uses a fresh
     * default client rather than the PKI ones. Speed in Mbps is bytes × 8 / (1024 × 1024 ×
     * seconds); for example, 2,621,440 bytes in 2 s gives 10.
     */
    fun measureInternetSpeed(){

        GlobalScope.launch {
            val startTime = System.currentTimeMillis()
            val response=try { OkHttpClient().newCall(
                Request.Builder()
                    .url("https://sync.example/backoffice/api/icons/zip")
                    .build()
            ).execute() } catch (e: IOException) {
                Log.e(TAG, "Speed measurement failed", e)
                return@launch
            }

            val timeTaken = (System.currentTimeMillis() - startTime) / 1000.0 // Convert to seconds
            Log.d("APIManager","latency $timeTaken")
            val contentLength = response?.body?.contentLength() ?: 0
            val speedMbps = (contentLength * 8.0) / (1024.0 * 1024.0 * timeTaken) // Convert bytes to megabits and compute speed
            Log.d("APIManager","speedMbps $speedMbps")
        }

    }

    /**
     * Uses a plain Request.Builder, so the identity header from requestBuilder is not added. The
     * request goes through client, which falls back to basicHttpClient.
     */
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
     * The path is appended as is, so it must bring its own leading slash. Without a certificate
     * from model.ecrPki, every URL points at a fixed host instead of the sync service.
     */
    fun getUrlStr(path: String): String {
        return if (model.ecrPki.getCertificate() != null) (currentSyncService +  path) else "http://NOIDENTITY"
    }

    fun getUrlWsStr(): String {
        return if (model.ecrPki.getCertificate() != null) syncServiceWebSocketUrl else "http://NOIDENTITY"
    }

    fun getUrlQuery(): String {
        return if (model.ecrPki.getCertificate() != null)  currentSyncService.replace("https://","").replace("/sync","") else "NOIDENTITY"
    }

    private fun getUrl(path: String): HttpUrl {
        return getUrlStr(path).toHttpUrl();
    }

    private  fun getUrlWs(): HttpUrl {
        return getUrlWsStr().toHttpUrl();
    }

    private fun getUrlQuery(path: String, realm:Int, offset:Long): HttpUrl {
        return HttpUrl.Builder()
            .scheme("https")
            .host(getUrlQuery())
            .addPathSegments(path)
            .addQueryParameter("realm", realm.toString())
            .addQueryParameter("offset", offset.toString())
            .build()
    }


    @Throws(IOException::class)
    fun downloadFileSynchronously(realm: Int, path: String, file: File):File? {
        var returnFile: File?=null
        var responseReturned = model.apiManager.getSynchronously(path)
        try {
            if (!responseReturned.isSuccessful) return returnFile

            // Evaluates to -1 when the header is absent.
            val total = (responseReturned.header("Content-Length")?.toLong() ?: -1).toInt()
            totalInput += total
            Log.d(TAG,"total input per realm: $realm ->  input: $total")
            val input = responseReturned.body?.byteStream() ?: run {
                Log.e(TAG, "Couldn't get the byte stream from the response to $path")
                return returnFile
            }
            BufferedInputStream(input).let { byteInput ->
                FileOutputStream(file).use { fileOut ->
                    var readTotal = 0
                    val data = ByteArray(1024)
                    var read = 0
                    while ((byteInput.read(data).also { read = it }) != -1) {
                        fileOut.write(data, 0, read)
                        readTotal += read
                        // Progress is reported after every chunk, with the response's total length
                        // as the second value.
                        sendProgressBroadcast(realm, (read/2).toDouble(), total.toDouble())
                    }
                    returnFile = file
                }
            }
            return returnFile
        } finally {
            responseReturned.body?.close()
        }
    }

    /**
     * Routes progress to the sync service of realms 1, 2, 3, 5, 6 and 7. Realm 4 and any other
     * unlisted number report nothing.
     */
    private fun sendProgressBroadcast(realm: Int, progress: Double, totalInput:Double) {
        when (realm) {
            1 -> {
                model.ledgerSyncService.broadcastLedgerProgress(progress, totalInput)
            }
            2 -> {
                model.configService.configSyncService.broadcastConfigProgress(progress, totalInput)
            }
            3 -> {
                model.catalogSyncService.broadcastCatalogProgress(progress, totalInput)
            }
            5 -> {
                model.warehouseSyncService.broadcastWarehouseProgress(progress, totalInput)
            }
            6 -> {
                model.partnerSyncService.broadcastPartnerProgress(progress, totalInput)
            }
            7 -> {
                model.messageSyncService.broadcastLedgerProgress(progress, totalInput)
            }
        }
    }

}
