/*
 * Runs the wizard's license steps by posting runnables on the model's handler. Each runnable calls
 * the remote API with the PKI identity and the injected WizardState token. A failed request is
 * retried once, using a per-operation first-time flag whose negation is also passed to the API. A
 * second failure, and any server-side error in the response body, go to the view's error methods
 * instead of the completion callback. Navigation enabling is kept in WizardState's LiveData.
 * setView must receive a WizardViewCro before any method that reads view.model.
 */
package com.torratix.ecr.cro.wizardOnBoarding.wizardBase

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.cro.api.FreshApEndpoints
import com.torratix.ecr.wizardOnboarding.wizardBase.WizardView
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import java.io.IOException

class WizardPresenterCroImpl : ViewModel(), WizardPresenterCro {

    /**
     * Assigned only by setView. Reading it earlier throws, so updateLicense, setVatPayer and
     * releaseLicense need setView called first.
     */
    internal lateinit var view: WizardViewCro
    internal val apiManager = FreshApApiManager.getInstance()
    private val wizardState: WizardState by KoinJavaComponent.inject(WizardState::class.java)
    /**
     * Reset to true by each updateLicense call and cleared by its first network failure, so at
     * most one retry is posted. Its negation goes to apiManager.updateLicense: false on the first
     * attempt, true on the retry.
     */
    var firstTimeUpdateLicense: Boolean = true
    /**
     * Same one-retry flag for releaseLicense. Its negation is passed to the API call in the same
     * way.
     */
    var firstTimeReleaseLicense: Boolean = true

    companion object {
        const val TAG = "WizardPresenterCroImpl"
    }

    override fun setView(view: WizardView?) {
        (view as? WizardViewCro)?.let { this.view = it }
    }

    override fun onViewCreated() {}

    override fun onNavigationStarted() {
        // Observers of observeNavigationChange receive false.
        wizardState.enableNavigation.value = false
    }

    override fun observeNavigationChange(): MutableLiveData<Boolean> {
        return wizardState.enableNavigation
    }

    override fun updateLicense(
        license: LicenseEntityCro,
        isMigration: Boolean?,
        completion: (Boolean) -> Unit
    ) {
        // The model is read once here, so the runnable and its retries keep this model. The
        // callbacks still go through the current view.
        val model: Model = view.model
        firstTimeUpdateLicense = true
        // An object expression, not a lambda, so that thisRunnable can name the runnable itself
        // for the retry post.
        val selectLicenseRunner: Runnable = object : Runnable {
            override fun run() {
                val thisRunnable = this
                val identityId = model.ecrPki.identityId
                // With no identity or no license id, the runnable does nothing and completion is
                // never invoked.
                if (identityId != null) {
                    if (license.id != null) {
                        apiManager.updateLicense(
                                FreshApEndpoints.submitLicense(license.id!!),
                                identityId,
                                wizardState.token,
                                firstTimeUpdateLicense.not(),
                                object : Callback {
                                    // The first IOException clears the flag and reposts this
                                    // runnable immediately, so the retry sends true to the API. A
                                    // second failure reports the error without isMigration.
                                    override fun onFailure(call: Call, e: IOException) {
                                        Log.e(TAG, "postJson failure submitting data: " + e)
                                        // Retry once before reporting the error
                                        if (firstTimeUpdateLicense) {
                                            firstTimeUpdateLicense = false
                                            model.handler.post(thisRunnable)
                                        } else {
                                            view.errorSubmittingLicense()
                                        }
                                    }

                                    override fun onResponse(call: Call, response: Response) {
                                        try {
                                            // A missing body yields null, which becomes the text
                                            // "null". JSONObject then rejects that text, and
                                            // control reaches the JSONException branch.
                                            val result = response.body?.bytes()?.let { String(it) }
                                            val json = JSONObject(result.toString())
                                            Log.w(TAG, "result: " + result);
                                            // A status key takes precedence over everything else.
                                            // Only 500 reaches the view; for example, status 404
                                            // triggers no callback at all.
                                            if (json.has("status")) {
                                                when (json.getInt("status")) {
                                                    500 -> view.error500()
                                                }
                                            } else if (json.has("result") && json.getBoolean("result")) {
                                                Log.d(TAG, "Submitting license result true: " + result);
                                                // This is the only call of completion, so this
                                                // method never passes false to it.
                                                completion(true)
                                            } else {
                                                // Code 7004 goes to licenseUnavailable. Any other
                                                // unsuccessful body, such as {"result":false},
                                                // reports a submit error carrying isMigration.
                                                if (json.has("code") && json.getInt("code") == 7004) {
                                                    view.licenseUnavailable()
                                                } else {
                                                    view.errorSubmittingLicense(isMigration)
                                                }
                                            }
                                        } catch (e: JSONException) {
                                            // Also reached when getInt or getBoolean finds a value
                                            // of the wrong type.
                                            Log.e(TAG, "Can't parse the response: " + e)
                                            view.errorParsingLicense()
                                        } finally {
                                            // Runs in finally so the body is closed on the
                                            // parse-failure path too.
                                            response.body?.close()
                                        }

                                    }
                                })
                    }
                }
            }
        }
        // The first attempt runs 100 ms after this call, through model.handler.
        model.handler.postDelayed(selectLicenseRunner, 100)
    }

    override fun setVatPayer() {
        val model: Model = view.model
        // An object expression, so that this inside the callback lambda refers to the runnable,
        // which then reposts itself.
        val submitVatPayer: Runnable = object : Runnable {
            override fun run() {
                model.configService.getConfig().company.setValues(
                        mapOf("vat_payer" to true),
                        {
                            // Retry later if saving failed
                            if (it != null) {
                                // A non-null callback argument counts as failure. Saving is
                                // retried every 30000 ms with no limit.
                                model.handler.postDelayed(this, 30000L)
                            }
                        }
                )
            }
        }
        // Submits only while the company's VAT payer value is still null. A stored value is left
        // as it is.
        if (model.configService.getConfig().company.isVatPayer == null) {
            // A runnable that posts submitVatPayer, so the save runs one handler turn later than a
            // direct post.
            model.handler.post(Runnable { model.handler.post(submitVatPayer) })
        }
    }

    override fun releaseLicense(
        selectedLicense: LicenseEntityCro?,
        resultId: String,
        completion: (success: Boolean) -> Unit
    ) {
        val model: Model = view.model
        // Reset per call, so each releaseLicense gets its own single retry.
        firstTimeReleaseLicense = true
        val licenseReleaseRunner: Runnable = object : Runnable {
            override fun run() {
                val identityId = model.ecrPki.identityId
                if (identityId != null) {
                    // A null license or id, or a missing identity, skips the request, and
                    // completion is never called.
                    if (selectedLicense != null && selectedLicense.id != null) {
                        FreshApApiManager.getInstance().releaseLicense(
                                FreshApEndpoints.submitLicenseRelease(resultId, selectedLicense.id!!),
                                identityId,
                                wizardState.token,
                                firstTimeReleaseLicense.not()
                        ) { success ->
                            if (success) {
                                completion(true)
                            } else {
                                // Retry once before reporting the error
                                if (firstTimeReleaseLicense) {
                                    firstTimeReleaseLicense = false
                                    model.handler.post(this)
                                } else {
                                    // On a second failure, the generic submit error is reported.
                                    view.errorSubmittingLicense()
                                }
                            }
                        }
                    }
                }
            }
        }
        // The first release attempt also waits 100 ms on model.handler.
        model.handler.postDelayed(licenseReleaseRunner, 100)
    }
}
