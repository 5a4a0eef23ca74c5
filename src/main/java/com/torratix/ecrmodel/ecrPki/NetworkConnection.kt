package com.torratix.ecrmodel.ecrPki

import android.content.Context
import android.net.ConnectivityManager
import com.torratix.ecrmodel.utils.PingNetworkAddress

class NetworkConnection {

	companion object {

		private const val DEFAULT_ADDRESS = "google.com"

		/**
		 * Checks whether the device has a working network connection.
		 * @return true if connected
		 */
		fun isConnectedToNetwork(context: Context): Boolean {
			// Getting Internet connection
			val connectivityManager =
				context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
					?: return false
			// Null when there is no active network, in which case the check returns false.
			val activeNetwork = connectivityManager.activeNetworkInfo

			// If network is available
			return if (activeNetwork != null) {
				// If device connected to network
				if (activeNetwork.isConnected) {
					// Test connection through ping utility with given address
					return testConnectionByPing(DEFAULT_ADDRESS)
				}
				// A network that exists but is not connected counts as offline without pinging.
				false
			} else {
				false
			}
		}

		/**
		 * Test connection using ping utility.
		 * @param address address (url, IP, ...)
		 * @return true if successful
		 */
		private fun testConnectionByPing(address: String): Boolean {
			// Being connected is not enough; reachability is confirmed by pinging a public host
			// with a 1000 timeout, so this call blocks and should stay off the main thread.
			return PingNetworkAddress.byCmd(address, 1000)
		}

	}

}
