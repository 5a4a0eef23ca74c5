/*
 * Turns an OkHttp response into an ID token string, or null, and passes it to the caller's
 * function. Only a 200 response whose JSON body holds data.idToken yields a token. A non-200
 * status, a missing body, unparsable JSON, a read error or a failed request is logged and ends in
 * null.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

internal class FirebaseTokenCallback(
    private val callback: (String?) -> Unit
) : Callback {
    override fun onResponse(call: Call, response: Response) {
        try {
            // Only 200 counts, so other 2xx codes such as 204 also end with null.
            if (response.code != 200) {
                Log.e("ChargeDialogFragmentCro", "Server error: ${response.code}")
                callback(null)
                return
            }
            val responseBody = response.body?.string() ?: run {
                Log.e("ChargeDialogFragmentCro", "Response body is null")
                callback(null)
                return
            }

            // Parse the JSON response
            val jsonResponse = JSONObject(responseBody)
            // getJSONObject and getString throw JSONException when the key is missing, and the
            // catch below turns that into a null result.
            val dataObject = jsonResponse.getJSONObject("data")
            val idToken = dataObject.getString("idToken")

            callback(idToken)
        } catch (e: JSONException) {
            Log.e("ChargeDialogFragmentCro", "Error parsing response: ${e.message}")
            callback(null)
        } catch (e: IOException) {
            Log.e("ChargeDialogFragmentCro", "Error reading response: ${e.message}")
            callback(null)
        } finally {
            // Runs on every path, including the early returns, so the body is closed even when it
            // was never read.
            response.body?.close()
        }
    }

    /**
     * OkHttp calls this when no response arrives, for example on a network error or cancellation.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ChargeDialogFragmentCro", "Failed to request firebase token: $e")
        callback(null)
    }
}
