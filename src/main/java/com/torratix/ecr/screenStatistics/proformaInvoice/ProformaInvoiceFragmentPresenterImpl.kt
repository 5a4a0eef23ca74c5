/*
 * Implements the proforma presenter mostly by forwarding each call to the view, which does the UI
 * work. Two methods do more: printProforma sends a print broadcast through PrintingBroadcasts, and
 * cancelReceipt resolves a currency code, shows progress and asks the receipt provider to cancel
 * the closed receipt, handing the result back to the view.
 */
package com.torratix.ecr.screenStatistics.proformaInvoice

import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

class ProformaInvoiceFragmentPresenterImpl(
        private var view: ProformaInvoiceFragmentView) : ProformaInvoiceFragmentPresenter {

    override fun openProformaInvoice(proformaId: EntityId?) {
        view.openProformaInvoice(proformaId)
    }

    override fun printProforma(proforma: ReceiptEntity, ecrModel: Model) {
        // Returns without printing if either the model's application context or the proforma's id
        // is null.
        PrintingBroadcasts.printProforma(ecrModel.applicationContext ?: return, proforma._id ?: return)
    }

    override fun deleteProforma(proforma: ReceiptEntity) {
        view.deleteProforma(proforma)
    }

    override fun cancelProformaInvoice(proforma: ReceiptEntity) {
        view.cancelProformaInvoice(proforma)
    }

    override fun createOrderFromProforma(proforma: ReceiptEntity) {
        view.createOrderFromProforma(proforma)
    }

    override fun cancelReceipt(receiptId: EntityId) {
        val model = view.model
        //get currency code
        val receipt = model.receiptProvider[receiptId]
        // Uses the receipt's own currency when the receipt is found and has one; otherwise it
        // falls back to the configured base currency, so an unknown receipt id still yields a
        // code.
        val currencyCode = receipt?.currencyUsedCode ?:
                model.configService.config.currency.baseCurrencyCode

        // Without a usable code the cancel is never attempted and an error snack is shown instead.
        if (!currencyCode.isNullOrBlank()) {
            view.showProgressDialog()
            // The callback passes the error and the resulting receipt id to the view together with
            // the resolved currency code.
            model.receiptProvider.cancelClosedReceipt(receiptId) { error, receiptId ->
                Log.e("ProformaInvoices", "cancelProforma error: $error")
                view.onReceiptCanceled(error, receiptId, currencyCode)
            }
        } else {
            Log.e("ProformaInvoices", "Currency code was null")
            view.showSnackMessage(
                    view.getStringFromResource(R.string.error_no_base_currency),
                    Snack.COLOR_ERROR)
        }
    }

    override fun addActions() {
        addOpenProformaAction()
        addDeleteProforma()
        addPrintAction()
        addCreateProforma()
    }

    override fun addOpenProformaAction() {
        view.addOpenProformaAction()
    }

    override fun addDeleteProforma() {
        view.addDeleteProforma()
    }

    override fun addPrintAction() {
        view.addPrintAction()
    }

    override fun addCreateProforma() {
        view.addCreateProforma()
    }

    override fun applyTimeRangeFilter() {
        view.applyTimeRangeFilter()
    }

    override fun applyPartnerFilter() {
        view.applyPartnerFilter()
    }

    override fun addCancelProformaInvoiceAction() {
        view.addCancelProformaInvoiceAction()
    }

    /**
     * A null view is ignored and the previous view is kept.
     */
    override fun setView(view: ProformaInvoiceFragmentView?) {
        if (view != null) {
            this.view = view
        }
    }
}
