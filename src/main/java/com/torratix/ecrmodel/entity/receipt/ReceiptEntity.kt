/*
 * Holds one receipt as a mutable, serializable record of its numbering, lifecycle flags (closed,
 * discarded, cancelled, fiscalized), amounts, currency, partner snapshot and fiscal or payment
 * metadata. Every constructor field is nullable and defaults to null, so an instance can be filled
 * in piecemeal. The derived total, toString, the discount and training checks, and compareTo all
 * read these fields and never change them. ReceiptType and InvoiceType live in the companion and
 * classify receipts.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import java.io.Serializable
import java.math.BigDecimal

class ReceiptEntity(
    override var _id: EntityId? = null,
    var openReceiptNumber: String? = null,
    var openReceiptSequenceNumber: Int? = null,
    var closedReceiptNumber: String? = null,
    var closedSequenceNumber: Int? = null,
    var description: String? = null,
    var paymentMethodFilter: String? = null,
    var closed: Boolean? = null,
    var closedAt: java.util.Date? = null,
    var closedAtLocal: String? = null,
    var discarded: Boolean? = null,
    var discardedAt: java.util.Date? = null,
    var price: BigDecimal? = null,
    var vat: BigDecimal? = null,
    var userId: EntityId? = null,
    var name: String? = null,
    var printName: String? = null,
    var paid: BigDecimal? = null,
    var discounts: BigDecimal? = null,
    var roundings: BigDecimal? = null,
    var paymentRounding: BigDecimal? = null,
    var createdAt: java.util.Date? = null,
    var cancelled: Boolean? = null,
    var cancelledAt: java.util.Date? = null,
    var cancelsReceiptId: EntityId? = null,
    var canceledByReceiptId: EntityId? = null,
    var fiscalized: Boolean? = null,
    var fisc_meta: Map<String, Any?>? = null,
    var printVatId: Boolean? = null,
    var returnsGoodsFromId: EntityId? = null,
    var receiptNote: String? = null,
    var meta: Map<String, Any?>? = null,
    var receiptAmountDiscount: BigDecimal? = null,
    var receiptPercentageDiscount: BigDecimal? = null,
    var baseCurrency: String? = null,
    var currencyUsedCode: String? = null,
    var exchangeRate: BigDecimal? = null,
    var paidInForeignCurrency: BigDecimal? = null,
    var partnerId: EntityId? = null,
    var partnerName: String? = null,
    var partnerAddrress: String? = null,
    var partnerZipCode: String? = null,
    var partnerCity: String? = null,
    var partnerCompanyId: String? = null,
    var partnerVatId: String? = null,
    var hasPartner: Boolean? = null,
    var clientType: ClientType? = null,
    var companyType: CompanyType? = null,
    var receiptTableId: String? = null,
    var softpos_meta: Map<String, Any>? = null,
    var fiscalizable: Boolean? = null,
    var hasManualGlobalDiscount: Boolean? = null,
    var isTakeaway: Boolean? = null,
    var receiptType: Companion.ReceiptType? = null,
    var dateOfPayment: java.util.Date? = null,
    var croatiaReceiptEntity: CroatiaReceiptEntity? = null,
    var oldSaleManualNumber: String? = null,
    var eInvoice: Boolean? = null,
    var eInvoiceProcessed: Boolean? = null,
    var eInvoiceFailed: Boolean? = null,
    var externalCardReceiptNumber: Int? = null,
    var fixedReceipt: Boolean? = null,
    var invoiceType: String? = null,
    var archived: Boolean? = null,
    var tip: Boolean? = null,
    var proformaId: EntityId? = null,
    var index: Int? = null,
    var year: String? = null,
    var month: String? = null,
    var paymentResponseData: PaymentResponseData? = null,
    var pocketPosTransactionInProgress: Boolean? = null,
    var mergedFromIds: List<EntityId>? = null
) : Entity(), Serializable {

    // Returns zero whenever price is null, whatever the other parts hold; otherwise a null vat,
    // discounts or roundings counts as zero. Discounts are added as stored, so they lower the
    // total only when stored negative: price 10, vat 2.5, discounts -1 and roundings null give
    // 11.5.
    val total: BigDecimal get() {
        return price?.let {
            val withVat = it.add(vat ?: BigDecimal.ZERO)
            val withDiscounts = withVat.add(discounts ?: BigDecimal.ZERO)
            withDiscounts.add(roundings ?: BigDecimal.ZERO)
        } ?: BigDecimal(0)
    }

    override fun toString(): String {
        // Uses the closed number once it exists, then the open number, and only then Entity's own
        // text.
        return closedReceiptNumber ?: openReceiptNumber ?: super.toString()
    }

    fun hasGlobalDiscount(): Boolean {
        // Uses compareTo rather than equals so the scale is ignored and 0.00 counts as no
        // discount; a null value also counts as no discount. Either field being non-zero is
        // enough.
        return (receiptAmountDiscount?.compareTo(BigDecimal.ZERO) ?: 0) != 0 ||
                (receiptPercentageDiscount?.compareTo(BigDecimal.ZERO) ?: 0) != 0
    }

    // Returns null when receiptType is unset, while isTrainingReceiptSafe returns false in that
    // case.
    fun isTrainingReceipt(): Boolean? {
        return receiptType?.let { it == Companion.ReceiptType.TRAINING }
    }

    fun isTrainingReceiptSafe(): Boolean {
        return receiptType == Companion.ReceiptType.TRAINING
    }

    /**
     * Compares receipts by receiptTableId
     */
    override fun compareTo(other: Entity): Int {
        // Any non-receipt entity makes this receipt compare as smaller.
        if (other !is ReceiptEntity) {
            return -1
        }
        // Stays -1 when this receipt has no receiptTableId, so such a receipt sorts before
        // everything, even another receipt without one. The order is therefore not symmetric.
        var compare = -1
        if (this.receiptTableId != null) {
            // A null id on the other receipt is compared as an empty string, so a non-empty id
            // such as "T1" compares as greater.
            compare = this.receiptTableId!!.compareTo(other.receiptTableId ?: "")
        }
        return compare
    }

    companion object {
        /**
         * isTrainingReceipt and isTrainingReceiptSafe test for the TRAINING value.
         */
        enum class ReceiptType : Serializable {
            ORDER, RECEIPT, PROFORMA, TRAINING, COPY
        }

        enum class InvoiceType : Serializable {
            R,
            R1,
            R2
        }
    }
}
