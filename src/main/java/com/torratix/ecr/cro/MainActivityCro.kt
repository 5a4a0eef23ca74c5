/*
 * Extends the shared main activity with startup data fixes and seeding (a zero-rate VAT entry, a
 * card payment method, invoice type codes, version info), printer service setup and teardown, and
 * switching the ledger's inbound sync between WebSocket and HTTPS when a config broadcast arrives.
 * Two local broadcast receivers are registered in onResume and unregistered in onPause, so restore
 * and config events are handled only while the activity is resumed. Payment results arrive as JSON
 * intent extras in onNewIntent and are pushed into a PaymentResponseViewModel. The send overrides
 * read raw MongoDB documents, wrap them in a JSON envelope and post them through FreshApApiManager
 * with callbacks that only log failures and close responses.
 */
package com.torratix.ecr.cro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.PaymentResponseViewModel
import com.torratix.ecr.cro.utils.LastTransactionInfoEnvelope
import com.torratix.ecr.cro.wizardOnBoarding.FixManager
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.config.sections.InvoiceTypeCodesLoader
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.sync.InboundHttpSyncService
import com.torratix.ecrmodel.sync.InboundWSSyncService
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.gson.Gson
import com.imin.printer.PrinterHelper
import com.mongodb.client.MongoCursor
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.bson.Document
import org.bson.types.Binary
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.DataUsageMetricsReset
import java.io.IOException

class MainActivityCro : MainActivity() {

    /**
     * Assigned in onCreate through ViewModelProvider(this), so it is scoped to this activity and
     * kept across configuration changes; handleIncomingIntent relies on it already being set.
     */
    private lateinit var paymentResponseViewModel: PaymentResponseViewModel

