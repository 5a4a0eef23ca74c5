/*
 * Turns a receipt's journal entries, stored as BSON documents, into receipt lines.
 * aggregateReceiptLines builds an aggregation pipeline that keeps the receipt's item, discount,
 * VAT and rounding entries that are not removed, groups them by receipt line, adds totals and
 * sorts by position. The pipeline runs through JournalEntryAdapter.aggregate. find then walks each
 * grouped document, loads the embedded journal entries through JournalEntryAdapter.load and fills
 * a ReceiptLineEntity.
 */
package com.torratix.ecrmodel.entity.receiptline

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.AmountDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.ItemJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PercentDiscountJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.RoundingJournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.VATJournalEntryEntity

import java.math.BigDecimal

import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

class ReceiptLineAdapter {
    /**
     * Returns lines in the pipeline's sort order. skip and limit are applied after grouping and
     * sorting, so they page over receipt lines, not over single journal entries. Grouped documents
     * without a Binary _id or receiptId are dropped here, so a page can hold fewer lines than
     * limit.
     */
    fun find(receiptId: EntityId, skip: Int? = null, limit: Int? = null): List<ReceiptLineEntity> {
        val result = mutableListOf<ReceiptLineEntity>()
        for (document in aggregateReceiptLines(receiptId, skip, limit)) {
            // jeITEM and jeROUNDING are single documents picked by $max, or null when the line has
            // no such entry. jeDISCOUNT and jeVAT are arrays built by $addToSet.
            val jeItem = document["jeITEM"] as? Document
            val jeDiscounts = document["jeDISCOUNT"] as? ArrayList<*>
            val jeVats = document["jeVAT"] as? ArrayList<*>
            val jeRounding = document["jeROUNDING"] as? Document
            // The safe cast yields null when the field is missing or not stored as an Int.
            val weightProductDecimalCount = jeItem?.get(FNWeightProductDecimalCount) as? Int
            val hasAction = jeItem?.get(FNHasAction) as? Boolean
            // Stays null when the item entry or its field is absent. Otherwise the Binary's bytes
            // become an EntityId.
            val freeProductRelatedToId =
                (jeItem?.get(FNFreeProductRelatedToId) as Binary?)?.let { EntityId(it.data) }

            // A single adapter instance serves every load call for this grouped document.
            val adapter = JournalEntryAdapter()

            // ItemJE
            val item = if (jeItem != null) {
                (adapter.load(jeItem) as ItemJournalEntryEntity)
            } else null

            // Discounts
            var amountDiscount: AmountDiscountJournalEntryEntity? = null
            var percentDiscount: PercentDiscountJournalEntryEntity? = null
            // If several entries share an account, the last one iterated wins. $addToSet gives no
            // order, so which one that is is not fixed.
            jeDiscounts?.forEach { jeDiscount ->
                if (jeDiscount is Document) {
                    val je = adapter.load(jeDiscount)
                    // Discounts with any other account value are ignored.
                    when (je.account) {
                        "AmountDiscounts" -> amountDiscount = je as AmountDiscountJournalEntryEntity
                        "PercentDiscounts" -> percentDiscount = je as PercentDiscountJournalEntryEntity
                    }
                }
            }

            // Vats
            val vats = mutableListOf<VATJournalEntryEntity>()
            // Unlike jeDISCOUNT, the pipeline does not filter nulls out of jeVAT. $addToSet also
            // collects the null that $cond yields for non-VAT entries, so the Document check skips
            // it.
            jeVats?.forEach { jeVat ->
                if (jeVat is Document) {
                    val je = adapter.load(jeVat)
                    // $match already excludes entries where removed is true. This check also drops
                    // any loaded entry that is not a VAT entry.
                    if (je is VATJournalEntryEntity && je.removed != true) {
                        vats.add(je)
                    }
                }
            }
            val actualVats = mutableListOf<VATJournalEntryEntity>()
            actualVats.addAll(vats)

            // Rounding
            val journalEntryRounding = if (jeRounding != null) {
                adapter.load(jeRounding) as RoundingJournalEntryEntity
            } else null

            // Line info
            val id = if (document["_id"] is Binary) EntityId((document["_id"] as Binary).data) else null
            val receiptId =
                if (document["receiptId"] is Binary) EntityId((document["receiptId"] as Binary).data) else null

            // The group _id is the entries' receiptLineId, so a line whose entries carry no Binary
            // line id is logged and skipped.
            if (id == null) {
                Log.w(TAG, "Received receipt line ID is null.")
                continue
            }

            // Calculate line VAT rate
            var unitVatRate = BigDecimal.ZERO
            // Adds up the rates of the kept VAT entries. For example, rates 1.50 and 0.30 give
            // 1.80, and a line with no VAT entries gets ZERO.
            actualVats.forEach { vat ->
                unitVatRate = unitVatRate.add(vat.rate)
            }

            // Lines lacking a Binary receiptId are skipped without a log entry.
            if (receiptId == null) continue

            ReceiptLineEntity(receiptId = receiptId, _id = id).apply {
                this.receiptId = receiptId

                description = item?.description
                netUnitPrice = item?.rate
                grossUnitPrice = item?.baseRate
                this.quantity = item?.quantity
                this.journalEntryItem = item
                // minQuantity is the group's sum over item entries. It is copied into the item
                // entry as well, so both objects hold the same value.
                this.minQuantity = (document["minQuantity"] as? Decimal128)?.bigDecimalValue()
                this.journalEntryItem?.minQuantity = this.minQuantity
                // price is the pipeline's grossTotal, not a value computed in Kotlin.
                price = (document["grossTotal"] as? Decimal128)?.bigDecimalValue()
                productClassification = item?.productClassification
                productCode = item?.productCode
                journalEntryAmountDiscount = amountDiscount
                journalEntryPercentDiscount = percentDiscount
                unitVat = unitVatRate
                journalEntryVats = actualVats
                this.journalEntryRounding = journalEntryRounding
                this.weightProductDecimalCount = weightProductDecimalCount
                this.hasAction = hasAction
                this.freeProductRelatedToId = freeProductRelatedToId
            }.also {
                result.add(it)
            }
        }
        return result
    }

