/*
 * Reports a network connection only when the system says an active network is connected and a ping
 * to a fixed host succeeds.
 */
package com.torratix.ecr.utils

import android.content.Context
import android.net.ConnectivityManager
import com.torratix.ecrmodel.utils.PingNetworkAddress

class NetworkConnection {
    companion object {
        private const val DEFAULT_ADDRESS = "google.com"

        fun isConnectedToNetwork(context: Context): Boolean {
            // If the service is missing or is not a ConnectivityManager, the check below fails and
            // false is returned.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            if (connectivityManager is ConnectivityManager) {
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.isConnected) {
                    // The ping runs only after the cheaper system check passes.
                    if (testConnectionByPing(DEFAULT_ADDRESS)) {
                        return true
                    }
                }
            }
            return false
        }

        private fun testConnectionByPing(address: String): Boolean {
            // The ping gets 2000 milliseconds to answer.
            val timeOutInMillis: Long = 2000
            return PingNetworkAddress.byCmd(address, timeOutInMillis)
        }
    }
}
