/*
 * Builds a book-of-goods report by running several MongoDB aggregation pipelines over receipt
 * journal entries, warehouse documents and price changes. Each pipeline's result documents are
 * mapped into BookOfGoodsReport rows. getBookOfGoodsReport merges the rows of all sources and
 * orders them newest first, while getBookOfGoodsReportTotals reruns the same sources without
 * paging and sums their amounts. The services flag narrows the report to service products: it
 * filters the revenue and price-change queries and drops every warehouse source. Numeric fields
 * come back as Decimal128 and are converted through ensureDecimal or toBigDecimalSafe, with most
 * unreadable values counted as zero.
 */
package com.torratix.ecrmodel.bookOfGoods

import android.util.Log
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.entity.journalentry.JournalEntryAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.pricechange.PriceChangeAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import java.math.BigDecimal
import java.util.Date
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

/**
 * Holds no state of its own; in this class the model passed to Provider is used only to resolve
 * receipt numbers and products for revenue rows.
 */
class BookOfGoodsProvider(model: Model) : Provider(model) {

    /**
     * One report row shared by all sources. type names the source (DAILY_SUM, PRICE_CHANGE or the
     * warehouse document type), debit and discharge hold the amounts, and fee is set only by
     * revenue rows. Fields a source does not fill stay null; for example, warehouse rows have no
     * receiptLineId and inventory rows have no currency.
     */
    data class BookOfGoodsReport(
        val receiptLineId: String? = null,
        var type: String? = null,
        var date: Date? = null,
        var debit: BigDecimal? = null,
        var discharge: BigDecimal? = null,
        var currency: String? = null,
        var hexId: String? = null,
        var documentNumber: String? = null,
        var productName: String? = null,
        var productQuantity: BigDecimal? = null,
        var fee: BigDecimal? = null
    ) : Comparable<BookOfGoodsReport> {

        /**
         * Orders first by type. A null type on this side gives -1, and a null type on the other
         * side is compared as the empty string, so "INVENTORY" sorts before "PRICE_CHANGE". When
         * the types are equal, it returns 0 only if date, debit and discharge all match, and -1 as
         * soon as one of them differs. The report lists are ordered by date with sortByDescending,
         * not through this method.
         */
        override fun compareTo(other: BookOfGoodsReport): Int {
            // Сравниваем по типу (если тип отличается)
            val typeComparison = this.type?.compareTo(other.type ?: "") ?: -1
            if (typeComparison != 0) return typeComparison

            // Если типы одинаковые, сравниваем по дате (если даты отличаются)
            if (this.date != other.date) return -1

            // Если и тип, и дата одинаковые, сравниваем по дебету (если отличается)
            if (this.debit != other.debit) return -1

            // Если и тип, и дата, и дебет одинаковые, сравниваем по кредиту (если отличается)
            if (this.discharge != other.discharge) return -1

            // Если все поля одинаковые, возвращаем 0
            return 0
        }
    }

    /**
     * skip and limit are passed to each source separately, so they page every query on its own
     * rather than the merged list. With limit 10 and services false, up to 70 rows can come back
     * from the seven queries; with services true, up to 20.
     */
    fun getBookOfGoodsReport(
        startDate: Date,
        endDate: Date,
        skip: Int?,
        limit: Int?,
        services: Boolean
    ): List<BookOfGoodsReport> {
        Log.d("tag", "get report")
        val result = mutableListOf<BookOfGoodsReport>()
        // Because the later sort is stable, the order of these addAll calls decides the order only
        // among rows that share the same date.
        result.addAll(getRevenueByDays(startDate, endDate, skip, limit, services))

        // The warehouse sources carry goods only, so they are left out entirely when services is
        // true.
        if (!services) {
            result.addAll(getWarehouseDocument(startDate, endDate, "INCOMING_RECEIPT", skip, limit))
            result.addAll(getWarehouseDocument(startDate, endDate, "WRITE_OFF_GOODS", skip, limit))
            result.addAll(
                getWarehouseDocument(
                    startDate,
                    endDate,
                    "RETURN_INCOMING_RECEIPT",
                    skip,
                    limit
                )
            )
            result.addAll(
                getTransformationWarehouseDocument(
                    startDate,
                    endDate,
                    "TRANSFORMATION",
                    skip,
                    limit
                )
            )
            result.addAll(
                getInventoryDocument(startDate, endDate, "INVENTORY", skip, limit)
            )
        }

        result.addAll(getPriceChange(startDate, endDate, skip, limit, services))
        // Newest first; a null date compares lower than any date, so such rows end up last.
        result.sortByDescending { it.date }
        return result
    }

