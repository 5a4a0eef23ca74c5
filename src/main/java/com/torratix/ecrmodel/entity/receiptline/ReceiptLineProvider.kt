/*
 * Handles receipt-line operations for the model: synchronous and posted lookup, in-memory creation
 * of a line with a fresh id, and updates to a line's journal entries. Each update first resolves
 * its inputs on the calling thread, then hands a transaction action to
 * model.ledgerSyncService.withTransaction, passing along the caller's completion where there is
 * one. The product overload of updateLine picks the VATs and the fee and then delegates to the
 * general overload. The general overload falls back to the line's current journal-entry values for
 * any argument left null. convertValuesPaidInHrk works inside a transaction that the caller
 * supplies.
 */
package com.torratix.ecrmodel.entity.receiptline

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PercentageDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PercentDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.jvm.internal.Ref

class ReceiptLineProvider(model: Model): Provider(model) {

    companion object {
        const val TAG: String = "ReceiptLineProvider"
    }

    /**
     * Count of running threads. Reads, increments and decrements are all synchronized on this
     * provider, so concurrent changes are not lost. Only the two methods below change the count,
     * so callers must pair them, and the value is not clamped.
     */
    @Volatile
    var numberOfRunningThreads: Int = 0
        @Synchronized get
        private set

    @Synchronized
    fun increaseNumberOfRunningThreads() {
        numberOfRunningThreads++
    }

    @Synchronized
    fun decreaseNumberOfRunningThreads() {
        numberOfRunningThreads--
    }

    /**
     * Runs the lookup on the calling thread through a new ReceiptLineAdapter; get wraps this call.
     */
    fun find(receiptId: EntityId): List<ReceiptLineEntity> {
        return ReceiptLineAdapter().find(receiptId)
    }

    fun get(
        receiptId: EntityId,
        completion: (List<ReceiptLineEntity>) -> Unit
    ) {
        // The lookup runs later on whatever thread model.handler serves, so the completion is not
        // called on the caller's thread and fires after get has returned.
        model.handler.post {
            completion(find(receiptId))
        }
    }

    fun create(
        receiptId: EntityId,
        completion: (ReceiptLineEntity) -> Unit
    ) {
        // The line is only built in memory with a new id, and the completion runs synchronously;
        // nothing is stored here.
        val entity = ReceiptLineEntity(receiptId)
        entity._id = EntityId()
        completion(entity)
    }

    fun updateLine(
        receiptLineEntity: ReceiptLineEntity,
        product: ProductCatalogItemEntity,
        quantity: BigDecimal,
        amountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        hasAction: Boolean? = null,
        freeProductRelatedToId: EntityId? = null,
        minQuantity: BigDecimal? = null,
        taxExemptReason: String? = null,
        position: Int? = null,
        completion: (Boolean) -> Unit = {}
        ) {
        // A null isVatPayer counts as a VAT payer, because only an explicit false makes this
        // false.
        val companyIsVatPayer = (model.configService.config.company.isVatPayer != false)
        val vats: MutableList<VAT> = mutableListOf()
        // VAT ids that the config cannot resolve are skipped without any error.
        product.vatIds?.forEach {
            val vat: VAT? = model.configService.config.vats.getVat(it)
            if (vat != null) {
                // A label containing "PNP" is kept for every company, while other VATs are kept
                // only for VAT payers. A null label counts as not PNP.
                if (vat.label?.contains("PNP") ?: false) {
                    // PNP should always be add, no matter whether company is VAT payer
                    vats.add(vat)
                } else if (companyIsVatPayer) { // Do not add VAT at all if company is not VAT payer
                    vats.add(vat)
                }
            }
        }
        // The list is passed even when empty, so the overload below replaces the line's VATs;
        // null would keep the line's current ones.
        val vatsList: List<VAT> = vats
        // The fee is priceWithFees minus price, so 12.50 and 10.00 give 2.50. It is null when
        // priceWithFees is null.
        val feeWithoutVat: BigDecimal? = product.priceWithFees?.subtract(product.price)
        // The product's price, VATs and fee are passed as new values, while feeName and feeId are
        // passed as null.
        updateLine(
            receiptLineEntity,
            product.name,
            quantity,
            grossUnitPrice = product.price,
            newVats = vatsList,
            grossAmountDiscount = amountDiscount,
            percentDiscount = percentDiscount,
            productId = product._id,
            weightProductDecimalCount = product.weightProductDecimalCount,
            ingredients = product.ingredients,
            hasAction = hasAction,
            freeProductRelatedToId = freeProductRelatedToId,
            minQuantity = minQuantity,
            taxExemptReason = taxExemptReason,
            feeName = null,
            unitProductFees = feeWithoutVat,
            feeId = null,
            position = position,
            productClassification = product.productClassification,
            productCode = product.productCode,
            feeVatCategory = product.feeVatCategory,
            completion
        )
    }

