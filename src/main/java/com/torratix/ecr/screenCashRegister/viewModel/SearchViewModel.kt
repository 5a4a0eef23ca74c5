/*
 * Connects a SearchView to a debounced text pipeline and to barcode scanning. Each keystroke
 * cancels the pending job and starts a new one on the host activity's lifecycle scope. After 500
 * ms that job shortens long text, passes non-blank text to the optional submit callback, then
 * broadcasts the text locally. Construction registers a BarcodeSearchManager receiver and enables
 * the host's scan listener. suspend and destroy tear scanning down and resume sets it up again, so
 * callers pair these calls with the screen's lifecycle.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.MainActivity
import com.torratix.ecr.screenCashRegister.BarcodeSearchManager
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchViewModel(
    val context: Context, private val searchView: SearchView, val hostActivity: MainActivity, private val barcodeButton: MaterialButton?,
    private val onShouldSubmitText: ((String) -> Unit)? = null
) {

    /**
     * Holds the pending debounced work, so only the last text typed within 500 ms is acted on.
     */
    private var debounceJob: Job? = null
    private var localBroadcastManager = LocalBroadcastManager.getInstance(context)
    var barcodeSearchManager: BarcodeSearchManager? = null

    init {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView; text reaches the caller
            // through onShouldSubmitText after the delay instead.
            override fun onQueryTextSubmit(query: String?): Boolean = false

            override fun onQueryTextChange(newText: String?): Boolean {

                Log.d("search", "onQueryTextChange $newText")
                // Typing "a" then "ab" within 500 ms cancels the "a" job during its delay, so only
                // "ab" proceeds.
                debounceJob?.cancel()
                debounceJob = hostActivity.lifecycleScope.launch {
                    delay(500) // wait 500 ms from last keystroke

                    // A 300-character entry is cut back to its first 255 characters in the field
                    // without submitting it.
                    if ((newText?.length ?: 0) > 255) {
                        searchView.setQuery(newText?.substring(0, 255), false)
                    }

                    if (newText?.isNotBlank() == true) {
                        onShouldSubmitText?.invoke(newText)
                    }

                    // Sent even for blank text, with an empty string in place of null, so
                    // receivers also hear when the query is cleared.
                    val intent = Intent("com.torratix.ecr.ACTION_SEARCH_CHANGED").apply {
                        addCategory("com.torratix.ecr.CATEGORY_CASH_REGISTER")
                        putExtra("com.torratix.ecr.SEARCH_VALUE", newText ?: "")
                    }
                    localBroadcastManager.sendBroadcast(intent)
                }

                return false
            }
        })

        // Losing focus hides the soft keyboard through the host activity.
        searchView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) hostActivity.hideKeyboard()
        }

        // The manager is bound to the same SearchView, and its receiver is registered before the
        // scan listener is wired up.
        barcodeSearchManager = BarcodeSearchManager(context, searchView).also {
            it.registerReceiver()
        }

        hostActivity.enableBarcodeScanListener()

        setupBarcodeScanning()
    }

    /**
     * Enables the host's scan listener, registers the receiver and routes scan results to the host
     * activity.
     */
    private fun setupBarcodeScanning() {
        hostActivity.enableBarcodeScanListener()

        barcodeSearchManager?.registerReceiver()
        barcodeSearchManager?.setOnScanListener(hostActivity)
    }

    /**
     * Reverses setupBarcodeScanning by removing and disabling the host listener and unregistering
     * the receiver.
     */
    private fun stopBarcodeScanning() {
        hostActivity.removeBarcodeScanListener()
        hostActivity.disableBarcodeScanListener()

        barcodeSearchManager?.unregisterReceiver()
    }

    fun suspend() {
        stopBarcodeScanning()
    }

    fun resume() {
        setupBarcodeScanning()
    }

    fun destroy() {
        stopBarcodeScanning()
    }

    companion object {
        const val SCAN_TIMEOUT_IN_SECONDS = 15
    }
}
