/*
 * Converts the result of a hash check made while voiding into a single true or false for the
 * caller's callback. A definite isValid answer wins over any error. An error on its own is logged
 * by HTTP status, shown in an error snack on the UI thread, and treated as invalid.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.android.volley.VolleyError
import com.torratix.ecr.views.snacks.Snack

/**
 * Callback for hash validation requests when voiding receipts.
 */
class VoidHashCheckCallback(
    private val fragment: ClosedReceiptsFragmentCro,
    private val callback: (isValid: Boolean) -> Unit
) : (Boolean?, String?, VolleyError?) -> Unit {

    override fun invoke(isValid: Boolean?, message: String?, error: VolleyError?) {
        // When the fragment is detached, callback is never invoked, so the caller gets no answer.
        if (!fragment.isAdded) {
            return // Fragment is not attached to an activity
        }

        when {
            isValid == true -> {
                Log.d("ClosedReceipts", "Hash confirmed: $message")
                callback.invoke(true)
            }
            isValid == false -> {
                Log.d("ClosedReceipts", "Hash not confirmed: $message")
                callback.invoke(false)
            }
            // If isValid and error are both null, no branch matches and callback is not invoked.
            error != null -> {
                when (error.networkResponse?.statusCode) {
                    404 -> Log.e("ClosedReceipts", "Not found: ${error.message}")
                    500 -> Log.e("ClosedReceipts", "Server error: 500")
                    else -> Log.e("ClosedReceipts", "Unknown error: ${error.message}")
                }
                // The isAdded check above means an activity is attached, so requireActivity does
                // not throw here.
                val activity: FragmentActivity = fragment.requireActivity()

                activity.runOnUiThread {
                    val errorMessage = fragment.getString(com.torratix.ecr.cro.R.string.softpos_hash_not_confirmed)
                    fragment.showMessageWithColor(errorMessage, Snack.COLOR_ERROR)
                }
                // This runs immediately on the calling thread, without waiting for the snack
                // posted above.
                callback.invoke(false)
            }
        }
    }
}