    /**
     * For each argument left null, the line's existing journal-entry value is used wherever a
     * fallback exists below.
     */
    fun updateLine(
        receiptLineEntity: ReceiptLineEntity,
        description: String? = null,
        quantity: BigDecimal? = null,
        grossUnitPrice: BigDecimal? = null,
        newVats: List<VAT>? = null,
        grossAmountDiscount: BigDecimal? = null,
        percentDiscount: BigDecimal? = null,
        productId: EntityId? = null,
        weightProductDecimalCount: Int? = null,
        ingredients: HashMap<EntityId, BigDecimal>? = null,
        hasAction: Boolean? = null,
        freeProductRelatedToId: EntityId? = null,
        minQuantity: BigDecimal? = null,
        taxExemptReason: String? = null,
        feeName: String? = null,
        unitProductFees: BigDecimal? = null,
        feeId: EntityId? = null,
        position: Int? = null,
        productClassification: String? = null,
        productCode: String? = null,
        feeVatCategory: String? = null,
        completion: (Boolean) -> Unit = {}
    ) {

        // Takes a snapshot of the line's current journal entries to use as fallbacks and to hand
        // to the transaction.
        var itemJournalEntryEntity: ItemJournalEntryEntity? = receiptLineEntity.journalEntryItem
        val currentVats: MutableList<VAT> = mutableListOf()
        // VAT entries whose getVat returns null are left out of the fallback list.
        receiptLineEntity.journalEntryVats?.forEach {
            it.getVat(model)?.let { vat ->
                currentVats.add(vat)
            }
        }
        var percentDiscountJournalEntryEntity: PercentDiscountJournalEntryEntity? = receiptLineEntity.journalEntryPercentDiscount
        var amountDiscountJournalEntryEntity: AmountDiscountJournalEntryEntity? = receiptLineEntity.journalEntryAmountDiscount
        var roundingJournalEntryEntity: RoundingJournalEntryEntity? = receiptLineEntity.journalEntryRounding


        // Resolve currency
        val baseCurrencyCode: String? = model.configService.config.currency.getBaseCurrencyCode()
        // The price comes from the argument, otherwise from the item's baseRate. A line with
        // neither throws before any transaction starts.
        var newGrossUnitPrice: BigDecimal = grossUnitPrice ?: itemJournalEntryEntity?.baseRate ?: throw RuntimeException("Item rate has never been set.")
        val newVatEntities: List<VAT> =
            newVats ?: currentVats
        val receiptId: EntityId = receiptLineEntity.receiptId

        // The minimum quantity may stay null when neither the argument nor the item entry has one.
        var newMinQuantity = minQuantity ?: itemJournalEntryEntity?.minQuantity
        // Quantity follows the same rule as the price: the argument first, then the item entry,
        // otherwise an exception is thrown.
        var newQuantity: BigDecimal = quantity ?: itemJournalEntryEntity?.quantity ?: throw RuntimeException("Item quantity has never been set.")

        // The percent discount is a fraction, and it falls back to the existing entry's percentage
        // and then to zero.
        var newPercentDiscount: BigDecimal? = percentDiscount ?: percentDiscountJournalEntryEntity?.percentage ?: BigDecimal.ZERO
        // Values above 1 are capped at 1, so 1.5 becomes 1 (a full discount), while 0.2 is left
        // unchanged.
        newPercentDiscount = if (newPercentDiscount != null && newPercentDiscount.compareTo(BigDecimal.ONE) > 0) BigDecimal.ONE else newPercentDiscount
        // The percent discount is passed negated, so 0.2 becomes -0.2.
        newPercentDiscount = newPercentDiscount!!.negate()

        // The amount discount is negated the same way: 5 becomes -5, and a missing one stays zero.
        val newGrossAmountDiscount = (grossAmountDiscount ?: amountDiscountJournalEntryEntity?.grossAmount ?: BigDecimal.ZERO).negate()


        // The action receives both the negated amount discount and the raw grossAmountDiscount
        // argument. It gets the percent discount inside a mutable Ref.ObjectRef, which lets it
        // reassign that value.
        model.ledgerSyncService.withTransaction(UpdateLineTransaction(newGrossUnitPrice, newQuantity, Ref.ObjectRef<BigDecimal>().apply { element = newPercentDiscount }, newGrossAmountDiscount, productId, newVatEntities, this, grossAmountDiscount, receiptLineEntity, amountDiscountJournalEntryEntity, receiptLineEntity.journalEntryVats, roundingJournalEntryEntity, itemJournalEntryEntity, percentDiscountJournalEntryEntity, unitProductFees, completion, ingredients, description, productClassification, productCode, feeId, receiptId, newMinQuantity, baseCurrencyCode, position, weightProductDecimalCount, hasAction, freeProductRelatedToId, feeName, feeVatCategory, taxExemptReason))
    }

