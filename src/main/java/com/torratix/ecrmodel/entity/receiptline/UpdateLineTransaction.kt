/*
 * Recomputes one receipt line from a new unit price, quantity and discounts and writes the result
 * into a MongoDB transaction. The gross total and its VAT split give net unit, discount and
 * rounding values. These are upserted as item, percent-discount, amount-discount, rounding and
 * per-VAT journal entries, and VAT entries whose label and group left the VAT list are removed.
 * The item entry's id is fixed first, because every other entry is linked to it through itemJEEId.
 * After the transaction completes, the differences between the new values and the previously
 * stored entries are pushed to the receipt totals, and then the caller's completion runs.
 */
package com.torratix.ecrmodel.entity.receiptline

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PercentDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PercentageDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineCalculations.Companion.getGrossTotalPrice
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineCalculations.Companion.getNewGrossPercentDiscount
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineCalculations.Companion.getTotalVat
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineCalculations.Companion.getVatsWithVatRateAmounts
import com.torratix.ecrmodel.storage.MongoDBTransaction

import java.math.BigDecimal
import java.util.HashMap
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

/**
 * Works as a function of the transaction. The nullable journal entry parameters hold the values
 * stored before this update; their ids are reused and their rates are subtracted to get the
 * deltas. newPercentDiscount is passed on as the same Ref object, not as a copied value.
 */
