/*
 * Implements the submit step of OutboundSyncService over HTTP, with a fixed url per instance.
 * Every path ends in a call to the completion, and only a reply of exactly 200 passes true.
 */
package com.torratix.ecrmodel.sync

import android.os.HandlerThread
import android.util.Log
import com.torratix.ecrmodel.Model
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Submits each queued transaction with an HTTP PUT to the realm's put endpoint, sending the queue
 * offset in the "Offset" header. A transaction counts as sent only on a 200 reply.
 */
open class OutboundHttpSyncService(
    model: Model,
    private val url: String,
    realm: String,
    handlerThread: HandlerThread
) : OutboundSyncService(model, realm, handlerThread) {

    companion object {
        const val TAG = "OutboundHttpSyncService"
    }

    override fun submit(transaction: String, offset: Long, completion: (Boolean) -> Unit) {
        Log.d(TAG, "outbound http submit, realm '$realm', offset '$offset'")
        // The queue only moves on from inside the completion, so it must run on every path,
        // including when no HTTP client has been set up yet.
        if (model.apiManager.ecrPkiHttpClient == null) {
            Log.e(TAG, "No HTTP client yet, transaction for realm '$realm' not submitted.")
            completion(false)
            return
        }
        try {
            model.apiManager.postHttpJson(url, transaction, offset, object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response body whichever branch runs.
                    response.use {
                        // Other success codes such as 201 or 204 still report false.
                        if (it.code == 200) {
                            completion(true)
                        } else {
                            Log.e(TAG, "Couldn't submit transaction. Realm '$realm'. Offset '$offset'. Code: ${it.code}")
                            completion(false)
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error submitting transaction. Realm '$realm'. Offset '$offset'. $e")
                    completion(false)
                }
            })
        } catch (e: Exception) {
            // An exception thrown while building or enqueueing the request is reported as a failed
            // submit instead of reaching the caller.
            e.printStackTrace()
            completion(false)
        }
    }
}
