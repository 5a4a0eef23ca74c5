/*
 * Defines what the proforma screen must give its presenter: the Model, progress and snack
 * feedback, string lookup, and UI handlers for each proforma action and filter that the presenter
 * forwards to it.
 */
package com.torratix.ecr.screenStatistics.proformaInvoice

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

interface ProformaInvoiceFragmentView: BaseView<ProformaInvoiceFragmentPresenter> {

    val model: Model
    fun showProgressDialog()
    fun hideProgressDialog()

    fun openProformaInvoice(proformaId: EntityId?)
    fun deleteProforma(proforma: ReceiptEntity)
    fun cancelProformaInvoice(proforma: ReceiptEntity)
    fun createOrderFromProforma(proforma: ReceiptEntity)
    /**
     * Receives the outcome of cancelling a closed receipt; both the error and the new receipt id
     * may be null.
     */
    fun onReceiptCanceled(error: Error?, newReceiptId: EntityId?, currencyCode: String)
    fun getStringFromResource(stringId: Int): String
    fun showSnackMessage(message: String, color: Int)
    fun addOpenProformaAction()
    fun addDeleteProforma()
    fun addPrintAction()
    fun addCreateProforma()
    fun applyTimeRangeFilter()
    fun applyPartnerFilter()
    fun addActions()
    fun addCancelProformaInvoiceAction()
}