internal class UpdateLineTransaction(
    private val newGrossUnitPrice: BigDecimal,
    private val newQuantity: BigDecimal,
    private val newPercentDiscount: Ref.ObjectRef<BigDecimal>,
    private val newGrossAmountDiscount: BigDecimal,
    private val productId: EntityId?,
    private val vats: List<VAT>,
    private val provider: ReceiptLineProvider,
    private val grossAmountDiscount: BigDecimal?,
    private val receiptLineEntity: ReceiptLineEntity,
    private val amountDiscountJEE: AmountDiscountJournalEntryEntity?,
    private val vatJEEs: List<VATJournalEntryEntity>?,
    private val roundingJEE: RoundingJournalEntryEntity?,
    private val itemJEE: ItemJournalEntryEntity?,
    private val percentageDiscountJEE: PercentDiscountJournalEntryEntity?,
    private val unitProductFees: BigDecimal?,
    private val completion: (isSuccess: Boolean) -> Unit,
    private val ingredients: HashMap<EntityId, BigDecimal>?,
    private val description: String?,
    private val productClassification: String?,
    private val productCode: String?,
    private val feeId: EntityId?,
    private val receiptId: EntityId,
    private val minQty: BigDecimal?,
    private val baseCurrency: String?,
    private val position: Int?,
    private val weightProductDecimalCount: Int?,
    private val hasAction: Boolean?,
    private val freeProductRelatedToId: EntityId?,
    private val feeName: String?,
    private val feeVatCategory: String?,
    private val taxExemptReason: String?
) : (MongoDBTransaction) -> Unit {

    // Returns nothing. Success or failure reaches the caller only through the completion
    // registered at the end, so all upserts must be queued before that.
    override fun invoke(transaction: MongoDBTransaction) {
        // The gross line total comes from getGrossTotalPrice with both discounts. It reads the
        // Ref's element at this moment.
        val newTotalPrice = getGrossTotalPrice(newGrossUnitPrice, newQuantity, newPercentDiscount.element, newGrossAmountDiscount)

        /**
         *   ==================================
         *   Total value and rounding
         *   ==================================
         */
        // total vat amount used for total value of vat and deciding if vat journal entry needs updating vat amount
        val totalVatGrossMap = getVatsWithVatRateAmounts(
            productId = productId,
            grossTotalPrice = newTotalPrice,
            vats = vats,
            model = provider.model
        )
        // This VAT is taken on the whole line total. It is nullable, and it feeds rounding, the
        // VAT delta and the tax base.
        val totalVATAmount: BigDecimal? = getTotalVat(totalVatGrossMap)

        // total vat amount used as a unit vat for unit values of item, discounts and vat journal entries
        val grossVatMap = getVatsWithVatRateAmounts(
            productId = productId,
            grossTotalPrice = newGrossUnitPrice,
            vats = vats,
            model = provider.model
        )
        // The VAT map is computed a second time on the single-unit gross price, so that unit-level
        // net values can be derived.
        val grossVatAmount = getTotalVat(grossVatMap)
        // Net unit price is the gross unit price less its own VAT. For example, if gross is 12.10
        // and the map totals 2.10, the net is 10.00.
        val newNetUnitPrice = newGrossUnitPrice.subtract(grossVatAmount)
        // calculate net percentage discount
        val newGrossPercentDiscount = getNewGrossPercentDiscount(newQuantity, newGrossUnitPrice, newPercentDiscount.element)
        val newVatGrossMap = getVatsWithVatRateAmounts(
            productId = productId,
            grossTotalPrice = newGrossPercentDiscount,
            vats = vats,
            model = provider.model
        )
        // The gross percent discount goes through the same VAT split, and only its net part is
        // stored and summed.
        val newNetPercentDiscount = newGrossPercentDiscount.subtract(getTotalVat(newVatGrossMap))

        // calculate net amount discount
        val newVatGrossAmountDiscountMap = getVatsWithVatRateAmounts(
            productId = productId,
            grossTotalPrice = newGrossAmountDiscount,
            vats = vats,
            model = provider.model
        )
        val newVatGrossAmountDiscount = getTotalVat(newVatGrossAmountDiscountMap)

        // The new gross amount discount minus its own VAT share is what gets written as the
        // net amount discount; it is folded into newTotalNetPrice, and through it into rounding.
        val newNetAmountDiscount = newGrossAmountDiscount.subtract(newVatGrossAmountDiscount)

        // new total net price
        val newTotalNetPrice = (newNetUnitPrice * newQuantity) + newNetAmountDiscount + newNetPercentDiscount
        // A missing total VAT counts as zero here, so rounding still gets a value. fVatAmount
        // further down stays null in that case.
        val newTotalVATPrice = totalVATAmount ?: BigDecimal.ZERO
        // Rounding absorbs whatever the gross total does not explain. For example, with a total of
        // 24.20, net 20.00 and VAT 4.19, the rounding is 0.01.
        val rounding = newTotalPrice - (newTotalNetPrice + newTotalVATPrice)

        // ITEM JOURNAL ENTRY ENTITY
        val itemJournalEntryId = receiptLineEntity.journalEntryItem?._id ?: EntityId()
        // The existing item entry id is reused, so the upsert updates that entry. A fresh EntityId
        // is used only when the line has no item entry yet.
        val itemJournalEntryAdapter = ItemJournalEntryAdapter(transaction, itemJournalEntryId)
        itemJournalEntryAdapter.withUpsertor(
            transaction, itemJournalEntryId, ItemLineUpsert(
                itemAdapter = itemJournalEntryAdapter,
                newGrossUnitPrice = newGrossUnitPrice,
                ingredients = ingredients,
                description = description,
                productClassification = productClassification,
                productCode = productCode,
                receiptLineProvider = provider,
                feeId = feeId,
                unitProductFees = unitProductFees,
                receiptLineEntity = receiptLineEntity,
                productId = productId,
                newNetUnitPrice = newNetUnitPrice,
                receiptId = receiptId,
                newQuantity = newQuantity,
                minQty = minQty,
                baseCurrency = baseCurrency,
                position = position,
                defaultMeasuringUnitId = provider.model.configService.config.measuringUnit.getDefaultMeasuringUnit(
                    provider.model.configService.config.measuringUnit.getAllMeasuringUnits().toList()
                )?.id,
                weightProductDecimalCount = weightProductDecimalCount,
                hasAction = hasAction,
                freeProductRelatedToId = freeProductRelatedToId,
                feeName = feeName,
                feeVatCategory = feeVatCategory
            )
        )

        // PERCENT DISCOUNT JOURNAL ENTRY ENTITY
        val pdJournalEntryId = receiptLineEntity.journalEntryPercentDiscount?._id ?: EntityId()
        // The percent-discount id comes from receiptLineEntity. The amount-discount id below comes
        // from the amountDiscountJEE parameter.
        val pdJournalEntryAdapter = PercentageDiscountJournalEntryAdapter(transaction, pdJournalEntryId)
        pdJournalEntryAdapter.withUpsertor(
            transaction, pdJournalEntryId, PercentDiscountLineUpsert(
                percentDiscountAdapter = pdJournalEntryAdapter,
                newNetPercentDiscount = newNetPercentDiscount,
                itemJEEId = itemJournalEntryId,
                receiptId = receiptId,
                newPercentDiscount = newPercentDiscount,
                baseCurrency = baseCurrency,
                receiptLineEntity = receiptLineEntity
            )
        )

        // AMOUNT DISCOUNT JOURNAL ENTRY ENTITY
        val amtJournalEntryId = amountDiscountJEE?._id ?: EntityId()
        val amtJournalEntryAdapter = AmountDiscountJournalEntryAdapter(transaction, amtJournalEntryId)
        // The sum is kept in a Ref so the forEach lambda can change it.
        val vatRate: Ref.ObjectRef<BigDecimal> = Ref.ObjectRef()
        vatRate.element = BigDecimal.ZERO
        // All non-null VAT rates are added and null rates are skipped. For example, rates 20 and 5
        // give 25, and an empty list gives 0.
        vats.forEach { vat -> vat.rate?.let { vatRate.element = vatRate.element + it } }
        amtJournalEntryAdapter.withUpsertor(
            transaction, amtJournalEntryId, AmountDiscountLineUpsert(
                amountDiscountAdapter = amtJournalEntryAdapter,
                newNetAmountDiscount = newNetAmountDiscount,
                itemJEEId = itemJournalEntryId,
                receiptId = receiptId,
                newGrossAmountDiscount = newGrossAmountDiscount,
                vatRate = vatRate,
                baseCurrency = baseCurrency,
                receiptLineEntity = receiptLineEntity
            )
        )

        // Removes VAT that is no longer in products new VATs list
        if (vats != vatJEEs) {
            // Each previously written VAT entry is matched against the new VAT list by label and
            // vatGroup together.
            vatJEEs?.forEach { vatJEE ->
                var vatPresent: VAT? = null
                vats.forEach { vat ->
                    if (vat.label == vatJEE.getVat(provider.model)?.label && vat.vatGroup == vatJEE.getVat(provider.model)?.vatGroup) {
                        vatPresent = vat
                        // return@forEach ends only the current lambda call, not the loop. Later
                        // VATs are still compared, but vatPresent stays non-null once any match
                        // was found.
                        return@forEach
                    }
                }
                // A removal is queued only when no new VAT matched. An entry whose _id is null is
                // left untouched.
                if (vatPresent == null) {
                    val vatJournalEntryAdapter = VATJournalEntryAdapter(transaction, vatJEE._id)
                    vatJEE._id?.let {
                        vatJournalEntryAdapter.withUpsertor(
                            transaction, it, VatRemovalUpsert(
                                vatAdapter = vatJournalEntryAdapter
                            )
                        )
                    }
                }
            }
        }


        // ROUNDING JOURNAL ENTRY ENTITY UPSERTOR
        val roundingJournalEntryId = roundingJEE?._id ?: EntityId()
        // The rounding entry is upserted on every update, even when the rounding is zero.
        val roundingJournalEntryAdapter = RoundingJournalEntryAdapter(transaction, roundingJournalEntryId)
        roundingJournalEntryAdapter.withUpsertor(
            transaction, roundingJournalEntryId, RoundingLineUpsert(
                roundingAdapter = roundingJournalEntryAdapter,
                newRounding = rounding,
                itemJEEId = itemJournalEntryId,
                receiptId = receiptId,
                baseCurrency = baseCurrency,
                receiptLineEntity = receiptLineEntity
            )
        )

        /**
         * ===============================================
         * Following values reflect difference in total
         * new value - previously created values
         * ===============================================
         */
        val fNetUnitPriceWFees = (newNetUnitPrice * newQuantity) - (itemJEE?.rate?.multiply(itemJEE.quantity) ?: BigDecimal.ZERO)
        // This is gross unit price times quantity, with no discounts. It is used only to build the
        // tax base.
        val fNewTotalPrice = newGrossUnitPrice.multiply(newQuantity)
        // A missing previous entry counts as zero, so the whole new net discount becomes the
        // delta.
        val fNetAmountDiscount = newNetAmountDiscount - (amountDiscountJEE?.rate ?: BigDecimal.ZERO)
        val fNetPercentDiscount = newNetPercentDiscount - (percentageDiscountJEE?.rate ?: BigDecimal.ZERO)
        // The two discount deltas are reported to the receipt as one discountsTotal.
        val fNetDiscount = fNetAmountDiscount + fNetPercentDiscount

        // The rates of the previously written VAT entries are summed, with null rates counted as
        // zero. This is the VAT the receipt already holds for this line.
        var vatJEEsAmount = BigDecimal.ZERO
        vatJEEs?.forEach { vatJEE ->
            val rate = vatJEE.rate ?: BigDecimal.ZERO
            vatJEEsAmount += rate
        }
        // This is null when no total VAT was computed. It is passed unchanged as vatTotal.
        val fVatAmount = totalVATAmount?.subtract(vatJEEsAmount)

        // Only the change in rounding is added to the receipt, because the old rounding is already
        // counted there.
        val fRounding = rounding - (roundingJEE?.rate ?: BigDecimal.ZERO)
        // Quantity change against the old item entry. For example, old quantity 2 and new quantity
        // 3 give 1; a lower quantity gives a negative value.
        val diffQuantity = newQuantity - (itemJEE?.quantity ?: BigDecimal.ZERO)
        // Unit fees apply only to the quantity change, on top of the net item delta. For example,
        // a fee of 0.50 with diffQuantity 1 adds 0.50, and with diffQuantity −1 it subtracts 0.50.
        val sumFees = (unitProductFees?.let { (it * diffQuantity) } ?: BigDecimal.ZERO).let { fNetUnitPriceWFees + it }

        // VAT JOURNAL ENTRY ENTITY UPSERTORS, one per vat of the new total price
        totalVatGrossMap.forEach { vatGross ->
            val vatJEE = vatJEEs?.firstOrNull { vatGross.first.label == it.getVat(provider.model)?.label && vatGross.first.vatGroup == it.getVat(provider.model)?.vatGroup }
            // An old VAT entry with the same label and group is updated in place; otherwise a new
            // entry is created.
            val vatJournalEntryId = vatJEE?._id ?: EntityId()
            val vatJournalEntryAdapter = VATJournalEntryAdapter(transaction, vatJournalEntryId)
            // Every VAT entry gets the same tax base: undiscounted gross line value minus the
            // whole line VAT, not its own share.
            val netTotalPrice = fNewTotalPrice?.subtract(totalVATAmount ?: BigDecimal.ZERO) ?: BigDecimal.ZERO
            vatJournalEntryAdapter.withUpsertor(
                transaction,
                vatJournalEntryId,
                VatLineUpsert(
                    vatAdapter = vatJournalEntryAdapter,
                    vatPair = vatGross,
                    taxBase = netTotalPrice,
                    newGrossPercentDiscount = newGrossPercentDiscount,
                    newGrossAmountDiscount = newGrossAmountDiscount,
                    taxExemptReason = taxExemptReason,
                    itemJEEId = itemJournalEntryId,
                    receiptId = receiptId,
                    baseCurrency = baseCurrency,
                    receiptLineEntity = receiptLineEntity,
                    vat = vatGross.first
                )
            )
        }

        Log.d(TAG, "Updating receipt")
        // Receipt totals are changed only in a completion callback of this transaction, never
        // while the upserts are still pending.
        transaction.onComplete {
            // When the provider's thread counter is zero, the receipt is updated directly in the
            // callback. Otherwise it goes to a new single-thread executor.
            if (provider.numberOfRunningThreads == 0) {
                // Every total passed here is a delta against the previously stored journal
                // entries, so the receipt is adjusted, not recomputed.
                provider.model.receiptProvider.addToReceipt(
                    receiptId = receiptId,
                    // trigger new receipt values only with net amounts, gross row value already counts min vat amount.
                    // net unit price diff multiplied by new different (positive or negative) quantity deducts
                    // from quantity with old values
                    itemTotal = sumFees,
                    // vat difference against previously written vat journal entries
                    vatTotal = fVatAmount,
                    discountsTotal = fNetDiscount,
                    roundingsTotal = fRounding
                )
                Log.d(TAG, "transaction.onComplete")
            } else {
                val executor = Executors.newSingleThreadExecutor()
                // Only this branch lowers the provider's running-thread counter, and it does so
                // after addToReceipt returns inside the executor task.
                executor.submit {
                    // ! execute in BG thread !
                    provider.model.receiptProvider.addToReceipt(
                        receiptId = receiptId,
                        // trigger new receipt values only with net amounts, gross row value already counts min vat amount.
                        // net unit price diff multiplied by new different (positive or negative) quantity deducts
                        // from quantity with old values
                        itemTotal = sumFees,
                        // vat difference against previously written vat journal entries
                        vatTotal = fVatAmount,
                        discountsTotal = fNetDiscount,
                        roundingsTotal = fRounding
                    )
                    Log.d(TAG, "transaction.onComplete on executor")
                    provider.decreaseNumberOfRunningThreads()
                }
            }
        }
        Log.d(TAG, "transaction.onComplete last one")
        // The caller's completion is added as a second callback. In the executor branch
        // addToReceipt runs asynchronously, so completion does not wait for the receipt update to
        // finish.
        transaction.onComplete(completion)
    }

    companion object {
        private const val TAG = "ReceiptLineProvider"
    }
}
