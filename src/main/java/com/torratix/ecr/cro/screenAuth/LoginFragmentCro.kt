/*
 * Extends the shared login screen with startup checks. On view creation it checks the device
 * clock, and when a network is active it asks a migration service whether this license may use the
 * ECR, storing the answer on the hosting MainActivity; when offline it posts a warning dialog
 * instead. The migration reply arrives on an OkHttp callback thread, so error messages go back
 * through MainThreadExecutor and dialogs are posted to the main looper. It also overrides the
 * version label and the license error text.
 */
package com.torratix.ecr.cro.screenAuth

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.FreshApApiManager
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenAuth.LoginFragment
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.entity.license.MigrationState
import com.google.android.material.textview.MaterialTextView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.util.Date
import kotlin.math.abs
import org.json.JSONObject

class LoginFragmentCro : LoginFragment() {

    companion object {
        /**
         * 24 hours in milliseconds, the largest allowed gap between the kronosClock time and the
         * device clock.
         */
        const val HOURS_24 = 86400000
        const val CAN_USE_ECR = "CAN_USE_ECR"
        /**
         * JSON key under data that holds the boolean deciding whether the ECR may be used.
         */
        const val KEY_ECR_MIGRATION = "ecr"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isTimeCorrect()) {
            showTimeWarning()
        }
        val connectivityManager =
            activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing ConnectivityManager or no active network counts as offline.
        val isConnected = connectivityManager?.activeNetworkInfo?.isConnected == true
        if (isConnected) {
            // The callback runs on an OkHttp thread, so the error is shown through
            // MainThreadExecutor, and only if the fragment still has a context by then.
            checkIsLoginAvailable { error ->
                if (error != null) {
                    MainThreadExecutor().execute {
                        if (context != null) {
                            error.message?.let { message -> showErrorMessage(message) }
                        }
                    }
                }
            }
        } else {
            showNoInternetWarning()
        }
    }

    override fun showVersionName() {
        val versionNameWithFlavor = (activity as? MainActivityCro)?.getVersionNameWithFlavor()
        // The label is left untouched until the PKI identity exists, because its identityId fills
        // the client_id string; versionNameWithFlavor is null when the activity is not a
        // MainActivityCro.
        if (ecrModel.isPkiInitialized()) {
            view!!.findViewById<MaterialTextView>(R.id.appInfoTextView)?.text = getString(
                com.torratix.ecr.R.string.client_id,
                ecrModel.ecrPki.identityId,
                versionNameWithFlavor
            )
        }
    }

    private fun isTimeCorrect(): Boolean {
        val connectivityManager =
            activity?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val isConnected = connectivityManager?.activeNetworkInfo?.isConnected == true
        // Offline: the device clock is trusted only when automatic time and time zone are enabled
        if (!isConnected)
            return Settings.Global.getInt(
                activity?.contentResolver,
                Settings.Global.AUTO_TIME,
                0
            ) == 1 && Settings.Global.getInt(
                activity?.contentResolver,
                Settings.Global.AUTO_TIME_ZONE,
                0
            ) == 1
        // If the application is not an Application or has no kronosClock, the time falls back to
        // 0, which makes the gap huge and the check fail.
        val currentTimeMs = (activity?.application as? Application)?.kronosClock?.getCurrentTimeMs() ?: 0L
        val currentTimeExternal = Date()
        // Example: a clock 2 hours off gives a gap of 7,200,000 ms, which is under 86,400,000 and
        // passes; a gap of 25 hours fails.
        return isConnected && abs(currentTimeMs - currentTimeExternal.time) < HOURS_24
    }

    /**
     * Sends the stored license id to the migration endpoint. Completion is called only when the
     * response reports the ERROR state; success, network failure and non-200 codes are just
     * logged.
     */
    private fun checkIsLoginAvailable(completion: (Error?) -> Unit = {}) {
        context?.let { context ->
            val licenseId = getLicenseIdFromSharedPrefs()
            val url = com.torratix.ecr.Application.serverUrl("https://migration-service.example/migration/ecr")
            FreshApApiManager.getInstance().getMigration(url, licenseId, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("LoginFragment", "onFailure ecr to pos ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        if (response.code == 200) {
                            val responseBody = response.body?.string()
                            // A missing body becomes the text null, which fails to parse and ends
                            // up in the catch below.
                            val jsonObject = JSONObject(responseBody.toString())
                            // When success is false, nothing is reported or stored.
                            if (jsonObject.getBoolean("success")) {
                                val jsonData = jsonObject.getJSONObject("data")
                                // Any state other than ERROR reads the ecr flag and stores it on
                                // the activity, if that activity is a MainActivity.
                                if (jsonData.getString("state") == MigrationState.ERROR.name)
                                    completion(Error("${context.getString(R.string.get_migration_error)}: ${MigrationState.ERROR.name}"))
                                else {
                                    val canUseEcr = jsonData.getBoolean(KEY_ECR_MIGRATION)
                                    (activity as? MainActivity)?.canUseEcr = canUseEcr
                                    Log.d("LoginFragment", "ecr is available for use $canUseEcr")
                                }
                            }
                        } else {
                            Log.e(
                                "LoginFragment",
                                "Error fetching ecr migration availability" + response.code
                            )
                        }
                    } catch (e: Exception) {
                        // Missing keys or wrong types in the JSON throw here and are only logged,
                        // so canUseEcr keeps its previous value.
                        Log.e("LoginFragment", "Error checking ecr availability ${e.message}")
                    } finally {
                        // The body is closed on every path, even after string() has already read
                        // it.
                        response.body?.close()
                    }
                }
            })
        }
    }

    override fun validLicense(): Boolean = super.validLicense()

    /**
     * Replaces the base license error text with this module's licence_not_valid string; it is null
     * once the fragment is detached.
     */
    override val errorMessage: String?
        get() = context?.getString(R.string.licence_not_valid)

    private fun getLicenseIdFromSharedPrefs(): String {
        val sharedPref =
            context?.getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)
        // An empty string is returned when no id is stored or there is no context, and it is still
        // sent to the server.
        return sharedPref?.getString("LICENSE_ID", "") ?: ""
    }

    private fun showTimeWarning() {
        // Posted to the main looper so the dialog is built on the UI thread; if the fragment has
        // lost its context by then, nothing is shown.
        Handler(Looper.getMainLooper()).post {
            context?.let {
                AlertDialog.Builder(it, R.style.ECRAlertDialogs)
                    .setMessage(it.getString(R.string.time_alert_message))
                    .setTitle(it.getString(R.string.time_alert_title))
                    .setIcon(it.resources.getDrawable(R.drawable.ic_warning, null))
                    .setNegativeButton(it.getString(R.string.time_alert_continue)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .showWithFlags()
            }
        }
    }

    private fun showNoInternetWarning() {
        Handler(Looper.getMainLooper()).post {
            context?.let {
                AlertDialog.Builder(it, R.style.ECRAlertDialogs)
                    .setMessage(it.getString(R.string.login_no_internet_warning))
                    .setTitle(it.getString(R.string.warning))
                    .setIcon(it.resources.getDrawable(R.drawable.ic_warning, null))
                    .setNegativeButton(it.getString(R.string.time_alert_continue)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .create()
                    .showWithFlags()
            }
        }
    }
}
