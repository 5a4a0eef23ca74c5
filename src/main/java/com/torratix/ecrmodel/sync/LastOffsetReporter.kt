/*
 * Reports each realm's last inbound and outbound sync offsets to the server in one JSON POST.
 * report first requires a ready API manager and at least one fully completed catalog or ledger
 * sync, and otherwise returns without retrying. It then gathers both offsets for every realm,
 * writing 0 when a lookup throws. A non-2xx response, a network failure or an error while building
 * or sending the request schedules another report on the main looper after five seconds, for at
 * most five attempts in all.
 */
package com.torratix.ecrmodel.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.storage.ecrtrx.TrxItemAdapter
import com.torratix.ecrmodel.sync.filequeue.FileQueueV2
import com.torratix.ecrmodel.sync.filequeue.ServerOffsetQueue
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * LastOffsetReporter
 *
 * Sends the last inbound/outbound offsets per realm to the server.
 *
 * Body:
 * {
 *   "inbound_offset": {
 *     "0": 6191,
 *     "1": 75,
 *     ...
 *   },
 *   "outbound_offset": {
 *     "0": 120,
 *     ...
 *   }
 * }
 */
object LastOffsetReporter {
    private const val TAG = "LastOffsetReporter"
    /**
     * The first call counts as attempt 1, so attempts 1 through 5 run and at most four retries are
     * scheduled.
     */
    private const val MAX_RETRIES = 5
    private const val RETRY_DELAY_MS = 5_000L

    /**
     * Uses the main looper, so retried reports run on the main thread whichever thread made the
     * failing call.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    fun report(model: Model, attempt: Int = 1) {
        if (!model.isApiManagerInitialized()) {
            Log.w(TAG, "Cannot report last offset: apiManager not initialized")
            return
        }

        val hasCatalogSynced = model.catalogSyncService.didEverFullySynchronize()
        val hasLedgerSynced = model.ledgerSyncService.didEverFullySynchronize()
        // Proceeds if either sync ever completed. Only when neither has is nothing sent, and no
        // retry is scheduled.
        if (!hasCatalogSynced && !hasLedgerSynced) {
            Log.w(TAG, "Cannot report last offset: user not oboarded")
            return
        }

        try {
            val inboundOffsetJson = JSONObject()
            val outboundOffsetJson = JSONObject()

            for (realm in Realms.values()) {
                val realmId = realm.realm.id
                val realmStrId = realm.realm.strId

                // Get inbound offset from ServerOffsetQueue (primary) or TrxItem entity (fallback)
                try {
                    val context: Context = model.applicationContext
                    val queue = ServerOffsetQueue(context, realmStrId)
                    // A non-empty queue's last offset wins. Otherwise the stored transaction item
                    // with the last offset is used, or 0 when none exists.
                    val latestOffset = when {
                        !queue.isEmpty() -> queue.getLastOffset()
                        else -> {
                            val trxItemAdapter = TrxItemAdapter()
                            val lastTrxItem = trxItemAdapter.findLastOffset(realmStrId)
                            lastTrxItem?.offset ?: 0L
                        }
                    }
                    inboundOffsetJson.put(realmId.toString(), latestOffset.toInt())
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get inbound offset for realm $realmId ($realmStrId): ${e.message}", e)
                    // Failures are isolated per realm: a failing realm reports 0 and the loop
                    // continues with the others.
                    inboundOffsetJson.put(realmId.toString(), 0)
                }

                // Get outbound offset from FileQueueV2
                try {
                    val context: Context = model.applicationContext
                    val lastOutbound = FileQueueV2.getLastOutboundOffsetOrZero(context, realmStrId)
                    outboundOffsetJson.put(realmId.toString(), lastOutbound.toInt())
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get outbound offset for realm $realmId ($realmStrId): ${e.message}", e)
                    outboundOffsetJson.put(realmId.toString(), 0)
                }
            }

            val requestBody = JSONObject().apply {
                put("inbound_offset", inboundOffsetJson)
                put("outbound_offset", outboundOffsetJson)
            }

            Log.d(TAG, "Reporting last offsets to server: $requestBody")

            model.apiManager.postJson(
                APIEndpoints.lastOffset(),
                requestBody.toString(),
                object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        try {
                            // Any 2xx code counts as success. For example, 204 ends the attempts,
                            // while 500 schedules attempt + 1.
                            if (response.code in 200..299) {
                                Log.d(TAG, "Last offset report successful, code: ${response.code}")
                            } else {
                                // The retry is scheduled before the log line reads the body, so an
                                // exception from reading the body does not cancel it.
                                scheduleRetry(model, attempt)
                                Log.e(TAG, "Last offset report failed, code: ${response.code}, body: ${response.body?.string()}")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error handling last offset response: ${e.message}", e)
                        } finally {
                            // Runs on every response path to close the body source, whether or not
                            // string() already consumed it.
                            response.body?.source()?.close()
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, "Last offset report network failure: ${e.message}", e)
                        scheduleRetry(model, attempt)
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to build or send last offset report: ${e.message}", e)
            // This catch sees only exceptions from building the body or from the postJson call
            // itself. Errors inside the callback are handled there.
            scheduleRetry(model, attempt)
        }
    }

    private fun scheduleRetry(model: Model, attempt: Int) {
        // Attempt 5 is the last, because 5 < 5 is false and the branch gives up.
        if (attempt < MAX_RETRIES) {
            Log.d(TAG, "Scheduling retry ${attempt + 1}/$MAX_RETRIES in ${RETRY_DELAY_MS}ms")
            retryHandler.postDelayed({
                report(model, attempt + 1)
            }, RETRY_DELAY_MS)
        } else {
            Log.w(TAG, "Last offset report failed after $MAX_RETRIES attempts, giving up")
        }
    }
}
