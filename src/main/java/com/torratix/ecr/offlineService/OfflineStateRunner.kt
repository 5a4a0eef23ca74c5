/*
 * Runs a repeating connectivity check on the looper of the given HandlerThread and stores the time
 * the device first went offline in SharedPreferences. Once the offline time passes
 * maxOfflineInterval, it broadcasts a local logout intent. Call initialize before start, because
 * start posts to the handler that initialize creates. Each check reposts itself after
 * syncDelayMillis until stop clears isStarted. Because the offline start time is kept in
 * preferences, it is read back on every pass and is not lost when this object is recreated.
 */
package com.torratix.ecr.offlineService

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.utils.NetworkConnection

open class OfflineStateRunner(private val context: Context, private val offlineThread: HandlerThread, private val maxOfflineInterval: Long) {

    companion object {
        const val TAG = "OfflineStateRunner"
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val OFFLINE_START_TIME = "OFFLINE_START_TIME"
        const val DAY_IN_MILLIS = 86400000L // 1 day in millis
    }

    /**
     * Bound to the offline thread's looper by initialize; using it before that throws, since it is
     * lateinit.
     */
    lateinit var handler: Handler
    var online: Boolean = false
    var isStarted: Boolean = false
    var syncDelayMillis = 5000L // 5sec
    var message: String? = null
    var offlineModeTimeExceeded = false

    fun initialize() {
        handler = Handler(offlineThread.looper)
    }

    /**
     * The isStarted guard stops repeated start calls from posting a second, parallel check loop.
     */
    fun start() {
        if(isStarted)
            return;
        isStarted = true
        handler.post(offlineModeCheckRunner)
    }

    fun stop() {
        // Removes no callbacks; a check that is already posted still runs once, sees the flag and
        // returns without reposting.
        isStarted = false
    }

    private var offlineModeCheckRunner = object : Runnable {
        override fun run() {
            if(!isStarted)
                // Returning here without postDelayed is the only way the loop ends.
                return;

            val prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
            val prefsEditor = prefs.edit()
            var offlineStartTime = getOfflineStartTime()

            if (isConnectedToNetwork(context.applicationContext)) {
                offlineModeTimeExceeded = false
                online = true
                // Storing 0 marks "not offline", so the next outage starts counting from a new
                // timestamp.
                prefsEditor.putLong(OFFLINE_START_TIME, 0)
                prefsEditor.apply()
            } else {
                online = false
                // Only the first offline pass stamps the current time; later passes keep that
                // earliest value, so the offline time adds up across checks.
                if (offlineStartTime == 0L) {
                    offlineStartTime = System.currentTimeMillis()
                }
                prefsEditor.putLong(OFFLINE_START_TIME, offlineStartTime)
                prefsEditor.apply()
            }

            val now = System.currentTimeMillis()
            if (!online) {
                val timeDiff = now - offlineStartTime
                // With a 3-day limit (259200000 ms), the check trips when more than 259200000 ms
                // have passed since the stored start time.
                if (timeDiff > maxOfflineInterval) {
                    offlineModeTimeExceeded = true
                    // number of days allowed offline
                    var daysNumber = (maxOfflineInterval / DAY_IN_MILLIS)
                    message = context.getString(R.string.auth_offline_days, daysNumber.toString())

                    Log.d(TAG, "time exceeded $timeDiff")
                    fireLogoutIntent()
                }
            }
            // Reposted whatever the result, so checks go on, and logout is broadcast again on each
            // pass while the device stays offline.
            handler.postDelayed(this, syncDelayMillis)
        }
    }

    private fun getOfflineStartTime(): Long {
        val prefs = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return prefs.getLong(OFFLINE_START_TIME, 0)
    }

    /**
     * Open so a subclass can supply its own connectivity result in place of NetworkConnection.
     */
    open fun isConnectedToNetwork(context: Context): Boolean {
        return NetworkConnection.isConnectedToNetwork(context)
    }

    fun fireLogoutIntent() {
        val daysNumber = (maxOfflineInterval / DAY_IN_MILLIS)
        val logoutMessage = context.getString(R.string.auth_offline_days, daysNumber.toString())
        val intent = Intent("com.torratix.ecr.ACTION_LOGOUT")
        intent.addCategory("com.torratix.ecr.CATEGORY_LOGOUT")
        intent.putExtra("com.torratix.ecr.LOGOUT_MESSAGE", logoutMessage)
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
