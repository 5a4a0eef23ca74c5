/*
 * Handles the login step of the onboarding wizard. authenticateUser sends the credentials as a
 * JSON POST, httpPostJSON turns the HTTP outcome into a parsed body or an error, and the callback
 * maps that to one view reaction plus a boolean completion. WizardState carries the navigation
 * flag, the token and the authenticated flag. View calls and state writes on the response path are
 * posted to the main looper, and setView must run before a response arrives because view is
 * lateinit.
 */
package com.torratix.ecr.cro.wizardOnBoarding.loginOnboarding

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.cro.api.LoginAuthResponse
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import java.io.IOException

class LoginOnboardingPresenterImpl : LoginOnboardingPresenter {
    private val wizardState by KoinJavaComponent.inject<WizardState>(WizardState::class.java)
    private val apiManager = FreshApApiManager.getInstance()
    private lateinit var view: LoginOnboardingView

    override fun onViewCreated() {
    }

    override fun onNavigationFinished() {
        wizardState.enableNavigation.value = true
    }

    override fun setView(view: LoginOnboardingView) {
        this.view = view
    }

    override fun authenticateUser(username: String, password: String, completion: (success: Boolean) -> Unit) {
        val reqJSONObj = JSONObject()
        reqJSONObj.put("username", username)
        reqJSONObj.put("password", password)

        // No token is passed, and a 5000 ms read timeout is requested from postJson.
        httpPostJSON(FreshApEndpoints.loginAndVerify(), reqJSONObj, null, 5000L) { respJSONObj, error ->
            runOnUiThread {
                wizardState.enableNavigation.value = true
                view.removeLoading()
            }
            // An error wins over any body, so a 500 reply with parsed JSON still ends as an
            // unexpected error.
            if (error != null) {
                runOnUiThread {
                    completion(false)
                    view.unexpectedError()
                }
            } else if (respJSONObj != null) {
                try {
                    val authResponse = LoginAuthResponse.parseFromJsonObj(respJSONObj)
                    val code = authResponse.code
                    // When the response has no code, or has a non-4003 code with no result,
                    // completion reports failure with an unexpected error.
                    if (code != null) {
                        when (code) {
                            // 4003 is the only code read as bad credentials; any other code is
                            // judged only by whether result is present.
                            4003 -> runOnUiThread {
                                completion(false)
                                view.wrongUsernameOrPassword()
                            }
                            else -> {
                                if (authResponse.result != null) {
                                    val token = authResponse.result.token
                                    runOnUiThread {
                                        // A result without a token is reported through
                                        // missingToken, not as an unexpected error.
                                        if (token == null) {
                                            completion(false)
                                            view.missingToken()
                                        } else {
                                            // The token is stored before completion(true), so the
                                            // completion can already read it from wizardState.
                                            wizardState.token = token
                                            completion(true)
                                        }
                                    }
                                } else {
                                    runOnUiThread {
                                        completion(false)
                                        view.unexpectedError()
                                    }
                                }
                            }
                        }
                    } else {
                        runOnUiThread {
                            completion(false)
                            view.unexpectedError()
                        }
                    }
                } catch (ex: Exception) {
                    // Any exception thrown by parseFromJsonObj ends in the unexpected-error path.
                    runOnUiThread {
                        completion(false)
                        view.unexpectedError()
                    }
                }
            }
        }
    }

    /**
     * Writes go straight to WizardState on the caller's thread and are not posted.
     */
    override var authenticated: Boolean
        get() = wizardState.authenticated
        set(authenticated) {
            wizardState.authenticated = authenticated
        }

    /**
     * Completion runs on the callback's thread with (null, error) for transport failures or
     * unparseable bodies, (json, error) for a 500 with a JSON body, and (json, null) for every
     * other status, so 4xx bodies reach the caller without an error.
     */
    private fun httpPostJSON(urlString: String, reqJSONObject: JSONObject, token: String? = null, readTimeoutMillis: Long? = null, completion: (JSONObject?, Error?) -> Unit) {
        val reqJSONString = reqJSONObject.toString()

        apiManager.postJson(urlString, reqJSONString, token, readTimeoutMillis, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                completion(null, Error("Invalid response from the server"))
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.code == 500) {
                        val responseJson = JSONObject(response.body?.bytes()?.toString(Charsets.UTF_8).toString())
                        completion(responseJson, Error("Server responded with '${response.code}'"))
                        return
                    }

                    // A null body becomes the text "null", which JSONObject rejects, so it lands
                    // in the JSONException branch.
                    val responseJson = JSONObject(response.body?.bytes()?.toString(Charsets.UTF_8).toString())
                    completion(responseJson, null)
                } catch (ex: JSONException) {
                    Log.e("FAAuthPresenterCroImpl", "Can't parse the response: $ex")
                    completion(null, Error("Invalid response from the server"))
                    return
                } finally {
                    // This runs after the early returns too, so the body is released on every
                    // path.
                    response.body?.close()
                }
            }
        })
    }

    private fun runOnUiThread(callback: Runnable) {
        // Each call creates a new Handler, but all of them use the main looper, so posts run in
        // the order they were made.
        Handler(Looper.getMainLooper()).post(callback)
    }

}
