/*
 * Names the kinds of incoming receipt, each tied to a string resource for its label. toString
 * reads the label through the companion's Resources once setResources has run, and falls back to
 * the constant name before that; getLocalisedString uses whatever Resources it is given.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import android.content.res.Resources

import com.torratix.ecrmodel.R

enum class TypeOfIncomingReceipt(private val resourceId: Int) {
    CONSIGNMENT_NOTE(R.string.incomingReceiptTypeConsignmentNote),
    ACCOUNT(R.string.incomingReceiptTypeAccount),
    REQUISITION_SLIP(R.string.incomingReceiptTypeRequisitionSlip),
    DELIVERY_NOTE(R.string.incomingReceiptTypeDeliveryNote),
    INTERNAL_CONSIGNMENT_NOTE(R.string.incomingReceiptTypeCInternalConsignmentNote),
    WORK_ORDER(R.string.incomingReceiptTypeWorkOrder),
    INVOICE(R.string.incomingReceiptTypeInvoice),
    CREDIT_NOTE(R.string.incomingReceiptTypeCreditNote),
    INTERNAL_TRANSFER(R.string.incomingReceiptTypeInternalTransfer);

    override fun toString(): String = resources?.getString(resourceId) ?: super.toString()
    fun getLocalisedString(localeResources: Resources): String =
        localeResources.getString(resourceId)

    companion object {
        // One holder for all constants; each setResources call replaces it.
        private var resources: Resources? = null

        fun setResources(_resources: Resources) {
            resources = _resources
        }
    }
}
