/*
 * Sends the username and password as JSON to the login-and-verify endpoint and reports the outcome
 * to the view. The base authenticateUser runs first. Then httpPostJSON posts through
 * FreshApApiManager and turns the OkHttp callback into a JSONObject plus an optional Error. The
 * result handler maps a transport error, code 4003, a parsed token or a parse failure to
 * completion and view calls, each posted to the main thread. A received token is stored in the
 * Koin-injected WizardState.
 */
package com.torratix.ecr.cro.screenMarketplace.faAuth

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.cro.api.LoginAuthResponse
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import com.torratix.ecr.screenMarketplace.faAuth.FAAuthPresenterImpl
import com.torratix.ecr.screenMarketplace.faAuth.FAAuthView

import java.io.IOException

import kotlin.text.Charsets

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

open class FAAuthPresenterCroImpl(
    private val view: FAAuthView
) : FAAuthPresenterImpl(view) {

    private val apiManager = FreshApApiManager.getInstance()
    /**
     * Koin resolves this lazily on first access, which happens only when a token is stored.
     */
    private val wizardState: WizardState by KoinJavaComponent.inject(WizardState::class.java)

    companion object {
        const val TAG = "FAAuthPresenterCroImpl"
        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
    }

    override fun authenticateUser(username: String, password: String, completion: (Boolean) -> Unit) {
        super.authenticateUser(username, password, completion)

        val reqJSONObject = JSONObject()
        reqJSONObject.put(KEY_USERNAME, username)
        reqJSONObject.put(KEY_PASSWORD, password)

        // The request carries no bearer token and a read timeout of 5000 ms.
        httpPostJSON(
            FreshApEndpoints.loginAndVerify(),
            reqJSONObject,
            null,
            5000L,
            { resJSONObject, error ->

                fun finishAuthentication(token: String?) {
                    // A result without a token counts as a missing token, not an error. The token
                    // is saved before completion(true), so the caller can already read it.
                    if (token == null) {
                        completion(false)
                        view.missingToken()
                    } else {
                        wizardState.token = token
                        completion(true)
                    }
                }

                // remove the loading
                runOnUiThread { view.removeLoading() }
                // The error is checked before the body, so a 500 response, which brings both, is
                // reported as unexpected even though its JSON was parsed.
                if (error != null) {
                    runOnUiThread {
                        completion(false)
                        view.unexpectedError()
                    }
                } else if (resJSONObject != null) {
                    try {
                        val response = LoginAuthResponse.parseFromJsonObj(resJSONObject)
                        val code = response.code
                        if (code != null) {
                            // Code 4003 maps to wrong credentials; any other non-null code goes on
                            // to read the result token.
                            if (code.toInt() == 4003) {
                                runOnUiThread {
                                    completion(false)
                                    view.wrongUsernameOrPassword()
                                }
                            } else {
                                val result = response.result
                                if (result != null) {
                                    val token = result.token
                                    // finishAuthentication decides between success and a missing
                                    // token.
                                    runOnUiThread { finishAuthentication(token) }
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        runOnUiThread {
                            completion(false)
                            view.unexpectedError()
                        }
                    }
                }
            }
        )
    }

    /**
     * Turns OkHttp's two callbacks into one completion call, which may carry parsed JSON, an Error
     * or both, on whichever thread the callback uses.
     */
    private fun httpPostJSON(
        urlString: String,
        reqJSONObject: JSONObject,
        token: String? = null,
        readTimeoutMillis: Long? = null,
        completion: (JSONObject?, Error?) -> Unit
    ) {
        apiManager.postJson(urlString, reqJSONObject.toString(), token, readTimeoutMillis,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The IOException detail is dropped, so the message is the same as for an
                    // unparseable body.
                    completion(null, Error("Invalid response from the server"))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code == 500) {
                            // A missing body becomes the string "null", which fails to parse as an
                            // object and ends in the JSONException branch.
                            val responseJSONObject = JSONObject(response.body?.bytes()?.toString(Charsets.UTF_8).toString())
                            completion(responseJSONObject, Error("Server responded with '${response.code}'"))
                        } else {
                            // Every status other than 500 is passed on as success with its parsed
                            // JSON.
                            val responseJSONObject = JSONObject(response.body?.bytes()?.toString(Charsets.UTF_8).toString())
                            completion(responseJSONObject, null)
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "Can't parse the response: " + e.toString())
                        completion(null, Error("Invalid response from the server"))
                    } catch (e: IOException) {
                        Log.e(TAG, "Can't read the response: " + e.toString())
                        completion(null, Error("Invalid response from the server"))
                    } finally {
                        // Closing in finally releases the body on every branch, parse failures
                        // included.
                        response.body?.close()
                    }
                }
            }
        )

    }

    /**
     * Posting queues the task even when already on the main thread, so it runs after the current
     * work; view calls need the main thread.
     */
    private fun runOnUiThread(task: Runnable) {
        Handler(Looper.getMainLooper()).post(task)
    }
}