    /**
     * Only builds and runs the query. Turning results into entities is left to find.
     */
    private fun aggregateReceiptLines(
        receiptId: EntityId,
        skip: Int? = null,
        limit: Int? = null,
    ): Sequence<Document> {
        // $group sums each field with $cond, so only entries of the matching type contribute and
        // all others add zero. $max over $$ROOT-or-null picks a document, because documents sort
        // above null in BSON comparison order. grossTotal equals discount + VAT + rounding +
        // quantity × item rate. For example, quantity 2, item rate 5, discount -1, VAT 1.8 and
        // rounding 0.2 give 11. Lines are sorted by the item's position, or by its _m field when
        // position is null.
        val pipeline: MutableList<Document> = mutableListOf(
            Document("\$match", Document()
                .append("receiptId", receiptId.toByteArray())
                .append("type", Document("\$in",
                    listOf(
                        JournalEntryType.ITEM.value,
                        JournalEntryType.DISCOUNT.value,
                        JournalEntryType.VAT.value,
                        JournalEntryType.ROUNDING.value
                    )))
                .append("\$or", arrayListOf(
                    Document("removed", false),
                    Document("removed", Document("\$exists", false)),
                ))
            ),

            Document("\$group", Document()
                .append("_id", "\$receiptLineId")
                .append("quantity", Document("\$sum",
                    Document("\$cond", Document()
                        .append("if", Document("\$eq", listOf(
                            "\$type",
                            JournalEntryType.ITEM.value,
                        )))
                        .append("then", "\$quantity")
                        .append("else", BigDecimal.ZERO)
                    )
                ))
                .append("minQuantity", Document("\$sum",
                    Document("\$cond", Document()
                        .append("if", Document("\$eq", listOf(
                            "\$type",
                            JournalEntryType.ITEM.value,
                        )))
                        .append("then", "\$minQuantity")
                        .append("else", BigDecimal.ZERO)
                    )
                ))
                .append("receiptId", Document("\$first", "\$receiptId"))
                .append("netItemRate", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf(
                        "\$type",
                        JournalEntryType.ITEM.value,
                    )))
                    .append("then", "\$rate")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("netDiscountRate", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf(
                        "\$type",
                        JournalEntryType.DISCOUNT.value,
                    )))
                    .append("then", "\$rate")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("vatRate", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf(
                        "\$type",
                        JournalEntryType.VAT.value,
                    )))
                    .append("then", "\$rate")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("roundingRate", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf(
                        "\$type",
                        JournalEntryType.ROUNDING.value,
                    )))
                    .append("then", "\$rate")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("jeITEM", Document("\$max", Document("\$cond", Document()
                    .append("if", Document(
                        "\$eq", listOf("\$type", JournalEntryType.ITEM.value)
                    ))
                    .append("then", "\$\$ROOT")
                    .append("else", null)
                )))
                .append("jeDISCOUNT", Document("\$addToSet", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value)))
                    .append("then", "\$\$ROOT")
                    .append("else", null)
                )))
                .append("jeVAT", Document("\$addToSet", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.VAT.value)))
                    .append("then", "\$\$ROOT")
                    .append("else", null)
                )))
                .append("jeROUNDING", Document("\$max", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.ROUNDING.value)))
                    .append("then", "\$\$ROOT")
                    .append("else", null)
                )))
            ),

            Document("\$addFields", Document()
                .append("grossTotal", Document("\$sum", listOf(
                    "\$netDiscountRate",
                    "\$vatRate",
                    "\$roundingRate",
                    Document("\$multiply", listOf("\$quantity", "\$netItemRate"))
                )))
                .append("jeDISCOUNT", Document("\$filter", Document()
                    .append("input", "\$jeDISCOUNT")
                    .append("as", "dd")
                    .append("cond", Document()
                        .append("\$ne", listOf(
                            "\$\$dd",
                            null
                        ))
                    )
                )),
            ),

            Document("\$addFields", Document()
                .append("sortField", Document("\$cond", Document()
                    .append("if", Document("\$ne", listOf("\$jeITEM.position", null)))
                    .append("then", "\$jeITEM.position")
                    .append("else", "\$jeITEM._m")
                ))
            ),

            Document("\$sort", Document("sortField", 1))
        )

        // $skip and $limit come after $sort, so paging follows line order. Both values are logged
        // at error level.
        if (skip != null) {
            Log.e(TAG, "Skipping: $skip")
            pipeline.add(Document("\$skip", skip))
        }

        if (limit != null) {
            Log.e(TAG, "Limiting to: $limit")
            pipeline.add(Document("\$limit", limit))
        }

        // Returns a Sequence of grouped documents, one per receipt line, in sorted order.
        return JournalEntryAdapter().aggregate(pipeline)
    }

    /**
     * The FN constants are field names read from the item journal entry document in find.
     */
    companion object {
        const val TAG = "ReceiptLineAdapter"
        const val FNWeightProductDecimalCount = "weightProductDecimalCount"
        const val FNHasAction = "hasAction"
        const val FNFreeProductRelatedToId = "freeProductRelatedToId"
    }
}
