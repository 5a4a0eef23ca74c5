/*
 * Completes card payments at once, with no dialog or broadcast: run reports the full due price as
 * paid, and splitAmountRun hands back the split data it was given, unchanged; neither reports an
 * error.
 */
package com.torratix.ecr.payment.card

import androidx.fragment.app.FragmentManager
import com.torratix.ecr.payment.PaymentProcessor
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import java.math.BigDecimal

class CardPaymentProcessor(val model: Model): PaymentProcessor {

    override fun run(receiptId: EntityId, fragmentManager: FragmentManager, paymentMethod: PaymentMethod, priceDue: BigDecimal,
                     codeOfPaymentCurrency: String, ecrModel: Model,
                     completion: ((BigDecimal?, BigDecimal?, BigDecimal?, Error?) -> Unit)?) {
        // The due price is returned as the paid amount, with money received, change and error all
        // null.
        completion?.invoke(priceDue, null, null, null)
    }

    override fun splitAmountRun(fragmentManager: FragmentManager, codeOfPaymentCurrency: String, ecrModel: Model, pairProcessor: Pair<PaymentProcessor?, SplitAmountProcessData>,
                                completion: ((SplitAmountProcessData?, Error?) -> Unit)?) {
        // The SplitAmountProcessData object passed in is returned as is, so its price and other
        // fields stay as the caller set them.
        completion?.invoke(pairProcessor.second,null)
    }

    companion object {
        internal const val TAG = "CardPaymentProcessor"
    }
}
