/*
 * Sends JSON POST requests through one shared Volley queue and reports each outcome to a callback.
 * The double-checked companion singleton creates the manager once, and the queue itself is built
 * lazily from the application context on the first post. A post call joins the URL, turns the body
 * into JSON, adds the headers and the API key, and enqueues the request. Success is reported only
 * when the reply's status field equals "200 OK"; other replies and transport errors report false.
 */
package com.torratix.ecr.cro.api

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.BodyCheckHash
import org.json.JSONObject

class VolleyRequestManager private constructor(context: Context) {
    /**
     * Built on first use from the application context, so the queue does not keep an Activity
     * alive.
     */
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    private fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    fun post(
        baseUrl: String,
        path: String,
        body: BodyCheckHash,
        apiKey: String,
        callback: (Boolean, String?, VolleyError?) -> Unit
    ) {
        // No separator is inserted, so one of baseUrl or path must supply the slash.
        val url = "$baseUrl$path"
        val requestBody: JSONObject = body.toJson()
        val listener = Response.Listener { response: JSONObject ->
            val status = response.optString("status", "")
            val message = response.optString("message", "")

            // A reply with no status field gives "" and is reported as a failure together with its
            // message.
            if (status == "200 OK") {
                callback(true, message, null)
            } else {
                callback(false, message, null)
            }
        }

        val errorListener = Response.ErrorListener { error: VolleyError ->
            Log.e("VolleyError", "Error: ${error.networkResponse?.statusCode}, ${error.message}")
            // The message argument is null on this path, so callers must read the error instead.
            callback(false, null, error)
        }

        val request = object : JsonObjectRequest(Request.Method.POST, url, requestBody, listener, errorListener) {
            // The API key is captured from this post call, so each request carries its own key.
            override fun getHeaders(): Map<String, String> {
                val headers = HashMap<String, String>()
                headers["Accept"] = "*/*"
                headers["Content-Type"] = "application/json"
                headers["x-api-key"] = apiKey
                return headers
            }
        }
        addToRequestQueue(request)
    }

    companion object {
        @Volatile
        private var INSTANCE: VolleyRequestManager? = null
        /**
         * Later calls return the existing instance and ignore the context they pass.
         */
        fun getInstance(context: Context) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: VolleyRequestManager(context).also {
                INSTANCE = it
            }
        }
    }
}
