/*
 * Loads the company's licenses from the remote API and submits per-license sleep or wake-up
 * actions, reporting every outcome to the view. loadData fetches company data with the wizard's
 * token and passes the parsed licenses and tenant id to the view. updateLicenseState posts the
 * license id and action, then maps the JSON reply to a success, a specific error or a generic
 * error. A success triggers loadData again so the list reflects the new state. OkHttp callbacks
 * run off the main thread, so every view call is posted to the main looper.
 */
package com.torratix.ecr.cro.screenMarketplace.licenses

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import com.torratix.ecr.screenMarketplace.licenses.LicensesTabPresenterImpl
import com.torratix.ecrmodel.entity.license.LicenseEntityCro

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

open class LicensesTabPresenterCroImpl(
        private val view: LicensesTabViewCro
) : LicensesTabPresenterImpl(view) {

    companion object {
        const val TAG = "LicensesTabPresenterCroImpl"

        const val KEY_VAT_ID = "vatId"
        const val KEY_STATUS = "status"
        const val KEY_RESULT = "result"

        const val PARAMETER_ACTION = "action"
        const val PARAMETER_LICENSE_ID = "licenseId"

        const val ACTION_SLEEP = "SLEEP"
        const val ACTION_WAKEUP = "WAKEUP"
    }

    /**
     * The token is read from this Koin-injected state at each request, so a token change applies
     * to the next call.
     */
    private val wizardState: WizardState by KoinJavaComponent.inject(WizardState::class.java)

    private val apiManager: FreshApApiManager = FreshApApiManager.getInstance()

    /**
     * Set before a submission and cleared on the main thread in every outcome path; while it is
     * true, further updateLicenseState calls return without sending anything.
     */
    private var isLicenseStateUpdateInProgress: Boolean = false

    override fun loadData() {
        super.loadData()

        view.showLoading()
        Log.e("TAG", "LOADING COMPANY DATA FOR LICENSES")

        val jwt = wizardState.token

        // Both callbacks run on an OkHttp background thread, which is why all view work below goes
        // through runOnUiThread.
        apiManager.get(FreshApEndpoints.fetchCompanyData(), jwt, object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // peekBody copies the content without consuming it, so the body still has to
                    // be closed in the finally block.
                    val result = response.peekBody(Long.MAX_VALUE).string()
                    Log.e("TAG", result)
                    // Parse here so malformed responses reach the catch below
                    val json = JSONObject(result)
                    val companyData: CompanyDataResponse = CompanyDataResponse.parseFromJsonObj(json)
                    runOnUiThread {
                        view.removeLoading()
                        // A missing tenant id is passed to the view as an empty string.
                        view.loadLicenses(companyData.result.licenses, companyData.result.tenantId?:"")
                    }
                } catch (e: JSONException) {
                    runOnUiThread {
                        view.removeLoading()
                        view.unexpectedError()
                    }
                } finally {
                    // Runs whether parsing succeeded or threw, so the response body is closed in
                    // both cases.
                    response.body?.close()
                }

            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    view.removeLoading()
                    view.unexpectedError()
                }
            }
        })
    }

    fun onRenewClicked(license: LicenseEntityCro) {
        view.licenseRenew(license)
    }

    fun onSleepClicked(license: LicenseEntityCro) {
        view.licenseSleep(license)
    }


    fun onAwakeClicked(license: LicenseEntityCro) {
        view.licenseAwake(license)
    }

    /**
     * The state string is sent unchanged as the action value and is passed back to the view on
     * success or error.
     */
    fun updateLicenseState(license: LicenseEntityCro, state: String) {

        if (isLicenseStateUpdateInProgress) {
            return
        }
        // A license without an id returns before the guard is set, so no loading indicator appears
        // and nothing is sent.
        val licenseId = license.id ?: return

        isLicenseStateUpdateInProgress = true
        view.showLoading()

        val json = JSONObject()
        // The request body looks like {"licenseId": <id>, "action": "SLEEP"}.
        json.put(PARAMETER_LICENSE_ID, licenseId)
        json.put(PARAMETER_ACTION, state)

        Log.e(TAG, json.toString())

        val jwt = wizardState.token

        apiManager.postLicenseStatus(FreshApEndpoints.submitLicenseState(licenseId), json.toString(), jwt, object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "postJson failure submitting data: $e")
                runOnUiThread {
                    isLicenseStateUpdateInProgress = false
                    view.removeLoading()
                    view.errorSubmittingLicense(null)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is decoded as UTF-8 text, and any text that is not a JSON object
                    // throws a JSONException, which is handled below.
                    val result = response.body?.bytes()?.toString(Charsets.UTF_8)

                    val response = JSONObject(result.toString())
                    Log.w(TAG, "result: $result")

                    // Each local helper clears the guard and updates the view on the main thread.
                    fun goOnMainThreadWithError() {
                        runOnUiThread {
                            isLicenseStateUpdateInProgress = false
                            view.removeLoading()
                            view.errorSubmittingLicense(state)
                        }
                    }

                    fun goOnMainThreadFor2075() {
                        runOnUiThread {
                            isLicenseStateUpdateInProgress = false
                            view.removeLoading()
                            view.error2075()
                        }
                    }

                    fun goOnMainThreadFor500() {
                        runOnUiThread {
                            isLicenseStateUpdateInProgress = false
                            view.removeLoading()
                            view.error500()
                        }
                    }

                    fun goOnMainThreadWithSuccess() {
                        runOnUiThread {
                            isLicenseStateUpdateInProgress = false
                            view.statusUpdatedSuccessfully(state)
                            // Reloading shows the loading indicator again and refreshes the list
                            // with the server's new license states.
                            loadData()
                        }
                    }

                    // The order of checks matters: any "status" field wins over "code" and
                    // "result". For example, {"status":500} shows error500 and {"status":400}
                    // shows the generic error. Next comes code 2075, then code 4007, and only
                    // {"result":true} counts as success.
                    if (response.has("status")) {
                        if (response.getInt("status") == 500) {
                            goOnMainThreadFor500()
                        } else {
                            goOnMainThreadWithError()
                        }
                    } else if (response.has("code") && response.getInt("code") == 2075) {
                        goOnMainThreadFor2075()
                    } else if (response.has("code") && response.getInt("code") == 4007) {
                        goOnMainThreadWithError()
                    } else if (response.has(KEY_RESULT)) {
                        if (response.getBoolean(KEY_RESULT)) {
                            Log.d(TAG, "Submitting license result true: $result")
                            goOnMainThreadWithSuccess()
                        } else {
                            goOnMainThreadWithError()
                        }
                    } else {
                        goOnMainThreadWithError()
                    }
                } catch (e: JSONException) {
                    // A parse failure shows a separate parsing error and still clears the guard,
                    // so the user can retry.
                    Log.e(TAG, "Can't parse the response: $e")
                    runOnUiThread {
                        isLicenseStateUpdateInProgress = false
                        view.removeLoading()
                        view.errorParsingLicense()
                    }
                } finally {
                    response.body?.close()
                }
            }
        })
    }

    /**
     * A new Handler on the main looper is created for each call, and the action runs
     * asynchronously after the current callback returns.
     */
    private fun runOnUiThread(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }
}