    /**
     * Builds the same rows as getBookOfGoodsReport but without skip or limit, so the totals cover
     * the whole date range and not just one page.
     */
    fun getBookOfGoodsReportTotals(
        startDate: Date,
        endDate: Date,
        services: Boolean
    ): Pair<BigDecimal, BigDecimal> {
        var totalDebit = BigDecimal.ZERO
        var totalDischarge = BigDecimal.ZERO

        val result = mutableListOf<BookOfGoodsReport>()
        result.addAll(getRevenueByDays(startDate, endDate, service = services))

        if (!services) {
            result.addAll(getWarehouseDocument(startDate, endDate, "INCOMING_RECEIPT"))
            result.addAll(getWarehouseDocument(startDate, endDate, "WRITE_OFF_GOODS"))
            result.addAll(getWarehouseDocument(startDate, endDate, "RETURN_INCOMING_RECEIPT"))
            result.addAll(getTransformationWarehouseDocument(startDate, endDate, "TRANSFORMATION"))
            result.addAll(getInventoryDocument(startDate, endDate, "INVENTORY"))
        }

        result.addAll(getPriceChange(startDate, endDate, service = services))

        result.forEach {
            totalDebit = totalDebit.add(it.debit ?: BigDecimal.ZERO)
            // A null debit adds zero. The discharge side adds the fee on top of the discharge, so
            // discharge 49 with fee 1.5 gives 50.5. A null fee counts as zero, but a null
            // discharge makes the whole term zero, so its fee is not added either.
            totalDischarge = totalDischarge.add(it.discharge?.plus(it.fee ?: BigDecimal.ZERO) ?: BigDecimal.ZERO)
        }
        return Pair(totalDebit, totalDischarge)
    }

