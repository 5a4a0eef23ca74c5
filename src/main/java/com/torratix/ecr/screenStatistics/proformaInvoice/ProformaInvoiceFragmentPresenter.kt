/*
 * Declares what a presenter for the proforma and invoice list screen offers: opening, printing,
 * deleting and cancelling proformas, cancelling receipts, creating an order from a proforma,
 * registering list actions and applying time-range and partner filters.
 */
package com.torratix.ecr.screenStatistics.proformaInvoice

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

/**
 * The view type argument is nullable, so setView may be passed null.
 */
interface ProformaInvoiceFragmentPresenter: BasePresenter<ProformaInvoiceFragmentView?> {

    /* Proformas & Invoices */
    fun openProformaInvoice(proformaId: EntityId?)
    fun printProforma(proforma: ReceiptEntity, ecrModel: Model)
    fun deleteProforma(proforma: ReceiptEntity)
    fun cancelProformaInvoice(proforma: ReceiptEntity)
    fun cancelReceipt(receiptId: EntityId)

    fun createOrderFromProforma(proforma: ReceiptEntity)
    fun addActions()
    fun addOpenProformaAction()
    fun addDeleteProforma()
    fun addPrintAction()
    fun addCreateProforma()
    fun applyTimeRangeFilter()
    fun applyPartnerFilter()
    fun addCancelProformaInvoiceAction()
}
