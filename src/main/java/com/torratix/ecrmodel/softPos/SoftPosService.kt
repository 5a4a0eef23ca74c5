/*
 * Drives card payments and terminal registration through a separate point-of-sale app by combining
 * HTTP calls to a remote API with in-process broadcasts. A payment posts the amount to the server,
 * broadcasts a start action, waits for a completed or canceled broadcast, then makes two GET
 * lookups for the transaction id and its final status. Registration follows the same pattern with
 * a registration code and payload, and ends by storing the returned terminal id through the config
 * service. Each step starts only from the previous step's success branch and reports through a
 * completion lambda, with null data and a SoftPosError on failure. Failures found before a request
 * is sent are reported on the caller's thread, results of responses arrive on OkHttp dispatcher
 * threads, and results decided by a broadcast arrive on the main thread. The only state shared
 * between calls is the base URL and one OkHttpClient, and saveMetaData separately packages payment
 * details for the receipt provider.
 */
package com.torratix.ecrmodel.softPos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.user.SoftPosError
import java.io.IOException
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends Service with the model, which supplies the package manager, the application and base
 * contexts, the config service and the receipt provider used below; the class's own fields never
 * change after construction.
 */
class SoftPosService(model: Model) : Service(model) {

    companion object {
        const val TAG = "SoftPosService"

        // TODO: What to do with it?
        const val TESTING_MERCHANT_ID = "YOUR_MERCHANT_ID"
        // TODO: What to do with it?
        const val TESTING_PARTNER_ID = "Partner YOUR_PARTNER_KEY"

        const val HEADER_AUTHORISATION = "Authorization"

        /**
         * Keys fall into three groups: merchantId, amount, currency and transactionType are
         * written into request bodies; transactionRequestId, status, transactionId, startedOn,
         * registrationCodeId, lifetimeInSeconds, payload and installationId are read from
         * responses; amountFractional, currencyISO, currencyCode, terminalId and timeZoneId name
         * entries in the receipt metadata map, alongside transactionId and startedOn.
         */
        const val KEY_MERCHANT_ID = "merchantId"
        const val KEY_INSTALLATION_ID = "installationId"
        const val KEY_TRANSACTION_REQUEST_ID = "transactionRequestId"
        const val KEY_STATUS = "status"
        const val KEY_STARTED_ON = "startedOn"
        const val KEY_TRANSACTION_TYPE = "transactionType"
        const val KEY_CURRENCY = "currency"
        const val KEY_TRANSACTION_ID = "transactionId"
        const val KEY_AMOUNT = "amount"
         const val KEY_AMOUNT_FRACTIONAL = "amountFractional"
        const val KEY_CURRENCY_ISO = "currencyISO"
        const val KEY_CURRENCY_CODE = "currencyCode"
        const val KEY_TERMINAL_ID = "terminalId"
        const val KEY_TIMEZONE_ID = "timeZoneId"
        const val KEY_REGISTRATION_CODE_ID = "registrationCodeId"
        const val KEY_LIFETIME_OF_CODE = "lifetimeInSeconds"
        const val KEY_PAYLOAD = "payload"

        // TODO: Not sure if this completely corresponds to SoftPosTransactionStatus in openmpos
        const val STATUS_STARTED = "Started"
        const val STATUS_SUBMITTED = "Submitted"
        const val STATUS_PROCESSED = "Processed"
        /**
         * Only STATUS_COMPLETED and STATUS_CANCELLED are accepted by processPayment as outcomes of
         * the final status lookup; any other string, including Submitted or Processed, is passed
         * on together with an unexpected-status error.
         */
        const val STATUS_COMPLETED = "Completed"
        const val STATUS_CANCELLED = "Cancelled"

        /**
         * processPayment compares the first status lookup against this value with plain string
         * equality, so a case difference such as "started" counts as a wrong initial status.
         */
        const val EXPECTED_INITIAL_STATUS: String = STATUS_STARTED
    }

    /**
     * Every request URL is this string with an endpoint path from SoftPosApiEndpoints appended by
     * plain concatenation; no separator is inserted, so the joined string is exactly what
     * toHttpUrlOrNull parses.
     */
    private val baseUrl: String = "https://integration.sandbox.sodium.eu.openmpos.io"
    /**
     * One OkHttpClient serves all five request types, so they share its connection pool and
     * dispatcher; enqueue runs each call and its callback on the dispatcher's background threads.
     */
    private val client = OkHttpClient()