    internal fun updateVatBase(
        receiptId: EntityId,
        vatJEEs: List<VATJournalEntryEntity>
    ) {
        // The receipt is looked up synchronously. If none is found, no transaction starts and
        // nothing reports it.
        val receiptEntity: ReceiptEntity? = model.receiptProvider.get(receiptId)
        if (receiptEntity != null) {
            model.ledgerSyncService.withTransaction(VatBaseTransactionAction(vatJEEs, receiptEntity))
        }
    }

    fun updateClassification(
        receiptLineEntity: ReceiptLineEntity,
        productClassification: String?,
        completion: (Boolean) -> Unit = {}
    ) {
        var itemJournalEntityEntityId: EntityId? = receiptLineEntity.journalEntryItem?._id
        // A line without an item entry reports false at once and starts no transaction.
        if (itemJournalEntityEntityId == null) {
            completion(false)
            return
        }
        model.ledgerSyncService.withTransaction(UpdateClassificationTransaction(itemJournalEntityEntityId, productClassification, completion))
    }

    fun deleteLine(
        receiptLineEntity: ReceiptLineEntity,
        completion: (Boolean) -> Unit = {}
    ) {
        // The action gets this provider along with the line and the completion.
        model.ledgerSyncService.withTransaction(DeleteLineTransactionAction(receiptLineEntity, this, completion))
    }
    
    fun increasePrintedOrderQuantity(receiptLine: ReceiptLineEntity, deltaPrintedQuantity: BigDecimal) {
        // The item id may be null here; it is still passed to the action, and there is no
        // completion to report the outcome.
        val itemJournalEntityEntityId: EntityId? = receiptLine.journalEntryItem?._id
        model.ledgerSyncService.withTransaction(IncreasePrintedQuantityAction(itemJournalEntityEntityId, deltaPrintedQuantity))
    }

