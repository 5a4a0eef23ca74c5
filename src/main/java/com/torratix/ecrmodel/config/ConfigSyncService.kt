/*
 * Keeps the configuration collection in step between local storage and the server by pairing an
 * inbound sync service with an outbound one, over WebSocket by default or over HTTP after
 * forceHttpSync. Local edits arrive as JSON with an "items" array. Each item becomes a config
 * entity whose id encodes section, key, scope level and scope id, and all items of one call are
 * upserted in a single transaction. Each outbound transaction bumps a counter and persists its
 * token and count to shared preferences, and onBeforeSync reads these back to decide whether to
 * replay incoming content locally. initialize must run before start, and listeners learn of
 * changes through local broadcasts.
 */
package com.torratix.ecrmodel.config

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.storage.ecrtrx.EcrTrxSyncService
import com.torratix.ecrmodel.sync.InboundHttpSyncService
import com.torratix.ecrmodel.sync.InboundSyncService
import com.torratix.ecrmodel.sync.InboundWSSyncService
import com.torratix.ecrmodel.sync.OutboundHttpSyncService
import com.torratix.ecrmodel.sync.OutboundSyncService
import com.torratix.ecrmodel.sync.OutboundWSSyncService
import com.torratix.ecrmodel.sync.Realms

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConfigSyncService(model: Model) : Service(model) {

    /**
     * Builds an upsertor on the config collection for the given document id and runs body on it;
     * body is responsible for calling execute.
     */
    fun withUpsertor(transaction: MongoDBTransaction, _id: String?, body: (MongoDBUpsertor) -> Unit) {
        getUpsertor(transaction, _id).apply(body)
    }

    private fun getUpsertor(transaction: MongoDBTransaction, docId: Any? = null, version: Int?=null): MongoDBUpsertor {
        return MongoDBUpsertor(transaction, CONFIG_COLLECTION, docId, version)
    }

    /**
     * Token of the latest outbound config transaction. It is overwritten in onBeforeSync from the
     * persisted LAST_CONFIG_TOKEN and cleared once the echo of that token comes back.
     */
    private var lastOutboundSyncToken: String?=null
    /**
     * In-memory count of outbound transactions not yet matched by inbound frames: plus one per
     * submit, minus one per inbound frame. It starts at 0 on every construction, while the
     * LAST_CONFIG_SYNC preference survives restarts.
     */
    private var outboundSyncCounter: Int = 0

    /**
     * Runs body inside an outbound transaction after recording it. The count and token are
     * committed to preferences before body runs, so the bookkeeping is in place before any inbound
     * frame for that token can be matched.
     */
    private fun withTransactionConfig(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransaction { transaction ->
            outboundSyncCounter += 1
            saveLastSyncToPrefs(outboundSyncCounter)
            lastOutboundSyncToken = transaction.token
            saveLastTokenToPrefs(lastOutboundSyncToken)
            inboundBarrier = transaction.token
            body(transaction)
        }
    }

    /**
     * Same transaction wrapper but without counter, token or barrier bookkeeping; used for
     * certificates, which take this path and skip the company/establishment check.
     */
    private fun withTransactionConfigLocally(body: (MongoDBTransaction) -> Unit) {
        outboundSyncService.withTransactionLocally { transaction ->
            body(transaction)
        }
    }

    private var inboundBarrier: String?=null

    companion object {
        const val TAG = "ConfigSyncService"
        const val CONFIG_COLLECTION = "configitems"
        const val CONFIG_ID_ = "id_"
        const val CONFIG_KEY = "key"
        const val CONFIG_SECTION = "section"
        const val CONFIG_VALUE = "value"
        const val ITEMS_KEY = "items"
        const val KEY_SYNC_TOKEN = "_token"
        const val LAST_CONFIG_SYNC = "LAST_CONFIG_SYNC"
        const val LAST_CONFIG_TOKEN = "LAST_CONFIG_TOKEN"
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val TOKEN_SYNC_ATTEMPTS = 20
    }

    /**
     * Intent actions, category and extras sent through LocalBroadcastManager. Receivers must
     * filter on CATEGORY_CONFIG_SYNC_SERVICE as well as the action.
     */
    object Broadcasts{
        const val CATEGORY_CONFIG_SYNC_SERVICE = "com.torratix.ecrmodel.CONFIG_SYNC_SERVICE"
        const val ACTION_CONFIG_CHANGED = "com.torratix.ecrmodel.CONFIG_CHANGED"
        const val ACTION_CONFIG_FULL_FRAME_DONE = "com.torratix.ecrmodel.CONFIG_FULL_FRAME_DONE"
        const val ACTION_BARRIER_RECEIVED = "com.torratix.ecrmodel.CONFIG_BARRIER_RECEIVED"
        const val ACTION_CONFIG_PROGRESS = "com.torratix.ecrmodel.ACTION_CONFIG_PROGRESS"
        const val EXTRA_CONFIG_PROGRESS_INITIAL = "com.torratix.ecrmodel.EXTRA_CONFIG_PROGRESS_INITIAL"
        const val EXTRA_CONFIG_PROGRESS = "com.torratix.ecrmodel.EXTRA_CONFIG_PROGRESS"
        const val EXTRA_BARRIER = "com.torratix.ecrmodel.CONFIG_BARRIER"
    }

    /**
     * Created in initialize on the sync thread's looper; reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler
    val handlerThread = model.syncThread
    val inboundWSSyncService: InboundWSSyncService
    private val inboundHttpSyncService: InboundHttpSyncService
    /**
     * Active inbound implementation; starts as the WebSocket one and is swapped by
     * forceHttpSync/forceWsSync.
     */
    private var inboundSyncService: InboundSyncService
    private var ecrTrxSyncService: EcrTrxSyncService
    private var outboundWSSyncService: OutboundWSSyncService
    private var outboundHttpsSyncService: OutboundHttpSyncService

    /**
     * Active outbound implementation used by withTransactionConfig and start/stop.
     */
    var outboundSyncService: OutboundSyncService

    init {
        inboundWSSyncService = object : InboundWSSyncService(model, Realms.CONFIG.realm, handlerThread) {

            // Order matters here: the count in preferences is decremented first, and
            // lastConfigSync on the next branch reads that new value. Example: stored count 1 and
            // stored token "T" with incoming token "U" gives 0 <= 0 and a mismatch, so it returns
            // true. With an incoming "T" it clears the token, resets to 0 and replays.
            override fun onBeforeSync(token: String?, content: String?): Boolean {
                outboundSyncCounter -= 1
                lastOutboundSyncToken = lastConfigSyncToken
                saveLastSyncToPrefs(lastConfigSync - 1)

                // No outbound token was ever persisted, so there is nothing to match against: the
                // counters are reset and true is returned without a local replay.
                if (lastOutboundSyncToken == null) {
                    outboundSyncCounter = 0
                    saveLastSyncToPrefs(0)
                    return true
                } else {
                    if (lastConfigSync <= 0 && !token.equals(lastConfigSyncToken)) {
                        saveLastSyncToPrefs(0)
                        return true
                    } else {
                        // A matching token, or a counter that went negative, means every pending
                        // local transaction has been echoed back, so the bookkeeping is reset
                        // before the replay.
                        if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0){
                            lastOutboundSyncToken = null
                            outboundSyncCounter = 0
                            saveLastSyncToPrefs(0)
                        }
                        // The incoming transaction is applied locally without its increment
                        // fields, and false is returned to the base class.
                        replayTransactionWithoutInc(content)
                        return false
                    }
                }
            }
            override fun onAfterSync(token: String?) {
                super.onAfterSync(token)
                broadcastConfigChanged()
            }

            // Forwards the barrier token to broadcast listeners after the base class has handled
            // it.
            override fun handleBarrierFrame(barrier: String) {
                    super.handleBarrierFrame(barrier)
                    broadcastBarrierReceived(barrier)
            }
        }

        // HTTP inbound variant with the same onBeforeSync bookkeeping as the WebSocket one, but it
        // does not broadcast barrier frames.
        inboundHttpSyncService = object: InboundHttpSyncService(model,Realms.CONFIG.realm,APIEndpoints.configSyncQueue(),handlerThread){
            override fun onBeforeSync(token: String?, content: String?): Boolean {
                outboundSyncCounter -= 1
                lastOutboundSyncToken = lastConfigSyncToken
                saveLastSyncToPrefs(lastConfigSync - 1)

                if (lastOutboundSyncToken == null) {
                    outboundSyncCounter = 0
                    saveLastSyncToPrefs(0)
                    return true
                } else {
                    if (lastConfigSync <= 0 && !token.equals(lastConfigSyncToken)) {
                        saveLastSyncToPrefs(0)
                        return true
                    } else {
                        if (token.equals(lastOutboundSyncToken) || outboundSyncCounter < 0){
                            lastOutboundSyncToken = null
                            outboundSyncCounter = 0
                            saveLastSyncToPrefs(0)
                        }
                        replayTransactionWithoutInc(content)
                        return false
                    }
                }
            }
            override fun onAfterSync(token: String?) {
                super.onAfterSync(token)
                broadcastConfigChanged()
            }
        }

        inboundSyncService = inboundWSSyncService

        ecrTrxSyncService = EcrTrxSyncService(model, Realms.CONFIG.realm, model.ecrTrxThread)
        outboundWSSyncService = OutboundWSSyncService(model, Realms.CONFIG.realm, handlerThread)
        outboundHttpsSyncService = object : OutboundHttpSyncService(model, APIEndpoints.configPut(),Realms.CONFIG.realm.strId,handlerThread){

            // When the HTTP outbound queue drains, the inbound service is unpaused; this targets
            // whichever inbound service is active at that moment.
            override fun onQueueEmpty() {
                super.onQueueEmpty()
                inboundSyncService.unpause()

            } }
        outboundSyncService = outboundWSSyncService
    }

    /**
     * Parses content as a storage transaction with every "_inc" removed and replays it under the
     * storage synchronization lock without audit logging. Null content, or a null result from
     * fromJson, does nothing. Malformed JSON, including a missing "operations" array or "action"
     * object, is logged and dropped.
     */
    fun replayTransactionWithoutInc(content: String?) {
        try {
            content?.let { content ->
                val contentWithoutInc = removeIncField(content)
                val transaction = MongoDBTransaction.fromJson(contentWithoutInc)
                transaction?.let {
                    MongoDBManager.withSynchronizationLock {
                    model.storageService.replayTransaction(transaction, auditLog = false)
                 }
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Error extract transaction: $e")
        }
    }

    @Throws(JSONException::class)
    private fun removeIncField(jsonString: String): String {
        val jsonObject = JSONObject(jsonString)
        // getJSONArray and getJSONObject throw JSONException when "operations" or an operation's
        // "action" is missing; the caller catches it.
        val operationsArray = jsonObject.getJSONArray("operations")
        if(operationsArray.length() > 0) {
            for (i in 0 until operationsArray.length()) {
                val operationObject = operationsArray.getJSONObject(i)
                operationObject.getJSONObject("action").remove("_inc")
            }
        }
        return jsonObject.toString()
    }


    /**
     * Read fresh from preferences on each access and null when nothing has been saved, so it
     * reflects the most recent commit.
     */
    val lastConfigSyncToken:String?
        get() = model.applicationContext
                .getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getString(LAST_CONFIG_TOKEN, null)

    /**
     * Persisted outbound count, 0 when absent; onBeforeSync and withTransactionConfig keep
     * rewriting it.
     */
    val lastConfigSync:Int
        get() = model.applicationContext
                .getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(LAST_CONFIG_SYNC, 0)

    /**
     * Uses commit, which writes synchronously and returns only after the preference is stored,
     * before the next read in onBeforeSync.
     */
    internal fun saveLastSyncToPrefs(number: Int) {
        val preferences = model.applicationContext
                .getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(LAST_CONFIG_SYNC, number)
        editor.commit()
    }

    private fun saveLastTokenToPrefs(token:String?) {
        val preferences = model.applicationContext
                .getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(LAST_CONFIG_TOKEN, token)
        editor.commit()
    }

    fun setSyncDelay(syncDelay: Long) {
    }

    /**
     * Only swaps references. Services that were already initialized, started or registered with
     * ecrTrxSyncService are not touched here, so this takes full effect only when called before
     * initialize.
     */
    fun forceHttpSync() {
        inboundSyncService = inboundHttpSyncService
        outboundSyncService = outboundHttpsSyncService
    }
    fun forceWsSync() {
        inboundSyncService = inboundWSSyncService
        outboundSyncService = outboundWSSyncService
    }


    /**
     * The handler must exist before the services run. Unregistering before registering keeps a
     * single inbound service registered for the config realm with ecrTrxSyncService.
     */
    fun initialize() {
        handler = Handler(handlerThread.looper)
        inboundSyncService.initialize()
        outboundSyncService.initialize()
        resetInboundSyncService()
        registerInboundSyncService()
    }

    /**
     * Starts the active inbound and outbound services and the shared transaction sync service;
     * stop halts only the first two.
     */
    fun start() {
        inboundSyncService.start()
        outboundSyncService.start()
        ecrTrxSyncService.start()
    }

    fun stop() {
        inboundSyncService.stop()
        outboundSyncService.stop()
    }

    private fun registerInboundSyncService() {
        ecrTrxSyncService.registerInboundSyncService(realm = Realms.CONFIG.realm.id, inboundSyncService = inboundSyncService)
    }

    private fun resetInboundSyncService() {
        ecrTrxSyncService.unregisterInboundSyncService(realm = Realms.CONFIG.realm.id)
    }

    fun synchronize() {
        inboundSyncService.synchronize()
    }

    fun didEverSynchronize(): Boolean =
        inboundSyncService.didEverSynchronize()


  /**
   * Rewrites the first "exchangeRate" value as text to nine decimal places, for example 1.5
   * becomes 1.500000000. It assumes the number is followed directly by "}". Values with more than
   * nine decimals are rounded half up.
   */
  private   fun convertExchangeRateIntoDecimal(jsonString: String): String {
        var modifiedJson = jsonString
        // The offsets 12 and 7 are the lengths of "exchangeRate" and of value":, so valueStart
        // lands on the first character of the number.
        val exchangeRateIndex = jsonString.indexOf("exchangeRate")
        if (exchangeRateIndex != -1) {
            val valueStart = jsonString.indexOf("value\":", exchangeRateIndex + 12) +7
            val valueEnd = jsonString.indexOf("}", valueStart)
            val oldValue = jsonString.substring(valueStart, valueEnd)
            // toBigDecimal keeps the literal digits of the text before rescaling, so no binary
            // floating-point rounding enters the result.
            val decimalValue = oldValue.toBigDecimal().setScale(9, RoundingMode.HALF_UP).toString()
            modifiedJson = jsonString.substring(0, valueStart)+decimalValue+jsonString.substring(valueEnd,jsonString.length)

        }
        return modifiedJson
    }

    /**
     * Adds a fresh random "_token", serialises, rewrites the exchange rate as text and then
     * follows the same routing as submitConfigJson.
     */
    fun submitCurrencyConfigJson(json: JSONObject, completion: (ECRError?) -> Unit){
        val token = UUID.randomUUID().toString()
        json.put("_token",token)
        submitConfigJson(convertExchangeRateIntoDecimal(json.toString()),token, completion)
    }

    fun didEverFullySynchronize(): Boolean =
        inboundSyncService.didEverFullySynchronize()

    /**
     * Tags the payload with a new random UUID under "_token" and routes it by the first item's
     * key.
     */
    fun submitConfigJson(json: JSONObject, completion: (ECRError?) -> Unit) {
        val token = UUID.randomUUID().toString()
        json.put("_token",token)
        submitConfigJson(json.toString(), token,completion)
    }

    private  fun submitConfigJson(json: String,token:String, completion: (ECRError?) -> Unit) {
        try {
            val configJSON = JSONObject(json)
            val items = configJSON.getString("items")
            val itemsObject = JSONArray(items)
            // Only the first item decides the route. An empty "items" array throws here and is
            // reported as a local config error.
            val item = itemsObject.getJSONObject(0)
            val key = item.getString(CONFIG_KEY)
            // A "cert" key sends the whole payload down the local path, regardless of company or
            // establishment ids.
            if (key.isNotEmpty() && key == "cert"){
                submitCertificateLocally(json,completion)
            }
            else if (!hasCompanyIdAndEstablishmentId()) {
                completion (ConfigSyncServiceError(model.getString(R.string.error_config_sync_missing_error)))
            }
            else {
                submitConfigJsonIncludingOffline(json,completion)
            }
        } catch (error: Exception) {
            completion(ConfigSyncServiceError(model.getString(R.string.local_config_error)))
            Log.d(TAG,"Error getting key from config")
        }
    }

    /**
     * Writes every item in one outbound transaction, so the counter and token advance once per
     * call, not once per item. completion(null) runs after withTransactionConfig returns.
     */
    private fun submitConfigJsonIncludingOffline(json: String, completion: (ECRError?) -> Unit) {
        val configJSON = JSONObject(json)
        val items = configJSON.getJSONArray(ITEMS_KEY)


        withTransactionConfig { transaction ->
            (0 until items.length()).forEach { i ->
                val item: JSONObject = items.getJSONObject(i)
                val configItemEntity = ConfigItemEntity()
                configItemEntity.section = item.getString(CONFIG_SECTION)
                configItemEntity.key = item.getString(CONFIG_KEY)
                configItemEntity.value = item[CONFIG_VALUE]
                // BigDecimal.valueOf uses Double's decimal string, so 0.1 is stored as 0.1 rather
                // than its binary expansion.
                if (configItemEntity.value is Double){
                    configItemEntity.value = (configItemEntity.value as? Double)?.let { BigDecimal.valueOf(it) }
                }
                // Level marks the scope: 40 company, 20 establishment, 10 identity. Example:
                // section "company", key "vat", companyId "7", identityId "abc" gives id
                // "companyvat40company_7_abc", levelId "company_7".
                when (configItemEntity.section) {
                    "company"->{
                        configItemEntity.id = configItemEntity.section.toString() + configItemEntity.key.toString() + "40company_" + model.configService.config.general.companyId.toString() +"_"+model.ecrPki.identityId
                        configItemEntity.levelId = "company_" + model.configService.config.general.companyId.toString()
                        configItemEntity.level= 40
                    }

                    "establishment"->
                    {
                        configItemEntity.id = configItemEntity.section.toString() + configItemEntity.key.toString() + "20est_" + model.configService.config.general.establishmentId.toString() + "_" + model.ecrPki.identityId
                        configItemEntity.levelId = "est_" + model.configService.config.general.establishmentId.toString()
                        configItemEntity.level= 20
                    }

                    "currency"->
                    {
                        configItemEntity.id = "currency".toString() + configItemEntity.key.toString() + "10id_" + model.ecrPki.identityId
                        configItemEntity.levelId = "id_" + model.ecrPki.identityId
                        configItemEntity.level= 10
                    }

                    "measuringunits"->
                    {
                        configItemEntity.id = "currency" + configItemEntity.key.toString() + "20est_" + model.configService.config.general.establishmentId.toString()
                        configItemEntity.levelId = "est_" + model.configService.config.general.establishmentId.toString()
                        configItemEntity.level  = 20
                    }

                    else -> {
                        configItemEntity.id = configItemEntity.section.toString() + configItemEntity.key.toString() + "10id_" + model.ecrPki.identityId
                        configItemEntity.levelId = "id_" + model.ecrPki.identityId
                        configItemEntity.level= 10
                    }
                }
                // The entity is saved only when identityId is non-null, but execute runs in either
                // case.
                withUpsertor(transaction, configItemEntity.id) { upsertor ->
                    model.ecrPki.identityId?.let { ConfigItemAdapter().saveWithIdentityId(upsertor,configItemEntity, identityId = it) }

                    upsertor.execute()
                }

            }

        }
        completion(null)
    }
    /**
     * Stores every item at identity level (10) through the local transaction wrapper, leaving the
     * outbound counter and token unchanged, then reports success.
     */
    private fun submitCertificateLocally(json: String, completion: (ECRError?) -> Unit) {
        val configJSON = JSONObject(json)
        val items = configJSON.getJSONArray(ITEMS_KEY)
        withTransactionConfigLocally { transaction ->
            (0 until items.length()).forEach { i ->
                val item = items.getJSONObject(i)
                val configItemEntity = ConfigItemEntity()
                configItemEntity.section = item.getString(CONFIG_SECTION)
                configItemEntity.key = item.getString(CONFIG_KEY)
                configItemEntity.value = item[CONFIG_VALUE]
                if (configItemEntity.value is Double){
                    configItemEntity.value = (configItemEntity.value as? Double)?.let { BigDecimal.valueOf(it) }
                }
                configItemEntity.id = configItemEntity.section.toString() + configItemEntity.key.toString() + "10id_" + model.ecrPki.identityId
                configItemEntity.levelId = "id_" + model.ecrPki.identityId
                configItemEntity.level= 10
                withUpsertor(transaction, configItemEntity.id) { upsertor ->
                    model.ecrPki.identityId?.let { ConfigItemAdapter().saveWithIdentityId(upsertor,configItemEntity, identityId = it) }

                    upsertor.execute()
                }

            }

        }
        completion(null)

    }

    /**
     * True only when both the establishment id and the company id are non-null and non-empty in
     * the current config.
     */
    private fun hasCompanyIdAndEstablishmentId(): Boolean  =
            (!model.configService.config.general.establishmentId.isNullOrEmpty() &&
                    !model.configService.config.general.companyId.isNullOrEmpty())

    /**
     * Sent after each inbound sync completes, in either transport.
     */
    internal fun broadcastConfigChanged() {
        val intent = Intent()
        intent.addCategory(Broadcasts.CATEGORY_CONFIG_SYNC_SERVICE)
        intent.action = Broadcasts.ACTION_CONFIG_CHANGED

        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        localBroadcastManager.sendBroadcast(intent)
    }
    /**
     * Carries the barrier token in EXTRA_BARRIER; only the WebSocket inbound service triggers it.
     */
    internal fun broadcastBarrierReceived(barrierToken: String) {
        val intent = Intent()
        intent.action = Broadcasts.ACTION_BARRIER_RECEIVED
        intent.addCategory(Broadcasts.CATEGORY_CONFIG_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_BARRIER, barrierToken)
        val lbm = LocalBroadcastManager.getInstance(model.applicationContext)
        lbm.sendBroadcast(intent)    }

    fun broadcastFullFrameDone(){
        val intent = Intent()
        intent.action = Broadcasts.ACTION_CONFIG_FULL_FRAME_DONE
        intent.addCategory(Broadcasts.CATEGORY_CONFIG_SYNC_SERVICE)
        val localBroadcastManager = LocalBroadcastManager.getInstance(model.applicationContext)
        localBroadcastManager.sendBroadcast(intent)

    }

    /**
     * Both progress values go out as nullable Double extras; a receiver must treat either one as
     * possibly absent.
     */
    fun broadcastConfigProgress(
            currentProgress: Double?,
            initialProgress: Double?) {

        val intent = Intent()
        intent.action = Broadcasts.ACTION_CONFIG_PROGRESS
        intent.addCategory(Broadcasts.CATEGORY_CONFIG_SYNC_SERVICE)
        intent.putExtra(Broadcasts.EXTRA_CONFIG_PROGRESS_INITIAL, initialProgress)
        intent.putExtra(Broadcasts.EXTRA_CONFIG_PROGRESS, currentProgress)

        val localBroadcastManager =  LocalBroadcastManager.getInstance(model.applicationContext)
        localBroadcastManager.sendBroadcast(intent)
    }

}
