/*
 * Rewrites the money values of one receipt line's journal entries inside a MongoDBTransaction,
 * dividing each value by provider.EURO_EXCHANGE_RATE. The entries are handled in a fixed order:
 * item, percentage discount, amount discount, each VAT entry, then rounding. Each entry gets its
 * own adapter and upsertor, and each upsertor is executed before the next entry starts. When the
 * line has no entry of a kind, its id falls back to a new EntityId() and nullable values are
 * passed on as null, except the amount discount's amount.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PercentageDiscountJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryAdapter
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal
import java.math.RoundingMode

internal class ReceiptProviderConvertValuesPaidInHrk(
        private val receiptLine: ReceiptLineEntity,
        private val provider: ReceiptProvider
) : (MongoDBTransaction) -> Unit {

    override fun invoke(transaction: MongoDBTransaction) {
        // Convert JournalEntryItem values:
        val itemId = receiptLine.journalEntryItem?._id ?: EntityId()
        ItemJournalEntryAdapter(transaction, itemId).apply {
            withUpsertor(transaction, itemId) { upsertor ->
                receiptLine.journalEntryItem?.baseRate?.let {
                    // Kotlin's BigDecimal "/" divides with HALF_EVEN at the dividend's scale, and
                    // setScale(5) then fixes five places. For example, 10.00 / 4 gives 2.50, which
                    // becomes 2.50000.
                    setBaseRate(upsertor, (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP))
                }
                // Unlike baseRate and fee, setRate is always called, so a missing rate is passed
                // on as null.
                setRate(upsertor, receiptLine.journalEntryItem?.rate?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) })
                receiptLine.journalEntryItem?.fee?.let {
                    setFeeRate(upsertor, (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP))
                }
                // The upsertor runs here, so the item entry is written before the discount
                // entries.
                upsertor.execute()
            }
        }
        // Convert PercentageDiscountJournalEntry values:
        val percentDiscountId = receiptLine.journalEntryPercentDiscount?._id ?: EntityId()
        PercentageDiscountJournalEntryAdapter(transaction, percentDiscountId).apply {
            withUpsertor(transaction, percentDiscountId) { upsertor ->
                setRate(upsertor, receiptLine.journalEntryPercentDiscount?.rate?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) })
                upsertor.execute()
            }
        }
        // Convert AmountDiscountJournalEntry values:
        val amountDiscountId = receiptLine.journalEntryAmountDiscount?._id ?: EntityId()
        AmountDiscountJournalEntryAdapter(transaction, amountDiscountId).apply {
            withUpsertor(transaction, amountDiscountId) { upsertor ->
                setRate(upsertor, receiptLine.journalEntryAmountDiscount?.rate?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) })
                // A missing grossAmount is stored as BigDecimal.ZERO, not null.
                setAmount(upsertor, receiptLine.journalEntryAmountDiscount?.grossAmount?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) }
                        ?: BigDecimal.ZERO)
                upsertor.execute()
            }
        }
        // Convert VATJournalEntry values:
        receiptLine.journalEntryVats?.forEach { vat ->
            val vatId = vat._id ?: EntityId()
            VATJournalEntryAdapter(transaction, vatId).apply {
                withUpsertor(transaction, vatId) { upsertor ->
                    setRate(upsertor, vat.rate?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) })
                    // The rate and taxBase are converted separately, each rounded HALF_UP to five
                    // places.
                    setTaxBase(upsertor, vat.taxBase?.let { (it / provider.EURO_EXCHANGE_RATE).setScale(5, RoundingMode.HALF_UP) })
                    upsertor.execute()
                }
            }
        }
        // Convert RoundingJournalEntry values:
        val roundingId = receiptLine.journalEntryRounding?._id ?: EntityId()
        RoundingJournalEntryAdapter(transaction, roundingId).apply {
            withUpsertor(transaction, roundingId) { upsertor ->
                val rate = receiptLine.journalEntryRounding?.rate?.divide(provider.EURO_EXCHANGE_RATE, RoundingMode.HALF_EVEN)
                setRate(upsertor, rate)
                upsertor.execute()
            }
        }
    }

}
