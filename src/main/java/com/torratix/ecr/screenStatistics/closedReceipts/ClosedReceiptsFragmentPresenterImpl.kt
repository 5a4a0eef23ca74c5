/*
 * Presenter for the closed receipts screen. Most calls go straight to its
 * ClosedReceiptsFragmentView; two methods add logic of their own. Cancelling a receipt first
 * resolves a currency code, then shows a progress dialog and passes the asynchronous result back
 * to the view. Bulk deletion queries receipts by a BSON filter and keeps the closed ones older
 * than a cutoff date, leaving out the last closed receipt. It archives their active journal
 * entries and the receipts in chunks, then removes both from the device. The view lives in a
 * mutable field that is read again inside callbacks, so a callback reaches whichever view is set
 * when it runs.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.util.Date

import org.bson.Document

open class ClosedReceiptsFragmentPresenterImpl(private var view: ClosedReceiptsFragmentView) : ClosedReceiptsFragmentPresenter {
    override fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean) {
        printCopy(receiptEntity, printSignature)
    }

    override fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean) {
        view.printCopy(receiptEntity, printSignature)
    }

    override fun cancelActionConfirmed(receiptId: EntityId) {
        view.startReceiptCancellation(receiptId)
    }

    override fun onReceiptCancelFinished(receiptId: EntityId, isError: Boolean, ecrModel: Model) {
    }

    override fun getClosedReceiptDetailsDialog() = ClosedReceiptDetailsDialog()

    /**
     * A null view is ignored, so the presenter keeps the previous one and the non-null field never
     * holds null.
     */
    override fun setView(view: ClosedReceiptsFragmentView?) {
        view?.let {
            this.view = it
        }
    }

    override fun cancelReceipt(receiptId: EntityId) {
        val model = view.getModel()

        // The receipt's own currency comes first; when the receipt is missing or has no currency
        // code, the configured base currency is used.
        val currencyCode = model.receiptProvider.get(receiptId)?.currencyUsedCode
                ?: model.configService.config.currency.baseCurrencyCode
        // A null or blank code stops here, before the progress dialog is shown, so there is
        // nothing to hide on this path.
        if (currencyCode.isNullOrBlank()) {
            Log.e("ClosedReceipts", "Currency code was null")
            val stringFromResource = view.getStringFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(stringFromResource, Snack.COLOR_ERROR)
            return
        }

        view.showProgressDialog()
        // The view gets the error, the returned receipt id and the resolved currency code, and
        // decides how to finish.
        model.receiptProvider.cancelClosedReceipt(receiptId) { err: Error?, newReceiptId: EntityId? ->
            (Log.e("ClosedReceipts", "cancelReceipt error: $err"))
            view.onReceiptCanceled(err, newReceiptId, currencyCode)
        }
    }

    override fun setupPrintReceipts() {
        view.setupPrintReceipts()
    }

    override fun initializeSellerPicker() {
        view.initializeSellerPicker()
    }

    override fun initializePaymentMethodsPicker() {
        view.initializePaymentMethodsPicker()
    }

    override fun showDeletingReceipts(count: Int) {
        view.showProgressDialogHorizontal(count)
    }

    override fun hideDeletingReceipts() {
        view.hideProgressDialogHorizontal()
    }

    override fun onProgressUpdate(newProgress: Int) {
        view.onProgressUpdate(newProgress)
    }

    /**
     * Works in two passes. A direct query over the filter sizes the horizontal progress dialog,
     * then the provider's closed-receipt callback gathers the receipts and journal ids to archive.
     */
    override fun bulkDeleteReceipts(date: Date, filter: Document) {
        val model = view.getModel()
        var journalChunkCount = 0
        var receiptChunkCount = 0
        val listReceiptEntity = arrayListOf<ReceiptEntity>()
        val listJournalId = arrayListOf<EntityId>()
        val listReceiptId = arrayListOf<EntityId>()

        val listToDelete = ReceiptAdapter().find(filter).toList()
        val lastClosedReceipt = model.receiptProvider.getLastClosedReceipt()
        // The last closed receipt is never deleted, so it is left out of the progress count
        val lastReceipt = listToDelete.firstOrNull { it._id == lastClosedReceipt?._id }
        // If the filter matches 12 receipts and one of them is the last closed receipt, the dialog
        // is sized for 11.
        showDeletingReceipts(listToDelete.let {
            lastReceipt?.let {
                listToDelete.size -1
            }?: listToDelete.size
        })

        model.receiptProvider.getAllClosedReceipts(filter) { closedReceipt ->
            if (closedReceipt.isNotEmpty()) {
                closedReceipt.forEach { receipt ->
                    if (receipt.closed == true && receipt.closedAt?.before(date) == true) {
                        if (receipt != lastClosedReceipt) {
                            listReceiptEntity.add(receipt)
                            // A receipt without an id still goes into listReceiptEntity but adds
                            // no ids, so nothing of it is archived.
                            receipt._id?.let { receiptId ->
                                listReceiptId.add(receiptId)
                                val journals = JournalEntryAdapter().findActiveByReceiptId(receiptId)
                                Log.d("ClosedReceipts", "Receipt to delete ${receipt.closedReceiptNumber}")
                                journals.forEach { journal ->
                                    journal._id?.let { listJournalId.add(it) }
                                }
                            }
                        }
                    }
                }
                // Journal and receipt archiving start side by side and neither waits for the
                // other; an error on either one hides the dialog and reports to the view.
                if (listReceiptEntity.isNotEmpty()) {
                    model.receiptProvider.bulkArchiveJournals(listJournalId) { err ->
                        err?.let {
                            hideDeletingReceipts()
                            view.onReceiptDeleted(it)
                            return@bulkArchiveJournals
                        }
                        // Each success callback counts one chunk, and device deletion starts once
                        // the count equals the number of 30-id chunks: 65 journal ids give chunks
                        // of 30, 30 and 5, so the third success triggers it.
                        journalChunkCount++

                        if (journalChunkCount == listJournalId.chunked(30).size) {
                            model.receiptProvider.bulkDeleteJournalsFromDevice { deleteJournalError -> if(deleteJournalError) Log.d("ClosedReceipts", "Journals deleted") }
                        }
                    }

                    model.receiptProvider.bulkArchiveReceipts(listReceiptId) { err ->
                        err?.let {
                            hideDeletingReceipts()
                            view.onReceiptDeleted(it)
                            return@bulkArchiveReceipts
                        }
                        receiptChunkCount++

                        if (receiptChunkCount == listReceiptId.chunked(30).size) {
                            // Only the receipt path closes the progress dialog and reapplies the
                            // filter, and only when this callback reports true.
                            model.receiptProvider.bulkDeleteReceiptsFromDevice { deleteReceiptError ->
                                if(deleteReceiptError) {
                                    hideDeletingReceipts()
                                    view.applyFilter()
                                    Log.d("ClosedReceipts", "Receipts deleted")
                                }
                            }
                        }
                    }
                } else {
                    // Closed receipts came back but none qualified, so the view gets the same
                    // no-such-receipt error as for an empty result.
                    hideDeletingReceipts()
                    view.onReceiptDeleted(Error(view.getStringFromResource(R.string.error_receipt_no_such_receipt)))
                }
            } else {
                hideDeletingReceipts()
                view.onReceiptDeleted(Error(view.getStringFromResource(R.string.error_receipt_no_such_receipt)))
            }
        }
    }
}
