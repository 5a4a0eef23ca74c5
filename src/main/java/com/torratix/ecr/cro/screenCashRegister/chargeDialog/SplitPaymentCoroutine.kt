/*
 * Collects 7Pay responses for a split payment while holding the fragment's mutex. Null values are
 * skipped, and each response goes to a PaymentResponseCollector. Through collectLatest, a newer
 * response cancels the handling of an older one. The lock stays held until collection ends, so any
 * other holder of the mutex waits.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.sync.withLock

class SplitPaymentCoroutine(
    private val cro: ChargeDialogFragmentCro,
    private val model: PaymentResponseViewModel,
    private val callback: (PaymentResponseData) -> Unit
) : suspend (CoroutineScope) -> Unit {
    
    override suspend fun invoke(scope: CoroutineScope) {
        cro.mutex.withLock {
            model.pay7Response.filterNotNull().collectLatest(
                PaymentResponseCollector(scope, callback, model, cro)
            )
        }
    }
}
