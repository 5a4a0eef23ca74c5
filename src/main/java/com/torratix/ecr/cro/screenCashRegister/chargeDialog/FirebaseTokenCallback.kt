/*
 * Turns an OkHttp response into one callback carrying a token string or null. For a 200 response,
 * the body is parsed as JSON and data.idToken is passed on. Another status, a null body, a JSON or
 * read error, or a failed request each log an error and pass null instead.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "ChargeDialogFragmentCro"

internal class FirebaseTokenCallback(
    private val callback: (String?) -> Unit,
) : Callback {

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.code != 200) {
                Log.e(TAG, "Server error: ${response.code}")
                callback(null)
            } else {
                // string() reads the whole body and can throw IOException, which is caught below.
                val json = response.body?.string()
                if (json == null) {
                    Log.e(TAG, "Response body is null")
                    callback(null)
                } else {
                    val jsonObject = JSONObject(json)
                    val data = jsonObject.getJSONObject("data")
                    val firebaseToken = data.getString("idToken")
                    callback(firebaseToken)
                }
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "Error parsing response: ${ex.message}")
            callback(null)
        } catch (ex: IOException) {
            Log.e(TAG, "Error reading response: ${ex.message}")
            callback(null)
        } finally {
            // Runs on every path, including after a successful read, so the body is closed.
            response.body?.close()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e(TAG, "Failed to request firebase token: $e")
        callback(null)
    }
}
