/*
 * Parses the server's map of missing offsets and looks each offset up in the matching realm's
 * queue on disk. It then posts one reply that carries every payload found and every offset that
 * could not be served. send checks the API manager first and builds the body synchronously on the
 * caller's thread. It then posts the body asynchronously, and the callback only logs the outcome,
 * so nothing is retried here. Realm keys that are not numeric or name no known realm are echoed
 * back whole under not_found.
 */
package com.torratix.ecrmodel.sync

import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.sync.filequeue.FileOffsetQueue
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Answers a REQUEST_MISSING_OFFSETS message: the outbound transactions the server is missing are
 * read back from each realm's FileOffsetQueue, where OutboundSyncService records every submitted
 * transaction under its offset, and posted to the sendMissingOffset endpoint.
 *
 * missing_offsets: {"<realm id>": [<offset>, ...], ...}
 *
 * Body:
 * {
 *   "request_id": "...",
 *   "offset": <offset of the request frame>,
 *   "data": [{"realm_id": 1, "offset": 12, "msg_bytes": "<Base64 of the transaction>"}, ...],
 *   "not_found": {"<realm id>": [<offset>, ...], ...}
 * }
 */
object MissingOffsetResponseSender {
    private const val TAG = "MissingOffsetResponse"

    const val KEY_REQUEST_ID = "request_id"
    const val KEY_OFFSET = "offset"
    const val KEY_DATA = "data"
    const val KEY_REALM_ID = "realm_id"
    const val KEY_MESSAGE_BYTES = "msg_bytes"
    const val KEY_NOT_FOUND = "not_found"

    /**
     * realmOffset is copied unchanged into the body's offset field, whatever realms the request
     * names.
     */
    fun send(model: Model, realmOffset: Long, requestId: String, missingOffsets: String) {
        if (!model.isApiManagerInitialized()) {
            Log.w(TAG, "Cannot answer missing offsets request '$requestId': apiManager not initialized")
            return
        }

        val body = try {
            buildBody(model, realmOffset, requestId, JSONObject(missingOffsets))
        } catch (e: JSONException) {
            Log.e(TAG, "Can't parse missing offsets of request '$requestId': $e")
            return
        }

        model.apiManager.postJsonMethod(APIEndpoints.sendMissingOffset(), body.toString(), object : Callback {
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Any 2xx code counts as delivered. Other codes are only logged, and the reply
                    // is not sent again.
                    if (it.code in 200..299) {
                        Log.d(TAG, "Missing offsets of request '$requestId' sent")
                    } else {
                        Log.e(TAG, "Sending missing offsets of request '$requestId' failed, code: ${it.code}")
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "Sending missing offsets of request '$requestId' failed: $e")
            }
        })
    }

    private fun buildBody(model: Model, realmOffset: Long, requestId: String, missing: JSONObject): JSONObject {
        val data = JSONArray()
        val notFound = JSONObject()

        for (realmKey in missing.keys()) {
            val realmId = realmKey.toIntOrNull()
            val realm = realmId?.let { Realms.getRealmById(it) }
            // A realm value that is not an array is treated as an empty list, so a known realm
            // with such a value adds nothing to the reply.
            val offsets = missing.optJSONArray(realmKey) ?: JSONArray()
            if (realm == null) {
                Log.w(TAG, "Missing offsets requested for unknown realm '$realmKey'")
                // The request's own array is echoed as given, including entries that are not
                // numbers.
                notFound.put(realmKey, offsets)
                continue
            }

            val queue = FileOffsetQueue(model.applicationContext, realm.strId)
            val realmNotFound = JSONArray()
            for (i in 0 until offsets.length()) {
                // optLong coerces numeric strings and returns UNKNOWN_OFFSET for anything else.
                // Such entries are skipped and appear in neither data nor not_found. For example,
                // [12, "x", 13] produces at most two results.
                val offset = offsets.optLong(i, FileOffsetQueue.UNKNOWN_OFFSET)
                if (offset == FileOffsetQueue.UNKNOWN_OFFSET) continue
                try {
                    val item = queue.get(offset)
                    data.put(JSONObject().apply {
                        put(KEY_REALM_ID, realm.id)
                        put(KEY_OFFSET, offset)
                        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON
                        // string.
                        put(KEY_MESSAGE_BYTES, Base64.encodeToString(item.payload, Base64.NO_WRAP))
                    })
                } catch (e: FileOffsetQueue.QueueEmptyException) {
                    realmNotFound.put(offset)
                }
            }
            // A realm whose offsets were all found adds no not_found entry.
            if (realmNotFound.length() > 0) {
                notFound.put(realmKey, realmNotFound)
            }
        }

        // not_found is always present and is empty when every offset was served. data is empty
        // when none was.
        return JSONObject().apply {
            put(KEY_REQUEST_ID, requestId)
            put(KEY_OFFSET, realmOffset)
            put(KEY_DATA, data)
            put(KEY_NOT_FOUND, notFound)
        }
    }
}
