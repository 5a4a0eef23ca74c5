/*
 * Turns an OkHttp response into an ID token for the given callback, which gets the token read from
 * the body's data.idToken field. Every failure path gives the callback null instead: a non-200
 * status, a missing body, bad JSON, a read error or a failed request.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

internal class FirebaseTokenCallback(private val callback: (String?) -> Unit) : Callback {
    override fun onResponse(call: Call, response: Response) {
        try {
            // Only status 200 counts as success; any other code, even another 2xx, gives null
            // without reading the body.
            if (response.code != 200) {
                Log.e("ChargeDialogFragmentCro", "Server error: " + response.code)
                callback(null)
                return
            }

            val responseBody = response.body?.string()
            if (responseBody == null) {
                Log.e("ChargeDialogFragmentCro", "Response body is null")
                callback(null)
                return
            }

            val jsonObject = JSONObject(responseBody)
            // getJSONObject and getString throw JSONException when a key is absent, so a body
            // without data.idToken ends in the catch below with null.
            val idToken = jsonObject.getJSONObject("data").getString("idToken")
            callback(idToken)
        } catch (e: JSONException) {
            Log.e("ChargeDialogFragmentCro", "Error parsing response: ${e.message}")
            callback(null)
        } catch (e: IOException) {
            Log.e("ChargeDialogFragmentCro", "Error reading response: ${e.message}")
            callback(null)
        } finally {
            // Runs on every path, including the early returns and both catches, so the body is
            // closed even when it was never read.
            response.body?.close()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ChargeDialogFragmentCro", "Failed to request firebase token: $e")
        callback(null)
    }
}
