/*
 * Adds a receipt's item price, VAT, discount and rounding totals to the stored receipt within one
 * transaction step. Every change is staged on a single upsert manager and applied with one execute
 * call.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class AddToReceiptTransaction(
    private val receiptId: EntityId,
    private val itemTotal: BigDecimal,
    private val vatTotal: BigDecimal?,
    private val discountsTotal: BigDecimal,
    private val roundingsTotal: BigDecimal
) : (MongoDBTransaction) -> Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        ReceiptAdapter().withUpsertor(transaction, receiptId) { manager ->

            ReceiptAdapter().addPrice(
                manager,
                itemTotal
            )
            // VAT is optional: a null vatTotal skips the VAT addition, while the other three
            // totals are still added.
            vatTotal?.let {
                ReceiptAdapter().addVat(
                    manager,
                    it
                )
            }
            ReceiptAdapter().addDiscounts(
                manager,
                discountsTotal
            )
            ReceiptAdapter().addRounding(
                manager,
                roundingsTotal
            )
            manager.execute()
        }
    }
}