    /**
     * Acts only when both the action matches and the status extra is true; a missing extra
     * defaults to false, so such a broadcast is ignored. A null backupCustomManager also makes the
     * broadcast a no-op.
     */
    private val restoreReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.torratix.ecrmodel.ACTION_RESTORE" &&
                intent.getBooleanExtra("com.torratix.ecrmodel.EXTRA_RESTORE_STATUS", false)) {

                backupCustomManager?.bulkRestoreBackup()

            }
        }
    }

    /**
     * Does not inspect the intent: any broadcast that passes the filter in registerConfigReceiver
     * re-runs the sync decision.
     */
    private val configReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            configureSyncConnection()
        }
    }

    /**
     * Compares the stored forceHttps flag with the type of the current inbound sync service and
     * restarts only on a mismatch. Example: flag null with WS inbound stores true and switches to
     * HTTPS; true with WS switches to HTTPS; false with HTTP switches to WS. Any other pair, such
     * as true with HTTP or null with HTTP, leaves sync untouched.
     */
    private fun configureSyncConnection() {
        val forceHttps = ecrModel.configService.config.device.forceHttps()
        Log.d("MainActivity", "forceHttps is currently $forceHttps")
        // A null flag is treated as "use HTTPS" and persisted, but only while WS is active; with
        // HTTP inbound it stays null.
        if (forceHttps == null && ecrModel.ledgerSyncService.inboundSyncService is InboundWSSyncService) {
            ecrModel.configService.config.device.setForceHttps(true)
            Log.d("MainActivity", "forceHttps was null, set it to true")
            restartServiceWithHttps()
        } else if (forceHttps == true && ecrModel.ledgerSyncService.inboundSyncService is InboundWSSyncService) {
            Log.d("MainActivity", "forceHttps is true, inbound is WS, restart with https")
            restartServiceWithHttps()
        } else if (forceHttps == false && ecrModel.ledgerSyncService.inboundSyncService is InboundHttpSyncService) {
            Log.d("MainActivity", "forceHttps is false, inbound is https, restart with ws")
            restartServiceWithWs()
        }
    }

    /**
     * Order matters: the service is stopped first so no sync runs during the switch, the socket is
     * closed, then the connection type and sync mode are set before the service is rebuilt and
     * started. Any exception ends the sequence at that step and is only logged.
     */
    private fun restartServiceWithHttps() {
        try {
            ecrModel.stopService(false)

            // webSocket is touched only when the messenger reports it has been set up; 1000 is the
            // WebSocket normal-closure code.
            if (ecrModel.messengerService.isWSInitialized()) {
                ecrModel.messengerService.webSocket.close(1000, "switch to https")
            }

            ecrModel.configService.config.device.connectionType = "HTTPS"
            ecrModel.forceHttpSync()
            ecrModel.initializeService()

            ecrModel.startService(false)
        } catch (e: Exception) {
            Log.d("MainActivity", e.message.toString())
        }
    }

    /**
     * The WS connect and request-service start are posted to ecrModel.handler, so they run
     * asynchronously on that handler and are not guaranteed to finish before the config switch and
     * restart below, which run on the calling thread.
     */
    private fun restartServiceWithWs() {

        try {
            ecrModel.stopService(false)

            ecrModel.handler.post {
                ecrModel.messengerService.connectWS()

                ecrModel.messengerService.requestsService.apply {
                    initialize()
                    start()
                }
            }
            ecrModel.configService.config.device.connectionType = "WS"
            ecrModel.forceWsSync()
            ecrModel.initializeService()

            ecrModel.startService(false)
        } catch (e: Exception) {
           Log.d("MainActivity", e.message.toString())
        }
    }

    /**
     * super.onCreate runs first so the inherited state is in place before the view model and
     * seeding steps. The seeding calls each check for existing data, so a repeated onCreate, for
     * example after rotation, adds no duplicates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentResponseViewModel = ViewModelProvider(this)[PaymentResponseViewModel::class.java]
        fixData()
        // Bound to this activity and released again in onDestroy.
        PrinterHelper.getInstance().initPrinterService(this);
        addNewPayment()
        addZeroVat()
        // Runs on every creation; fetching and storing are handled inside the loader.
        InvoiceTypeCodesLoader(ecrModel).fetchAndStore()
        saveVersionInfoIfMissing()
    }


    /**
     * Two independent checks, each posted to ecrModel.handler so the lookup and save run off this
     * call. The code is rewritten when the stored versionCode is null or the stored appVersion is
     * an empty string; a null appVersion does not trigger it because the ?.isEmpty() == true test
     * is false for null. Example: versionCode 42 with appVersion "" rewrites the code; 42 with
     * appVersion null skips it, and the name branch below runs instead.
     */
    private fun saveVersionInfoIfMissing() {
        try {
            val chosenVersionCode = ecrModel.configService.config.device.versionCode
            if (chosenVersionCode == null || ecrModel.configService.config.device.appVersion?.isEmpty() == true) {
                Log.d("MainActivity", "version code null")
                ecrModel.handler.post {
                    try {
                        // Try ECRModel first, fallback to PackageManager
                         val versionCode = if (ecrModel.versionCode > 0) {
                            ecrModel.versionCode
                        } else {
                            try {
                                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                                packageInfo.versionCode
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Failed to get versionCode: ${e.message}")
                                FirebaseCrashlytics.getInstance().log("Failed to get versionCode from PackageManager")
                                FirebaseCrashlytics.getInstance().recordException(e)
                                FirebaseCrashlytics.getInstance().sendUnsentReports()
                                // Leaves only the posted lambda, so nothing is saved when the
                                // lookup fails.
                                return@post
                            }
                        }
                        Log.d("MainActivity", "version code to save $versionCode")
                        // A zero or negative code is never stored, so the check fires again on the
                        // next launch.
                        if (versionCode > 0) {
                            ecrModel.configService.config.device.setValues(mapOf("versionCode" to versionCode)) { }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error in versionCode save operation: ${e.message}")
                        FirebaseCrashlytics.getInstance().log("Error in versionCode save operation")
                        FirebaseCrashlytics.getInstance().recordException(e)
                        FirebaseCrashlytics.getInstance().sendUnsentReports()
                    }
                }
            }

            val chosenVersionName = ecrModel.configService.config.device.appVersion
            // Runs whether or not the code branch above ran, and triggers on a null or empty
            // stored name.
            if (chosenVersionName == null || chosenVersionName.isEmpty()) {
                Log.d("MainActivity", "version name null")
                ecrModel.handler.post {
                    try {
                        // Try ECRModel first, fallback to PackageManager
                        val versionName = if (ecrModel.versionName.isNotEmpty()) {
                            ecrModel.versionName
                        } else {
                            try {
                                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                                packageInfo.versionName ?: "unknown"
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Failed to get versionName: ${e.message}")
                                FirebaseCrashlytics.getInstance().log("Failed to get versionName from PackageManager")
                                FirebaseCrashlytics.getInstance().recordException(e)
                                FirebaseCrashlytics.getInstance().sendUnsentReports()
                                "unknown"
                            }
                        }
                        Log.d("MainActivity", "version name to save $versionName")
                        if (versionName.isNotEmpty()) {
                            ecrModel.configService.config.device.setValues(mapOf("appVersion" to versionName)) { }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error in versionName save operation: ${e.message}")
                        FirebaseCrashlytics.getInstance().log("Error in versionName save operation")
                        FirebaseCrashlytics.getInstance().recordException(e)
                        FirebaseCrashlytics.getInstance().sendUnsentReports()
                    }

                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error checking/saving version info: ${e.message}")
            FirebaseCrashlytics.getInstance().log("Error checking/saving version info")
            FirebaseCrashlytics.getInstance().recordException(e)
            FirebaseCrashlytics.getInstance().sendUnsentReports()
        }
    }


    /**
     * Runs in lifecycleScope, so it is cancelled if the activity is destroyed first. The fixed id
     * makes it insert at most once: a later launch finds the entry in getAllVats and returns. The
     * literal arguments are passed positionally and take their meaning from updateVatCro's
     * parameter order.
     */
    private fun addZeroVat() {
        lifecycleScope.launch {
            val vats = ecrModel.configService.config.vats.getAllVats()
            val vatId = "CROVATZEROPERCENT"
            if (vats.any { it.id == vatId })
                return@launch

            ecrModel.configService.config.vats.updateVatCro(
                vatId,
                true,
                "0%",
                VAT.VatType.NET_BASED_PERCENTAGE,
                "0.00",
                0,
                -1L,
                "CRO",
                "CROVAT2022",
                "100",
                "REGULAR_TAX"
            )
        }
    }

    /**
     * Called when an intent is delivered to the already running instance; the launch intent is not
     * passed through handleIncomingIntent here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * The payment extra is parsed with Gson into PaymentResponseData. Type 1 sets both the payment
     * and split-payment responses with the same model, type 2 sets the void response, and any
     * other type is ignored.
     */
    private fun handleIncomingIntent(intent: Intent) {
        intent.getStringExtra("softpos_ecr")?.let { json ->
            val model = Gson().fromJson(json, PaymentResponseData::class.java)
            when (model.transactionType) {
                PAYMENT_TYPE_RESPONSE -> {
                    paymentResponseViewModel.setPaymentResponse(model)
                    paymentResponseViewModel.setSplitPaymentResponse(model)
                }
                PAYMENT_VOID_TYPE_RESPONSE -> paymentResponseViewModel.setVoidPaymentResponse(model)
            }
        }


        intent.getStringExtra(POCKET_POS_STATUS)

        // Wrapped in runCatching, so malformed JSON is dropped silently and the view model keeps
        // its previous last-transaction info.
        intent.getStringExtra(POCKET_POS_LAST_TRANSACTION_INFO)?.let { json ->
            runCatching { Gson().fromJson(json, LastTransactionInfoEnvelope::class.java) }
                .onSuccess { env -> paymentResponseViewModel.setLastTxInfo(env.transactionInfo) }
        }

    }

    /**
     * The printer service bound in onCreate is released after the base teardown; a failure is only
     * logged so destruction continues.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            PrinterHelper.getInstance().deInitPrinterService(this)
        } catch (e: Exception) {
            Log.e("MainActivity", "onDestroy deInit iMin printer: ", e)
        }
    }

    /**
     * Each repair is gated by a config flag. The non-VAT-payer journal fix runs only when its flag
     * is exactly true; the exempt tax key update and the receipt-year backfill run unless their
     * flag is exactly true, so null counts as not done yet. Removing old fiscalization errors runs
     * on every creation. Each call builds its own FixManager with this activity's lifecycleScope.
     */
    private fun fixData() {
        val fixNonVatPayerJournals =
            ecrModel.configService.config.receipts.fixNonVatPayerReceiptJournals()
        if (fixNonVatPayerJournals == true) {
            FixManager(ecrModel, lifecycleScope).fixNonVatPayerJournals()
        }

        val taxExemptVatNet = ecrModel.configService.config.device.isExemptTaxKeyUpdated
        if (taxExemptVatNet != true) {
            FixManager(ecrModel, lifecycleScope).updateExemptTaxKey()
        }

        val receiptYearAdded: Boolean? = ecrModel.configService.config.receipts.receiptYearAdded
        if (receiptYearAdded != true) {
            FixManager(ecrModel, lifecycleScope).addYearToAllReceipts()
        }
        FixManager(ecrModel, lifecycleScope).removeOldFiscalizationErrors()
    }

    /**
     * Returns an empty string when the key is absent; that value is passed on unchanged as the
     * license id.
     */
    private fun getLicenseIdFromSharedPrefs(): String {
        val sharedPreferences =
            getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        return sharedPreferences?.getString("LICENSE_ID", "") ?: ""
    }

    /**
     * Looks up at most one document whose _id equals binaryEntityId as given and posts
     * {"collection", "data", optional "identityId"}. Each failure stage (no match, empty document,
     * JSON conversion error, blank or invalid JSON) logs and returns without sending. The post is
     * asynchronous: this method returns before any response, and the cursor is closed in finally
     * on every path, including the early returns.
     */
    override fun sendDocument(collectionName: String, binaryEntityId: Any) {
        var cursor: MongoCursor<Document>? = null
        try {
            val collection = MongoDBManager.getDB().getCollection(collectionName)
            val query = Document("_id", binaryEntityId)
            cursor = collection.find(query).limit(1).iterator()
            if (!cursor.hasNext()) {
                Log.d("MainActivity", "No document found for collection: $collectionName, id: $binaryEntityId")
                return
            }
            val document = cursor.next()
            if (document.isEmpty()) {
                Log.e("MainActivity", "sendDocument: Document is empty for collection: $collectionName")
                return
            }
            // A return inside this expression leaves sendDocument itself; the finally block still
            // closes the cursor.
            val documentJson: String? = try {
                document.toJson()
            } catch (e: Exception) {
                Log.e("MainActivity", "sendDocument: Error converting document to JSON: ${e.message}")
                return
            }
            if (documentJson.isNullOrBlank()) {
                Log.e("MainActivity", "sendDocument: Document JSON is empty for collection: $collectionName")
                return
            }
            val documentJsonObject = try {
                // The BSON JSON text is parsed back into a JSONObject so it is nested as an object
                // under "data" rather than as an escaped string.
                JSONObject(documentJson)
            } catch (e: JSONException) {
                Log.e("MainActivity", "sendDocument: Invalid JSON from document: ${e.message}")
                return
            }

            val jsonToSend = JSONObject().apply {
                put("collection", collectionName)
                put("data", documentJsonObject)
                // ecrPki is read only after isPkiInitialized confirms it, and identityId is left
                // out of the envelope when it is null or empty.
                if (ecrModel.isPkiInitialized()) {
                    val identityId = ecrModel.ecrPki.identityId
                    if (!identityId.isNullOrEmpty()) {
                        put("identityId", identityId)
                    }
                }
            }
            Log.d("MainActivity", "Document as JSON TO SEND: $jsonToSend")

            val licenseId = getLicenseIdFromSharedPrefs()
            // Migration
            if (POS_TO_ECR_URL.isEmpty()) {
                Log.e("MainActivity", "sendDocument: POS_TO_ECR_URL is null or empty")
                return
            }
            val instance = FreshApApiManager.instance
            val jsonString = jsonToSend.toString()

            instance.postHttpJsonDocument(POS_TO_ECR_URL, licenseId, jsonString, sendDocumentCallback())

        } catch (e: Exception) {
            Log.e("MainActivity", "Error querying document: ${e.message}")
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Collects every receipt with the given number and year, plus each receipt's active journals,
     * into {"identityId", "receipts": [...], "journals": [...]}. Journals are flattened into one
     * array, not nested per receipt: two receipts with three and zero active journals give two
     * receipt entries and three journal entries. A null receipt list still sends empty arrays.
     * Errors on one receipt or journal are logged and skipped so the rest of the batch is still
     * sent.
     */
    override fun sendReceiptDocument(
        identityId: String,
        closedReceiptNumber: String,
        year: String
    ) {
        try {
            // Validate identityId
            if (identityId.isEmpty()) {
                Log.e("MainActivity", "sendReceiptDocument: identityId is null or empty")
                return
            }

            // Validate closedReceiptNumber
            if (closedReceiptNumber.isEmpty()) {
                Log.e("MainActivity", "sendReceiptDocument: closedReceiptNumber is null or empty")
                return
            }

            val jsonToSend = JSONObject()
            val receiptList =
                ecrModel.receiptProvider.getReceiptsByReceiptNumber(closedReceiptNumber, year)

            // Use JSONArray for receipts and journals
            val receiptsArray = JSONArray()
            val journalsArray = JSONArray()

            // Process receipts if available
            receiptList?.forEach { receipt ->
                try {
                    // Get and validate receipt JSON
                    val currentReceiptJson = getReceiptJson(receipt._id)
                    // getReceiptJson returns null on every failure, so a missing receipt is
                    // skipped while its journals are still looked up.
                    if (currentReceiptJson != null) {
                        receiptsArray.put(currentReceiptJson)
                    }

                    // Process journals associated with this receipt
                    val journalList =
                        receipt._id?.let { receiptId ->
                            JournalEntryAdapter()
                                .findActiveByReceiptId(receiptId)
                        }
                    // A null receipt id yields a null list here, so no journals are added for that
                    // receipt.
                    journalList?.forEach { journalEntry ->
                        try {
                            val currentJournalJson = journalEntry._id?.let { journalId ->
                                getJournalsJson(journalId)
                            }

                            if (currentJournalJson != null) {
                                journalsArray.put(currentJournalJson)
                            }
                        } catch (e: Exception) {
                            Log.e(
                                "MainActivity",
                                "sendReceiptDocument: Error processing journal ${journalEntry._id}: ${e.message}"
                            )
                            // Continue processing other journals
                        }
                    }
                } catch (e: Exception) {
                    Log.e(
                        "MainActivity",
                        "sendReceiptDocument: Error processing receipt ${receipt._id}: ${e.message}"
                    )
                    // Continue processing other receipts
                }
            }

            if (ecrModel.isPkiInitialized()) {
                // The ECR PKI identity takes precedence when initialized and non-empty; otherwise
                // the caller's identityId is used. It was checked non-empty above, so the envelope
                // always carries an identityId.
                val identityIdEcr = ecrModel.ecrPki.identityId?.toString()
                if (!identityIdEcr.isNullOrEmpty()) {
                    jsonToSend.put("identityId", identityIdEcr)
                } else {
                    // Fallback to provided identityId if ecrModel identity is null/empty
                    jsonToSend.put("identityId", identityId)
                }
            } else {
                // ECR PKI not initialized, use provided identityId
                jsonToSend.put("identityId", identityId)
            }
            jsonToSend.put("receipts", receiptsArray)
            jsonToSend.put("journals", journalsArray)

            // Convert to string and replace escaped slashes
            val jsonString = try {
                // org.json writes forward slashes as "\/"; the replace turns them back into plain
                // "/" in the whole serialized text.
                jsonToSend.toString().replace("\\/", "/")
            } catch (e: Exception) {
                Log.e(
                    "MainActivity",
                    "sendReceiptDocument: Error converting JSON to string: ${e.message}"
                )
                return
            }

            if (jsonString.isNotEmpty()) {
                Log.d("MainActivity", "Document as JSON TO SEND: $jsonString")

                // Get license ID from shared preferences
                val licenseId = getLicenseIdFromSharedPrefs()

                if (POS_TO_ECR_URL.isEmpty()) {
                    Log.e("MainActivity", "sendReceiptDocument: POS_TO_ECR_URL is null or empty")
                    return
                }

                val instance = FreshApApiManager.instance
                instance.postHttpJsonDocument(
                    POS_TO_ECR_URL,
                    licenseId,
                    jsonString,
                    sendReceiptDocumentCallback()
                )
            } else {
                Log.e("MainActivity", "sendReceiptDocument: JSON string is empty")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "sendReceiptDocument: Unexpected error: ${e.message}")
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Queries "receipts" by _id using the raw byte array from EntityId.toByteArray(). Returns null
     * for a null id, empty bytes, no match, an empty document, a conversion failure, invalid JSON
     * or any query error, so callers can treat null as "skip". The cursor is closed in finally on
     * every path.
     */
    private fun getReceiptJson(receiptId: EntityId?): JSONObject? {
        var cursor: MongoCursor<Document>? = null
        try {
            if (receiptId == null) {
                Log.e("MainActivity", "getReceiptJson: receiptId is null")
                return null
            }
            val collection = MongoDBManager.getDB().getCollection("receipts")
            val byteArray = receiptId.toByteArray()
            if (byteArray.isEmpty()) {
                Log.e("MainActivity", "getReceiptJson: receiptId byte array is empty")
                return null
            }
            val query = Document("_id", byteArray)
            cursor = collection.find(query).limit(1).iterator()

            if (cursor.hasNext()) {
                val document = cursor.next()
                if (document.isEmpty()) {
                    Log.e("MainActivity", "getReceiptJson: Document is empty for receiptId")
                    return null
                }
                val documentJson: String? = try {
                    document.toJson()
                } catch (e: Exception) {
                    Log.e(
                        "MainActivity",
                        "getReceiptJson: Error converting document to JSON: ${e.message}"
                    )
                    return null
                }
                if (documentJson.isNullOrBlank()) {
                    Log.e("MainActivity", "getReceiptJson: Document JSON is empty")
                    return null
                }
                return try {
                    JSONObject(documentJson)
                } catch (e: JSONException) {
                    Log.e(
                        "MainActivity",
                        "getReceiptJson: Invalid JSON from document: ${e.message}"
                    )
                    null
                }
            } else {
                Log.d("MainActivity", "getReceiptJson: No document found for receiptId")
                return null
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "getReceiptJson: Error querying document: ${e.message}")
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Same lookup pattern as getReceiptJson, but on the "journals" collection and with the id
     * bytes wrapped in a BSON Binary before querying.
     */
    private fun getJournalsJson(id: EntityId?): JSONObject? {
        var cursor: MongoCursor<Document>? = null
        try {
            if (id == null) {
                Log.e("MainActivity", "getJournalsJson: id is null")
                return null
            }
            val collection = MongoDBManager.getDB().getCollection("journals")
            val byteArray = id.toByteArray()
            if (byteArray.isEmpty()) {
                Log.e("MainActivity", "getJournalsJson: id byte array is empty")
                return null
            }
            val binaryId = Binary(byteArray)
            val query = Document("_id", binaryId)
            cursor = collection.find(query).limit(1).iterator()

            if (cursor.hasNext()) {
                val document = cursor.next()
                if (document.isEmpty()) {
                    Log.e("MainActivity", "getJournalsJson: Document is empty for id")
                    return null
                }
                val documentJson: String? = try {
                    document.toJson()
                } catch (e: Exception) {
                    Log.e(
                        "MainActivity",
                        "getJournalsJson: Error converting document to JSON: ${e.message}"
                    )
                    return null
                }
                if (documentJson.isNullOrBlank()) {
                    Log.e("MainActivity", "getJournalsJson: Document JSON is empty")
                    return null
                }
                return try {
                    JSONObject(documentJson)
                } catch (e: JSONException) {
                    Log.e(
                        "MainActivity",
                        "getJournalsJson: Invalid JSON from document: ${e.message}"
                    )
                    null
                }
            } else {
                Log.d("MainActivity", "getJournalsJson: No document found for id")
                return null
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "getJournalsJson: Error querying document: ${e.message}")
            return null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Delegates directly to sendDataUsageToServer with the same payload.
     */
    override fun sendDataUsage(res: String?) {
        sendDataUsageToServer(res)
    }

    /**
     * Uses the model's application context rather than this activity, so the call does not depend
     * on this activity's context.
     */
    override fun clearDataUsage() {
        DataUsageMetricsReset.truncateAll(ecrModel.applicationContext)
    }

    /**
     * A null payload is replaced by the literal "empty", so a body is always posted. It uses the
     * same endpoint and license id as the document posts, through a separate data-usage API
     * method.
     */
    fun sendDataUsageToServer(res: String?) {
        val licenseId = getLicenseIdFromSharedPrefs()
        FreshApApiManager.instance.postHttpJsonDataUsage(
            POS_TO_ECR_URL,
            licenseId,
            res ?: "empty",
            sendDataUsageToServerCallback()
        )
    }

    /**
     * A new callback per request. onFailure only logs the IO error; onResponse runs for any HTTP
     * status and just closes the response so its connection is released.
     */
    private fun sendDocumentCallback(): Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("MainActivity", "sendDocument: request failed: ${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    }

    /**
     * Same behaviour as sendDocumentCallback, with a log tag naming the receipt flow.
     */
    private fun sendReceiptDocumentCallback(): Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("MainActivity", "sendReceiptDocument: request failed: ${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    }

    /**
     * Same behaviour as the other callbacks, with a log tag naming the data-usage flow.
     */
    private fun sendDataUsageToServerCallback(): Callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("MainActivity", "sendDataUsageToServer: request failed: ${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            response.close()
        }
    }

    /**
     * Training mode selects the separate training theme; applyStyle with force true overrides
     * attributes already set on the theme. The drawer background is redrawn afterwards so it
     * reflects the applied style.
     */
    override fun setCustomTheme() {
        if (ecrModel.settingsProvider.trainingMode) {
            theme?.applyStyle(R.style.ECRThemeCroTraining, true)
        } else {
            theme?.applyStyle(R.style.ECRThemeCro, true)
        }
        redrawDrawerBackground()
    }

    /**
     * The view is looked up on each call and a missing view is ignored. bringToFront keeps the
     * banner above its siblings while training mode is on.
     */
    fun showTrainingMode() {
        if (ecrModel.settingsProvider.trainingMode) {
            findViewById<MaterialTextView>(R.id.textViewTestMode)?.visibility = View.VISIBLE
            findViewById<MaterialTextView>(R.id.textViewTestMode)?.bringToFront()
        } else {
            findViewById<MaterialTextView>(R.id.textViewTestMode)?.visibility = View.GONE
        }
    }

    /**
     * The receivers are registered on every resume and unregistered in onPause, so they are never
     * registered twice. Firebase performance collection then follows the stored flag: null stores
     * true and enables it; true with collection off enables it; false with collection on disables
     * it; a flag that already matches makes no call.
     */
    override fun onResume() {
        super.onResume()
        registerRestoreReceiver()
        registerConfigReceiver()
        ecrModel.updateLanguage()
        if (app.firebaseRequired) {
            val perfEnabled = ecrModel.configService.config.device.firebasePerformanceEnabled()
            val currentEnabled = FirebasePerformance.getInstance().isPerformanceCollectionEnabled
            if (perfEnabled == null) {
                ecrModel.configService.config.device.setFirebasePerformanceEnabled(true)
                enableFirebasePerformance(true)
            } else if (perfEnabled && !currentEnabled) {
                enableFirebasePerformance(true)
            } else if (!perfEnabled && currentEnabled) {
                enableFirebasePerformance(false)
            }
        }
    }

    /**
     * Checks firebaseRequired again because it can be called without the onResume guard. The
     * client_id attribute uses the PKI identity when available; otherwise
     * identityIdFromSharedPrefs if PKI is initialized, otherwise the literal "pkiNotInit".
     */
    private fun enableFirebasePerformance(enabled: Boolean) {
        if (app.firebaseRequired) {
            FirebasePerformance.getInstance().isPerformanceCollectionEnabled = enabled
            val identityId =
                if (!ecrModel.isPkiInitialized() || ecrModel.ecrPki.identityId.isNullOrEmpty()) {
                    if (ecrModel.isPkiInitialized()) ecrModel.ecrPki.identityIdFromSharedPrefs else "pkiNotInit"
                } else {
                    ecrModel.ecrPki.identityId.toString()
                }
            FirebasePerformance.getInstance().putAttribute("client_id", identityId)
        }
    }

    /**
     * Undoes both registrations from onResume; LocalBroadcastManager ignores a receiver that is
     * not currently registered.
     */
    override fun onPause() {
        super.onPause()
        baseContext?.applicationContext?.let { appCtx ->
            LocalBroadcastManager
                .getInstance(appCtx)
                .unregisterReceiver(restoreReceiver)

            LocalBroadcastManager.getInstance(appCtx)
                .unregisterReceiver(configReceiver)

        }
    }

    /**
     * Ignores the message, so this path shows nothing.
     */
    override fun showLogoutMessage(message: String) {}

    /**
     * An intent must carry the restore action; under IntentFilter matching, one with no categories
     * still matches, while one carrying any category other than the listed one does not.
     */
    private fun registerRestoreReceiver() {
        baseContext?.applicationContext?.let { appCtx ->
            val filter = IntentFilter().apply {
                addAction("com.torratix.ecrmodel.ACTION_RESTORE")
                addCategory("com.torratix.ecrmodel.CATEGORY_RESTORE")
            }
            LocalBroadcastManager
                .getInstance(appCtx)
                .registerReceiver(restoreReceiver, filter)
        }
    }

    /**
     * Same matching rule as the restore filter; any intent that matches triggers
     * configureSyncConnection.
     */
    private fun registerConfigReceiver() {
        baseContext?.applicationContext?.let { appCtx ->
            val filter = IntentFilter().apply {
                addCategory("com.torratix.ecrmodel.CONFIG_SYNC_SERVICE")
                addAction("com.torratix.ecrmodel.CONFIG_CHANGED")
            }
            LocalBroadcastManager.getInstance(appCtx)
                .registerReceiver(configReceiver, filter)
        }
    }

    /**
     * PAYMENT_TYPE_RESPONSE and PAYMENT_VOID_TYPE_RESPONSE are compared with transactionType in
     * handleIncomingIntent; the two private keys name intent extras. PAYMENT_METHOD_ID and
     * PAYMENT_METHOD_NAME seed addNewPayment. POS_TO_ECR_URL is the single endpoint for all posts
     * from this activity.
     */
    companion object {
        const val VARIANT_GOOGLE_STORE = "GP"
        const val VARIANT_ECR = "ECR"
        const val VARIANT_T = "T"
        const val PAYMENT_TYPE_RESPONSE = 1
        const val PAYMENT_VOID_TYPE_RESPONSE = 2
        private const val POCKET_POS_STATUS = "app_status"
        private const val POCKET_POS_LAST_TRANSACTION_INFO = "last_trx_info"
        const val PAYMENT_METHOD_ID = "Card7Pay"
        const val PAYMENT_METHOD_NAME = "A1 PocketPOS"
        private const val POS_TO_ECR_URL = "https://migration-gateway.example/migration/ecr"
    }

    /**
     * A message matching the license-inactive string logs the user out and, on success, opens the
     * wizard activity from viewRegistry with the message as an extra, then finishes this activity.
     * If the logout fails, the activity stays open. Any other message goes to the base logOut, and
     * the message text is not forwarded.
     */
    override fun forceLogout(logoutMessage: String) {
        val license_inactive_message = getString(R.string.license_inactive_message)
        val license_inactive_message_2 = getString(R.string.license_inactive_message)
        if (logoutMessage == license_inactive_message_2 || logoutMessage == license_inactive_message) {
            ecrModel.userService.logOut { isLoggedOut ->
                if (isLoggedOut) {
                    // navigate to wizard
                    val intent: Intent = Intent(
                        this,
                        (this.applicationContext as Application).viewRegistry.wizardActivity
                    )
                    intent.putExtra("com.torratix.ecr.LOGOUT_MESSAGE", logoutMessage)
                    startActivity(intent)
                    finish()
                } else {
                    Log.e("MainActivity", "User log out failed.")
                }
            }
        } else {
            super.logOut()
        }
    }

    /**
     * True only when the model's application context is a CroApplication reporting a demo app; any
     * other application type gives false. Each true result also shows a warning snack, so every
     * call has this visible side effect.
     */
    fun isDemoApp(): Boolean {
        val isDemo = (ecrModel.applicationContext as? CroApplication)?.isDemoApp() == true
        if (isDemo) {
            Snack.build(this)
                .setText(getString(R.string.demo_app_message))
                .setBackgroundColor(Snack.COLOR_WARNING)
                .show()
        }
        return isDemo
    }

    /**
     * Inserts the card method only when its id is missing, so existing settings, including its
     * used flag, are never overwritten here.
     */
    private fun addNewPayment() {
        val newPaymentMethod = ecrModel.configService.config.paymentMethods.getPaymentMethod(PAYMENT_METHOD_ID)
        if (newPaymentMethod == null) {
            updatePayment(PAYMENT_METHOD_ID, PAYMENT_METHOD_NAME)
        }
    }

    /**
     * The type is always "Card" and used defaults to false; the result callback is ignored, so a
     * failed insert goes unnoticed here.
     */
    private fun updatePayment(
        paymentMethodID: String, name: String, used: Boolean = false) =
        ecrModel.configService.config.paymentMethods.updateOrInsertPaymentMethod(
            paymentMethodID,
            name,
            "Card",
            used
        ) { _, _ -> }

    /**
     * Uses the version code, not the name, with an "-E" suffix: 42 gives "42-E". If the
     * application is not an Application, the nullable cast yields null and the result is "null-E".
     */
    fun getVersionNameWithFlavor(): String {
        val app = getApplication() as? Application
        return app?.versionCode.toString() + "-E"
    }

    /**
     * Always reports VARIANT_ECR; the other variant constants are not returned here.
     */
    override fun getCurrentVariant(): String {
        return VARIANT_ECR
    }

    /**
     * Unlike getVersionNameWithFlavor, this cast is not nullable and throws ClassCastException if
     * the application is not an Application.
     */
    private val app: Application
        get() = getApplication() as Application

}
