package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentRoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity

import java.math.BigDecimal

import org.bson.Document

class ReceiptProvider(
    model: Model
): Provider(model)
{

    private fun getReceiptLineWithProduct(
        receiptId: EntityId,
        product: CatalogItemEntity,
        quantity: BigDecimal?,
        hasAction: Boolean?,
        amountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        freeProductRelatedToId: EntityId? = null,
        completion: (ReceiptLineEntity?) -> Unit
    )
    {
        val receipt = get(receiptId)

        model.receiptLineProvider.find(receiptId).forEach {
            // These are reset for every line, so an action found on one line never carries over to
            // the next.
            var requiredPercentDiscount : BigDecimal? = (percentDiscount ?: BigDecimal.ZERO)

            var requiredAmountDiscount : BigDecimal? = (amountDiscount ?: BigDecimal.ZERO)
            val productPrice = (product as? ProductCatalogItemEntity)?.price

            // With a free-product relation and an action flag, no existing line is reused and the
            // search falls through to a null completion.
            if (freeProductRelatedToId != null && hasAction == true)
                return@forEach

            val action = getActionForLine(it)
            if (action != null)
            {
                // Only actions not tied to a payment method, and whose partner equals the
                // receipt's partner, replace the requested discount. A matching action overrides
                // the caller's value for this line only.
                if (action.paymentMethodId == null && action.partnerId == receipt?.partnerId)
                {
                    when(action.actionType)
                    {
                        ActionType.PERCENTAGE_ACTION -> requiredPercentDiscount = action.amount
                        // A fixed-amount action is per unit, so it is scaled by the line's
                        // quantity. An amount of 2.00 on a line with quantity 3 requires a
                        // discount of 6.00.
                        ActionType.FIXED_AMOUNT_ACTION -> requiredAmountDiscount = action.amount?.multiply(it.journalEntryItem?.quantity)
                        else -> {}
                    }
                }
            }

            // A line only matches when its quantity has the same sign as the requested one, so a
            // negative-quantity line and a positive one are never merged. A null quantity on both
            // sides also counts as equal.
            if(it.journalEntryItem?.quantity?.signum() != quantity?.signum())
                return@forEach

            // With a receipt-wide discount only the product has to match
            if (receipt != null && receipt.hasGlobalDiscount())
            {
                if (it.journalEntryItem?.productId == product._id)
                {
                    // The first matching line wins and ends the whole search. Completion is called
                    // exactly once, with null when nothing matched.
                    return completion(it)
                }
            }
            else if (
                it.journalEntryItem?.productId == product._id &&
                (it.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO) .compareTo( (requiredAmountDiscount)?.negate()) == 0 &&
                (it.journalEntryPercentDiscount?.percentage ?: BigDecimal.ZERO).compareTo( (requiredPercentDiscount)?.negate()) == 0 &&
                it.grossUnitPrice == productPrice
            )
            {
                return completion(it)
            }
        }
        return completion(null)
    }

    private fun getActionForLine(receiptLine: ReceiptLineEntity) : ActionEntity?
    {
        return ActionChecker(this.model, null).findBestActionForReceiptLine(model.actionProvider.findActiveActionsInRange(), receiptLine)
    }

    private fun getReceiptLineWithItem(
        receiptId: EntityId,
        description: String?,
        rateIncVat: BigDecimal?,
        vat: List<VAT>? = null,
        amountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        taxExemptReason: String? = null,
        feeName: String? = null,
        fee: BigDecimal? = null,
        productClassifiation: String? = null,
        productCode: String? = null,
        completion: (ReceiptLineEntity?) -> Unit
    )
    {
        val requiredAmountDiscount : BigDecimal = (amountDiscount ?: BigDecimal.ZERO)
        val requiredPercentDiscount : BigDecimal = (percentDiscount ?: BigDecimal.ZERO)
        val receipt = get(receiptId)

        model.receiptLineProvider.find(receiptId).forEach {
            if (receipt != null && receipt.hasGlobalDiscount())
            {
                if (findEqualGenericItemWithReceiptDiscount(it, description, rateIncVat, vat, taxExemptReason))
                {
                    return completion(it)
                }
            }
            else if (findEqualGenericItem(it, description, rateIncVat, vat, requiredAmountDiscount, requiredPercentDiscount, taxExemptReason))
            {
                return completion(it)
            }
        }
        return completion(null)
    }

    /**
     * Under a receipt-wide discount, line discounts are not compared. Only description, rates and
     * VATs have to match.
     */
    private fun findEqualGenericItemWithReceiptDiscount(receiptLine : ReceiptLineEntity, description: String?, rateIncVat: BigDecimal?, vats : List<VAT>?, taxExemptReason: String?) : Boolean
    {
        var requiredRate = BigDecimal.ZERO
        var vatGroup = model.vatGroupManager.defaultVatGroup
        receiptLine.journalEntryVats?.forEach {
            val vatToUse: VAT? = vats?.firstOrNull { vat -> it.getVat(model)?.id == vat.id }
            // Returning false here exits findEqualGenericItemWithReceiptDiscount as soon as any
            // stored VAT is absent from the requested list.
            if (vatToUse == null) return false

            // The rates of all VATs on the line are summed, and the group of the last VAT that has
            // a group is used for the gross-to-net conversion.
            requiredRate = requiredRate.add(vatToUse.rate)
            vatToUse.getVatGroup(model)?.also { vatGroup = it }
        }

        if (  receiptLine.journalEntryItem?.description == description &&
            receiptLine.journalEntryItem?.rate == vatGroup.grossToNet(rateIncVat, requiredRate) &&
            receiptLine.journalEntryItem?.baseRate == rateIncVat &&
            receiptLine.journalEntryVats?.size == vats?.size
        )
        {
            return true
        }
        return false
    }

    private fun findEqualGenericItem(receiptLine : ReceiptLineEntity, description: String?, rateIncVat: BigDecimal?, vats : List<VAT>?, requiredAmountDiscount : BigDecimal, requiredPercentDiscount : BigDecimal, taxExemptReason: String?) : Boolean
    {
        var requiredRate = BigDecimal.ZERO
        var vatGroup = model.vatGroupManager.defaultVatGroup
        receiptLine.journalEntryVats?.forEach {
            val vatToUse: VAT? = vats?.firstOrNull { vat -> it.getVat(model)?.id == vat.id } ?: return false

            requiredRate = requiredRate.add(vatToUse!!.rate)
            vatToUse.getVatGroup(model)?.also { vatGroup = it }
        }

        val originalAmountDiscount = receiptLine.journalEntryAmountDiscount?.grossAmount?.negate() ?: BigDecimal.ZERO
        val originalPercentDiscount = receiptLine.journalEntryPercentDiscount?.percentage?.negate() ?: BigDecimal.ZERO
        val grossToNet = vatGroup.grossToNet(rateIncVat, requiredRate)

        if (  receiptLine.journalEntryItem?.description == description &&
                receiptLine.journalEntryItem?.rate?.compareTo(grossToNet) == 0 &&
                (receiptLine.journalEntryItem?.baseRate == rateIncVat) &&
                (originalAmountDiscount).compareTo(BigDecimal.ZERO) == 0 &&
                (requiredAmountDiscount).compareTo(BigDecimal.ZERO) == 0 &&
                originalPercentDiscount.compareTo(requiredPercentDiscount) == 0
        )
        {
            return true
        }
        return false
    }

    fun getPayments(receiptId: EntityId): List<PaymentJournalEntryEntity>  = PaymentJournalEntryAdapter().findPaymentsOfReceipt(receiptId)

    fun getTipsByReceiptId(receiptId: EntityId): List<JournalEntryEntity>  = JournalEntryAdapter().findActiveJournalsByReceiptId(receiptId, JournalEntryType.TIP).toList()

    fun getUnreturnedPayments(receiptId: EntityId): List<PaymentJournalEntryEntity>  = PaymentJournalEntryAdapter().findUnreturnedPaymentsOfReceipt(receiptId)

    fun getPaymentRoundings(receiptId: EntityId): List<PaymentRoundingJournalEntryEntity>  = PaymentRoundingJournalEntryAdapter().findPaymentRoundingsOfReceipt(receiptId)


    fun setFiscalized(_id: EntityId, fiscalized: Boolean, completion: ((ECRError?) -> Unit)? = null)
    {
        // The write runs inside a ledger transaction. The completion always receives null after
        // the write.
        model.ledgerSyncService.withTransaction {
            ReceiptAdapter().update(_id, Document("fiscalized", fiscalized))
        }
        completion?.invoke(null)
    }

    fun setFiscalizable(_id: EntityId, fiscalizable: Boolean)
    {
        model.ledgerSyncService.withTransaction {
            ReceiptAdapter().update(_id, Document("fiscalizable", fiscalizable))
        }
    }

    fun findUnfiscalizedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(Document("fiscalized", false))

    fun findUnfiscalizedClosedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(
        Document(
            "${"$"}and", listOf(
                Document("fiscalized", Document("${"$"}ne", true)),
                Document("receiptType", "RECEIPT"),
                Document("${"$"}or", listOf(
                    Document("closed", true),
                    Document("closed", Document("${"$"}exists", false))
                )),
                Document("${"$"}or", listOf(
                    Document("fiscalizable", true),
                    Document("fiscalizable", Document("${"$"}exists", false))
                ))
            )
        )
    )

    fun findNonFiscalizedReceipts(): Sequence<ReceiptEntity> = ReceiptAdapter().find(
        Document(
            "${"$"}and", listOf(
                Document("fiscalized", Document("${"$"}ne", true)),
                Document("receiptType", "RECEIPT"),
                Document("${"$"}or", listOf(
                    Document("closed", true),
                    Document("closed", Document("${"$"}exists", false))
                ))
            )
        )
    )


    fun findOneUnfiscalizedReceipt(): ReceiptEntity? = ReceiptAdapter().findOneWithTimeOut(Document("fiscalized", false)
        .append("fisc_meta.fiscOff", Document("${"$"}ne", 1))
        .append("closedReceiptNumber",Document("${"$"}exists",true))

        .append("${"$"}or", arrayListOf(
            Document("fiscalizable",true),
            Document("fiscalizable",Document("${"$"}exists", false)
        ))
    ))
}
