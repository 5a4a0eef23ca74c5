/*
 * Keeps four independent payment results in a ViewModel, each as a private MutableStateFlow behind
 * a read-only StateFlow that UI code collects. Each starts as null; the set methods replace the
 * whole value and the clear methods put null back.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import androidx.lifecycle.ViewModel
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PaymentResponseViewModel : ViewModel() {
    // Using MutableStateFlow to hold the state
    private val _paymentResponse = MutableStateFlow<PaymentResponseData?>(null)
    /**
     * Typed as StateFlow so collectors can read the value but only this class can change it.
     */
    val paymentResponse: StateFlow<PaymentResponseData?> = _paymentResponse

    private val _pay7Response = MutableStateFlow<PaymentResponseData?>(null)
    val pay7Response: StateFlow<PaymentResponseData?> = _pay7Response

    private val _voidPaymentResponse = MutableStateFlow<PaymentResponseData?>(null)
    val voidPaymentResponse: StateFlow<PaymentResponseData?> = _voidPaymentResponse

    private val _lastTxInfo = MutableStateFlow<PaymentResponseData?>(null)
    val lastTxInfo: StateFlow<PaymentResponseData?> = _lastTxInfo

    /**
     * StateFlow drops a value equal to the current one, so collectors see no new emission.
     */
    fun setPaymentResponse(response: PaymentResponseData?) {
        _paymentResponse.value = response
    }

    /**
     * Writes pay7Response, not paymentResponse.
     */
    fun setSplitPaymentResponse(response: PaymentResponseData?) {
        _pay7Response.value = response
    }

    fun setVoidPaymentResponse(response: PaymentResponseData?) {
        _voidPaymentResponse.value = response
    }

    fun clearPaymentResponse() {
        _paymentResponse.value = null
    }

    fun clear7PayResponse() {
        _pay7Response.value = null
    }

    fun clearVoidPaymentResponse() {
        _voidPaymentResponse.value = null
    }

    fun setLastTxInfo(resp: PaymentResponseData?) {
        _lastTxInfo.value = resp
    }

    fun clearLastTxInfo() {
        _lastTxInfo.value = null
    }
}
