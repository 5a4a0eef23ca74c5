/*
 * Writes the receipt-level percentage discount, amount discount and manual global discount flag in
 * one upsertor call when invoked inside a transaction. Both discount fields are written on every
 * call, so an invocation replaces any earlier discount.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class AddDiscountToReceiptAction(
	private val receiptId: EntityId,
	private val discountPercentage: BigDecimal?,
	private val discountAmount: BigDecimal?,
	private val hasManualGlobalDiscount: Boolean?
) : (MongoDBTransaction) -> Unit {
	override fun invoke(transaction: MongoDBTransaction) {
		// Missing discounts are stored as zero rather than null, while the manual-discount flag is
		// stored as given, null included.
		ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
			ReceiptAdapter().setReceiptPercentageDiscount(upsertor, discountPercentage ?: BigDecimal.ZERO)
			ReceiptAdapter().setReceiptAmountDiscount(upsertor, discountAmount ?: BigDecimal.ZERO)
			ReceiptAdapter().setManualReceiptGlobalDiscount(upsertor, hasManualGlobalDiscount)
			upsertor.execute()
		}
	}
}
