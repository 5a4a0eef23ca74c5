/*
 * Posts a signed SOAP request during construction through FiscalService.sendSoap. It stores the
 * trimmed reply in result and any error text in errorResponse. Both getters parse errorResponse
 * first and fall back to result only if that parse yields nothing. They return the receipt or tip
 * part of the envelope, or null.
 */
package com.torratix.ecr.cro.fiscalization

import android.util.Log
import com.torratix.ecr.cro.fiscalization.model.ReceiptResponse
import com.torratix.ecr.cro.fiscalization.model.SoapEnvelopeResponse
import com.torratix.ecr.cro.fiscalization.model.TipResponse
import java.io.StringReader
import java.security.KeyStore
import org.simpleframework.xml.core.Persister

class PostInvoice(endpoint: String, body: String, ks: KeyStore, pass: String) {

    var result: String? = null
        private set
    var errorResponse: String? = null
        private set
    var isOffline: Boolean = false
        private set

    init {
        try {
            val errorMessage = StringBuilder()
            val password = pass.toCharArray()
            result = FiscalService.sendSoap(body, endpoint, ks, password, errorMessage)
            // Error text returned through the buffer takes the place of a thrown exception's
            // message; both end up in errorResponse.
            if (errorMessage.isNotEmpty())
                errorResponse = errorMessage.toString()
        } catch (e: Exception) {
            Log.e(this.javaClass.name, e.stackTraceToString())
            errorResponse = e.message
        } catch (t: Error) {
            Log.e(this.javaClass.name, t.stackTraceToString())
            errorResponse = t.message
        }
        result = result?.trim()
        errorResponse = errorResponse?.trim()
        // True only when both values are null or blank after trimming. An exception with a null
        // message and no reply therefore counts as offline.
        isOffline = result.isNullOrEmpty() and errorResponse.isNullOrEmpty()
    }

    fun getReceiptResponse(): ReceiptResponse? {
        val registry = Persister()
        var sResponse: SoapEnvelopeResponse? = null
        if (errorResponse.isNullOrEmpty().not()) {
            try {
                sResponse = registry.read(SoapEnvelopeResponse::class.java, StringReader(errorResponse!!))
            } catch(e: Exception){
                Log.e(this.javaClass.name, e.stackTraceToString())
            }
        }
        if ((sResponse == null) && result.isNullOrEmpty().not()) {
            try {
                sResponse = registry.read(SoapEnvelopeResponse::class.java, StringReader(result!!))
            } catch(_: Exception){ }
        }
        return sResponse?.body?.receiptResponse
    }

    fun getTipResponse(): TipResponse? {
        val registry = Persister()
        var sResponse: SoapEnvelopeResponse? = null
        if (errorResponse.isNullOrEmpty().not()) {
            try {
                sResponse = registry.read(SoapEnvelopeResponse::class.java, StringReader(errorResponse!!))
            } catch(e: Exception){
                Log.e(this.javaClass.name, e.stackTraceToString())
            }
        }
        if ((sResponse == null) && result.isNullOrEmpty().not()) {
            try {
                sResponse = registry.read(SoapEnvelopeResponse::class.java, StringReader(result!!))
            } catch(_: Exception){ }
        }
        return sResponse?.body?.tipResponse
    }

}
