/*
 * Contract through which the summary fragment asks for a receipt, possibly null, to be loaded.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.summary

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface SummaryOfClosedReceiptPresenter: BasePresenter<SummaryOfClosedReceiptView?> {
    fun loadData(receipt: ReceiptEntity?)
}
