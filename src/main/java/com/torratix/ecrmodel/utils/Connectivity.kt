/*
 * Answers whether the active network carries Wi-Fi or cellular transport, judged from the
 * capabilities ConnectivityManager reports for it.
 */
package com.torratix.ecrmodel.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Which transport the active network uses. Both checks are false when there is no active network.
 */
object Connectivity {

    fun isConnectedWifi(context: Context): Boolean = activeHasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)

    fun isConnectedMobile(context: Context): Boolean = activeHasTransport(context, NetworkCapabilities.TRANSPORT_CELLULAR)

    private fun activeHasTransport(context: Context, transport: Int): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // activeNetwork is null when no network is active, and getNetworkCapabilities then returns
        // null, giving false. A missing service also gives false rather than an exception.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(transport)
    }
}
