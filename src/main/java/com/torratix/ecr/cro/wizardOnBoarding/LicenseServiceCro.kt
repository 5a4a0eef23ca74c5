package com.torratix.ecr.cro.wizardOnBoarding

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.Model

/**
 * ECR -> config -> license
 * Two keys:
 * active: {true|false}
 * suspended: {true|false}
 *
 * This service is listening on config changes broadcast from config sync and
 * activate or deactivate the application based on a license.
 */
class LicenseServiceCro(val ecrModel: Model, val context: Context) {

    /**
     * Started in initialize(), so handler must not be touched before initialize() runs; the
     * receiver posts to it.
     */
    private val handlerThread = HandlerThread("LICENSE_SERVICE_THREAD")
    lateinit var handler: Handler

    var message: String = ""

    /**
     * Must be called once; HandlerThread.start() throws if called again. The initial post checks
     * the license already stored, without waiting for a broadcast.
     */
    fun initialize(){
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        val filter = IntentFilter().apply {
            addCategory("com.torratix.ecrmodel.CONFIG_SYNC_SERVICE")
            addAction("com.torratix.ecrmodel.CONFIG_CHANGED")
        }
        // Registered with the application context but unregistered in stop() through
        // ecrModel.baseContext; both must resolve to the same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(context.applicationContext).registerReceiver(licenseReceiver , filter )
        handler.post{
            onConfigChange()
        }
    }

    /**
     * No broadcast is sent when no user is logged in, so a license change while logged out is
     * silent.
     */
    private fun fireLogoutIntent() {
        if(ecrModel.userService.isUserLoggedIn()) {
            val logoutIntent = Intent("com.torratix.ecr.ACTION_LOGOUT")
                .apply{
                    addCategory("com.torratix.ecr.CATEGORY_LOGOUT")
                    putExtra("com.torratix.ecr.LOGOUT_MESSAGE", message)
                }
            LocalBroadcastManager.getInstance(ecrModel.baseContext).sendBroadcast(logoutIntent)
        }
    }

    /**
     * Runs on the license thread. The status values are nullable; when active is null nothing
     * happens, and a false active wins over any suspended value.
     */
    fun onConfigChange(){
        val configActive = ecrModel.configService.config.licence.activeStatus
        val configSuspended = ecrModel.configService.config.licence.suspendedStatus
        Log.d(TAG, "license status active $configActive")
        Log.d(TAG, "license status suspended $configSuspended")

        when {
            (configActive == true) && (configSuspended != true) -> {
                // If config active == true, active = true. If suspended == true, active = false. If suspended == false, active = true
                Log.d(TAG, "license active")
            }
            (configActive == false) -> {
                // If not active, then inactive.
                message = context.resources.getString(R.string.license_inactive_message)
                // The message is set before firing because the logout intent reads it as an extra.
                fireLogoutIntent()
            }
            (configActive == true) && (configSuspended == true) -> {
                //If suspended, then inactive.
                message = context.resources.getString(R.string.license_suspended_message)
                fireLogoutIntent()
            }
            //if know nothing, just do nothing
        }
    }

    /**
     * Delegates to the handler so config reads never run on the broadcast thread.
     */
    private val licenseReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handler.post{
                onConfigChange()
            }
        }
    }

    /**
     * The handler thread is not quit here, so it keeps running after stop().
     */
    fun stop() {
        LocalBroadcastManager.getInstance(ecrModel.baseContext).unregisterReceiver(licenseReceiver)
    }

    companion object {
        const val TAG = "LicenseService"
    }

}
