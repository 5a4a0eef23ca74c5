/*
 * Presenter contract for the closed-receipt items screen, bound to a nullable view; it covers
 * cancel-button visibility, requesting and confirming a cancellation, and its completion.
 */
package com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.items

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model

interface ItemsOfClosedReceiptPresenter : BasePresenter<ItemsOfClosedReceiptFragmentView?> {
    fun showCancelButton(show: Boolean) : Boolean
    fun cancelReceipt(receiptId: EntityId)
    fun cancelActionConfirmed(receiptId: EntityId)
    fun onReceiptCancelFinished (receiptId: EntityId, isError: Boolean, ecrModel : Model)
}
