/*
 * Gathers the receipts related to one receipt into linkedReceiptList: the receipt that cancelled
 * it, the receipt it cancels, the receipt whose goods it returns, and each receipt returning goods
 * from it. Nothing loads until initialize runs, so onReceiptListChanged must be set first to hear
 * the additions. The callback fires once per added receipt.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

class LinkedReceipts(
    val receipt: ReceiptEntity?,
    val ecrModel: Model,
) {
    /**
     * The list is only appended to and never cleared, so calling initialize twice adds duplicate
     * entries.
     */
    val linkedReceiptList = mutableListOf<ReceiptEntity>()
    var onReceiptListChanged: (() -> Unit)? = null

    fun initialize() {
        getCancellationReceipt()
        getOriginalReceiptOfCanceledReceipt()
        getOriginalReceiptOfReturnGoodsReceipt()
        getReturnedGoodsReceipts()
    }

    /**
     * If the provider finds no receipt for an id, nothing is added and no callback fires. A null
     * receipt skips all four lookups.
     */
    private fun getCancellationReceipt() {
        receipt?.canceledByReceiptId?.let { cancellationReceiptId ->
            ecrModel.receiptProvider.get(cancellationReceiptId)?.let {
                    cancellationReceipt -> linkedReceiptList.add(cancellationReceipt)
                onReceiptListChanged?.invoke()
            }
        }
    }

    private fun getOriginalReceiptOfCanceledReceipt() {
        receipt?.cancelsReceiptId?.let lambda@{ originalReceiptOfCanceledReceiptId ->
            ecrModel.receiptProvider.get(originalReceiptOfCanceledReceiptId)?.let {
                    originalReceiptOfCanceledReceipt -> linkedReceiptList.add(originalReceiptOfCanceledReceipt)
                onReceiptListChanged?.invoke()
            }
        }
    }

    private fun getOriginalReceiptOfReturnGoodsReceipt() {
        receipt?.returnsGoodsFromId?.let lambda@{ originalReceiptId ->
            ecrModel.receiptProvider.get(originalReceiptId)?.let {
                    originalReceipt -> linkedReceiptList.add(originalReceipt)
                onReceiptListChanged?.invoke()
            }
        }
    }

    private fun getReturnedGoodsReceipts() {
        receipt?._id?.let { originalReceiptId ->
            ecrModel.receiptProvider.getReceiptsWithReturnedGoods(originalReceiptId) { returnedGoodsReceipts ->
                if (returnedGoodsReceipts.isNotEmpty()) {
                    returnedGoodsReceipts.forEach { returnedGoodsReceipt ->
                        linkedReceiptList.add(returnedGoodsReceipt)
                        onReceiptListChanged?.invoke()
                    }
                }
            }
        }
    }
}
