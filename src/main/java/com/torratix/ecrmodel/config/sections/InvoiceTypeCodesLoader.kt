/*
 * Fetches the invoice type codes from the API on an IO coroutine and stores each complete entry in
 * the "invoice-type-codes" storage collection. fetchAndStore returns at once. The work runs in a
 * new CoroutineScope with no link to the caller, so the caller cannot wait for it or cancel it.
 * HTTP errors, a blank body and any thrown exception are logged and then dropped.
 */
package com.torratix.ecrmodel.config.sections

import android.util.Log

import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.api.APIEndpoints

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.bson.Document
import org.json.JSONArray
import org.json.JSONObject

class InvoiceTypeCodesLoader(private val model: Model) {

    fun fetchAndStore() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = model.apiManager.getSynchronously(APIEndpoints.invoiceTypeCodes())
                // `use` closes the response on every exit, including the two early returns inside
                // the block.
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        // The error body is read only so it can be logged.
                        val body = resp.body?.string() ?: ""
                        Log.e(TAG, "invoice-type-codes HTTP ${resp.code}: $body")
                        return@launch
                    }
                    val raw = resp.body?.string() ?: ""
                    if (raw.isBlank()) {
                        Log.e(TAG, "invoice-type-codes empty body")
                        return@launch
                    }
                    // Malformed JSON throws here and ends up in the catch below.
                    val root = JSONObject(raw)
                    // If "data" is missing or is not an array, the loop does nothing and the log
                    // reports 0 upserted.
                    val data = root.optJSONArray("data") ?: JSONArray()
                    var stored = 0
                    for (i in 0 until data.length()) {
                        val entry = data.optJSONObject(i) ?: continue
                        val code = entry.optString("code").trim()
                        val name = entry.optString("name").trim()
                        // optString gives "" for a missing key, so entries without a code or a
                        // name after trimming are skipped.
                        if (code.isEmpty() || name.isEmpty()) continue
                        val doc = Document()
                            .append("code", code)
                            .append("name", name)
                        // Each entry is passed separately with its code. Duplicate codes in the
                        // response cause more than one call with the same code.
                        model.storageService.replayData("invoice-type-codes", code, doc)
                        stored++
                    }
                    Log.d(TAG, "invoice-type-codes upserted: $stored")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "fetchAndStore() failed", e)
            }
        }
    }

    companion object {
        private const val TAG = "InvoiceTypeCodesLoader"
    }
}
