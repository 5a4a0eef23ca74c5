/*
 * A payment processor that settles at once with no user interaction: both the single-payment and
 * split-amount entry points call their optional completion before returning, and never read the
 * fragment manager, currency code or model.
 */
package com.torratix.ecr.payment.void_

import androidx.fragment.app.FragmentManager
import com.torratix.ecr.payment.PaymentProcessor
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import java.math.BigDecimal

class VoidPaymentProcessor: PaymentProcessor {
    override fun run(receiptId: EntityId, fragmentManager: FragmentManager, paymentMethod: PaymentMethod, priceDue: BigDecimal, codeOfPaymentCurrency: String, ecrModel: Model, completion: ((paidPrice: BigDecimal?, moneyReceived: BigDecimal?, change: BigDecimal?, error: Error?) -> Unit)?) {
        // The whole price due is reported as paid, with no money received, no change and no
        // error.
        completion?.let { completion(priceDue,null, null,  null) }
    }

    override fun splitAmountRun(fragmentManager: FragmentManager, codeOfPaymentCurrency: String,ecrModel: Model, pairProcessor: Pair<PaymentProcessor?, SplitAmountProcessData>, completion: ((SplitAmountProcessData?, Error?) -> Unit)?) {
        // The split data in the pair's second element is handed back unchanged with no error; the
        // processor in the first element is not consulted, and a null completion makes the call do
        // nothing.
        completion?.let { completion(pairProcessor.second, null) }
    }
}
