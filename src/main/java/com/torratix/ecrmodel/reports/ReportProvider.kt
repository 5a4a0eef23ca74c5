/*
 * Builds shift reports for a point-of-sale ledger by running aggregation pipelines over journal
 * entries and receipts and turning each result document into a report object: VAT, discounts,
 * payment methods, cash movements, tips, users, products, cash in hand and deposits. Most queries
 * take a half-open shift window [startOfShift, endOfShift) on closedAt (a few use _m or the
 * current shift's id), drop removed entries and, through excludeJournalsFromReport, training and
 * proforma entries. Group results arrive as Decimal128 values, are turned into BigDecimal and
 * default to zero when absent. Where a method takes skip and limit, they page the grouped rows,
 * not the raw entries. The asynchronous methods post their query work to model.handler and then
 * post the completion back to the caller's looper, or to the main looper when the calling thread
 * has none.
 */
package com.torratix.ecrmodel.reports

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.torratix.ecrmodel.user.CurrencyError

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

/**
 * Every public method builds its own pipeline, runs it through a fresh adapter and reads the rows.
 * The only state it shares with other methods is the inherited model, which supplies
 * configuration, resources, handlers and the ledger service.
 */
class ReportProvider(model: Model) : Provider(model) {

    /**
     * Returns one VatShiftReport per VAT account, sorted by label, for accounts that carry a
     * consumption tax next to VAT. It joins two aggregations by VAT account. The first takes net
     * and VAT from the VAT entries themselves. The second rebuilds net from item, discount and
     * rounding entries and counts VAT only on accounts whose name contains CROVAT.
     */
    fun getVatShiftReportsWithConsumptionTax(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // Only VAT entries pass this $match, so each first-stage group holds one receipt line's
        // VAT entries on one account. netPrice sums their taxBase, treating a missing taxBase as
        // zero, and vat sums their rate. grossPrice is computed per group, and the second $group
        // then rolls the groups up by vatAccount. For example, two lines on the same account with
        // taxBase 100 and 50 and rate 25 and 12.5 give net 150, vat 37.5 and gross 187.5.
        val aggregationPipelineVatDetails = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("receiptLineId", Document("\$exists", true))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.VAT.value)))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document(
                "\$group", Document()
                    .append(
                        "_id", Document()
                            .append("receiptLineId", "\$receiptLineId")
                            .append("account", "\$account")
                    )
                    .append(
                        "quantity", Document().append(
                            "\$sum", Document().append(
                                "\$cond", Document()
                                    .append(
                                        "if",
                                        Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))
                                    )
                                    .append("then", "\$quantity")
                                    .append("else", BigDecimal.ZERO)
                            )
                        )
                    )
                    .append("vat", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("netPrice", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$ifNull", listOf("\$taxBase",
                        BigDecimal.ZERO))).append("else", BigDecimal.ZERO))))
                    .append(
                        "vatAccount", Document().append(
                            "\$max", Document().append(
                                "\$cond", Document()
                                    .append(
                                        "if",
                                        Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))
                                    )
                                    .append("then", "\$account")
                                    .append("else", null)
                            )
                        )
                    )
            ),
            Document(
                "\$addFields", Document().append("grossPrice", Document().append("\$sum", listOf("\$netPrice", "\$vat")))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$vatAccount")
                    .append("netPrice", Document().append("\$sum", "\$netPrice"))
                    .append("vat", Document().append("\$sum", "\$vat"))
                    .append("grossPrice", Document().append("\$sum", "\$grossPrice"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        // Groups per receipt line across item, discount, VAT and rounding entries. netPrice is the
        // sum of rate × quantity over non-VAT entries. vat counts a VAT entry's rate only when
        // $indexOfCP finds CROVAT in its account, because $indexOfCP returns -1 when the text is
        // absent. For a line with ITEM rate 10 × 2 and VAT rate 5, the result is net 20, vat 5 and
        // gross 25 on a CROVAT account, but vat 0 and gross 20 on any other account.
        val aggregationPipelineCrovat = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("receiptLineId", Document("\$exists", true))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value, JournalEntryType.VAT.value, JournalEntryType.ROUNDING.value)))
                    .append("removed", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append(
                        "vat",
                        Document().append(
                            "\$sum", Document().append(
                                "\$cond", Document()
                                    .append(
                                        "if", Document(
                                            "\$and",
                                            listOf(Document("\$eq", listOf("\$type", JournalEntryType.VAT.value)), Document("\$gte", listOf(Document("\$indexOfCP", listOf("\$account", "CROVAT") as List<Any?>), 0 as Any)))
                                        )
                                    )
                                    .append("then", "\$rate").append("else", BigDecimal.ZERO)
                            )
                        )
                    )
                    .append("netPrice", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
                    .append("vatAccount", Document().append("\$max", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$account").append("else", null))))
                    .append("netTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields", Document("grossPrice", Document("\$sum", listOf("\$netPrice", "\$vat")))),
            Document(
                "\$group", Document()
                    .append("_id", "\$vatAccount")
                    .append("netPrice", Document("\$sum", "\$netPrice"))
                    .append("vat", Document("\$sum", "\$vat"))
                    .append("grossPrice", Document("\$sum", "\$grossPrice"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        // The adapter returns an iterable of result Documents, which is walked once by the forEach
        // below.
        val query = JournalEntryAdapter()
            .aggregate(aggregationPipelineVatDetails)

        val reports = ArrayList<VatShiftReport>()
        // The second result is scanned with toList().find for every row of the first. Only rows
        // within its own skip/limit page can be matched.
        val queryCrovat = JournalEntryAdapter()
            .aggregate(aggregationPipelineCrovat)

        query.forEach { entry ->
            val vatAccount = entry["_id"] as String?
            val vatAccountWithCrovat = queryCrovat.toList().find { it["_id"] == vatAccount }
            // Amounts come back as Decimal128. A missing or null field becomes zero, so a group
            // with no VAT still yields a row.
            val netPrice = (entry["netPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            var vatPrice: BigDecimal? = (entry["vat"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val grossPrice = (entry["grossPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            // When no row of the second pipeline shares this VAT account, the figures from the
            // VAT-entry aggregation are used unchanged.
            when (vatAccountWithCrovat == null) {
                true -> {
                    // An em dash is the label shown when the account is null or the VAT
                    // configuration has no entry for its id.
                    var vatAccountName = "—"
                    var key: String? = null
                    if (vatAccount != null) {
                        // getVatId turns the journal account string into the id used to look up
                        // the VAT label in the configured VAT table.
                        key = VATJournalEntryEntity.getVatId(vatAccount)
                        vatAccountName = model.configService.config.vats.getVat(key)?.label
                            ?: "—"
                    } else {
                        // A null account means the group's entries had no account value, so VAT is
                        // reported as null rather than zero.
                        vatPrice = null
                    }

                    reports.add(VatShiftReport(vatAccountName, netPrice, vatPrice, grossPrice))
                }
                else -> {
                    // In the matched case, net comes from the rebuilt item/discount/rounding total
                    // instead of from taxBase.
                    val netPriceCrovat = (vatAccountWithCrovat["netPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
                    // CROVAT accounts keep their own gross; other accounts add the VAT from the VAT journal
                    val grossPriceCrovat = if (vatAccount?.contains("CROVAT") == true) {
                        (vatAccountWithCrovat["grossPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
                    } else {
                        // Here vatPrice is still the non-null sum from the first pipeline, because
                        // the null assignment in this branch happens only further down. For
                        // example, net 20 plus VAT 5 gives gross 25.
                        netPriceCrovat.add(vatPrice)
                    }

                    var vatAccountName = "—"

                    var key: String? = null

                    // The label lookup is the same as in the unmatched branch, so both kinds of
                    // row display alike.
                    if (vatAccount != null) {
                        key = VATJournalEntryEntity.getVatId(vatAccount)

                        vatAccountName = model.configService.config.vats.getVat(key)?.label
                            ?: "—"
                    } else {
                        vatPrice = null
                    }

                    reports.add(VatShiftReport(vatAccountName, netPriceCrovat, vatPrice, grossPriceCrovat))
                }
            }
        }

        // Rows are sorted by label after paging, so the order holds within one page only.
        return@run reports.sortedBy { it.label }
    }


    /**
     * Returns one VatShiftReport per VAT account for the window, built only from the
     * per-receipt-line pipeline without the CROVAT restriction. Labels come from the configured
     * VAT table, and the list is sorted by label.
     */
    fun getVatShiftReports(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // The stages work like the CROVAT pipeline, except that every VAT entry's rate counts
        // toward vat. Per receipt line, net is Σ rate × quantity over non-VAT entries, and
        // vatAccount is the largest VAT account seen, because $max ignores the nulls produced for
        // other entry types. The second $group sums lines by that account. Lines without a VAT
        // entry therefore fall into a group whose _id is null.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("receiptLineId", Document("\$exists", true))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value, JournalEntryType.VAT.value, JournalEntryType.ROUNDING.value)))
                    .append("removed", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("vat", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("netPrice", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
                    .append("vatAccount", Document().append("\$max", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$account").append("else", null))))
                    .append("netTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields", Document().append("grossPrice", Document("\$sum", listOf("\$netPrice", "\$vat")))),
            Document(
                "\$group", Document()
                    .append("_id", "\$vatAccount")
                    .append("netPrice", Document("\$sum", "\$netPrice"))
                    .append("vat", Document("\$sum", "\$vat"))
                    .append("grossPrice", Document("\$sum", "\$grossPrice"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        // The iterable is consumed once, by the map below.
        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // This local function turns one grouped Document into a report row. It captures model for
        // the label lookup, and the null account gets an em dash and a null VAT.
        fun getFormattedVatAccountName(account: Document): VatShiftReport {
            val vatAccount = account["_id"] as String?
            val netPrice = (account["netPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            var vatPrice: BigDecimal? = (account["vat"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val grossPrice = (account["grossPrice"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            var vatAccountName = "—"

            if (vatAccount != null) {
                vatAccountName = model.configService.config.vats.getVat(VATJournalEntryEntity.getVatId(vatAccount))?.label
                    ?: "—"
            } else {
                vatPrice = null
            }

            return VatShiftReport(vatAccountName, netPrice, vatPrice, grossPrice)
        }

        // toList materialises the mapped rows so that they can be sorted.
        val reports = query.map { getFormattedVatAccountName(it) }.toList()

        // The sort is by the resolved label text, not by the account id.
        return@run reports.sortedBy { it.label }
    }

    /**
     * Returns one VatShiftReport labelled with the localized "total" string, holding net, VAT and
     * gross for the whole window.
     */
    fun getVatShiftTotalsReport(startOfShift: Date, endOfShift: Date) = run {
        // Unlike the per-account reports, this one also drops entries flagged isFee and does not
        // require receiptLineId. Entries without a line id all land in one first-stage group whose
        // _id is null. The second $group with a constant _id collapses everything into at most one
        // document.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value, JournalEntryType.VAT.value, JournalEntryType.ROUNDING.value)))
                    .append("removed", Document("\$ne", true))
                    .append("isFee", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("netTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
                    .append("vatTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("netEntries", Document().append("\$push", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", null))))
            ),
            Document("\$addFields", Document().append("grossTotal", Document("\$sum", listOf("\$netTotal", "\$vatTotal")))),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("netTotal", Document("\$sum", "\$netTotal"))
                    .append("vatTotal", Document("\$sum", "\$vatTotal"))
                    .append("grossTotal", Document("\$sum", "\$grossTotal"))
            )
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // An empty VatShiftReport is returned when no entry matches, since the loop below then
        // never runs.
        var report = VatShiftReport()

        query.forEach { entry ->
            val netTotal = (entry["netTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val vatTotal = (entry["vatTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val grossTotal = (entry["grossTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            // With a constant group key there is at most one row, so the loop assigns the report
            // at most once.
            report = VatShiftReport(model.baseContext.resources.getString(R.string.total), netTotal, vatTotal, grossTotal)
        }

        report
    }

    /**
     * Returns two DiscountShiftReport rows: fixed-amount discounts and percentage discounts. Both
     * are summed over the window.
     */
    fun getSpecificShiftDiscounts(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // Per receipt line, amountDiscount sums the DISCOUNT entries' grossAmount.
        // percentageDiscount sums the absolute values of their percentage. grossUnitPrice is the
        // baseRate of the group's first document if that document is an ITEM, and otherwise zero,
        // so the order of entries within the line matters. percentageDiscountAmount is percentage
        // × unit price × quantity; with unit price 5 and quantity 2 it is 10 × the percentage. The
        // final $group with a constant id gives at most one row, so skip > 0 returns nothing.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value)))
                    .append("removed", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("amountDiscount", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value))).append("then", Document().append("\$ifNull", listOf("\$grossAmount", BigDecimal.ZERO))).append("else", BigDecimal.ZERO))))
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("percentageDiscount", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value))).append("then", Document().append("\$abs", Document().append("\$ifNull", listOf("\$percentage", BigDecimal.ZERO)))).append("else", BigDecimal.ZERO))))
                    .append("grossUnitPrice", Document().append("\$first", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", Document().append("\$ifNull", listOf("\$baseRate", BigDecimal.ZERO))).append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields", Document().append("percentageDiscountAmount", Document().append("\$multiply", listOf("\$percentageDiscount", "\$grossUnitPrice", "\$quantity")))),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("amountDiscountSum", Document().append("\$sum", "\$amountDiscount"))
                    .append("percentageDiscountAmountSum", Document().append("\$sum", "\$percentageDiscountAmount"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // The list stays empty when no entries match, and gets exactly two elements otherwise.
        var discountReports = mutableListOf<DiscountShiftReport>()

        query.forEach {
            val disAmountSum = (it["amountDiscountSum"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            val percDisAmountSum = (it["percentageDiscountAmountSum"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            // The discount type labels read localized strings, so the resources are set before the
            // first report object is constructed.
            DiscountShiftReport.DiscountType.setResources(model.baseContext.resources)
            // Amount discounts are stored as signed grossAmount values, and abs() reports them as
            // a positive total, for example -7.50 becomes 7.50.
            discountReports.add(DiscountShiftReport(DiscountShiftReport.DiscountType.DISCOUNT_AMOUNT, disAmountSum.abs()))
            // The percentage sum is already non-negative per entry because of the $abs in the
            // pipeline. Only the final product could carry a sign, through unit price or quantity.
            discountReports.add(DiscountShiftReport(DiscountShiftReport.DiscountType.PERCENT_DISCOUNT, percDisAmountSum))
        }

        return@run discountReports
    }

    /**
     * Returns a single TOTAL_DISCOUNT report whose amount is the absolute fixed-amount total plus
     * the percentage-discount amount.
     */
    fun getDiscountsTotalReport(startOfShift: Date, endOfShift: Date) = run {
        // The per-line math matches getSpecificShiftDiscounts. Removed entries are excluded only
        // when removed is exactly false or missing. An extra stage adds each line's combined
        // discount, and the last $group totals the amount part and the percentage part separately.
        val aggregationPipelineAmountDiscount = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value)))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("amountDiscount", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value))).append("then", Document().append("\$ifNull", listOf("\$grossAmount", BigDecimal.ZERO))).append("else", BigDecimal.ZERO))))
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("percentageDiscount", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value))).append("then", Document().append("\$abs", Document().append("\$ifNull", listOf("\$percentage", BigDecimal.ZERO)))).append("else", BigDecimal.ZERO))))
                    .append("grossUnitPrice", Document().append("\$first", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", Document().append("\$ifNull", listOf("\$baseRate", BigDecimal.ZERO))).append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields",
                Document().append("percentageDiscountAmount",
                    Document().append("\$multiply",
                        listOf("\$percentageDiscount", "\$grossUnitPrice", "\$quantity")))),
            Document("\$addFields",
                Document().append("totalReceiptLineDiscount",
                    Document().append("\$sum",
                        listOf("\$amountDiscount", "\$percentageDiscountAmount")))),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("totalDiscount", Document().append("\$sum", "\$totalReceiptLineDiscount"))
                    .append("amountDiscount", Document().append("\$sum", "\$amountDiscount"))
                    .append("percentageDiscountAmount", Document().append("\$sum", "\$percentageDiscountAmount"))
            )
        )

        // At most one result row is produced, because of the constant group key.
        val query = JournalEntryAdapter()
            .aggregate(aggregationPipelineAmountDiscount)

        // When nothing matches, the default DiscountShiftReport is returned.
        var report = DiscountShiftReport()

        query.forEach {
            // The absolute value is taken on the summed amount, so a total of -12 and 3
            // percent-derived gives 12 + 3 = 15.
            val disAmountSum = (it["amountDiscount"] as? Decimal128)?.bigDecimalValue()?.abs()
                ?: BigDecimal.ZERO
            val percDisAmountSum = (it["percentageDiscountAmount"] as? Decimal128)?.bigDecimalValue()
                ?: BigDecimal.ZERO

            // The report total is recomputed here from the two parts, not read from the
            // totalDiscount field.
            report = DiscountShiftReport(DiscountShiftReport.DiscountType.TOTAL_DISCOUNT, disAmountSum + percDisAmountSum)
        }

        return@run report
    }

    /**
     * Returns one ShiftPaymentMethodReport per payment method and currency, with the sum in the
     * paid currency and in the base currency, sorted by method name and then currency.
     */
    fun getPaymentMethodShiftReports(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // The localized rounding label stands in as both the name and the id of payment-rounding
        // entries, because those carry no paymentMethod or paymentMethodId.
        val roundingName = model.baseContext.resources.getString(R.string.cash_rounding)
        // Payment and payment-rounding entries are matched, excluding cash reconciliation.
        // currencyUsed falls back from currencyUsedCode to currency. reportAmount is
        // paidInCurrency when present; otherwise it is the rate for payments and 0 − rate for
        // rounding entries, so rounding reduces the total. rateInBase always uses the signed rate.
        // Grouping by "methodId:currency" keeps currencies apart. $concat yields null if any part
        // is null, so entries lacking a currency all share a null key.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.PAYMENT.value, JournalEntryType.PAYMENT_ROUNDING.value)))
                    .append("description", Document("\$ne", "cashReconciliation"))
            ),
            Document("\$addFields",
                Document().append("currencyUsed",
                    Document().append("\$ifNull",
                        listOf("\$currencyUsedCode", "\$currency")))),
            Document("\$addFields",
                Document().append("reportAmount",
                    Document().append(
                        "\$ifNull", listOf(
                            "\$paidInCurrency", Document().append(
                                "\$cond", Document()
                                    .append(
                                        "if",
                                        Document("\$eq", listOf("\$type", JournalEntryType.PAYMENT.value))
                                    )
                                    .append("then", "\$rate")
                                    .append(
                                        "else", Document(
                                            "\$subtract",
                                            listOf(BigDecimal.ZERO, "\$rate")
                                        )
                                    )
                            )
                        )
                    ))),
            Document("\$addFields", Document().append("method", Document().append("\$ifNull", listOf("\$paymentMethod", roundingName)))),
            Document("\$addFields", Document().append("methodId", Document().append("\$ifNull", listOf("\$paymentMethodId", roundingName)))),
            Document("\$addFields", Document().append("reportPaymentMethod", Document().append("\$concat", listOf("\$methodId", ":", "\$currencyUsed")))),
            Document(
                "\$addFields", Document().append(
                    "rateInBase", Document().append(
                        "\$cond", Document()
                            .append(
                                "if",
                                Document("\$eq", listOf("\$type", JournalEntryType.PAYMENT.value))
                            )
                            .append("then", "\$rate")
                            .append(
                                "else", Document(
                                    "\$subtract",
                                    listOf(BigDecimal.ZERO, "\$rate")
                                )
                            )
                    )
                )
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$reportPaymentMethod")
                    .append("method", Document().append("\$first", "\$method"))
                    .append("methodId", Document().append("\$first", "\$methodId"))
                    .append("currencyUsedCode", Document().append("\$first", "\$currencyUsed"))
                    .append("rateInCurrency", Document().append("\$sum", "\$reportAmount"))
                    .append("rateInBase", Document().append("\$sum", "\$rateInBase"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // Rows are collected first so that they can be sorted after the query.
        val reports = mutableListOf<ShiftPaymentMethodReport>()

        query.forEach { paymentGroup ->
            val name = paymentGroup["method"] as String? ?: "?"
            // A question mark marks a missing id or currency in the group's first document.
            val id = paymentGroup["methodId"] as String? ?: "?"
            val currencyUsed = paymentGroup["currencyUsedCode"] as String? ?: "?"
            val rateInCurrency = (paymentGroup["rateInCurrency"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val rateInBase = (paymentGroup["rateInBase"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            // The constructor takes the base sum before the currency, while the currency amount
            // comes last.
            reports.add(ShiftPaymentMethodReport(name, id, rateInBase, currencyUsed, rateInCurrency))
        }

        // The sort happens after paging and is by name, then currency, so "Card:EUR" and
        // "Card:USD" sit next to each other within one page.
        return@run reports.sortedWith(
            compareBy<ShiftPaymentMethodReport>(
                { it.paymentMethod },
                { it.paymentCurrency }
            )
        )
    }

    /**
     * Returns the summed cash payment rate per user name for payments in the window. The result
     * does not depend on the entry being closed.
     */
    fun getCashMovementShiftReports(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // This is the journal account string for the cash payment type, matched exactly, so
        // per-currency cash accounts are not included.
        val currentPaymentType = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(CashPaymentType(model).id)
        // Only entries with a userName are kept, and each user's group sums rate. For example,
        // payments of 20 and -5 by one user give 15.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("account", currentPaymentType)
                    .append("\$and", excludeJournalsFromReport())
                    .append("type", JournalEntryType.PAYMENT.value)
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
                    .append("userName", Document("\$exists", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$userName")
                    .append("totalByUser", Document().append("\$sum", "\$rate"))
                    .append("user", Document().append("\$first", "\$userName"))
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        val reports = mutableListOf<CashMovementsReport>()

        // Each row is one user, or one page of users when skip and limit are used.
        query.forEach { balanceGroupResult ->
            val balanceAmount = (balanceGroupResult["totalByUser"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val username = balanceGroupResult["user"] as String? ?: "?"

            // A debug log records every grouped result.
            Log.d(TAG, "shift report balance result: username: $username, balance amount: $balanceAmount")

            // A missing user name falls back to a question mark, so the row is still reported.
            reports.add(CashMovementsReport(username, balanceAmount))
        }

        return@run reports
    }

    /**
     * Returns the shift turnover from closed receipts: paid minus payment rounding, summed over
     * all receipts in the window. The result is null when no receipt matches.
     */
    fun getTurnoverShiftReport(startOfShift: Date, endOfShift: Date): BigDecimal? {
        var result: BigDecimal? = null

        // Runs on receipts, not journal entries, and keeps only type RECEIPT without an old manual
        // sale number and not e-invoices. It first sums per receipt name and then over all names.
        // For example, paid 100 and 50 with rounding 0.02 and -0.01 gives 150 − 0.01 = 149.99.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("receiptType", "RECEIPT")
                    .append("oldSaleManualNumber", Document().append("\$exists", false))
                    .append("eInvoice", Document("\$ne", true))
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$name")
                    .append("grossPaid", Document().append("\$sum", "\$paid"))
                    .append("paymentRounding", Document().append("\$sum", "\$paymentRounding"))
            ),
            Document("\$addFields", Document().append("gross", Document("\$subtract", listOf("\$grossPaid", "\$paymentRounding")))),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("gross", Document("\$sum", "\$gross"))
            )
        )

        // ReceiptAdapter aggregates over receipts, so field names such as paid and paymentRounding
        // refer to receipt documents.
        val query = ReceiptAdapter()
            .aggregate(aggregationPipeline)

        // The result is built from the field's string form, so the value keeps the number of
        // decimals stored.
        query.forEach { event ->
            result = BigDecimal(event["gross"]?.toString())
            Log.d(TAG, "shift report turnover amount: $result")
        }

        return result
    }

    /**
     * Returns the summed rate of cash payment entries in the window that belong to no receipt and
     * have no description. It is labelled "total", or an empty report when nothing matches.
     */
    fun getTotalCashBalance(startOfShift: Date, endOfShift: Date): CashMovementsReport {
        val currentPaymentType = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(CashPaymentType(model).id)
        // Requiring both receiptId and description to be missing keeps sales and described
        // movements such as deposits or reconciliation out of this sum.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("receiptId", Document("\$exists", false))
                    .append("account", currentPaymentType)
                    .append("description", Document("\$exists", false))
                    .append("type", JournalEntryType.PAYMENT.value)
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport())
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("rate", Document().append("\$sum", "\$rate"))
            )
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // This default is returned when the pipeline yields no row.
        var report = CashMovementsReport()

        query.forEach { event ->
            val balanceAmount = (event["rate"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            // There is at most one row, because of the constant group id.
            report = CashMovementsReport(model.baseContext.resources.getString(R.string.total), balanceAmount)
        }

        // The returned object is a CashMovementsReport, the same type as the per-user rows.
        return report
    }

    /**
     * Returns one ShiftPaymentMethodReport labelled "total" whose gross is net + VAT + fees for
     * the whole window.
     */
    fun getPaymentMethodTotalsReport(startOfShift: Date, endOfShift: Date) = run {
        // Per receipt line, netTotal and fee sum rate × quantity and fee × quantity over non-VAT
        // entries, and vatTotal sums VAT rates. grossTotal adds all three. For example, ITEM 10 ×
        // 2 with fee 0.5 and VAT 5 gives 20 + 1 + 5 = 26. Only grossTotal survives the final
        // $group.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value, JournalEntryType.VAT.value, JournalEntryType.ROUNDING.value)))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("netTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$rate", "\$quantity"))).append("else", BigDecimal.ZERO))))
                    .append("fee", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$ne", listOf("\$type", JournalEntryType.VAT.value))).append("then", Document().append("\$multiply", listOf("\$fee", "\$quantity"))).append("else", BigDecimal.ZERO))))
                    .append("vatTotal", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields", Document().append("grossTotal", Document("\$sum", listOf("\$netTotal", "\$vatTotal", "\$fee")))),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("grossTotal", Document("\$sum", "\$grossTotal"))
            )
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // When no entries match, the default report is returned.
        var report = ShiftPaymentMethodReport()

        query.forEach { entry ->
            val grossTotal = (entry["grossTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO

            // Only the name and the gross are set, as named arguments.
            report = ShiftPaymentMethodReport(model.baseContext.resources.getString(R.string.total), gross = grossTotal)
        }

        report
    }

    /**
     * Builds the product report asynchronously and delivers a list of (group name, products) pairs
     * to completion, on the caller's looper. Fees can be folded into their products and also
     * listed as separate rows in a fees group. The work is the same as
     * getShiftReportOfProductsSynchronous, except that catalog products in the root group or
     * without a group get the default product group label.
     */
    fun getShiftReportOfProducts(startOfShift: Date, endOfShift: Date,
                                 completion: (List<Pair<String, List<ShiftProductReport>>>, ECRError?) -> Unit = { _, _ -> }) {
        // The pipeline is built on the calling thread, because it depends only on the dates.
        val pipeline = getShiftReportOfProductsPipeline(startOfShift, endOfShift)
        // The caller's looper is captured before posting, so completion returns to the thread that
        // asked. A thread without a looper gets the main looper.
        val handler = Looper.myLooper()?.let { looper -> Handler(looper) } ?: Handler(Looper.getMainLooper())
        // The query, catalog lookups and fee aggregation all run inside this posted block on
        // model.handler.
        model.handler.post {
            // The map is keyed by the fee's hex id, and its value holds the fee name, the summed
            // fee × quantity and the summed quantity.
            val feesSum = hashMapOf<String, Pair<String, Pair<BigDecimal, BigDecimal>>>() // <feeId, <feeName, <totalFee, totalQuantity>>>
            val query = JournalEntryAdapter()
                .aggregate(pipeline)
            val shiftProductReports = mutableListOf<ShiftProductReport>()

            // Each row is one product, or one generic item identified by name, VAT account and
            // base rate, at one base rate.
            query.forEach { entry ->
                val vat = entry["vatAccount"] as String?

                var productName = entry["productName"] as String? ?: "?"
                // The quantity sums ITEM quantities across all receipt lines of the row.
                val quantity = (entry["quantity"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
                val grossProductSum = (entry["grossTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
                // Product and fee ids are stored as BSON binary and are wrapped back into
                // EntityId. A missing productId marks a generic item.
                val productId = (entry["productId"] as Binary?)?.data?.let { byteArray ->
                    EntityId(byteArray)
                }
                // feeId and fee come from $first in both group stages, so they reflect the first
                // receipt line seen for the row.
                val feeId = (entry["feeId"] as Binary?)?.data?.let { byteArray ->
                    EntityId(byteArray)
                }
                // The fee is per unit, since it is later multiplied by quantity.
                val fee = (entry["fee"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
                var averageRatePerUnit = BigDecimal.ZERO


                // The labelled run block lets the zero case return early and leave the average at
                // zero, which avoids dividing by zero.
                run computeAveragePricePerUnit@{
                    // compareTo is used instead of equals so that values with different scales,
                    // such as 0.00, still count as zero.
                    if (grossProductSum.compareTo(BigDecimal.ZERO) != 0 && quantity.compareTo(BigDecimal.ZERO) != 0) {
                        averageRatePerUnit = grossProductSum
                            .divide(quantity, 4, RoundingMode.HALF_UP)
                    } else {
                        return@computeAveragePricePerUnit
                    }

                    // The division keeps four decimals with HALF_UP and then rounds to two. For
                    // example, 25 / 3 = 8.3333, which becomes 8.33.
                    averageRatePerUnit = averageRatePerUnit.setScale(2, RoundingMode.HALF_UP)
                }

                // The shown unit rate adds the per-unit fee. With 8.33 and a fee of 0.50 it is
                // 8.83, whether or not the fee is later folded in.
                val grossRatePerUnit = averageRatePerUnit + fee
                // addFees stays zero unless a fee product is found and fees are not treated as
                // products.
                var addFees = BigDecimal.ZERO

                var productGroup: String
                var productIdString = ""

                // A generic item has no catalog entry, so it goes to the generic-item group and is
                // told apart by its VAT label.
                if (productId == null) {
                    // A missing VAT account is passed as a question mark, so the lookup fails to
                    // an empty label instead of throwing.
                    val vatFormatted: String = VATJournalEntryEntity.getVatId(vat ?: "?")
                    val vatLabel: String = model.configService.config.vats.getVat(vatFormatted)?.label ?: ""

                    productGroup = model.baseContext.resources.getString(R.string.Generic_item)
                    // For example, "Coffee" with VAT label "25%" becomes "Coffee (25%)"; with no
                    // label it becomes "Coffee ()".
                    productName += " ($vatLabel)"
                } else {
                    // The product is looked up again in the catalog by its raw id bytes, to get
                    // its code, group and service flag.
                    val product = CatalogItemAdapter().findOne(
                        productId.toByteArray()
                    )
                    // The product code is empty for catalog items that are not
                    // ProductCatalogItemEntity or were not found.
                    productIdString = (product as? ProductCatalogItemEntity)?.productCode.orEmpty()
                    // The group lookup is skipped when the product or its groupId is missing,
                    // which leads to the default label below.
                    val group = product?.groupId?.let { CatalogItemAdapter().findGroupById(it) }

                    // A root group or a missing group gets the default label, and returnable
                    // groups are shown under the standalone fees label. Any other group shows its
                    // own name.
                    productGroup = when {
                        group?.isRoot == true -> {
                            model.baseContext.resources.getString(R.string.default_product_group)
                        }
                        group?.isReturnable == true -> {
                            model.baseContext.resources.getString(R.string.product_fees_group_standalone)
                        }
                        else -> group?.name
                            ?: model.baseContext.resources.getString(R.string.default_product_group)
                    }

                    // Service products are relabelled. In the root group they get the
                    // services-not-in-group label; otherwise the services label is prefixed, for
                    // example "Services - Drinks".
                    if ((product as? ProductCatalogItemEntity)?.isService == true) {
                        productGroup = if (group?.isRoot == true) {
                            model.baseContext.resources.getString(R.string.product_services_not_in_group)
                        } else {
                            model.baseContext.resources.getString(R.string.product_services) + " - " + productGroup
                        }
                    }
                }

                // Fees are accumulated only when the model does not treat fees as products and the
                // row has a feeId. They are also skipped if no product exists for that id.
                if (!model.useFeesAsProducts.get() && feeId != null) {
                    model.productProvider
                        .getProductById(feeId)
                        ?.also { feeProduct ->
                            val feeGroup = feesSum.getOrPut(feeId.toHexString()) {
                                // The first row for a fee creates its entry with the fee product's
                                // name, or an empty name, and zero sums.
                                Pair(feeProduct.name ?: "", Pair(BigDecimal.ZERO, BigDecimal.ZERO))
                            }
                            // The entry is replaced, not mutated, because Pair is immutable. For
                            // example, fee 0.5 × quantity 3 adds 1.5 to the total and 3 to the
                            // quantity.
                            feesSum[feeId.toHexString()] =
                                Pair(
                                    feeGroup.first,
                                    Pair(
                                        feeGroup.second.first.add(fee.multiply(quantity) ?: BigDecimal.ZERO),
                                        feeGroup.second.second.add(quantity),
                                    ),
                                )

                            // Adding the fee here makes the product's gross include fee × quantity
                            // in the report row below.
                            addFees = addFees.add(fee)
                        }

                }

                Log.d(
                    TAG,
                    "shift report result: productName: $productName, quantity: $quantity, grossProductSum: $grossProductSum, productId $productId, group $productGroup"
                )

                // The product's gross is the pipeline's grossTotal plus addFees × quantity. For
                // example, 25 + 0.5 × 3 = 26.5.
                shiftProductReports.add(
                    ShiftProductReport(
                        productName = productName,
                        quantity = quantity,
                        grossProductSum = grossProductSum +
                                addFees.multiply(quantity) ?: BigDecimal.ZERO,
                        productId = productId,
                        productGroup = productGroup,
                        grossBaseItemRate = grossRatePerUnit ?: BigDecimal.ZERO,
                        productCode = productIdString,
                    )
                )
            }

            // The label for the fees group is read once, after all product rows are built.
            val feeGroupTxt: String = model.getString(R.string.product_fees_group)

            // Each accumulated fee becomes its own row under the fees group, listed after all
            // product rows.
            feesSum.forEach { (id, feeEntry) ->
                val (feeName, sums) = feeEntry
                val (totalFee, totalQuantity) = sums
                // The average fee per unit is total fee ÷ total quantity at two decimals, or zero
                // if either is zero. For example, 2.5 ÷ 5 = 0.50.
                var averageRatePerUnit = if (totalFee.compareTo(BigDecimal.ZERO) != 0 &&
                    totalQuantity.compareTo(BigDecimal.ZERO) != 0) {
                        totalFee.divide(totalQuantity, 2, RoundingMode.HALF_UP)
                    } else BigDecimal.ZERO

                // setScale is applied to both branches, so a zero average is also shown with two
                // decimals.
                averageRatePerUnit = averageRatePerUnit.setScale(2, RoundingMode.HALF_UP)
                // The hex key is turned back into an EntityId, so the fee row carries the fee
                // product's id.
                val productId = EntityId(id)

                shiftProductReports.add(
                    ShiftProductReport(
                        productName = feeName,
                        quantity = totalQuantity,
                        grossProductSum = totalFee,
                        productId = productId,
                        productGroup = feeGroupTxt,
                        grossBaseItemRate = averageRatePerUnit
                    )
                )
            }

            // groupBy keeps groups in order of first appearance, which follows the pipeline's
            // productName sort, with fee rows last. sortProducts then moves the fee groups to the
            // front.
            val grouped: List<Pair<String, List<ShiftProductReport>>> = shiftProductReports.groupBy {
                it.productGroup.orEmpty()
            }.toList()

            // The completion always receives a null error from this path.
            handler.post {
                completion(sortProducts(grouped), null)
            }
        }
    }

    /**
     * Builds the shared product-report pipeline used by both the asynchronous and the synchronous
     * product reports.
     */
    fun getShiftReportOfProductsPipeline(startOfShift: Date, endOfShift: Date) = run {
        // The first $group gathers each receipt line's product, fee, item name, VAT account,
        // quantity, base rate and per-type rate sums. grossTotal = discount + VAT + rounding +
        // quantity × item rate, and netTotal subtracts VAT. For example, 2 × 10 − 2 + 4 + 0 = 22
        // gross and 18 net. reportItemId is the productId, or for generic items
        // "name-vatAccount-baseRate". $concat gives null when name or account is missing. The
        // second $group merges lines sharing id, base rate and name, so one product at two prices
        // yields two rows. Output is sorted by productName.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("\$and", excludeJournalsFromReport())
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("type", Document().append("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value, JournalEntryType.VAT.value, JournalEntryType.ROUNDING.value)))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$receiptLineId")
                    .append("productId", Document("\$first", "\$productId"))
                    .append("feeId", Document("\$first", "\$feeId"))
                    .append("fee", Document("\$first", "\$fee"))
                    .append("productName", Document().append("\$max", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$description").append("else", null))))
                    .append("vatAccount", Document().append("\$max", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$account").append("else", null))))
                    .append("quantity", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$quantity").append("else", BigDecimal.ZERO))))
                    .append("grossBaseItemRate", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$baseRate").append("else", BigDecimal.ZERO))))
                    .append("netItemRate", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("netDiscountRate", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("vatRate", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
                    .append("roundingRate", Document().append("\$sum", Document().append("\$cond", Document().append("if", Document("\$eq", listOf("\$type", JournalEntryType.ROUNDING.value))).append("then", "\$rate").append("else", BigDecimal.ZERO))))
            ),
            Document("\$addFields", Document().append("grossTotal", Document("\$sum", listOf("\$netDiscountRate", "\$vatRate", "\$roundingRate", Document("\$multiply", listOf("\$quantity", "\$netItemRate")))))),
            Document("\$addFields", Document().append("netTotal", Document("\$subtract", listOf("\$grossTotal", "\$vatRate")))),
            Document("\$addFields", Document().append("reportItemId", Document("\$ifNull", listOf("\$productId", Document("\$concat", listOf("\$productName", "-", "\$vatAccount", "-", Document("\$convert", Document("input", "\$grossBaseItemRate").append("to", "string")))))))),
            Document(
                "\$group", Document()
                    .append("_id", Document().append("reportItemId", "\$reportItemId").append("grossBaseItemRate", "\$grossBaseItemRate").append("productName", "\$productName"))
                    .append("vatAccount", Document("\$first", "\$vatAccount"))
                    .append("grossBaseItemRate", Document("\$first", "\$grossBaseItemRate"))
                    .append("productName", Document("\$first", "\$productName"))
                    .append("productId", Document("\$first", "\$productId"))
                    .append("grossTotal", Document("\$sum", "\$grossTotal"))
                    .append("quantity", Document("\$sum", "\$quantity"))
                    .append("feeId", Document("\$first", "\$feeId"))
                    .append("fee", Document("\$first", "\$fee"))
            ),
            Document("\$sort",
                Document("productName", 1)
            )
        )
        // The result is a list of stages, ready for JournalEntryAdapter.aggregate.
        aggregationPipeline
    }

    /**
     * Runs the product report on the calling thread and returns the sorted groups directly. Per
     * row it does the same steps as getShiftReportOfProducts, but labels catalog products in the
     * root group or without a group with the "not in group" string.
     */
    fun getShiftReportOfProductsSynchronous(startOfShift: Date, endOfShift: Date): List<Pair<String, List<ShiftProductReport>>> {
        // There is no handler hop here, so the caller blocks for the query and every catalog
        // lookup.
        val pipeline = getShiftReportOfProductsPipeline(startOfShift, endOfShift)
        // This has the same layout as the asynchronous version: a fee hex id mapped to the name,
        // the summed fee × quantity and the summed quantity.
        val feesSum = hashMapOf<String, Pair<String, Pair<BigDecimal, BigDecimal>>>() // <feeId, <feeName, <totalFee, totalQuantity>>>
        val query = JournalEntryAdapter()
            .aggregate(pipeline)
        val shiftProductReports = mutableListOf<ShiftProductReport>()

        query.forEach { entry ->
            val vat = entry["vatAccount"] as String?

            var productName = entry["productName"] as String? ?: "?"
            val quantity = (entry["quantity"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val grossProductSum = (entry["grossTotal"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            val productId = (entry["productId"] as Binary?)?.data?.let { byteArray ->
                EntityId(byteArray)
            }
            val feeId = (entry["feeId"] as Binary?)?.data?.let { byteArray ->
                EntityId(byteArray)
            }
            val fee = (entry["fee"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            var averageRatePerUnit = BigDecimal.ZERO

            run computeAveragePricePerUnit@{
                // Zero gross or zero quantity leaves the average at zero and skips the division.
                if (grossProductSum.compareTo(BigDecimal.ZERO) != 0 && quantity.compareTo(BigDecimal.ZERO) != 0) {
                    averageRatePerUnit = grossProductSum
                        .divide(quantity, 4, RoundingMode.HALF_UP)
                } else {
                    return@computeAveragePricePerUnit
                }

                averageRatePerUnit = averageRatePerUnit.setScale(2, RoundingMode.HALF_UP)
            }

            // The per-unit fee is added to the shown unit rate even when fees are not folded into
            // the gross.
            val grossRatePerUnit = averageRatePerUnit + fee
            var addFees = BigDecimal.ZERO

            var productGroup: String
            var productIdString = ""

            if (productId == null) {
                val vatFormatted: String = VATJournalEntryEntity.getVatId(vat ?: "?")
                val vatLabel: String = model.configService.config.vats.getVat(vatFormatted)?.label ?: ""

                productGroup = model.baseContext.resources.getString(R.string.Generic_item)
                productName += " ($vatLabel)"
            } else {
                val product = CatalogItemAdapter().findOne(
                    productId.toByteArray()
                )
                productIdString = (product as? ProductCatalogItemEntity)?.productCode.orEmpty()
                val group = product?.groupId?.let { CatalogItemAdapter().findGroupById(it) }

                // The labels differ from the asynchronous report here, where the root or missing
                // group is shown as "not in group".
                productGroup = when {
                    group?.isRoot == true -> {
                        model.baseContext.resources.getString(R.string.product_not_in_group)
                    }
                    group?.isReturnable == true -> {
                        model.baseContext.resources.getString(R.string.product_fees_group_standalone)
                    }
                    else -> group?.name
                        ?: model.baseContext.resources.getString(R.string.product_not_in_group)
                }

                if ((product as? ProductCatalogItemEntity)?.isService == true) {
                    productGroup = if (group?.isRoot == true) {
                        model.baseContext.resources.getString(R.string.product_services_not_in_group)
                    } else {
                        model.baseContext.resources.getString(R.string.product_services) + " - " + productGroup
                    }
                }
            }

            // Fees are grouped separately only when useFeesAsProducts is false.
            if (!model.useFeesAsProducts.get() && feeId != null) {
                model.productProvider
                    .getProductById(feeId)
                    ?.also { feeProduct ->
                        val feeGroup = feesSum.getOrPut(feeId.toHexString()) {
                            Pair(feeProduct.name ?: "", Pair(BigDecimal.ZERO, BigDecimal.ZERO))
                        }
                        feesSum[feeId.toHexString()] =
                            Pair(
                                feeGroup.first,
                                Pair(
                                    feeGroup.second.first.add(fee.multiply(quantity) ?: BigDecimal.ZERO),
                                    feeGroup.second.second.add(quantity),
                                ),
                            )

                        addFees = addFees.add(fee)
                    }

            }

            Log.d(
                TAG,
                "shift report result: productName: $productName, quantity: $quantity, grossProductSum: $grossProductSum, productId $productId, group $productGroup"
            )

            // Gross includes fee × quantity only when a fee product was found above.
            shiftProductReports.add(
                ShiftProductReport(
                    productName = productName,
                    quantity = quantity,
                    grossProductSum = grossProductSum +
                            addFees.multiply(quantity) ?: BigDecimal.ZERO,
                    productId = productId,
                    productGroup = productGroup,
                    grossBaseItemRate = grossRatePerUnit ?: BigDecimal.ZERO,
                    productCode = productIdString,
                )
            )
        }

        val feeGroupTxt: String = model.getString(R.string.product_fees_group)

        // Fee rows are appended after product rows, and each gets a two-decimal average fee per
        // unit.
        feesSum.forEach { (id, feeEntry) ->
            val (feeName, sums) = feeEntry
            val (totalFee, totalQuantity) = sums
            var averageRatePerUnit = if (totalFee.compareTo(BigDecimal.ZERO) != 0 &&
                totalQuantity.compareTo(BigDecimal.ZERO) != 0) {
                totalFee.divide(totalQuantity, 2, RoundingMode.HALF_UP)
            } else BigDecimal.ZERO

            averageRatePerUnit = averageRatePerUnit.setScale(2, RoundingMode.HALF_UP)
            val productId = EntityId(id)

            shiftProductReports.add(
                ShiftProductReport(
                    productName = feeName,
                    quantity = totalQuantity,
                    grossProductSum = totalFee,
                    productId = productId,
                    productGroup = feeGroupTxt,
                    grossBaseItemRate = averageRatePerUnit
                )
            )
        }

        val grouped: List<Pair<String, List<ShiftProductReport>>> = shiftProductReports.groupBy {
            it.productGroup.orEmpty()
        }.toList()

        // The fee groups are moved to the front before returning.
        return sortProducts(grouped)
    }

    /**
     * Reorders the groups so that the fees group comes first, then the standalone returnable-fees
     * group, and then all other groups in their original order. Names are compared without regard
     * to case.
     */
    private fun sortProducts(groupedList: List<Pair<String, List<ShiftProductReport>>>): List<Pair<String, List<ShiftProductReport>>> {
        val sortedList: MutableList<Pair<String, List<ShiftProductReport>>> = mutableListOf()

        // In the first pass, only the group whose name matches the fees label is picked.
        for (groupedItem in groupedList) {
            if (groupedItem.first?.equals(model.baseContext.resources.getString(R.string.product_fees_group), ignoreCase = true) == true) {
                sortedList.add(groupedItem)
            }
        }

        // In the second pass, the group matching the standalone fees label is picked.
        for (groupedItem in groupedList) {
            if (groupedItem.first?.equals(
                    model.baseContext.resources.getString(R.string.product_fees_group_standalone),
                    ignoreCase = true
                ) == true
            ) {
                sortedList.add(groupedItem)
            }
        }

        // The last pass appends every group not already taken. The check relies on Pair equality,
        // which compares both the name and the list.
        for (groupedItem in groupedList) {
            if (groupedItem !in sortedList) {
                sortedList.add(groupedItem)
            }
        }
        return sortedList
    }

    /**
     * Returns one TipShiftReport per user name with the summed tip amount, sorted by user name and
     * then paged.
     */
    fun getTipShiftReportsPerUser(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // Tip entries in the window are matched without requiring them to be closed. The currency
        // is taken from the first tip in each user's group, so a user who tipped in two currencies
        // still gets one row with one currency code.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("type", JournalEntryType.TIP.value)
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport())
                    .append("removed", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$userName")
                    .append("user", Document("\$first", "\$userName"))
                    .append("currency", Document("\$first", "\$tipCurrencyCode"))
                    .append("tipTotal", Document("\$sum", "\$tipAmount"))
            ),
            Document(
                "\$addFields", Document()
                    .append("total", "\$tipTotal")
            ),
            Document(
                "\$sort", Document()
                    .append("_id", 1)
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        val reports = mutableListOf<TipShiftReport>()

        // The same sum fills both gross and grossInCurrency, because tips are not converted.
        query.forEach { event ->
            val userName = event["user"] as String? ?: "?"
            val currency = event["currency"] as String? ?: "?"
            val total = (event["tipTotal"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            // A missing user or currency shows as a question mark.
            reports.add(TipShiftReport(username = userName, gross = total, paymentCurrency = currency, grossInCurrency = total))
        }

        reports
    }

    /**
     * Returns one TipShiftReport per tip payment method with the summed tip amount, sorted by
     * method and then paged.
     */
    fun getTipShiftReportsPerPayment(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {

        // This works like the per-user tip pipeline, but groups by tipPaymentMethod. The currency
        // is the first one seen in each group.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("type", JournalEntryType.TIP.value)
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport())
                    .append("removed", Document("\$ne", true))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$tipPaymentMethod")
                    .append("payment", Document().append("\$first", "\$tipPaymentMethod"))
                    .append("currency", Document("\$first", "\$tipCurrencyCode"))
                    .append("tipTotal", Document("\$sum", "\$tipAmount"))
            ),
            Document(
                "\$addFields", Document()
                    .append("total", "\$tipTotal")
            ),
            Document(
                "\$sort", Document()
                    .append("_id", 1)
            ),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        val reports = mutableListOf<TipShiftReport>()

        query.forEach { event ->
            val paymentName = event["payment"] as String? ?: "?"
            val currency = event["currency"] as String? ?: "?"
            val total = (event["tipTotal"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            // Rows carry the payment method name instead of a user name. gross and grossInCurrency
            // are the same value.
            reports.add(TipShiftReport(gross = total, paymentCurrency = currency, grossInCurrency = total, paymentMethod = paymentName))
        }

        reports
    }

    /**
     * Returns one UserShiftReport per receipt name and currency, giving the amount in the paid
     * currency and in the base currency.
     */
    fun getUsersShiftReports(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // Receipts are grouped by "name:currency". grossPaid sums paidInCurrency, falling back to
        // paid, and grossInBase sums paid. total subtracts payment rounding only when the two sums
        // are equal, which is the base-currency case. For example, paid 50 in base with rounding
        // 0.02 gives total 49.98, while 40 in a foreign currency against 45 in base keeps total at
        // 40.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("receiptType", "RECEIPT")
                    .append("oldSaleManualNumber", Document().append("\$exists", false))
                    .append("eInvoice", Document("\$ne", true))
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
            ),
            Document("\$addFields",
                Document().append("currencyUsed",
                    Document().append("\$ifNull",
                        listOf("\$currencyUsedCode", "\$currency")))),
            Document("\$addFields",
                Document().append("grossInCurrency",
                    Document().append("\$ifNull",
                        listOf("\$paidInCurrency", "\$paid")))),

            Document(
                "\$addFields", Document()
                    .append("reportName", Document("\$concat", listOf("\$name", ":", "\$currencyUsed")))),
            Document(
                "\$group", Document()
                    .append("_id", "\$reportName")
                    .append("user", Document("\$first", "\$name"))
                    .append("currencyUsedCode", Document("\$first", "\$currencyUsed"))
                    .append("grossPaid", Document("\$sum", "\$grossInCurrency"))
                    .append("paymentRounding", Document("\$sum", "\$paymentRounding"))
                    .append("grossInBase", Document("\$sum", "\$paid"))
            ),
            Document("\$addFields",
                Document().append("total",
                    Document().append("\$cond",
                        Document().append("if",
                            Document().append("\$eq", listOf("\$grossPaid", "\$grossInBase")))
                            .append("then",
                                Document("\$subtract", listOf("\$grossPaid", "\$paymentRounding")))
                            .append("else", "\$grossPaid")))),
            Document("\$addFields",
                Document().append("totalInBase",
                    Document("\$subtract", listOf("\$grossInBase", "\$paymentRounding")))),
            Document("\$sort", Document("_id", 1)),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = ReceiptAdapter()
            .aggregate(aggregationPipeline)

        val reports = mutableListOf<UserShiftReport>()

        // Each row corresponds to one name in one currency.
        query.forEach { event ->
            val userName = event["user"] as String? ?: "?"
            val currency = event["currencyUsedCode"] as String? ?: "?"
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            val totalInBase = (event["grossInBase"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            // gross is read from grossInBase, the base sum before rounding, while grossInCurrency
            // is read from the rounding-adjusted total.
            reports.add(UserShiftReport(username = userName, gross = totalInBase, paymentCurrency = currency, grossInCurrency = total))
        }

        reports
    }

    /**
     * Returns one UserShiftReport labelled "total" with paid minus payment rounding over all
     * matching receipts.
     */
    fun getUsersTotalsReport(startOfShift: Date, endOfShift: Date) = run {
        // The filters are the same as in getTurnoverShiftReport. Receipts are summed per name and
        // then over all names, so the figure equals the turnover.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("closed", true)
                    .append("receiptType", "RECEIPT")
                    .append("oldSaleManualNumber", Document().append("\$exists", false))
                    .append("eInvoice", Document("\$ne", true))
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
            ),
            Document(
                "\$group", Document()
                .append("_id", "\$name")
                .append("grossPaid", Document().append("\$sum", "\$paid"))
                .append("paymentRounding", Document().append("\$sum", "\$paymentRounding"))
            ),
            Document(
                "\$addFields", Document()
                    .append("gross", Document("\$subtract", listOf("\$grossPaid", "\$paymentRounding")))
            ),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("gross", Document("\$sum", "\$gross"))
            )
        )

        val query = ReceiptAdapter()
            .aggregate(aggregationPipeline)

        var report = UserShiftReport()

        query.forEach { event ->
            val total = (event["gross"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            // Only the label and the gross are set. When nothing matches, the default
            // UserShiftReport is returned.
            report = UserShiftReport(
                username = model.baseContext.resources.getString(R.string.total),
                gross = total
            )
        }

        report
    }

    /**
     * Returns one TipShiftReport labelled "total" with every tip amount in the window summed,
     * regardless of currency.
     */
    fun getTipTotalsReport(startOfShift: Date, endOfShift: Date) = run {
        // Tips are first summed per user and then over all users. The result is the same as a
        // plain sum of tipAmount.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("type", JournalEntryType.TIP.value)
                    .append("removed", Document("\$ne", true))
                    .append("closedAt", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport())
            ),
            Document(
                "\$group", Document()
                    .append("_id", "\$userName")
                    .append("totalPaidTips", Document().append("\$sum", "\$tipAmount"))
            ),
            Document("\$addFields", Document().append("gross", "\$totalPaidTips")),
            Document(
                "\$group", Document()
                    .append("_id", "")
                    .append("gross", Document("\$sum", "\$gross"))
            )
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        var report = TipShiftReport()

        query.forEach { event ->
            val total = (event["gross"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            // This is assigned at most once, because of the constant group id.
            report = TipShiftReport(
                username = model.baseContext.resources.getString(R.string.total),
                gross = total
            )
        }

        report
    }

    /**
     * Returns cash in hand per currency, from cash payment entries whose _m falls in the window,
     * excluding deposits. Each row has the sum in that currency and in the base currency.
     */
    fun getSpecificShiftCashInHand(training: Boolean?, startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // This account string is used both as a regex prefix and for an exact comparison below.
        val currentPaymentType = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(CashPaymentType(model).id)
        // The "^account" regex matches the plain cash account and any account that starts with it,
        // such as per-currency cash accounts. Plain-account entries use currency and rate, and the
        // others use currencyUsedCode and paidInCurrency. The base value is always rate. For
        // example, a 10-unit foreign payment booked as rate 75 adds 10 to that currency and 75 to
        // the base. The training argument is passed on to excludeJournalsFromReport.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("type", JournalEntryType.PAYMENT.value)
                    .append("description", Document("\$ne", "deposit"))
                    .append(
                        "account", Document("\$regex", "^$currentPaymentType")
                    )
                    .append("_m", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport(training))
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document("\$addFields",
                Document().append("currencyUsed",
                    Document().append("\$cond",
                        Document().append("if", Document("\$eq", listOf("\$account", currentPaymentType)))
                            .append("then", "\$currency")
                            .append("else", "\$currencyUsedCode")))),
            Document("\$addFields",
                Document().append("reportAmount",
                    Document().append("\$cond",
                        Document().append("if", Document("\$eq", listOf("\$account", currentPaymentType)))
                            .append("then", "\$rate")
                            .append("else", "\$paidInCurrency")))),
            Document("\$addFields", Document().append("reportAmountInBase", "\$rate")),
            Document(
                "\$group", Document()
                    .append("_id", "\$currencyUsed")
                    .append("rateInCurrency", Document().append("\$sum", "\$reportAmount"))
                    .append("rateInBase", Document().append("\$sum", "\$reportAmountInBase"))
            ),
            Document("\$sort", Document("_id", 1)),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        val depositReports = mutableListOf<CashInHandShiftReport>()

        // The group _id is the currency code, and a question mark is used when it is missing.
        query.forEach { event ->
            val currency = event["_id"] as String? ?: "?"
            val total = (event["rateInCurrency"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            val totalInBase = (event["rateInBase"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            depositReports.add(
                CashInHandShiftReport(usedCurrency = currency,
                grossInUsedCurrency = total, gross = totalInBase))
        }

        depositReports
    }

    /**
     * Calls completion, on the calling thread, with the cash balance from openShiftTime until now.
     * It covers payments on the plain cash account and on the account with the base currency
     * suffix.
     */
    fun getCurrentShiftBaseCurrencyCashBalance(training: Boolean?, openShiftTime: Date?, completion: (BigDecimal) -> Unit) {
        var totalAmount = BigDecimal.ZERO
        val paymentType = CashPaymentType(model)
        val paymentTypeId = paymentType.id
        val accountFromPaymentId = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)
        // This builds the per-currency form of the cash account, "account:CODE". If the base
        // currency is missing, the code part is interpolated as the text null.
        val paymentTypeCashMatch = "${accountFromPaymentId}:${model.configService.config.currency.baseCurrency?.code}"
        // The match uses the training filter alone, not excludeJournalsFromReport. It drops old
        // manual receipts and e-invoices and ends at the current time. Groups per currency are
        // added together below.
        val aggregationPipeline = listOf(
            Document("\$match", Document()
                .append("type", JournalEntryType.PAYMENT.value)
                .append("account", Document("\$in", listOf(accountFromPaymentId, paymentTypeCashMatch)))
                .append("\$or", excludeTraining(training))
                .append("closedAt", Document().append("\$gte", openShiftTime).append("\$lt", Date()))
                .append("oldManualReceipt", Document("\$exists", false))
                .append("isEInvoice", Document("\$ne", true))
            ),
            Document("\$group", Document()
                .append("_id", "\$currency")
                .append("total", Document().append("\$sum", "\$rate")))
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        // The per-currency totals are summed into one figure. For example, 120 and -20 give 100.
        query.forEach { event ->
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            totalAmount += total
        }

        completion(totalAmount)
    }

    /**
     * Calls completion with the cash balance of the current shift, selected by shift id instead of
     * time. All accounts that start with the cash account are included.
     */
    fun getCurrentShiftBaseCurrencyCashBalanceCro(training: Boolean?, completion: (BigDecimal) -> Unit) {
        var totalAmount = BigDecimal.ZERO

        // The current shift comes from the event log. Its id bytes are compared with each entry's
        // shiftId.
        val event = EventLogAdapter(model).findCurrentShift()

        val paymentType = CashPaymentType(model)
        val paymentTypeId = paymentType.id
        val accountFromPaymentId = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)
        // Removed entries and old manual receipts are dropped, and the training filter follows the
        // argument. Per-currency sums of rate are added together into a single total.
        val aggregationPipeline = listOf(
            Document("\$match", Document()
                .append("type", JournalEntryType.PAYMENT.value)
                .append("account",
                    Document().append("\$regex", "^$accountFromPaymentId"))
                .append("removed", Document("\$ne", true))
                .append("\$or", excludeTraining(training))
                .append("shiftId", event?._id?.toByteArray())
                .append("oldManualReceipt", Document("\$exists", false))),
            Document("\$group", Document()
                .append("_id", "\$currency")
                .append("total", Document().append("\$sum", "\$rate")))
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        query.forEach { event ->
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            totalAmount += total
        }

        completion(totalAmount)
    }

    /**
     * Calls completion with the total tip amount of the current shift for one tip payment method
     * type. With no type given, it totals every type other than "Cash".
     */
    fun getCurrentShiftTipsTotalByPaymentType(paymentType: String? = null, completion: (BigDecimal) -> Unit) {
        var totalAmount = BigDecimal.ZERO

        val event = EventLogAdapter(model).findCurrentShift()
        // A null paymentType turns into a $ne condition instead of an exact match. Training tips
        // are always excluded here, since excludeTraining is called with its default.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("type", JournalEntryType.TIP.value)
                    .append("removed", Document("\$ne", true))
                    .append("tipPaymentMethodType", paymentType?: Document("\$ne", "Cash"))
                    .append("\$or", excludeTraining())
                    .append("shiftId", event?._id?.toByteArray())
            ),
            Document("\$group", Document()
                .append("_id", "\$tipCurrencyCode")
                .append("total", Document().append("\$sum", "\$tipAmount"))
            )
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        query.forEach { event ->
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            totalAmount += total
        }

        completion(totalAmount)
    }

    /**
     * Calls completion with the summed rate of every non-deposit payment in the current shift, on
     * any account. Training entries are excluded.
     */
    fun getCurrentShiftBaseCurrencyBalanceCro(completion: (BigDecimal) -> Unit) {
        var totalAmount = BigDecimal.ZERO

        val event = EventLogAdapter(model).findCurrentShift()

        // No account filter is applied, so every payment type is included. Per-currency sums are
        // added together below.
        val aggregationPipeline = listOf(
            Document("\$match", Document()
                .append("type", JournalEntryType.PAYMENT.value)
                .append("removed", Document("\$ne", true))
                .append("description", Document("\$ne", "deposit"))
                .append("\$or", excludeTraining())
                .append("shiftId", event?._id?.toByteArray())
                .append("oldManualReceipt", Document("\$exists", false))
            ),
            Document("\$group", Document()
                .append("_id", "\$currency")
                .append("total", Document().append("\$sum", "\$rate")))
        )
        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        query.forEach { event ->
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            totalAmount += total
        }

        completion(totalAmount)
    }

    /**
     * Only deposit payments of the current shift (description "deposit"), initial openings
     * included.
     */
    fun getDepositShiftBaseCurrencyBalanceCro(training: Boolean?, completion: (BigDecimal) -> Unit) {
        var totalAmount = BigDecimal.ZERO

        // The current shift is looked up the same way as in the other Cro balance methods.
        val event = EventLogAdapter(model).findCurrentShift()

        // This is the same match as the previous method, but inverted on description, so only
        // deposit entries are summed. Training handling follows the argument.
        val aggregationPipeline = listOf(
            Document("\$match", Document()
                .append("type", JournalEntryType.PAYMENT.value)
                .append("removed", Document("\$ne", true))
                .append("description", Document("\$eq", "deposit"))
                .append("\$or", excludeTraining(training))
                .append("shiftId", event?._id?.toByteArray())
                .append("oldManualReceipt", Document("\$exists", false))
            ),
            Document("\$group", Document()
                .append("_id", "\$currency")
                .append("total", Document().append("\$sum", "\$rate")))
        )

        val query = JournalEntryAdapter()
            .aggregate(aggregationPipeline)

        query.forEach { event ->
            val total = (event["total"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            totalAmount += total
        }

        completion(totalAmount)
    }

    /**
     * Delivers the cash balance in one currency. The base currency uses one of the two
     * base-balance methods; any other currency sums paidInCurrency on that currency's cash
     * account. A missing base currency code completes with null.
     */
    fun getCurrentShiftSpecifiedCurrencyCashBalance(training: Boolean?, openShiftTime: Date?, currencyCode: String?, completion: (BigDecimal?) -> Unit) {
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode

        // Without a base currency code, no comparison with currencyCode is possible, so the method
        // logs an error and reports null.
        when (baseCurrencyCode.isNullOrBlank()) {
            true -> {
                Log.e(TAG, "base currency code was not available")
                completion(null)
            }
            else -> {
                // The base currency can be answered by the existing balance queries, which call
                // completion on the current thread.
                if (currencyCode == baseCurrencyCode) {
                    // sortShiftByIndex selects the shift-id based query over the time-based one.
                    if (model.sortShiftByIndex) {
                        getCurrentShiftBaseCurrencyCashBalanceCro(training) { balance ->
                            completion(balance)
                        }
                    } else {
                        getCurrentShiftBaseCurrencyCashBalance(training, openShiftTime) { balance ->
                            completion(balance)
                        }
                    }
                } else {
                    // Only this branch hops threads. The caller's looper is captured, with the
                    // main looper as fallback, before the query is posted to model.handler.
                    val handler = Looper.myLooper()?.let { looper -> Handler(looper) } ?: Handler(Looper.getMainLooper())
                    var totalAmount = BigDecimal.ZERO
                    // totalAmount is captured by the posted block and written only inside it.
                    model.handler.post {
                        val paymentTypeId = CashPaymentType(model).id
                        val accountToPaymentId = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)

                        // The account must equal "cashAccount:CODE" exactly. Entries from
                        // openShiftTime onward are matched with no upper bound. paidInCurrency
                        // gives the amount in that currency, so two payments of 10 and 5 USD give
                        // 15.
                        val aggregationPipeline = listOf(
                            Document("\$match", Document()
                                .append("type", JournalEntryType.PAYMENT.value)
                                .append("account", "${accountToPaymentId}:$currencyCode")
                                .append("closedAt", Document().append("\$gte", openShiftTime))
                            ),
                            Document("\$addFields",
                                Document().append("reportAmountInBase", "\$rate")),
                            Document("\$group", Document()
                                .append("_id", "\$currencyUsedCode")
                                .append("rateInCurrency", Document().append("\$sum", "\$paidInCurrency"))
                                .append("rateInBase", Document().append("\$sum", "\$reportAmountInBase")))
                        )
                        val query = JournalEntryAdapter()
                            .aggregate(aggregationPipeline)
                        query.forEach { event ->
                            val total = (event["rateInCurrency"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                            totalAmount += total
                        }

                        // The result is posted back so that completion runs on the captured
                        // looper.
                        handler.post {
                            completion(totalAmount)
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the synchronous counterpart of the foreign-currency branch. It returns the summed
     * paidInCurrency for "cashAccount:CODE" from openShiftTime onward, or zero when no base
     * currency is configured.
     */
    fun getCurrentShiftSpecifiedCurrencyCashBalanceTotal(openShiftTime: Date?, currencyCode: String?): BigDecimal {
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode
        // Unlike the asynchronous version, a missing base currency yields zero instead of null.
        when (baseCurrencyCode.isNullOrBlank()) {
            true -> {
                Log.e(TAG, "base currency code was not available")
                return BigDecimal.ZERO
            }
            else -> {
                var totalAmount = BigDecimal.ZERO
                val paymentTypeId = CashPaymentType(model).id
                val accountToPaymentId = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)

                // The pipeline is identical to the one in the asynchronous foreign-currency
                // branch. It does not branch on the base currency, so passing the base code
                // queries only its suffixed account.
                val aggregationPipeline = listOf(
                    Document("\$match", Document()
                        .append("type", JournalEntryType.PAYMENT.value)
                        .append("account", "${accountToPaymentId}:$currencyCode")
                        .append("closedAt", Document().append("\$gte", openShiftTime))
                    ),
                    Document("\$addFields",
                        Document().append("reportAmountInBase", "\$rate")),
                    Document("\$group", Document()
                        .append("_id", "\$currencyUsedCode")
                        .append("rateInCurrency", Document().append("\$sum", "\$paidInCurrency"))
                        .append("rateInBase", Document().append("\$sum", "\$reportAmountInBase")))
                )
                val query = JournalEntryAdapter()
                    .aggregate(aggregationPipeline)
                query.forEach { event ->
                    val total = (event["rateInCurrency"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                    totalAmount += total
                }

                return totalAmount
            }
        }
    }

    /**
     * Returns one DepositReport per deposit payment that is not tied to a receipt, filtered by _m
     * in the window and paged. There is no grouping.
     */
    fun getDepositsReport(startOfShift: Date, endOfShift: Date, skip: Int, limit: Int) = run {
        // The entries are not grouped, so skip and limit page single deposits. time copies _m so
        // the row can read it under that name.
        val aggregationPipeline = listOf(
            Document(
                "\$match", Document()
                    .append("description", "deposit")
                    .append("type", JournalEntryType.PAYMENT.value)
                    .append("receiptId", Document("\$exists", false))
                    .append("_m", Document().append("\$gte", startOfShift).append("\$lt", endOfShift))
                    .append("\$and", excludeJournalsFromReport())
                    .append("\$or", arrayListOf(
                        Document("removed", false),
                        Document("removed", Document("\$exists", false))
                    ))
            ),
            Document("\$addFields",
                Document().append("time", "\$_m")),
            Document("\$skip", skip),
            Document("\$limit", limit)
        )

        val query = PaymentJournalEntryAdapter()
            .aggregate(aggregationPipeline)

        val depositReports = mutableListOf<DepositReport>()

        // Each document is a raw journal entry, so rate is the deposit amount itself.
        query.forEach { balanceGroupResult ->
            val balanceAmount = (balanceGroupResult["rate"] as Decimal128?)?.bigDecimalValue() ?: BigDecimal.ZERO
            // A time or user name of the wrong type becomes null instead of failing the cast.
            val balanceTime = balanceGroupResult["time"] as? Date
            val username = balanceGroupResult["userName"] as? String

            depositReports.add(DepositReport(balanceTime, username, balanceAmount))
        }

        depositReports
    }

    /**
     * Records a cash deposit, or the shift's initial opening amount when initialDeposit is true.
     * Both are stored with the description "deposit"; the opening also carries the initialDeposit
     * flag. The save runs on model.handler inside a ledger transaction, and success is posted back
     * to the caller's looper.
     */
    fun cashDeposit(initialDeposit: Boolean?, training: Boolean?, amount: BigDecimal, completion: (Boolean?, ECRError?) -> Unit = { _, _ -> }) {
        // The base currency code is needed by the transaction action. When it is missing, the
        // method fails at once with CurrencyError.
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode
        when (baseCurrencyCode.isNullOrBlank()) {
            true -> {
                Log.e(TAG, "base currency code was not available")
                completion(false, CurrencyError())
            }
            else -> {
                val paymentTypeId = CashPaymentType(model).id
                val paymentTypeCash = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)
                // The caller's looper is captured here, because the block below runs on
                // model.handler.
                val handler = Looper.myLooper()?.let { looper -> Handler(looper) } ?: Handler(Looper.getMainLooper())
                model.handler.post {
                    // The non-null assertion holds, because the blank check above has already
                    // ruled out null.
                    model.ledgerSyncService.withTransaction(
                        CashDepositTransactionAction(amount, paymentTypeCash, this, baseCurrencyCode!!, training, initialDeposit)
                    )

                    // Success is reported after withTransaction returns, on the captured looper.
                    handler.post {
                        completion(true, null)
                    }
                }
            }
        }
    }

    /**
     * Builds an $or list for training. Only true selects entries where training is missing or
     * false; false or null selects only entries with training set to true.
     */
    private fun excludeTraining(exclude: Boolean? = true): ArrayList<Document> {
        return when (exclude == true) {
            true -> arrayListOf(
                Document("training", Document("\$exists", false)),
                Document("training", false)
            )
            else -> arrayListOf(Document("training", true))
        }
    }

    /**
     * Builds an $or list that matches entries where proforma is missing or false.
     */
    private fun excludeProforma(): ArrayList<Document> {
        return arrayListOf(
            Document("proforma", Document("\$exists", false)),
            Document("proforma", false)
        )
    }

    /**
     * Builds a condition that matches entries where isEInvoice is missing or anything other than
     * true.
     */
    private fun excludeEInvoice(): Document{
        return Document().append("isEInvoice", Document().append("\$ne", true))
    }

    /**
     * Builds a condition that matches entries without the oldManualReceipt field.
     */
    private fun excludeOldReceiptJournals(): Document {
        return Document().append("oldManualReceipt", Document().append("\$exists", false))
    }

    /**
     * Both $or lists are placed under the caller's $and, so an entry must pass the training filter
     * and the proforma filter. The argument is passed to excludeTraining, so null selects only
     * training entries.
     */
    private fun excludeJournalsFromReport(exclude: Boolean? = true): ArrayList<Document> = arrayListOf(
        Document().append("\$or", excludeTraining(exclude)),
        Document().append("\$or", excludeProforma())
    )

    /**
     * Records a cash withdrawal through a ledger transaction and reports success on the caller's
     * looper. A missing base currency code fails with CurrencyError.
     */
    fun cashWithdraw(training: Boolean?, amount: BigDecimal, completion: (Boolean?, ECRError?) -> Unit = { _, _ -> }) {
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode
        when (baseCurrencyCode.isNullOrBlank()) {
            true -> {
                Log.e(TAG, "base currency code was not available")
                completion(false, CurrencyError())
            }
            else -> {
                val paymentTypeId = CashPaymentType(model).id
                val paymentTypeCash = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(paymentTypeId)

                val handler = Looper.myLooper()?.let { looper -> Handler(looper) } ?: Handler(Looper.getMainLooper())

                // Unlike cashDeposit, the transaction runs directly on the calling thread instead
                // of being posted to model.handler.
                model.ledgerSyncService.withTransaction(
                    CashWithdrawTransactionAction(amount, paymentTypeCash, this, baseCurrencyCode!!, training)
                )

                // Posting, rather than calling completion directly, makes it run after the current
                // message on the captured looper.
                handler.post {
                    completion(true, null)
                }
            }
        }
    }

    companion object {
        /**
         * This is the log tag used by every Log call in the class.
         */
        const val TAG = "ReportProvider"
    }
}
