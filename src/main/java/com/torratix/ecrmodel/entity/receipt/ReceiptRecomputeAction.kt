/*
 * Writes recomputed receipt totals into the stored receipt inside a Mongo transaction. The six
 * totals arrive as shared Ref holders and are read only when the action runs, so any value set
 * after construction but before invocation is the one written. All setters act on one upsertor for
 * the receipt id, and a single execute applies them together.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

/**
 * A null total is handed to its adapter setter unchanged.
 */
internal class ReceiptRecomputeAction(private val receiptId: EntityId,
                                      private val totalDueRate: Ref.ObjectRef<BigDecimal?>,
                                      private val totalDueVat: Ref.ObjectRef<BigDecimal?>, private val totalDiscounts: Ref.ObjectRef<BigDecimal?>,
                                      private val totalPaid: Ref.ObjectRef<BigDecimal?>, private val totalRoundings: Ref.ObjectRef<BigDecimal?>,
                                      private val totalReceiptRoundings: Ref.ObjectRef<BigDecimal?>) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
            ReceiptAdapter().setPrice(upsertor, totalDueRate.element)
            ReceiptAdapter().setVat(upsertor, totalDueVat.element)
            ReceiptAdapter().setDiscounts(upsertor, totalDiscounts.element)
            ReceiptAdapter().setPaid(upsertor, totalPaid.element)
            ReceiptAdapter().setRounding(upsertor, totalRoundings.element)
            ReceiptAdapter().setPaymentRounding(upsertor, totalReceiptRoundings.element)
            upsertor.execute()
        }
    }
}
