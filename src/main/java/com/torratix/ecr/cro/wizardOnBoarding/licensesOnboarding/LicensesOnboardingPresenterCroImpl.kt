/*
 * Backs the licences onboarding page. It fetches company data with the wizard's shared token,
 * keeps the tenant id and hands the parsed result to the view. It also submits licence state
 * changes and interprets the server's reply. Both network calls complete on OkHttp's callback
 * thread, so every view call is posted to the main looper through runOnUiThread. Click handlers
 * forward to the view, but only active licences can be opened. A successful state change calls
 * loadData again, so the list shows the new state.
 */
package com.torratix.ecr.cro.wizardOnBoarding.licensesOnboarding

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecr.cro.api.CompanyDataResponse
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardState
import com.torratix.ecr.screenMarketplace.licenses.LicensesTabView
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import com.torratix.ecrmodel.entity.license.LicenseStatus

import java.io.IOException

import kotlin.text.Charsets

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

open class LicensesOnboardingPresenterCroImpl(private val view: LicensesOnboardingViewCro) : LicensesOnboardingPresenterCro {

    private val apiManager: FreshApApiManager = FreshApApiManager.getInstance()
    private var tenantId: String = ""
    /**
     * Injected lazily from Koin; this WizardState holds the auth token sent with every request and
     * the enableNavigation flag set in onNavigationFinished.
     */
    private val wizardState: WizardState by KoinJavaComponent.inject(WizardState::class.java);

    override fun getTenantId(): String {
        return tenantId
    }

    override fun loadData() {
        view.showLoading()
        Log.e("TAG", "LOADING COMPANY DATA FOR LICENSES")
        apiManager.get(FreshApEndpoints.fetchCompanyData(), wizardState.token, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    view.removeLoading()
                    view.unexpectedError()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // The body is read into a string here, on the callback thread, before the
                    // finally block closes it, so the posted parse works on text already captured.
                    val responseContent = response.peekBody(Long.MAX_VALUE).string()
                    Log.e("TAG", responseContent)
                    runOnUiThread {
                        // Parsing runs on the UI thread, so parse errors are handled here
                        try {
                            val jsonResponse = JSONObject(responseContent)
                            val companyDataResponse = CompanyDataResponse.parseFromJsonObj(jsonResponse)
                            // A null tenantId leaves the previous value in place, which starts out
                            // empty.
                            companyDataResponse.result.tenantId?.let {
                                tenantId = it
                            }
                            view.removeLoading()
                            view.loadLicenses(companyDataResponse)
                        } catch (e: JSONException) {
                            view.removeLoading()
                            view.unexpectedError()
                        }
                    }
                } finally {
                    response.body?.close()
                }
            }
        })
    }

    /**
     * Rows whose status isn't ACTIVE are ignored.
     */
    override fun onLicenseClicked(license: LicenseEntityCro) {
        if (license.status == LicenseStatus.ACTIVE) view.updateLicense(license)
    }

    override fun onRenewClicked(license: LicenseEntityCro) {
        view.licenseRenew(license)
    }

    override fun onSleepClicked(license: LicenseEntityCro) {
        view.licenseSleep(license)
    }

    override fun onAwakeClicked(license: LicenseEntityCro) {
        view.licenseAwake(license)
    }

    override fun updateLicenseState(license: LicenseEntityCro, state: String) {
        // Without an id, nothing is sent and no loading indicator is shown.
        val licenseId: String = license.id ?: return

        view.showLoading()
        // The request body is {licenseId, action}, where action is the caller's state string; the
        // id also goes into the endpoint path.
        JSONObject().apply {
            put(PARAMETER_LICENSE_ID, licenseId)
            put(PARAMETER_ACTION, state)
            Log.e(TAG, this.toString())
            apiManager.postLicenseStatus(FreshApEndpoints.submitLicenseState(licenseId), this.toString(), wizardState.token, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "postJson failure submitting data: $e")
                    runOnUiThread {
                        view.removeLoading()
                        view.errorSubmittingLicense(null)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // This is posted before any outcome callback, and the main looper runs
                        // posts in order, so the indicator is gone before an error or success is
                        // shown.
                        runOnUiThread {
                            view.removeLoading()
                        }
                        // A missing body leaves result null. Its toString is then the text null,
                        // which doesn't parse as an object and ends in the JSONException branch.
                        val result = response.body?.bytes()?.let { String(it, Charsets.UTF_8) }
                        try {
                            val json = JSONObject(result.toString())
                            Log.w(TAG, "result: $result")
                            // Checks run in a fixed order, and a status key takes precedence over
                            // code and result, so a reply with a status other than 500 reaches no
                            // view method. Codes 4007 and 2075 come next, then the boolean result,
                            // and a reply with none of these keys counts as a failed submission.
                            // For example, {"code":4007} calls errorSubmittingLicense with the
                            // sent state, and {"result":true} reports success.
                            if(json.has(KEY_STATUS)) {
                                when(json.getInt(KEY_STATUS)) {
                                    500 -> runOnUiThread {
                                        view.error500()
                                    }
                                }
                            } else if(json.has(KEY_CODE) && json.getInt(KEY_CODE) == 4007) {
                                runOnUiThread {
                                    view.errorSubmittingLicense(state)
                                }
                            } else if(json.has(KEY_CODE) && json.getInt(KEY_CODE) == 2075) {
                                runOnUiThread {
                                    view.error2075()
                                }
                            } else if (json.has(KEY_RESULT)) {
                                if (json.getBoolean(KEY_RESULT)) {
                                    Log.d(TAG, "Submitting license result true: $result")
                                    runOnUiThread {
                                        view.statusUpdatedSuccessfully(state)
                                        // Reloading shows the indicator again and refreshes the
                                        // list with the new licence state.
                                        loadData()
                                    }
                                } else {
                                    runOnUiThread {
                                        view.errorSubmittingLicense(state)
                                    }
                                }
                            } else {
                                runOnUiThread {
                                    view.errorSubmittingLicense(state)
                                }
                            }
                        } catch (e: JSONException) {
                            // Also reached when status, code or result holds a value the getters
                            // can't convert, since they throw JSONException.
                            Log.e(TAG, "Can't parse the response: $e")
                            runOnUiThread {
                                view.errorParsingLicense()
                                view.removeLoading()
                            }
                        }
                    } finally {
                        response.body?.close()
                    }
                }
            })
        }
    }

    override fun onNavigationFinished() {
        wizardState.enableNavigation.value = true
    }

    /**
     * Each call wraps the runnable in a new Handler bound to the main looper, so it can be used
     * from any thread.
     */
    private fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    /**
     * The view is fixed by the constructor, so the argument is not stored.
     */
    override fun setView(view: LicensesTabView?) {
    }

    companion object {
        const val TAG = "LicensesTabPresenterCroImpl"
        const val KEY_RESULT = "result"
        const val KEY_STATUS = "status"
        const val KEY_CODE = "code"
        const val KEY_VAT_ID = "vatId"
        const val PARAMETER_ACTION = "action"
        const val PARAMETER_LICENSE_ID = "licenseId"
        const val ACTION_SLEEP = "SLEEP"
        const val ACTION_WAKEUP = "WAKEUP"
    }
}
