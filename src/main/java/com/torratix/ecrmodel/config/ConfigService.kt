/*
 * Wraps a config sync service for the model. Lifecycle calls are passed on to ConfigSyncService.
 * submitValues turns a key/value map into a JSON items array and queues it through the regular
 * path or the currency path. awaitNextInboundSynchronization waits for local broadcasts from the
 * sync service. start holds a 5000 ms sync delay until the first inbound broadcast, then lowers it
 * to 1000 ms.
 */
package com.torratix.ecrmodel.config

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.user.ConfigSectionError
import org.json.JSONArray
import org.json.JSONObject

class ConfigService(model: Model): Service(model) {

    companion object {
        const val KEY_SECTION = "section"
        const val KEY_KEY = "key"
        const val KEY_VALUE = "value"
        const val KEY_ITEMS = "items"
        const val MENU_CURRENCY = "menuCurrency"
        /**
         * Sync delay that start keeps in place until the first inbound broadcast of any of the
         * three actions arrives.
         */
        const val FIRST_INOUND_SYNC_DELAY_MILLIS: Long = 5000
        const val TAG = "ConfigService"
    }

    /**
     * Renames the property getter for Java callers, because the default name getConfig would clash
     * with the explicit getConfig function below.
     */
    @get:JvmName("configSections")
    val config = Config(this, model)
    fun getConfig(): Config = config
    val configSyncService = ConfigSyncService(model)

    fun initialize() {
        configSyncService.initialize()
    }

    fun start() {
        configSyncService.setSyncDelay(FIRST_INOUND_SYNC_DELAY_MILLIS)

        // With fullFrame false, a CONFIG_CHANGED, CONFIG_FULL_FRAME_DONE or
        // CONFIG_BARRIER_RECEIVED broadcast is enough to end the first-sync delay.
        awaitNextInboundSynchronization(fullFrame = false) {
            configSyncService.setSyncDelay(1000)
        }
    }

    fun stop() {
        configSyncService.stop()
    }

    /**
     * An unknown section only logs and returns, so completion is never called in that case. A
     * missing API manager reports ConfigSectionError. For example, section "s" with {a=1, b=null}
     * yields {"items":[{"section":"s","key":"a","value":1},{"section":"s","key":"b"}]}, because
     * org.json drops a key that is put with a null value.
     */
    fun submitValues(section: String, kvMap: Map<String, Any?>, menu: String? = null, completion: (ECRError?) -> Unit = {}) {
        if (!config.configSectionRegistry.containsKey(section)) {
            Log.e(TAG, "Unknown section $section. Aborting config values submission.")
            return
        }

        if (!model.isApiManagerInitialized()) {
            completion(ConfigSectionError("Api manager not initialized"))
            return
        }

        val jsonObject = JSONObject()
        val items = JSONArray()

        for (key in kvMap.keys) {
            val item = JSONObject()
            item.put(KEY_SECTION, section)
            item.put(KEY_KEY, key)
            item.put(KEY_VALUE, kvMap[key])
            items.put(item)
        }

        jsonObject.put(KEY_ITEMS, items)

        // Captures the caller's looper so completion is posted back to the calling thread. A
        // thread without a looper falls back to the main thread.
        val currentLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Log.d(TAG, "Submitting the following config to the queue: $jsonObject")
        // Only the exact string "menuCurrency" selects the currency submission path.
        if (menu == MENU_CURRENCY) {
            configSyncService.submitCurrencyConfigJson(jsonObject) { error ->
                Handler(currentLooper).post { completion(error) }
            }
        } else {
            configSyncService.submitConfigJson(jsonObject) { error ->
                Handler(currentLooper).post { completion(error) }
            }
        }
    }

    fun synchronize() {
        configSyncService.synchronize()
    }

    fun didEverSynchronize(): Boolean {
        return configSyncService.didEverSynchronize()
    }

    fun didEverFullySynchronize(): Boolean {
        return configSyncService.didEverFullySynchronize()
    }

    @Synchronized
    fun awaitNextInboundSynchronization(fullFrame: Boolean, completion: () -> Unit) {
        val instance = LocalBroadcastManager.getInstance(model.applicationContext)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (fullFrame) {
                    if (intent.action == "com.torratix.ecrmodel.CONFIG_FULL_FRAME_DONE") {
                        instance.unregisterReceiver(this)
                        completion()
                    }
                } else {
                    instance.unregisterReceiver(this)
                    completion()
                }
            }
        }

        // Listen for inbound config changes
        IntentFilter().apply {
            addCategory("com.torratix.ecrmodel.CONFIG_SYNC_SERVICE")
            addAction("com.torratix.ecrmodel.CONFIG_CHANGED")
            instance.registerReceiver(receiver, this)
        }
        // Listen for full frame done signal
        IntentFilter().apply {
            addCategory("com.torratix.ecrmodel.CONFIG_SYNC_SERVICE")
            addAction("com.torratix.ecrmodel.CONFIG_FULL_FRAME_DONE")
            instance.registerReceiver(receiver, this)
        }
        IntentFilter().apply {
            addAction("com.torratix.ecrmodel.CONFIG_BARRIER_RECEIVED")
            addCategory("com.torratix.ecrmodel.CONFIG_SYNC_SERVICE")
            Log.d(TAG, "Registering receiver: config")
            instance.registerReceiver(receiver, this)
        }
    }

    fun getInvoiceTypeCodes(): List<InvoiceType> {
        return InvoiceTypeCodesRepository.getAll()
    }
}
