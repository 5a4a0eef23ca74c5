/*
 * Reduces a hash check result, made of a nullable Boolean, the hash and a Volley error, to one
 * Boolean callback. The result is ignored entirely while the fragment is not added. A true or
 * false response is passed straight through. A response of null with an error is logged by HTTP
 * status, shown as an error message and reported as false. When all three values are null, the
 * callback is never called.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.util.Log
import com.android.volley.VolleyError
import com.torratix.ecr.cro.R
import com.torratix.ecr.views.snacks.Snack

internal class HashValueCheckCallback(
    private val fragment: ClosedElectronicReceiptsFragmentCro,
    private val callback: (Boolean) -> Unit
) : (Boolean?, String?, VolleyError?) -> Unit {

    override fun invoke(response: Boolean?, hash: String?, error: VolleyError?) {
        if (!fragment.isAdded) return
        when {
            response != null && response -> {
                Log.d("ClosedElectronicReceipts", "Hash confirmed: $hash")
                callback(true)
            }
            response != null -> {
                Log.d("ClosedElectronicReceipts", "Hash not confirmed: $hash")
                callback(false)
            }
            error != null -> {
                // statusCode is null when there is no network response, which falls to the
                // unknown-error branch.
                when (error.networkResponse?.statusCode) {
                    404 -> Log.e("ClosedElectronicReceipts", "Not found: ${error.message}")
                    500 -> Log.e("ClosedElectronicReceipts", "Server error: 500")
                    else -> Log.e("ClosedElectronicReceipts", "Unknown error: ${error.message}")
                }

                // requireActivity relies on the isAdded check at entry, since it throws when the
                // fragment is detached.
                fragment.requireActivity().runOnUiThread {
                    val message = fragment.getString(R.string.softpos_hash_not_confirmed)
                    fragment.showMessageWithColor(message, Snack.COLOR_ERROR)
                }

                callback(false)
            }
        }
    }
}