    /**
     * Turns journal entries into one DAILY_SUM row per receipt line. The pipeline keeps closed
     * ITEM and DISCOUNT entries in the range that are not removed, fee, training or proforma
     * entries. It groups them by receiptLineId, summing ITEM quantities and DISCOUNT percentages
     * and amounts. It then filters by service flag and computes the gross total and discount. The
     * Kotlin loop derives discharge and fee and looks up the receipt number and product for each
     * row.
     */
    private fun getRevenueByDays(
        dateFrom: Date,
        dateTo: Date,
        start: Int? = null,
        limit: Int? = null,
        service: Boolean
    ): List<BookOfGoodsReport> {
        val pipeline = mutableListOf<Document>()

        // 1. Фильтруем `journalentry` только по `ITEM` и `DISCOUNT`
        pipeline.add(
            Document("\$match", Document("type", Document("\$in", listOf(JournalEntryType.ITEM.value, JournalEntryType.DISCOUNT.value))))
        )

        // 2. Присоединяем `catalogItem`
        pipeline.add(
            Document("\$lookup", Document()
                .append("from", "catalogItem")
                .append("localField", "productId")
                .append("foreignField", "_id")
                .append("as", "product")
            )
        )
        // preserveNullAndEmptyArrays keeps entries whose productId matches no catalog item, such
        // as discount entries, with product left missing; without it they would be dropped before
        // grouping.
        pipeline.add(Document("\$unwind", Document().append("path", "\$product").append("preserveNullAndEmptyArrays", true)))

        // 3. Фильтруем действительные lines
        pipeline.add(
            Document("\$match", Document("\$and", listOf(
                Document("closed", true),
                Document("removed", Document("\$ne", true)), // Только не удаленные документы
                Document("closedAt", Document("\$gte", dateFrom).append("\$lte", dateTo)),
                Document("removed", Document("\$ne", true)),
                Document("isFee", Document("\$ne", true)), // Исключаем `isFee: true`
                Document("\$and", excludeJournalsFromReport())
            )))
        )

        // 4. Если `type == ITEM`, то берем productId, если `type == DISCOUNT`, обработаем позже
        pipeline.add(
            Document("\$group", Document("_id", "\$receiptLineId")
                .append("receiptId", Document("\$first", "\$receiptId"))
                .append("closedAt", Document("\$first", "\$closedAt"))
                .append("currency", Document("\$first", "\$currency"))
                .append("quantity", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)))
                    .append("then", "\$quantity")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("productId", Document("\$first", Document("\$cond", Document()
                    .append("if", Document("\$and", listOf(
                        Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)),
                        Document("\$ne", listOf("\$productId", null))
                    )))
                    .append("then", "\$productId")
                    .append("else", null)
                )))
                .append("genericProductName", Document("\$first", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)))
                    .append("then", "\$description")
                    .append("else", "")
                )))
                .append("feeAmount", Document("\$first", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)))
                    .append("then", "\$fee")
                    .append("else", BigDecimal.ZERO)
                )))
                .append("grossUnitPrice", Document("\$first", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)))
                    .append("then", Document("\$ifNull", listOf("\$baseRate", BigDecimal.ZERO)))
                    .append("else", BigDecimal.ZERO)
                )))
                .append("itemProduct", Document("\$first", Document("\$cond", Document()
                    .append("if", Document("\$and", listOf(
                        Document("\$eq", listOf("\$type", JournalEntryType.ITEM.value)),
                        Document("\$ne", listOf("\$productId", null))
                    )))
                    .append("then", "\$product")
                    .append("else", null)
                )))
                .append("percentageDiscount", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value)))
                    .append("then", Document("\$ifNull", listOf("\$percentage", BigDecimal.ZERO)))
                    .append("else", BigDecimal.ZERO)
                )))
                .append("amountDiscount", Document("\$sum", Document("\$cond", Document()
                    .append("if", Document("\$eq", listOf("\$type", JournalEntryType.DISCOUNT.value)))
                    .append("then", Document("\$ifNull", listOf("\$grossAmount", BigDecimal.ZERO)))
                    .append("else", BigDecimal.ZERO)
                )))
            )
        )

        // 5. Фильтрация по isService
        if (service) {
            // Service mode keeps only lines whose item product is flagged isService, so lines
            // without a catalog product are excluded.
            pipeline.add(Document("\$match", Document("itemProduct.isService", true)))
        } else {
            // Non-service mode keeps lines with no item product, since a null value in a query
            // matches both a null and a missing field. It also keeps lines whose product does not
            // have isService set to true.
            pipeline.add(
                Document("\$match", Document(
                    "\$or", listOf(
                        Document("itemProduct", null),
                        Document("itemProduct.isService", Document("\$ne", true))
                    )
                ))
            )
        }

        // 6. Вычислим скидки
        val grossAmountExpression = Document().append("grossTotal", Document("\$multiply", listOf("\$grossUnitPrice", "\$quantity")))
        // grossTotal is the unit price times the summed ITEM quantity; for example, price 20 and
        // quantity 3 give 60.
        pipeline.add(Document("\$addFields", grossAmountExpression))

        // The summed percentage is multiplied straight into price and quantity with no division by
        // 100, so a percentage of 0.1 on the line above gives 6.
        val percentageDiscountAmountMultiplication = Document().append("percentageDiscountAmount", Document("\$multiply", listOf("\$percentageDiscount", "\$grossUnitPrice", "\$quantity")))
        pipeline.add(Document("\$addFields", percentageDiscountAmountMultiplication))

        // Given a list, $sum adds its elements, so the line discount is amountDiscount plus
        // percentageDiscountAmount, for example 5 + 6 = 11.
        val totalReceiptLineDiscountSum = Document().append("totalReceiptLineDiscount", Document("\$sum", listOf("\$amountDiscount", "\$percentageDiscountAmount")))
        pipeline.add(Document("\$addFields", totalReceiptLineDiscountSum))

        val totalDiscountSum = Document().append("totalDiscount", Document("\$sum", "\$totalReceiptLineDiscount"))
        pipeline.add(Document("\$addFields", totalDiscountSum))

        // Paging runs after grouping and the service filter, so skip and limit count receipt
        // lines, not raw journal entries.
        if (start != null) {
            pipeline.add(Document("\$skip", start))
        }
        if (limit != null) {
            pipeline.add(Document("\$limit", limit))
        }

        val revenueReport = mutableListOf<BookOfGoodsReport>()

        // toList materialises the cursor so its size can be logged before the rows are mapped.
        JournalEntryAdapter().aggregate(pipeline).toList().also {
            Log.d("BookOfGoods", "Total entries fetched: ${it.size}")
        }.forEach { doc ->
            val date = doc["closedAt"] as? Date
            // Only Decimal128 results are read; a missing field or a field of any other type
            // becomes zero.
            val totalDiscount = (doc["totalReceiptLineDiscount"] as? Decimal128)?.toBigDecimalSafe() ?: BigDecimal.ZERO
            val grossAmount = (doc["grossTotal"] as? Decimal128)?.toBigDecimalSafe() ?: BigDecimal.ZERO
            val currency = doc["currency"] as? String

            // Reduces the size of the gross amount by the discount whatever its sign: gross 60
            // with discount 11 gives 49, and gross -60 gives -49.
            val discharge = if (grossAmount.signum() < 0) {
                grossAmount.add(totalDiscount.abs())
            } else {
                grossAmount.subtract(totalDiscount.abs())
            }

            val receiptId = (doc["receiptId"] as? org.bson.types.Binary)?.data?.let { EntityId(it) }
            // Every row makes its own receipt lookup, plus a product lookup when a productId is
            // present, so the model's providers are queried once per receipt line.
            val receiptNumber = receiptId?.let { model.receiptProvider.get(it)?.closedReceiptNumber }
            var productName = doc["genericProductName"] as? String
            val productId = (doc["productId"] as? org.bson.types.Binary)?.data?.let { EntityId(it) }
            val product = productId?.let { model.productProvider.getProductById(it) }

            // The catalog name is used only when the line has no description; a non-null
            // description wins even when it is empty.
            productName = productName ?: product?.name

            val feeAmount = (doc["feeAmount"] as? Decimal128)?.toBigDecimalSafe() ?: BigDecimal.ZERO
            val quantity = (doc["quantity"] as? Decimal128)?.toBigDecimalSafe() ?: BigDecimal.ZERO
            // feeAmount is treated as a per-unit fee, so a fee of 0.5 with quantity 3 gives 1.5.
            val calculatedFee = feeAmount.multiply(quantity)
            // The grouping key becomes a hex receiptLineId, which is also the key used by
            // distinctBy below.
            val receiptLineId = (doc["_id"] as? org.bson.types.Binary)?.data?.let { EntityId(it).toHexString() }

            revenueReport.add(
                BookOfGoodsReport(
                    receiptLineId = receiptLineId,
                    type = "DAILY_SUM",
                    date = date,
                    debit = totalDiscount,
                    discharge = discharge,
                    currency = currency,
                    documentNumber = receiptNumber,
                    productName = productName,
                    fee = calculatedFee,
                    productQuantity = quantity
                )
            )
        }
        Log.d("BookOfGoods", "Final revenueReport size: ${revenueReport.size}")
        // Sorting newest first before distinctBy keeps the newest row for each receiptLineId. All
        // rows whose id is null share one key, so only one of them survives.
        return  revenueReport
            .sortedByDescending {
              it.date
            }
            .distinctBy {
               it.receiptLineId
            }
    }



    /**
     * Returns two $or clauses that the caller wraps in $and, so an entry passes only when both
     * training and proforma are absent or false.
     */
    private fun excludeJournalsFromReport() : ArrayList<Document> {
        val documents = ArrayList<Document>()
        documents.add(Document("\$or", excludeTraining()))
        documents.add(Document("\$or", excludeProforma()))
        return documents
    }

    /**
     * Either branch is enough: the field is missing, or it is stored as false.
     */
    private fun excludeTraining() : List<Document> {
        val documents = ArrayList<Document>()
        documents.add(Document("training", Document("\$exists", false)))
        documents.add(Document("training", false))
        return documents
    }

    /**
     * Same shape as excludeTraining, applied to the proforma flag.
     */
    private fun excludeProforma() : List<Document>{
        val documents = ArrayList<Document>()
        documents.add(Document("proforma", Document("\$exists", false)))
        documents.add(Document("proforma", false))
        return documents
    }

    /**
     * Produces one row per item line of each warehouse document of the given type that was created
     * within the inclusive range and is not a draft, removed or deleted. debit is the item's price
     * times quantity, and discharge stays zero.
     */
    private fun getWarehouseDocument(
        dateFrom: Date,
        dateTo: Date,
        typeValue: String,
        start: Int? = null,
        limit: Int? = null
    ): List<BookOfGoodsReport> {
        val match = Document(
            "\$match",
            Document("warehouseDocumentType", typeValue)
                .append("createdAt", Document("\$gte", dateFrom).append("\$lte", dateTo))
                .append("draft", Document("\$ne", true))
                .append("removed", Document("\$ne", true)) // ✅ Исключаем удалённые документы
                .append("deleted", Document("\$ne", true)) // ✅ Фильтр по "deleted"
        )

        val lookup = Document(
            "\$lookup",
            Document("from", "warehouseDocumentItems")
                .append("localField", "_id")
                .append("foreignField", "warehouseDocumentId")
                .append("as", "items")
        )

        // Without preserveNullAndEmptyArrays, documents that have no item lines produce no rows.
        val unwind = Document("\$unwind", Document("path", "\$items"))

        // $toDecimal converts price and quantity first, so itemTotal is multiplied in decimal even
        // if the item stores strings or other numeric types. For example, price 12.50 and quantity
        // 4 give 50.00.
        val project = Document(
            "\$project",
            Document()
                .append("warehouseDocumentNumber", "\$warehouseDocumentNumber") // ✅ Берём номер документа
                .append("createdAt", "\$createdAt")
                .append("currency", "\$currency")
                .append("productName", "\$items.productName")
                .append("grossSellingPrice", "\$items.grossSellingPrice")
                .append("quantity", "\$items.quantity")
                .append("itemTotal", Document("\$multiply", listOf(
                    Document("\$toDecimal", "\$items.grossSellingPrice"),
                    Document("\$toDecimal", "\$items.quantity")
                )))
        )

        val pipeline = mutableListOf(match, lookup, unwind, project)

        // Paging counts item lines after the unwind, not warehouse documents.
        if (start != null) {
            pipeline.add(Document("\$skip", start))
        }

        if (limit != null) {
            pipeline.add(Document("\$limit", limit))
        }

        val report = mutableListOf<BookOfGoodsReport>()

        WarehouseDocumentAdapter().aggregate(pipeline).forEach { doc ->
            val documentNumber = doc["warehouseDocumentNumber"] as? String
            val date = doc["createdAt"] as? Date
            val currency = doc["currency"] as? String
            val productName = doc["productName"] as? String

            ensureDecimal(doc["grossSellingPrice"])
            val quantity = ensureDecimal(doc["quantity"])
            val itemTotal = ensureDecimal(doc["itemTotal"])
            // The debit keeps the sign of price times quantity for every document type, including
            // write-offs and returns.
            val debit = itemTotal

            report.add(
                BookOfGoodsReport(
                    type = typeValue,
                    date = date,
                    debit = debit,
                    discharge = BigDecimal.ZERO,
                    currency = currency,
                    productName = productName,
                    productQuantity = quantity,
                    documentNumber = documentNumber
                )
            )
        }



        return report
    }

    /**
     * Accepts Decimal128, Int and String values and maps null to zero; any other type, such as
     * Long or Double, is logged and also read as zero. A string that is not a valid decimal makes
     * Decimal128.parse throw. Unlike toBigDecimalSafe, this method does not catch the
     * ArithmeticException that bigDecimalValue can raise.
     */
    private fun ensureDecimal(value: Any?): BigDecimal {
        return when (value) {
            is Decimal128 -> value.bigDecimalValue()
            is Int -> Decimal128.parse(value.toString()).bigDecimalValue()
            is String -> Decimal128.parse(value).bigDecimalValue()
            null -> BigDecimal.ZERO
            else -> {
                Log.e("BookOfGoodsProvider", "Cannot convert $value to Decimal128")
                BigDecimal.ZERO
            }
        }
    }


    /**
     * Reports inventory differences as one row per document and product name. value sums
     * grossSellingPrice × (quantity − stockQuantity), so counting 7 where stock says 9 at price 10
     * gives debit -20 and quantity -2, while a surplus gives positive figures. The match uses the
     * literal INVENTORY type; typeValue only labels the rows. No currency is carried, so these
     * rows have a null currency.
     */
    private fun getInventoryDocument(
        dateFrom: Date,
        dateTo: Date,
        typeValue: String,
        start: Int? = null,
        limit: Int? = null
    ): List<BookOfGoodsReport> {
        val pipeline = mutableListOf<Document>()

        pipeline.add(
            Document("\$match", Document()
                .append("warehouseDocumentType", "INVENTORY")
                .append("createdAt", Document("\$gte", dateFrom).append("\$lte", dateTo))
                .append("draft", Document("\$ne", true))
                .append("removed", Document("\$ne", true))
                .append("deleted", Document("\$ne", true))
            )
        )

        pipeline.add(
            Document("\$lookup", Document()
                .append("from", "warehouseDocumentItems")
                .append("localField", "_id")
                .append("foreignField", "warehouseDocumentId")
                .append("as", "item")
            )
        )

        // Keeps documents without items, with item missing; the following match then decides
        // whether each one stays.
        pipeline.add(
            Document("\$unwind", Document()
                .append("path", "\$item")
                .append("preserveNullAndEmptyArrays", true)
            )
        )

        // Оставляем только позиции, где количество отличается от складского
        pipeline.add(
            Document("\$match", Document("\$expr", Document("\$ne", listOf("\$item.quantity", "\$item.stockQuantity"))))
        )

        // Lines of one document that share a product name fold into a single row, summing their
        // differences.
        pipeline.add(
            Document("\$group", Document()
                .append("_id", Document()
                    .append("documentId", "\$_id")
                    .append("productName", "\$item.productName")
                )
                .append("date", Document("\$first", "\$createdAt"))
                .append("warehouseDocumentNumber", Document("\$first", "\$warehouseDocumentNumber"))
                .append("value", Document("\$sum", Document("\$multiply", listOf(
                    "\$item.grossSellingPrice", Document("\$subtract", listOf("\$item.quantity", "\$item.stockQuantity"))
                ))))
                .append("productQuantity", Document("\$sum", Document("\$subtract", listOf(
                    "\$item.quantity", "\$item.stockQuantity"
                ))))
            )
        )

        // Paging counts the grouped document-and-product rows.
        if (start != null) {
            pipeline.add(Document("\$skip", start))
        }

        if (limit != null) {
            pipeline.add(Document("\$limit", limit))
        }

        val report = mutableListOf<BookOfGoodsReport>()

        WarehouseDocumentAdapter().aggregate(pipeline).forEach { doc ->
            val idDoc = doc["_id"] as? Document
            val documentIdBinary = idDoc?.get("documentId") as? org.bson.types.Binary
            val productName = idDoc?.getString("productName")
            // hexId identifies the inventory document, not the individual item.
            val hexId = documentIdBinary?.data?.let { EntityId(it).toHexString() }
            val date = doc["date"] as? Date
            val debit = ensureDecimal(doc["value"])
            val productQuantity = ensureDecimal(doc["productQuantity"])
            val documentNumber = doc["warehouseDocumentNumber"] as? String

            report.add(
                BookOfGoodsReport(
                    type = typeValue,
                    date = date,
                    debit = debit,
                    discharge = BigDecimal.ZERO,
                    hexId = hexId,
                    documentNumber = documentNumber,
                    productName = productName,
                    productQuantity = productQuantity
                )
            )
        }

        return report
    }


    /**
     * Values transformation documents at catalog prices. Items are joined to their catalog
     * product, and each document-and-product group gets value = sum of priceWithFees × item
     * quantity. For example, priceWithFees 3 with quantities 2 and 5 gives 21 and quantity 7.
     * Grouping uses the catalog name, so items without a catalog product share a null product name
     * within their document.
     */
    private fun getTransformationWarehouseDocument(
        dateFrom: Date,
        dateTo: Date,
        typeValue: String,
        start: Int? = null,
        limit: Int? = null
    ): List<BookOfGoodsReport> {
        val pipeline = mutableListOf<Document>()

        pipeline.add(
            Document("\$lookup", Document()
                .append("from", "warehouseDocumentItems")
                .append("localField", "_id")
                .append("foreignField", "warehouseDocumentId")
                .append("as", "item")
            )
        )

        pipeline.add(
            Document("\$unwind", Document()
                .append("path", "\$item")
                .append("preserveNullAndEmptyArrays", true)
            )
        )

        pipeline.add(
            Document("\$lookup", Document()
                .append("from", "catalogItem")
                .append("localField", "item.productId")
                .append("foreignField", "_id")
                .append("as", "product")
            )
        )

        pipeline.add(
            Document("\$unwind", Document()
                .append("path", "\$product")
                .append("preserveNullAndEmptyArrays", true)
            )
        )

        // The type, date and status filter runs after both lookups, on the joined documents.
        pipeline.add(
            Document("\$match", Document()
                .append("warehouseDocumentType", typeValue)
                .append("createdAt", Document("\$gte", dateFrom).append("\$lte", dateTo))
                .append("draft", Document("\$ne", true))
                .append("removed", Document("\$ne", true))
                .append("deleted", Document("\$ne", true))
            )
        )

        // A missing product makes $multiply yield null, which $sum skips, so such items add
        // nothing to value but still count in productQuantity.
        pipeline.add(
            Document("\$group", Document()
                .append("_id", Document()
                    .append("documentId", "\$_id")
                    .append("productName", "\$product.name")
                )
                .append("date", Document("\$first", "\$createdAt"))
                .append("warehouseDocumentNumber", Document("\$first", "\$warehouseDocumentNumber"))
                .append("currency", Document("\$first", "\$currency"))
                .append("value", Document("\$sum", Document("\$multiply", listOf("\$product.priceWithFees", "\$item.quantity"))))
                .append("productQuantity", Document("\$sum", "\$item.quantity"))
            )
        )

        if (start != null) {
            pipeline.add(Document("\$skip", start))
        }

        if (limit != null) {
            pipeline.add(Document("\$limit", limit))
        }

        val report = mutableListOf<BookOfGoodsReport>()

        WarehouseDocumentAdapter().aggregate(pipeline).forEach { doc ->
            val idDoc = doc["_id"] as? Document
            val documentIdBinary = idDoc?.get("documentId") as? Binary
            val productName = idDoc?.getString("productName")
            // Falls back to the id's string form when the document id is not stored as Binary.
            val documentKey = documentIdBinary?.data?.let { EntityId(it).toHexString() } ?: idDoc?.get("documentId")?.toString()
            val date = doc["date"] as? Date
            // Only Decimal128 sums are read here; a sum of any other type becomes zero instead of
            // going through ensureDecimal.
            val debit = (doc["value"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
            val currency = doc["currency"] as? String
            val productQuantity = (doc["productQuantity"] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO

            val documentNumber = doc["warehouseDocumentNumber"] as? String

            report.add(
                BookOfGoodsReport(
                    type = typeValue,
                    date = date,
                    debit = debit,
                    discharge = BigDecimal.ZERO,
                    currency = currency,
                    hexId = documentKey,
                    documentNumber = documentNumber,
                    productName = productName,
                    productQuantity = productQuantity
                )
            )
        }

        return report
    }




    /**
     * Produces one PRICE_CHANGE row per price change record, with debit = old selling price − new
     * selling price. A drop from 15 to 12 gives 3, and a rise gives a negative debit.
     */
    private fun getPriceChange(
        dateFrom: Date,
        dateTo: Date,
        start: Int? = null,
        limit: Int? = null,
        service: Boolean
    ): List<BookOfGoodsReport> {
        val lookup = Document()
            .append("from", "catalogItem")
            .append("localField", "productId")
            .append("foreignField", "_id")
            .append("as", "product")

        val unwind = Document()
            .append("path", "\$product")
            .append("preserveNullAndEmptyArrays", true)

        // In service mode the product must be flagged isService. Otherwise $ne true also lets
        // through changes that have no matching catalog product.
        val serviceMatch = if (service) Document("\$eq", true) else Document("\$ne", true)

        // Unlike the other sources, the upper date bound is exclusive ($lt), so a change recorded
        // exactly at dateTo is left out.
        val match = Document(
            "\$match", Document()
                .append("createdAt", Document("\$gte", dateFrom).append("\$lt", dateTo))
                .append("removed", Document("\$ne", true))
                .append("product.isService", serviceMatch)
        )

        val projection = Document()
            .append("productId", 1)
            .append("createdAt", 1)
            .append("currency", 1)
            .append("productName", "\$product.name")
            .append("priceChange", Document("\$subtract", listOf("\$oldSellingPrice", "\$newSellingPrice")))

        val projectStage = Document("\$project", projection)

        val pipeline = mutableListOf(Document("\$lookup", lookup), Document("\$unwind", unwind), match, projectStage)

        // Paging counts price change records.
        if (start != null) pipeline.add(Document("\$skip", start))
        if (limit != null) pipeline.add(Document("\$limit", limit))

        val result = mutableListOf<BookOfGoodsReport>()
        PriceChangeAdapter().aggregate(pipeline).forEach { doc ->
            val date = doc["createdAt"] as? Date
            val debit = (doc["priceChange"] as? Decimal128)?.toBigDecimalSafe() ?: BigDecimal.ZERO
            val currency = doc["currency"] as? String
            val productName = doc["productName"] as? String

            result.add(
                BookOfGoodsReport(
                    type = "PRICE_CHANGE",
                    date = date,
                    debit = debit,
                    discharge = BigDecimal.ZERO,
                    currency = currency,
                    productName = productName
                )
            )
        }

        return result
    }

    /**
     * bigDecimalValue throws ArithmeticException for NaN, infinities and negative zero. The
     * fallback parses the string form instead, and any value that still cannot be parsed becomes
     * zero. A zero result is always returned as BigDecimal.ZERO, so a stored 0.00 loses its scale.
     */
    private fun Decimal128.toBigDecimalSafe(): BigDecimal {
        return try {
            val value = this.bigDecimalValue()
            if (value.compareTo(BigDecimal.ZERO) != 0) value else BigDecimal.ZERO
        } catch (_: ArithmeticException) {
            try {
                // запасной вариант через строковое представление
                val strValue = this.toString()
                BigDecimal(strValue).takeIf { it.compareTo(BigDecimal.ZERO) != 0 } ?: BigDecimal.ZERO
            } catch (_: Exception) {
                BigDecimal.ZERO
            }
        }
    }



}
