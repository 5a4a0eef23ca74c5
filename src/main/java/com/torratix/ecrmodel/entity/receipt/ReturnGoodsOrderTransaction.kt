/*
 * Builds a return-of-goods receipt inside a transaction. It creates the receipt and records which
 * receipt the returned lines came from. It then copies the original receipt's old manual sale
 * number and partner data in separate ledger transactions. Adding the lines and calling completion
 * wait until this transaction completes.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import java.util.Date

internal class ReturnGoodsOrderTransaction(private val provider: ReceiptProvider,
                                  private val currentList: Map<ReceiptLineEntity, Pair<BigDecimal, BigDecimal>>,
                                  private val origLooper: Looper,
                                  private val completion: (EntityId?, Error?) -> Unit): (MongoDBTransaction)->Unit {
    override fun invoke(transaction: MongoDBTransaction) {
        val receipt = provider.createReceipt(transaction, Date().toString())
        val receiptId = receipt._id
        // If the new receipt has no id, nothing else runs and completion is never called.
        if (receiptId != null) {
            val currentListCopy = currentList
            val origLooperCopy = origLooper
            val completionCopy = completion
            ReceiptAdapter().withUpsertor(transaction, receiptId, ReturnGoodsFromIdUpsert(currentListCopy))

            /* get original receipt to find out old manual sale document number */
            val originalReceipt = provider.get(currentListCopy.keys.first().receiptId)
            if (originalReceipt != null)
                provider.model.ledgerSyncService.withTransaction(OldSaleNumberTransaction(originalReceipt, receiptId))

            /* get original receipt to find out partner data */
            if (originalReceipt != null)
                provider.model.ledgerSyncService.withTransaction(PartnerCopyTransaction(originalReceipt, receiptId))

            transaction.onComplete(ReturnGoodsLinesCommitted(currentListCopy, origLooperCopy, provider, receiptId, completionCopy, receipt))
        }
    }
}