    /**
     * Checks synchronously whether the terminal app's package can be resolved by the package
     * manager and calls completion before returning, on the caller's thread. getPackageInfo throws
     * NameNotFoundException when the package cannot be resolved, which becomes false; any other
     * exception is not caught and propagates to the caller.
     */
    fun verifyIfTerminalInstalled(completion: (isTerminalInstalled: Boolean) -> Unit) {
        try {
            model.packageManager.getPackageInfo(
                "com.mypinpad.openmpos.terminal",
                0,
            )
            Log.d(TAG, "Verification if SoftPos terminal installed was successful")
            completion(true)
        } catch (e: PackageManager.NameNotFoundException) {
            // Only an unresolvable package lands here and reports false; the exception is logged
            // with its stack trace.
            Log.e(TAG, "Cannot resolve info for 'com.mypinpad.openmpos.terminal'", e)
            completion(false)
        }
    }

    /**
     * Runs a whole payment as a chain of asynchronous steps: POST the transaction request,
     * broadcast the start action, wait for the completed or canceled broadcast, look up the
     * transaction id and initial status, then look up the final status. Every failure calls
     * completion with an error and returns, so later steps never start. transactionId and status
     * are filled in once a lookup has produced them, and startingDate comes only from the last
     * lookup.
     */
    fun processPayment(
        integerTransactionAmount: Int,
        currencyISOCode: String,
        transactionType: String,
        terminalId: String,
        completion: (
            transactionId: String?,
            status: String?,
            startingDate: String?,
            error: SoftPosError?
        ) -> Unit
    ) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        // Zero passes this check and is sent to the server; only values below zero are rejected
        // before any request, with the amount formatted into the error text, so -150 yields the
        // negative-amount message quoting -150, delivered synchronously on the caller's thread.
        if (integerTransactionAmount < 0) {
            Log.e(TAG, "Trying to pay with negative amount '$integerTransactionAmount'")
            completion(
                null,
                null,
                null,
                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_negative_amount, integerTransactionAmount))
            )
            return
        }

        // The amount goes into the body unchanged as an integer, next to the caller's currency
        // code, the fixed TESTING_MERCHANT_ID and the caller's transaction type; these four fields
        // are the whole request body.
        val transactionRequest = JSONObject()
        transactionRequest.put(KEY_AMOUNT, integerTransactionAmount)
        transactionRequest.put(KEY_CURRENCY, currencyISOCode)
        transactionRequest.put(KEY_MERCHANT_ID, TESTING_MERCHANT_ID)
        transactionRequest.put(KEY_TRANSACTION_TYPE, transactionType)

        Log.d(TAG, "SoftPosService, initializePayment: transactionRequest = ${transactionRequest.toString(4)}")

        // terminalId is only used to build this endpoint path; it is not part of the request body.
        val requestUrl = baseUrl + SoftPosApiEndpoints.requestInstallation(terminalId)

        // toHttpUrlOrNull returns null rather than throwing when the joined string is not a valid
        // http or https URL; that case is reported as an invalid server response without any
        // network call.
        val url = requestUrl.toHttpUrlOrNull()
        if (url == null) {
            // TODO: Show internal server error
            completion(
                null,
                null,
                null,
                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
            )
            return
        }

        // TODO: Add request headers
        val request = Request.Builder()
            .url(url)
            .post(RequestBody.create("application/json; charset=utf-8".toMediaType(), transactionRequest.toString()))
            .addHeader("Authorization", TESTING_PARTNER_ID)
            .build()

        // Everything inside this callback runs on an OkHttp dispatcher thread once the call
        // finishes, so processPayment itself returns immediately after enqueueing.
        client.newCall(request).enqueue(object: Callback {
            /** Called when the request could not be executed due to cancellation, a connectivity problem or timeout. */
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Initializing payment failed with exception: ${e.message}")
                Log.e(TAG, e.printStackTrace().toString())
                // TODO: Show internal server error
                completion(
                    null, null, null,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                )
            }

            /** Called when the HTTP response was successfully returned by the remote server. */
            override fun onResponse(call: Call, response: Response) {
                // 403 is checked before the general non-200 branch so it gets its own message
                // about the terminal not being registered to the merchant; reversing the two
                // checks would fold it into the generic server-response error.
                if (response.code == 403) {
                    Log.e(TAG, "Server responded with '${response.code}'")
                    // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                    Log.e(TAG, "As a response to request = ${call.request()}")
                    completion(
                        null,
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_terminal_not_registered_to_merchant))
                    )
                    return
                }

                // Only exactly 200 continues; any other code, including other 2xx codes such as
                // 201 or 204, is reported with the numeric code formatted into the message as
                // text.
                if (response.code != 200) {
                    Log.e(TAG, "Server responded with '${response.code}'")
                    // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                    Log.e(TAG, "As a response to request = ${call.request()}")
                    completion(
                        null,
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_server_response, response.code.toString()))
                    )
                    return
                }

                // The whole body is read into memory and decoded as UTF-8 before parsing, and the
                // raw text is logged at debug level.
                val responseBody = response.body?.bytes()?.toString(Charsets.UTF_8)
                Log.d(TAG, "Server responded with response body = $responseBody")
                val jsonResponse: JSONObject
                try {
                    // A body that is not a JSON object, such as an array or an HTML error page,
                    // throws JSONException here and ends the payment with an invalid-response
                    // error.
                    jsonResponse = JSONObject(responseBody)
                } catch (exception: JSONException) {
                    Log.e(TAG, "Can't parse the response: $exception")
                    completion(
                        null,
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                if (!jsonResponse.has(KEY_TRANSACTION_REQUEST_ID)) {
                    Log.e(TAG, "Key '$KEY_TRANSACTION_REQUEST_ID' is missing in the response")
                    completion(
                        null,
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                val transactionRequestId = jsonResponse.getString(KEY_TRANSACTION_REQUEST_ID)
                // org.json's getString turns a JSON null into the four-letter string "null", so
                // this comparison catches an explicit null as well as an empty id; both count as
                // an invalid response, as in the other response checks below.
                if (transactionRequestId == "null" || transactionRequestId == "") {
                    Log.e(TAG, "Returned $KEY_TRANSACTION_REQUEST_ID is null")
                    completion(
                        null,
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }

                // Opening SoftPos app
                requestOpeningSoftPosApp("com.torratix.ecrmodel.ACTION_START_PAYMENT")

                // The start action has just been broadcast; the wait registers a one-shot receiver
                // whose result arrives on the main thread. A canceled broadcast gives isCompleted
                // false, which ends the payment as cancelled before any lookup; isCanceled is not
                // consulted on this path.
                awaitIntentCompletion { isCompleted, isCanceled ->
                    if (!isCompleted) {
                        Log.e(TAG, "SoftPos payment was cancelled")
                        completion(
                            null,
                            null,
                            null,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_payment_cancelled))
                        )
                        return@awaitIntentCompletion
                    }

                    // TODO: Use here special EntityId returned from SoftPosService
                    getTransactionIdAndInitialStatus(transactionRequestId) { initialStatus, transactionId, error ->
                        if (error != null) {
                            // TODO: Show error
                            Log.e(TAG, "Transaction '$transactionId' had error '$error'")
                            // A lookup error is passed through unchanged together with the status
                            // and id the lookup returned, which on every error path of
                            // getTransactionIdAndInitialStatus are both null.
                            completion(transactionId, initialStatus, null, error)
                            return@getTransactionIdAndInitialStatus
                        }

                        // The id lookup treats transactionId as optional and returns null when the
                        // key is absent, so a missing id is only detected here, after the lookup
                        // itself reported success.
                        if (transactionId == null) {
                            Log.e(TAG, "TransactionId was null")
                            completion(
                                transactionId,
                                initialStatus,
                                null,
                                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_transaction_id_null))
                            )
                            return@getTransactionIdAndInitialStatus
                        }

                        // The first lookup must report exactly Started; for example, a status of
                        // Completed at this point is reported with the wrong-initial-status error
                        // naming Started, and no final status lookup is made.
                        if (initialStatus != EXPECTED_INITIAL_STATUS) {
                            // TODO: Show error
                            // TODO: Terminal should be still open, handle error somehow
                            Log.e(TAG, "Transaction '$transactionId' had status '$initialStatus'")
                            completion(
                                transactionId,
                                initialStatus,
                                null,
                                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_wrong_initial_status, EXPECTED_INITIAL_STATUS))
                            )
                            return@getTransactionIdAndInitialStatus
                        }

                        // The final lookup runs once, immediately after the first one succeeds;
                        // there is no retry or polling, so whatever status the server reports at
                        // that moment decides the outcome.
                        getTransactionStatus(transactionId) { status, startingDate, error ->
                            if (status == STATUS_COMPLETED) {
                                // TODO: Terminal should return here some Order or something like Transaction,
                                // unique identifier for payment that we can create a receipt from
                                // TODO: Show payment success
                                // TODO: Print the receipt
                                // TODO: Update SoftPosService after transaction, store information
                                // that transaction was successful or cancelled by user (or exception),
                                // how much money was charged, how much money can be refunded,
                                // partial or full maybe also partial refunds, success of the refunds, authentication code,
                                // cardholder name (and metadata useful for refunds),
                                // aid - Application Identifier, rn - Transaction sequential ID
                                completion(transactionId, status, startingDate, error)
                            } else if (status == STATUS_CANCELLED) {
                                // error is null here because getTransactionStatus only returns a
                                // status on its success path, so the caller must tell a
                                // cancellation from a completion by the status string rather than
                                // by the error.
                                completion(transactionId, status, startingDate, error)
                            } else {
                                // TODO: Show modal that status is incorrect
                                Log.e(TAG, "getTransactionStatus returned unexpected status: '$status'")
                                // TODO: Terminal should be still open, handle error somehow
                                completion(
                                    transactionId,
                                    status,
                                    startingDate,
                                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_unexpected_transaction_status))
                                )
                            }
                        }
                    }
                }
                // This runs right after the broadcast wait is registered, not after the payment
                // finishes; the nested steps only use transactionRequestId, already copied out of
                // the body, so closing it here does not affect them.
                response.body?.close()
            }
        })
    }

    /**
     * Looks up, by the server's transaction request id, the current status and the transaction id.
     * On every failure both values are null with an error; on success the status is non-empty
     * while transactionId may still be null.
     */
    fun getTransactionIdAndInitialStatus(
        transactionRequestId: String,
        completion: (status: String?,
                     transactionId: String?,
                     error: SoftPosError?
        ) -> Unit
    ) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        // The request id is only used in the endpoint path; the GET carries the same fixed
        // Authorization header as every other call.
        val transactionUrlPath = SoftPosApiEndpoints.getTransactionId(transactionRequestId)
        val requestUrl = baseUrl + transactionUrlPath

        val url = requestUrl.toHttpUrlOrNull()
        if (url == null) {
            // TODO: Show internal server error
            completion(
                null,
                null,
                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
            )
            return
        }

        // TODO: Add request headers
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", TESTING_PARTNER_ID)
            .build()

        client.newCall(request).enqueue(object: Callback {
            /** Called when the request could not be executed due to cancellation, a connectivity problem or timeout. */
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Getting transaction id failed with exception: ${e.message}")
                Log.e(TAG, e.printStackTrace().toString())
                // TODO: Show internal server error
                completion(
                    null,
                    null,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                )
            }

            /** Called when the HTTP response was successfully returned by the remote server. */
            override fun onResponse(call: Call, response: Response) {
                // Unlike the payment POST, no status code gets special handling here; every
                // non-200 code, 403 included, becomes the generic server-response error with the
                // code passed as an integer format argument.
                if (response.code != 200) {
                    Log.e(TAG, "Server responded with '${response.code}'")
                    // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                    Log.e(TAG, "As a response to request = ${call.request()}")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_server_response, response.code))
                    )
                    return
                }

                val responseBody = response.body?.bytes()?.toString(Charsets.UTF_8)
                Log.d(TAG, "Server responded with response body = $responseBody")
                val jsonResponse: JSONObject
                try {
                    jsonResponse = JSONObject(responseBody)
                } catch (exception: JSONException) {
                    Log.e(TAG, "Can't parse the response: $exception")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                // status is required: a missing key, a JSON null or an empty string all end in an
                // invalid-response error, using the same "null" string check as the payment
                // response.
                if (!jsonResponse.has(KEY_STATUS)) {
                    Log.e(TAG, "Key '$KEY_STATUS' is missing in the response")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                val status = jsonResponse.getString(KEY_STATUS)
                if (status == "null" || status == "") {
                    Log.e(TAG, "Returned $KEY_STATUS is null")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                // transactionId is optional here; when the key is absent the success callback
                // still fires with null, and processPayment rejects that afterwards.
                val transactionId =
                    if (jsonResponse.has(KEY_TRANSACTION_ID)) jsonResponse.getString(KEY_TRANSACTION_ID)
                    else null


                // Success is signalled by a null error; the status is not compared with any known
                // value here, which is left to processPayment.
                completion(
                    status,
                    transactionId,
                    null
                )
            }
        })
    }

    /**
     * Fetches the current status of a transaction and the time it started. Both must be present
     * and non-empty, otherwise completion gets two nulls and an invalid-response error; the status
     * string itself is returned as given, and processPayment decides which values count as final.
     */
    fun getTransactionStatus(
        transactionId: String,
        completion: (status: String?,
                     startingDate: String?,
                     error: SoftPosError?
        ) -> Unit
    ) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        val statusUrlPath = SoftPosApiEndpoints.getTransactionStatus(transactionId)
        val requestUrl = baseUrl + statusUrlPath

        val url = requestUrl.toHttpUrlOrNull()
        if (url == null) {
            // TODO: Show internal server error
            completion(
                null,
                null,
                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
            )
            return
        }

        // TODO: Add request headers
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", TESTING_PARTNER_ID)
            .build()

        client.newCall(request).enqueue(object: Callback {
            /** Called when the request could not be executed due to cancellation, a connectivity problem or timeout. */
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Getting transaction status failed with exception: ${e.message}")
                Log.e(TAG, e.printStackTrace().toString())
                // TODO: Show internal server error
                completion(
                    null,
                    null,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                )
            }

            /** Called when the HTTP response was successfully returned by the remote server. */
            override fun onResponse(call: Call, response: Response) {
                // Every non-200 code, 403 included, is reported with the generic server-response
                // error, as in the id lookup.
                if (response.code != 200) {
                    Log.e(TAG, "Server responded with '${response.code}'")
                    // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                    Log.e(TAG, "As a response to request = ${call.request()}")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_server_response, response.code))
                    )
                    return
                }

                val responseBody = response.body?.bytes()?.toString(Charsets.UTF_8)
                Log.d(TAG, "Server responded with response body = $responseBody")
                val jsonResponse: JSONObject
                try {
                    jsonResponse = JSONObject(responseBody)
                } catch (exception: JSONException) {
                    Log.e(TAG, "Can't parse the response: $exception")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                if (!jsonResponse.has(KEY_STATUS)) {
                    Log.e(TAG, "Key '$KEY_STATUS' is missing in the response")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                val status = jsonResponse.getString(KEY_STATUS)
                if (status == "null" || status == "") {
                    Log.e(TAG, "Returned $KEY_STATUS is null")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                // Unlike the status key, startedOn is not checked with has(). A missing key reads
                // as an empty string and takes the error branch below.
                val startingDate = jsonResponse.optString(KEY_STARTED_ON)
                if (startingDate == "null" || startingDate == "") {
                    Log.e(TAG, "Returned $KEY_STARTED_ON date is null")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }

                // startingDate is handed back as the raw string from the response; it is neither
                // parsed nor checked for format.
                completion(status, startingDate, null)
            }
        })
    }

    /**
     * Registers the terminal app with the merchant in four stages: check the app is installed,
     * POST for registration codes, broadcast the returned payload and wait for the answer, then
     * read the installation id from the registration status and save it as the terminal id in the
     * config. completion gets true with a null error only when the id was saved, or when
     * registration was cancelled while a terminal id was already configured; every other path
     * gives false and an error.
     */
    fun registerSoftPosApplication(
        completion: (didTerminalRegister: Boolean,
                     error: SoftPosError?) -> Unit
    ) {
        // verifyIfTerminalInstalled calls back synchronously, so the rest of this method runs
        // inside that lambda on the caller's thread, and returning from the lambda ends the whole
        // registration.
        verifyIfTerminalInstalled { isInstalled ->
            if (!isInstalled) {
                Log.e(TAG, "SoftPos terminal not installed")
                // TODO: Show soft pos not installed
                completion(
                    false,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_not_installed))
                )
                return@verifyIfTerminalInstalled
            }

            val looper = Looper.myLooper() ?: Looper.getMainLooper()

            val registrationRequest = JSONObject()
            // The body carries only the merchant id; the response must provide the registration
            // code id, its lifetime and the payload for the terminal app.
            registrationRequest.put(KEY_MERCHANT_ID, TESTING_MERCHANT_ID)

            val requestUrl = baseUrl + SoftPosApiEndpoints.generateRegistrationCodes()

            // An unparsable URL here is reported with the request-failed message, while the
            // payment path uses the invalid-response message for the same case.
            val url = requestUrl.toHttpUrlOrNull()
            if (url == null) {
                // TODO: Show internal server error
                completion(
                    false,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                )
                return@verifyIfTerminalInstalled
            }

            // TODO: Add request headers
            val request = Request.Builder()
                .url(url)
                .post(RequestBody.create("application/json; charset=utf-8".toMediaType(), registrationRequest.toString()))
                .addHeader("Authorization", TESTING_PARTNER_ID)
                .build()

            client.newCall(request).enqueue(object: Callback {
                /** Called when the request could not be executed due to cancellation, a connectivity problem or timeout. */
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Registering terminal failed with exception: ${e.message}")
                    Log.e(TAG, e.printStackTrace().toString())
                    // TODO: Show internal server error
                    completion(
                        false,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                    )
                }

                /** Called when the HTTP response was successfully returned by the remote server. */
                override fun onResponse(call: Call, response: Response) {
                    // As in processPayment, 403 is tested before the general non-200 check so the
                    // merchant-forbidden message is not replaced by the generic one.
                    if (response.code == 403) {
                        Log.e(TAG, "Server responded with '${response.code}'")
                        // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                        Log.e(TAG, "As a response to request = ${call.request()}")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_terminal_registration_forbidden_to_merchant))
                        )
                        return
                    }

                    if (response.code != 200) {
                        Log.e(TAG, "Server responded with '${response.code}'")
                        // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                        Log.e(TAG, "As a response to request = ${call.request()}")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_server_response, response.code))
                        )
                        return
                    }

                    val responseBody = response.body?.bytes()?.toString(Charsets.UTF_8)
                    Log.d(TAG, "Server responded with response body = $responseBody")
                    val jsonResponse: JSONObject
                    try {
                        jsonResponse = JSONObject(responseBody)
                        // The parsed response, payload included, is logged in full at debug level.
                        Log.d(TAG, "'/registration-codes/inter-app' responded with:\n ${jsonResponse.toString(4)}")
                    } catch (exception: JSONException) {
                        Log.e(TAG, "Can't parse the response: $exception")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }
                    // Three fields are checked in turn and the first one that fails stops
                    // registration: registrationCodeId, then lifetimeInSeconds, then payload.
                    // registrationCodeId and payload must also be non-empty and not JSON null,
                    // while lifetimeInSeconds only has to be present and read with getInt.
                    if (!jsonResponse.has(KEY_REGISTRATION_CODE_ID)) {
                        Log.e(TAG, "Key '$KEY_REGISTRATION_CODE_ID' is missing in the response")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }
                    val registrationId = jsonResponse.getString(KEY_REGISTRATION_CODE_ID)
                    if (registrationId == "null" || registrationId == "") {
                        Log.e(TAG, "Returned $KEY_REGISTRATION_CODE_ID is null")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }
                    if (!jsonResponse.has(KEY_LIFETIME_OF_CODE)) {
                        Log.e(TAG, "Key '$KEY_LIFETIME_OF_CODE' is missing in the response")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }
                    // TODO: Should we wait for this or not? Is it informative?
                    val lifeTimeOfTheCode = jsonResponse.getInt(KEY_LIFETIME_OF_CODE)
                    if (!jsonResponse.has(KEY_PAYLOAD)) {
                        Log.e(TAG, "Key '$KEY_PAYLOAD' is missing in the response")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }
                    // The payload text is forwarded verbatim to the terminal side in the broadcast
                    // below, as the EXTRA_REGISTRATION_PAYLOAD string extra.
                    val payload = jsonResponse.getString(KEY_PAYLOAD)
                    if (payload == "null" || payload == "") {
                        Log.e(TAG, "Returned $KEY_PAYLOAD is null")
                        completion(
                            false,
                            SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                        )
                        return
                    }

                    // Opening SoftPos app
                    requestOpeningSoftPosApp("com.torratix.ecrmodel.ACTION_REGISTER_TERMINAL", "com.torratix.ecrmodel.EXTRA_REGISTRATION_PAYLOAD", payload)
                    // TODO: Notify user if terminal succeeded or not? Maybe not
                    awaitIntentCompletion { isCompleted, isCanceled ->
                        if (isCanceled && model.configService.config.softpos.getTerminalId() != null) {
                            // Cancelled, but the already configured terminal can still be used
                            completion(true, null)
                            return@awaitIntentCompletion
                        }

                        // The canceled-with-existing-id check runs first, so a cancel only counts
                        // as failure when no terminal id is configured yet; for example,
                        // cancelling while terminal T1 is already stored reports success and keeps
                        // T1. A completed broadcast skips both checks.
                        if (!isCompleted) {
                            // TODO: Show error
                            Log.e(TAG, "SoftPos registration was unsuccessful")
                            completion(
                                false,
                                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_registration_unsuccessful))
                            )
                            return@awaitIntentCompletion
                        }

                        // registrationId from the code response identifies which registration to
                        // query; the status is fetched once with no polling, and its status value
                        // is ignored here, only the terminal id and error matter.
                        getRegistrationStatusAndTerminalId(registrationId) { terminalId, status, error ->
                            if (error != null) {
                                // TODO: Show/handle error
                                Log.e(TAG, "getRegistrationStatusAndTerminalId returned error: $error")
                                completion(false, error)
                                return@getRegistrationStatusAndTerminalId
                            }
                            // isNullOrBlank also rejects ids made only of whitespace, such as " ",
                            // which would otherwise be stored as the terminal id.
                            if (terminalId.isNullOrBlank()) {
                                // TODO: Show/handle error
                                Log.e(TAG, "terminalId is null or blank")
                                completion(false, SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response)))
                                return@getRegistrationStatusAndTerminalId
                            }
                            // TODO: Show procesing info
                            model.configService.config.softpos.setTerminalId(terminalId) { ex ->
                                if (ex != null) {
                                    // TODO: Show/handle error
                                    // TODO: Use EntityId?
                                    // TODO: Don't restore the config, but send it again to server?
                                    Log.e(TAG, "setTerminalId returned error: $ex")
                                    // The config service's exception message becomes the error
                                    // text, and completion reports false even though an
                                    // installation id was already obtained.
                                    completion(false, SoftPosError(ex.message))
                                    return@setTerminalId
                                }
                                // Success is reported only from inside setTerminalId's callback,
                                // so callers see true only after the config service has accepted
                                // the new terminal id.
                                completion(true, null)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads the registration's status and, when present, its installation id, which the caller
     * uses as the terminal id. Completion order is terminalId, status, error; status must be
     * non-empty, while the installation id may be missing.
     */
    fun getRegistrationStatusAndTerminalId(
        registrationCodeId: String,
        completion: (terminalId: String?,
                     status: String?,
                     error: SoftPosError?
        ) -> Unit
    ) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()

        // The registration code id is placed in the endpoint path; a URL that fails to parse is
        // reported as a request failure without any network call.
        val url = "$baseUrl${SoftPosApiEndpoints.getTerminalId(registrationCodeId)}".toHttpUrlOrNull()
        if (url == null) {
            // TODO: Show internal server error
            completion(
                null,
                null,
                SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
            )
            return
        }

        // TODO: Add request headers
        val request = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", TESTING_PARTNER_ID)
            .build()

        client.newCall(request).enqueue(object: Callback {
            /** Called when the request could not be executed due to cancellation, a connectivity problem or timeout. */
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Getting terminal id failed with exception: ${e.message}")
                Log.e(TAG, e.printStackTrace().toString())
                // TODO: Show internal server error
                completion(
                    null,
                    null,
                    SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_request_failed))
                )
            }

            /** Called when the HTTP response was successfully returned by the remote server. */
            override fun onResponse(call: Call, response: Response) {
                // Every non-200 code, 403 included, becomes the generic server-response error.
                if (response.code != 200) {
                    Log.e(TAG, "Server responded with '${response.code}'")
                    // TODO: Move these Logs to '/' interceptor or something, naturally as OkHttp suggests
                    Log.e(TAG, "As a response to request = ${call.request()}")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_server_response, response.code))
                    )
                    return
                }

                val responseBody = response.body?.bytes()?.toString(Charsets.UTF_8)
                Log.d(TAG, "Server responded with response body = $responseBody")
                val jsonResponse: JSONObject
                try {
                    jsonResponse = JSONObject(responseBody)
                    Log.d(TAG, "'/registration-codes/registrationId/status' responded with:\n ${jsonResponse.toString(4)}")
                } catch (exception: JSONException) {
                    Log.e(TAG, "Can't parse the response: $exception")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                if (!jsonResponse.has(KEY_STATUS)) {
                    Log.e(TAG, "Key '$KEY_STATUS' is missing in the response")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                val status = jsonResponse.getString(KEY_STATUS)
                if (status == "null" || status == "") {
                    Log.e(TAG, "Returned $KEY_STATUS is null")
                    completion(
                        null,
                        null,
                        SoftPosError(model.applicationContext.getString(R.string.error_soft_pos_invalid_server_response))
                    )
                    return
                }
                // The extra isNull check makes a JSON null installationId come back as a Kotlin
                // null rather than the string "null" that getString would give, so
                // registerSoftPosApplication's blank check catches it.
                val terminalId =
                    if (jsonResponse.has(KEY_INSTALLATION_ID) && !jsonResponse.isNull(KEY_INSTALLATION_ID)) jsonResponse.getString(KEY_INSTALLATION_ID)
                    else null


                // Any non-empty status is returned without error; this method does not judge
                // whether the registration has finished.
                completion(
                    terminalId,
                    status,
                    null
                )
            }
        })
    }

    /**
     * Sends the action as a local broadcast tagged with CATEGORY_SOFT_POS, so only receivers
     * registered through LocalBroadcastManager in this process can see it; the method itself
     * starts no activity.
     */
    fun requestOpeningSoftPosApp(
        action: String,
        extraDataType: String? = null,
        extraDataValue: String? = null
    ) {
        val intent = Intent(action)
        intent.addCategory("com.torratix.ecrmodel.CATEGORY_SOFT_POS")
        // The extra is attached only when a key is given; a null value with a non-null key is
        // still put as a null String extra.
        if (extraDataType != null) {
            intent.putExtra(extraDataType, extraDataValue)
        }
        // LocalBroadcastManager.getInstance resolves to the application context internally, so the
        // base context here reaches the same instance awaitIntentCompletion registers on; delivery
        // is asynchronous on the main thread, so this returns before any receiver runs.
        LocalBroadcastManager.getInstance(model.baseContext).sendBroadcast(intent)
    }

    /**
     * Waits for the next in-process broadcast with either the completed or the canceled action,
     * then reports which one arrived. There is no timeout, so if neither broadcast is ever sent
     * the completion never runs and the receiver stays registered.
     */
    private fun awaitIntentCompletion(completion: (isCompleted: Boolean, isCanceled: Boolean) -> Unit) {
        val broadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering first makes the receiver one-shot: a later completed or canceled
                // broadcast will not call this completion a second time.
                broadcastManager.unregisterReceiver(this)

                // The filter admits only these two actions, so exactly one of the flags is true; a
                // completed broadcast gives (true, false) and a canceled one (false, true).
                val isComplete = intent.action == "com.torratix.ecrmodel.ACTION_COMPLETED"
                val isCancel = intent.action == "com.torratix.ecrmodel.ACTION_CANCELED"
                completion(isComplete, isCancel)
            }
        }

        // An intent with no categories also passes an IntentFilter's category test, so a matching
        // action sent without CATEGORY_SOFT_POS still triggers the receiver.
        val intentFilter = IntentFilter()
        intentFilter.addCategory("com.torratix.ecrmodel.CATEGORY_SOFT_POS")
        intentFilter.addAction("com.torratix.ecrmodel.ACTION_COMPLETED")
        intentFilter.addAction("com.torratix.ecrmodel.ACTION_CANCELED")

        broadcastManager.registerReceiver(receiver, intentFilter)
    }

    /**
     * Builds the metadata for a finished payment and hands it to the receipt provider for the
     * given receipt id. It makes no network call and has no completion.
     */
    fun saveMetaData(
        receiptId: EntityId,
        transactionId: String,
        startedOn: String?,
        integerTransactionAmount: Int,
        currencyISOCode: String,
        terminalId: String,
        currencyCode: String?,
    ) {
        // Five entries are always present and two are optional; for example, a call with startedOn
        // and currencyCode both null stores only transactionId, amountFractional, currencyISO,
        // terminalId and timeZoneId.
        val metaData = mutableMapOf<String, Any>()

        metaData[KEY_TRANSACTION_ID] = transactionId
        // The integer amount is stored as given under amountFractional, so 1250 stays 1250 with no
        // conversion to a decimal.
        metaData[KEY_AMOUNT_FRACTIONAL] = integerTransactionAmount
        metaData[KEY_CURRENCY_ISO] = currencyISOCode
        if (currencyCode != null) {
            metaData[KEY_CURRENCY_CODE] = currencyCode
        }
        metaData[KEY_TERMINAL_ID] = terminalId
        // The time zone is the device default at the moment of saving, not one taken from the
        // server, so it records which zone the device was in when the metadata was written,
        // alongside the server's startedOn string.
        metaData[KEY_TIMEZONE_ID] = TimeZone.getDefault().id
        if (startedOn != null) {
            metaData[KEY_STARTED_ON] = startedOn
        }

        // TODO: createdAt + closedAt ?

        model.receiptProvider.setSoftPosMeta(receiptId, metaData)
    }
}
