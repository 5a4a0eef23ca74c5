/*
 * Declares the contract a payment method implementation fulfils: a single-payment run and a
 * split-amount run. Both report their outcome through an optional callback rather than a return
 * value.
 */
package com.torratix.ecr.payment

import androidx.fragment.app.FragmentManager
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import java.math.BigDecimal

/**
 * Runs a payment for one method; completion reports the amount paid, money received and change, or an error.
 */
interface PaymentProcessor {

    /**
     * Every callback argument is nullable, so a caller must check error and the amounts. Passing
     * no completion means the outcome is not reported.
     */
    fun run(receiptId: EntityId, fragmentManager: FragmentManager, paymentMethod: PaymentMethod, priceDue: BigDecimal, codeOfPaymentCurrency: String, ecrModel: Model, completion: (((paidPrice: BigDecimal?, moneyReceived: BigDecimal?, change: BigDecimal?, error: Error?) -> Unit))? = null)

    /**
     * The pair holds an optional processor together with the split data it works on. The callback
     * returns split data or an error.
     */
    fun splitAmountRun(fragmentManager: FragmentManager, codeOfPaymentCurrency: String, ecrModel: Model, pairProcessor: Pair<PaymentProcessor?, SplitAmountProcessData>,completion: (((splitAmountProcessData: SplitAmountProcessData?, error: Error?) -> Unit))? = null)

}
