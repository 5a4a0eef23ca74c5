/*
 * Links the closed electronic receipts screen to the receipt model. Most methods forward straight
 * to the view, while cancellation and bulk deletion work on the model the view exposes. Cancelling
 * first settles on a currency code, then hands that code and the provider's result back to the
 * view. Bulk deletion sizes a horizontal progress dialog and collects the qualifying receipts and
 * their active journal ids. It then starts journal and receipt archiving one after the other and
 * deletes each kind from the device once all of its archive completions have succeeded.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.util.Log
import com.torratix.ecr.R
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.util.Date
import org.bson.Document

/**
 * view is a var so setView can swap it, and calls made later, including those inside completions,
 * use whichever view is set at that moment.
 */
open class ClosedElectronicReceiptsFragmentPresenterImpl(private var view: ClosedElectronicReceiptsFragmentView) : ClosedElectronicReceiptsFragmentPresenter {

    /**
     * The model argument is not used; printing goes through printCopy to the view.
     */
    override fun setPrintAction(receiptEntity: ReceiptEntity, ecrModel: Model, printSignature: Boolean) {
        printCopy(receiptEntity, printSignature)
    }

    override fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean) {
        view.printCopy(receiptEntity, printSignature)
    }

    override fun cancelActionConfirmed(receiptId: EntityId) {
        view.startReceiptCancellation(receiptId)
    }

    override fun getClosedReceiptDetailsDialog(): ClosedReceiptDetailsDialog {
        return ClosedReceiptDetailsDialog()
    }

    /**
     * A null view is ignored, so the presenter keeps the previous one and never holds null.
     */
    override fun setView(view: ClosedElectronicReceiptsFragmentView?) {
        if (view != null) {
            this.view = view
        }
    }

    override fun cancelReceipt(receiptId: EntityId) {
        val model = view.model

        val receipt = model.receiptProvider.get(receiptId = receiptId)

        // The receipt's own currency wins; the configured base currency applies only when the
        // receipt is missing or has no code. It is settled before the request so the same code
        // reaches onReceiptCanceled.
        val currencyCodeFrozen = receipt?.currencyUsedCode ?: model.configService.config.currency.baseCurrencyCode

        // An empty or whitespace-only code counts as missing and leads to the error snack instead
        // of a cancellation.
        if (!currencyCodeFrozen.isNullOrBlank()) {
            view.showProgressDialog()
            model.receiptProvider.cancelClosedReceipt(
                origReceiptId = receiptId,
                completion = { error, newReceiptId ->
                    Log.e("ClosedElectronicReceipts", "cancelReceipt error: $error")
                    // Update UI with result
                    view.onReceiptCanceled(
                        error = error,
                        newReceiptId = newReceiptId,
                        currencyCode = currencyCodeFrozen
                    )
                })
        } else {
            Log.e("ClosedElectronicReceipts", "Currency code was null")
            val errorStr = view.getStringFromResource(R.string.error_no_base_currency)
            view.showSnackMessage(errorStr, Snack.COLOR_ERROR)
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

    override fun bulkDeleteReceipts(date : Date, filter : Document) {
        val model = view.model

        val journalsToBulkDeleteCount: MutableList<EntityId> = mutableListOf()
        var sentDeleteJournalRequests = 0

        val receiptsToBulkDeleteCount: MutableList<EntityId> = mutableListOf()
        var sentDeleteReceiptRequests = 0

        val receiptsToBulkDelete: MutableList<ReceiptEntity> = mutableListOf()

        // Counts every receipt matching the filter, only to size the progress dialog; the closed
        // and date checks below are not applied here.
        val count = ReceiptAdapter()
                .find(filter)
                .toList()


        // Fetched once and used both for the progress maximum and to skip that receipt below; for
        // example, 12 matches that include it give a maximum of 11.
        val lastClosedReceipt = model.receiptProvider.getLastClosedReceipt()
        // the last closed receipt is never deleted, so it is left out of the progress count
        val maxCount = if (count.firstOrNull { receipt -> receipt._id == lastClosedReceipt?._id } != null) {
            count.size - 1
        } else {
            count.size
        }

        showDeletingReceipts(maxCount)

        model.receiptProvider.getAllClosedReceipts(filter) { receipts ->

            if ( receipts.isNotEmpty() ) {

                for (receipt in receipts) {
                    // A receipt qualifies only if it is marked closed and closed strictly before
                    // date; one closed exactly at date is kept.
                    if( receipt.closed == true &&
                        receipt.closedAt != null &&
                        receipt.closedAt!!.before(date)  ) {

                        // Compared by equality against the entity fetched above, so the last
                        // closed receipt is skipped even when it passes the date check.
                        if( receipt != lastClosedReceipt ) {

                            receiptsToBulkDelete.add(receipt)
                            // get receipt id
                            val receiptId = receipt._id
                            // A receipt without an id still lands in receiptsToBulkDelete, which
                            // only decides whether archiving starts, but it adds neither a receipt
                            // id nor journal ids.
                            if( receiptId != null ) {

                                receiptsToBulkDeleteCount.add(receiptId)

                                // Only active journal entries are looked up, and their ids from
                                // all receipts go into one list for a single archive call.
                                val journals = JournalEntryAdapter()
                                        .findActiveByReceiptId(receiptId)

                                Log.d("ClosedElectronicReceipts", "Receipt to delete ${receipt.closedReceiptNumber}")

                                // get all journals linked to the receipt id
                                for (entity in journals) {
                                    // collect the journal id
                                    val journalId = entity._id
                                    if( journalId != null) {
                                        journalsToBulkDeleteCount.add(journalId)
                                    }
                                }

                            }
                        }

                    }
                }


                // Neither archive request waits for the other, and each keeps its own success
                // counter in this call's local variables.
                if( receiptsToBulkDelete.isNotEmpty() ) {
                    /*
                    * The ids are archived in chunks of 30; the local deletion
                    * starts once every chunk has been archived without error.
                     */
                    model.receiptProvider.bulkArchiveJournals(
                        journalsId = journalsToBulkDeleteCount,
                        completion = { error : ECRError? ->
                            if (error == null ) {
                                sentDeleteJournalRequests += 1
                                // For example, 65 journal ids chunk into 30, 30 and 5, so device
                                // deletion of journals starts after the third error-free
                                // completion.
                                if( sentDeleteJournalRequests ==
                                        journalsToBulkDeleteCount.chunked(30).size ) {
                                    model.receiptProvider.bulkDeleteJournalsFromDevice(
                                            completion = { error ->
                                                if( error ) {
                                                    Log.d(
                                                            "ClosedElectronicReceipts",
                                                            "Journals deleted"
                                                    )
                                                }
                                            })
                                }
                            } else {
                                // A failing journal chunk closes the dialog and reports the error;
                                // this path does not stop the receipt archiving started below.
                                hideDeletingReceipts()
                                view.applyFilter()
                                view.onReceiptDeleted(Error(error.toString()))
                            }
                        })

                    model.receiptProvider.bulkArchiveReceipts(
                            receiptsId = receiptsToBulkDeleteCount,
                            completion = { error : ECRError? ->
                                if (error == null) {
                                    sentDeleteReceiptRequests += 1
                                    // Same rule as for journals: 31 receipt ids form 2 chunks, so
                                    // two error-free completions start the on-device receipt
                                    // deletion.
                                    if (sentDeleteReceiptRequests ==
                                            receiptsToBulkDeleteCount.chunked(30).size) {
                                        model.receiptProvider.bulkDeleteReceiptsFromDevice(
                                                completion = { error ->
                                                    if( error ) {
                                                        // The progress dialog is hidden and the list
                                                        // refreshed on this path, or when an archive chunk
                                                        // fails. If the flag is false, the dialog stays
                                                        // open.
                                                        hideDeletingReceipts()
                                                        view.applyFilter()
                                                        Log.d(
                                                                "ClosedElectronicReceipts",
                                                                "Receipts deleted"
                                                        )
                                                    }

                                                })
                                    }
                                } else {
                                    // The ECRError text is wrapped in a plain Error for the view.
                                    hideDeletingReceipts()
                                    view.applyFilter()
                                    view.onReceiptDeleted(Error(error.toString()))
                                }
                            })
                } else {
                    // Receipts came back, but none passed the closed, date and last-receipt
                    // checks.
                    hideDeletingReceipts()
                    view.onReceiptDeleted(Error(view.getStringFromResource(R.string.error_receipt_no_such_receipt)))
                }
            } else {
                // Same outcome when the provider returns no receipts at all.
                hideDeletingReceipts()
                view.onReceiptDeleted(Error(view.getStringFromResource(R.string.error_receipt_no_such_receipt)))
            }
        }

    }

    override fun onReceiptCancelFinished(
        receiptId: EntityId,
        isError: Boolean,
        ecrModel: Model
    ) {

    }
}