    /**
     * Converts the stored amounts of the line's journal entries from HRK to euros at the fixed
     * exchange rate, within the given transaction. Entries the line doesn't have are skipped.
     */
    fun convertValuesPaidInHrk(transaction: MongoDBTransaction, receiptLine: ReceiptLineEntity) {
        val exchangeRate = model.receiptProvider.EURO_EXCHANGE_RATE
        // Division keeps the value's own scale with HALF_EVEN, then HALF_UP sets two decimals;
        // with a rate of 7.5, 15.00 becomes 2.00. A null value stays null.
        val toEuro = { value: BigDecimal? -> value?.divide(exchangeRate, RoundingMode.HALF_EVEN)?.setScale(2, RoundingMode.HALF_UP) }

        // Each entry that has an id gets its own adapter and upsertor, and every block ends with
        // execute() after its setters.
        receiptLine.journalEntryItem?.let { item ->
            item._id?.let { itemId ->
                val itemAdapter = ItemJournalEntryAdapter(transaction, itemId)
                itemAdapter.withUpsertor(transaction, itemId) {
                    // baseRate and fee are written only when they convert to a non-null value, but
                    // rate is written even when it is null.
                    toEuro(item.baseRate)?.let { baseRate -> itemAdapter.setBaseRate(it, baseRate) }
                    itemAdapter.setRate(it, toEuro(item.rate))
                    toEuro(item.fee)?.let { fee -> itemAdapter.setFeeRate(it, fee) }
                    it.execute()
                }
            }
        }

        receiptLine.journalEntryPercentDiscount?._id?.let { percentDiscountId ->
            val percentDiscountAdapter = PercentageDiscountJournalEntryAdapter(transaction, percentDiscountId)
            percentDiscountAdapter.withUpsertor(transaction, percentDiscountId) {
                // Only the rate is converted; the percentage itself is not touched.
                percentDiscountAdapter.setRate(it, toEuro(receiptLine.journalEntryPercentDiscount?.rate))
                it.execute()
            }
        }

        receiptLine.journalEntryAmountDiscount?._id?.let { amountDiscountId ->
            val amountDiscountAdapter = AmountDiscountJournalEntryAdapter(transaction, amountDiscountId)
            amountDiscountAdapter.withUpsertor(transaction, amountDiscountId) {
                amountDiscountAdapter.setRate(it, toEuro(receiptLine.journalEntryAmountDiscount?.rate))
                // A null gross amount is stored as zero rather than null.
                amountDiscountAdapter.setAmount(it, toEuro(receiptLine.journalEntryAmountDiscount?.grossAmount) ?: BigDecimal.ZERO)
                it.execute()
            }
        }

        // VAT entries without an id are skipped, and both the rate and the tax base of each
        // remaining entry are converted.
        receiptLine.journalEntryVats?.forEach { vatJEE ->
            vatJEE._id?.let { vatId ->
                val vatAdapter = VATJournalEntryAdapter(transaction, vatId)
                vatAdapter.withUpsertor(transaction, vatId) {
                    vatAdapter.setRate(it, toEuro(vatJEE.rate))
                    vatAdapter.setTaxBase(it, toEuro(vatJEE.taxBase))
                    it.execute()
                }
            }
        }

        receiptLine.journalEntryRounding?._id?.let { roundingId ->
            val roundingAdapter = RoundingJournalEntryAdapter(transaction, roundingId)
            roundingAdapter.withUpsertor(transaction, roundingId) {
                // The rounding keeps the scale of the division.
                roundingAdapter.setRate(it, receiptLine.journalEntryRounding?.rate?.divide(exchangeRate, RoundingMode.HALF_EVEN))
                it.execute()
            }
        }
    }

    /**
     * Resolves each VAT entry with getVat(model) and drops those it cannot resolve. The result is
     * an empty list, not null, when the line has no VAT entries.
     */
    fun getReceiptLineVats(receiptLine: ReceiptLineEntity): MutableList<VAT> {
        val vats: MutableList<VAT> = mutableListOf()
        receiptLine.journalEntryVats?.forEach {
            val vat: VAT? = it.getVat(model)
            if (vat != null) {
                vats.add(vat)
            }
        }
        return vats
    }

    /**
     * Returns null for a null or empty list; otherwise it returns the sum of the entry rates, so
     * 0.25 and 0.05 give 0.30.
     */
    fun getTotalVatsRate(vatJEEs: List<VATJournalEntryEntity>?): BigDecimal? {
        return if (vatJEEs.isNullOrEmpty()) {
            null
        } else {
            var totalVatRate = BigDecimal.ZERO
            for (vatJEE in vatJEEs) {
                totalVatRate = totalVatRate.add(vatJEE.rate)
            }
            totalVatRate
        }
    }

}
