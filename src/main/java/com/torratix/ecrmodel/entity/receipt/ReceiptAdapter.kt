/*
 * Maps receipt entities to and from documents in the receipts MongoDB collection, and builds the
 * queries the app runs against that collection. Reading goes through load, which turns a stored
 * Document into a ReceiptEntity one field at a time. Writing goes through save and the many setX
 * helpers, which only record changes on a MongoDBUpsertor that the caller supplies and later
 * applies. Query helpers build BSON filters and pass them to the inherited find, findOne,
 * findCount and aggregate methods, while close stamps a receipt with its closing data and its next
 * running index. A process-wide CacheManager keeps results of findOneLastClosed, and the companion
 * object holds most of the stored field names shared by reads and writes.
 */
package com.torratix.ecrmodel.entity.receipt

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.User
import com.mongodb.client.model.Filters.and
import com.mongodb.client.model.Filters.eq
import com.mongodb.client.model.Filters.exists
import com.mongodb.client.model.Filters.nor
import com.mongodb.client.model.Filters.regex

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.sequences.Sequence

import org.bson.BsonBinary
import org.bson.BsonDocument
import org.bson.Document
import org.bson.conversions.Bson
import org.bson.types.Binary
import org.bson.types.Decimal128

/**
 * Extends the generic MongoDB adapter; the collection property below tells the inherited find,
 * findOne, findCount and aggregate calls which collection to use.
 */
class ReceiptAdapter : MongoDBEntityAdapter<ReceiptEntity>() {

    /**
     * Singleton shared by every ReceiptAdapter instance, so an entry cached through one instance
     * is visible through all of them for the life of the process. Entries are never refreshed or
     * removed except by clearCache, so a cached receipt stays as it was when first found, even if
     * the stored document changes later.
     */
    object CacheManager {
        // Use a simple map to store cached receipts
        private val cache: MutableMap<String, ReceiptEntity> = mutableMapOf()

        // Retrieve a cached receipt by its unique key
        fun getCachedReceipt(key: String): ReceiptEntity? {
            val cachedReceipt = cache[key]
            // Debugging logs
            Log.d("CacheManager", "getCachedReceipt: key=$key, found=${cachedReceipt != null}")
            return cachedReceipt
        }

        // Cache a receipt with a unique key
        fun cacheReceipt(key: String, receipt: ReceiptEntity?) {
            // A null receipt is not stored, so a lookup that found nothing is not remembered, and
            // the next call with the same key goes back to the database.
            if (receipt != null) {
                cache[key] = receipt
            }
        }

        // Clear the cache
        fun clearCache() {
            // This is the only way entries leave the cache; after it runs, the next
            // findOneLastClosed for any key queries the database again.
            cache.clear()
        }
    }

    /**
     * Taken from COLLECTION, so every query, delete and aggregation in this class targets the
     * receipts collection.
     */
    override val collection = COLLECTION

    override fun update(entity: ReceiptEntity, upsertor: MongoDBUpsertor, data: Document) {
        TODO("not implemented")
    }

    override fun delete(entity: ReceiptEntity, upsertor: MongoDBUpsertor) {
        TODO("not implemented")
    }

    /**
     * Deletes at most one document, matching an _id stored as BSON binary built from the id bytes;
     * load reads the same encoding back through Binary.data.
     */
    fun delete(id: EntityId) {
        MongoDBManager.getCollection(collection)
            .deleteOne(BsonDocument("_id", BsonBinary(id.toByteArray())))
    }

    /**
     * Removes every document whose archived field equals true; receipts with archived false or
     * missing are kept.
     */
    fun bulkDeleteArchivedReceipt() {
        MongoDBManager.getCollection(collection)
            .deleteMany(Document(FNArchived, true))
    }

    /**
     * Casts written with as throw ClassCastException when the stored value has another type, while
     * casts written with as? turn such a value into null. A field read with as? therefore
     * tolerates mistyped data and one read with as does not. A missing key gives null in both
     * cases.
     */
    override fun load(document: Document): ReceiptEntity {
        val result = ReceiptEntity()

        // _id has no null handling: a document without a binary _id throws here, before any other
        // field is read.
        result._id = EntityId((document["_id"] as Binary).data)
        result.openReceiptNumber = document[FNOpenReceiptNumber] as String?
        result.openReceiptSequenceNumber = document[FNOpenReceiptSequenceNumber] as? Int
        result.closedReceiptNumber = document[FNClosedReceiptNumber] as String?
        result.closedSequenceNumber = document[FNSequenceNumber] as? Int
        result.description = document[FNDescription] as String?
        result.paymentMethodFilter = document[FNPaymentMethodFilter] as? String
        // Flags such as closed and discarded stay null when missing, and null is not the same as
        // false in queries like findAllOrders, which need a stored false.
        result.closed = document[FNClosed] as Boolean?
        result.createdAt = document[FNCreatedAt] as Date?
        result.closedAt = document[FNClosedAt] as Date?
        result.closedAtLocal = document[FNClosedAtLocal] as String?
        result.discarded = document[FNDiscarded] as Boolean?
        result.discardedAt = document[FNDiscardedAt] as Date?
        result.userId = (document[FNUserId] as? Binary)?.let { EntityId(it.data) }
        result.name = document[FNName] as String?
        result.printName = document[FNPrintName] as String?

        result.vat = (document[FNVat] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.paid = (document[FNPaid] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.price = (document[FNPrice] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.discounts = (document[FNDiscounts] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.roundings = (document[FNRoundings] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.paymentRounding = (document[FNPaymentRounding] as? Decimal128)?.let { toBigDecimalSafe(it) }
        result.cancelled = document[FNCancelled] as Boolean?
        result.cancelledAt = document[FNCancelledAt] as Date?
        result.fiscalized = document[FNFiscalized] as Boolean?
        result.fisc_meta = document[FNFiscMeta] as Map<String, Any>?
        result.cancelsReceiptId = (document[FNCancelsReceiptId] as Binary?)?.let { EntityId(it.data) }
        result.canceledByReceiptId = (document[FNCanceledByReceiptId] as Binary?)?.let { EntityId(it.data) }
        result.printVatId = document[FNPrintVatId] as Boolean?
        result.returnsGoodsFromId = (document[FNReturnsGoodsFromId] as Binary?)?.let { EntityId(it.data) }
        result.receiptNote = document[FNReceiptNote] as String?
        result.meta = document[FNMeta] as Map<String, Any>?
        result.receiptAmountDiscount = (document[FNAmountReceiptDiscount] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.receiptPercentageDiscount = (document[FNPercentageReceiptDiscount] as Decimal128?)?.let { toBigDecimalSafe(it) }
        // The base currency is read from the key currency, while the chosen currency code, its
        // exchange rate and the amount paid in it are fields that close and save both write.
        result.baseCurrency = document[FNCurrency] as String?
        result.currencyUsedCode = document[FNCurrencyUsedCode] as String?
        result.exchangeRate = (document[FNExchangeRate] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.paidInForeignCurrency = (document[FNPaidInCurrency] as Decimal128?)?.let { toBigDecimalSafe(it) }
        result.partnerId = (document[FNPartnerId] as Binary?)?.let { EntityId(it.data) }
        result.partnerName = document[FNPartnerName] as String?
        result.partnerAddrress = document[FNPartnerAddress] as String?
        result.partnerZipCode = document[FNPartnerZipCode] as String?
        result.partnerCity = document[FNPartnerCity] as String?
        result.partnerCompanyId = document[FNPartnerCompanyId] as String?
        result.partnerVatId = document[FNPartnerVatId] as String?
        result.hasPartner = document[FNHasPartner] as Boolean?
        result.clientType = (document[FNClientType] as? String)
            ?.let { runCatching { ClientType.valueOf(it) }.getOrNull() }
        // As with clientType just above, an unrecognised stored name becomes null through
        // runCatching instead of throwing.
        result.companyType = (document[FNCompanyType] as? String)
            ?.let { runCatching { CompanyType.valueOf(it) }.getOrNull() }

        result.receiptTableId = document[FNReceiptTableId] as String?
        result.softpos_meta = document[FNSoftPosMeta] as? Map<String, Any>
        result.fiscalizable = document[FNFiscalizable] as? Boolean
        result.hasManualGlobalDiscount = document[FNHasManualGlobalDiscount] as Boolean?
        result.isTakeaway = document[FNIsTakeaway] as? Boolean ?: false
        // Unlike clientType and companyType, valueOf here has no runCatching, so a stored name
        // that ReceiptType does not define throws IllegalArgumentException and aborts the whole
        // load. isTakeaway just above falls back to false when the value is missing or not a
        // boolean.
        result.receiptType =
            (document[FNReceiptType] as? String)?.let { ReceiptEntity.Companion.ReceiptType.valueOf(it) }
        result.dateOfPayment = document[FNDateOfPayment] as Date?

        // CroatiaSpecific
        document["paragon"]?.let {
            // The Croatian values are stored flat at the top level under literal keys.
            // croatiaReceiptEntity is created only when at least one of them is present, so a
            // receipt with none of them keeps whatever value the entity starts with.
            val paragon = it as String?
            if (paragon != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.paragon = paragon
            }
        }

        document["iban"]?.let {
            val iban = it as String?
            if (iban != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.iban = iban
            }
        }

        document["receiptReferenceNumber"]?.let {
            val refNumber = it as String?
            if (refNumber != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.receiptReferenceNumber = refNumber
            }
        }

        document["modelReference"]?.let {
            val modelRef = it as String?
            if (modelRef != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.modelReferenceNumber = modelRef
            }
        }

        document["invoiceTypeCode"]?.let {
            val invoiceTypeCode = it as String?
            if (invoiceTypeCode != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.invoiceTypeCode = invoiceTypeCode
            }
        }

        document["processMark"]?.let {
            val processMark = it as String?
            if (processMark != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.processMark = processMark
            }
        }

        document["bankTransferDueDate"]?.let {
            // bankTransferDueDate is the only Croatian value read as a Date; a value stored under
            // this key as a string throws ClassCastException here.
            val bankTransferDueDate = it as Date?
            if (bankTransferDueDate != null) {
                if (result.croatiaReceiptEntity == null) {
                    result.croatiaReceiptEntity = CroatiaReceiptEntity()
                }
                result.croatiaReceiptEntity?.bankTransferDueDate = bankTransferDueDate
            }
        }
        // CroatiaSpecific

        result.pocketPosTransactionInProgress = document[FNPocketPosTransactionInProgress] as? Boolean

        // Reads the nested document that savePaymentResponseOnReceipt writes under the literal key
        // paymentResponseData. get with a class throws if the stored value is not a Document.
        // getString and getInteger give null for absent keys, so missing terminal fields become
        // null arguments, and a missing additionalData sub-document leaves additionalData null.
        @Suppress("UNCHECKED_CAST")
        val paymentResponseData = document.get(
            "paymentResponseData",
            Document::class.java
        )?.let {
            val partnerID = it.getString("partnerID")
            val senderAppID = it.getString("senderAppID")
            val version = it.getString("version")
            val ecrID = it.getInteger("ecrID")
            val sequenceNumber = it.getInteger("sequenceNumber")
            val transactionType = it.getInteger("transactionType")
            // getInteger casts to Integer, so an amount stored as a 64-bit integer or a double
            // fails here rather than being converted.
            val transactionAmount = it.getInteger("transactionAmount")
            val amountCurrency = it.getInteger("amountCurrency")
            val timestamp = it.getString("timestamp")
            val actionResult = it.getInteger("actionResult")
            val additionalData = it.get(
                "additionalData",
                Document::class.java
            )?.let { additional ->
                PaymentResponseData.AdditionalData(
                    responseCode = additional.getInteger("responseCode"),
                    traceNumber = additional.getInteger("traceNumber"),
                    authorizationCode = additional.getString("authorizationCode"),
                    rrn = additional.getString("rrn"),
                    merchantID = additional.getString("merchantID"),
                    terminalID = additional.getString("terminalID"),
                    settlementDate = additional.getString("settlementDate"),
                    cardNumber = additional.getString("cardNumber"),
                    cardType = additional.getString("cardType"),
                    cardApplicationName = additional.getString("cardApplicationName"),
                    aid = additional.getString("aid"),
                    pinAuthentication = additional.getInteger("pinAuthentication"),
                    transactionCryptogram = additional.getString("transactionCryptogram"),
                    tsi = additional.getString("tsi"),
                    installmentSaleDetails = additional.getString("installmentSaleDetails"),
                    guid = additional.getString("guid")
                )
            }
            PaymentResponseData(
                partnerID = partnerID,
                senderAppID = senderAppID,
                version = version,
                ecrID = ecrID,
                sequenceNumber = sequenceNumber,
                transactionType = transactionType,
                transactionAmount = transactionAmount,
                amountCurrency = amountCurrency,
                timestamp = timestamp,
                actionResult = actionResult,
                additionalData = additionalData
            )
        }

        result.paymentResponseData = paymentResponseData

        (document[FNOldSaleManualNumber] as? String)?.let {
            // Assigned only when a string is present, so a missing or non-string value leaves the
            // entity's default in place.
            result.oldSaleManualNumber = it
        }
        // The e-invoice flags use as Boolean?, so a non-boolean value throws, while a missing one
        // gives null.
        result.eInvoice = document[FNEInvoice] as Boolean?
        result.eInvoiceProcessed = document[FNEInvoiceProcessed] as Boolean?
        result.eInvoiceFailed = document[FNEInvoiceFailed] as Boolean?
        result.externalCardReceiptNumber = document[FNExternalCardReceiptNumber] as? Int
        result.fixedReceipt = document[FNFixedReceipt] as Boolean?
        result.invoiceType = document[FNInvoiceType] as String?
        result.archived = document[FNArchived] as Boolean?
        result.tip = document[FNTip] as? Boolean
        result.proformaId = (document[FNProformaId] as Binary?)?.let { EntityId(it.data) }
        // index is cast with as Int?; close writes it as an Int, so a value stored as a 64-bit
        // number would fail this cast.
        result.index = document[FNReceiptIndex] as Int?
        result.year = document[FNReceiptYear] as String?
        result.month = document[FNReceiptMonth] as String?
        val mergedBinaries = document[FNMergedFromIds] as? List<Binary>
        if (mergedBinaries != null) {
            result.mergedFromIds = mergedBinaries.map { EntityId(it.data) }
        }
        return result
    }

    /**
     * The first block is written on every save, nulls included, with two defaults: discounts falls
     * back to zero, and createdAt falls back to the current time, so an entity without createdAt
     * is stamped with the moment of saving. Later blocks use let and write a field only when it is
     * non-null, so save can add or change those values but never clears them. Fields such as
     * closedAt, paid, userId and the partner data are not written here; close and the setX helpers
     * write them.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: ReceiptEntity) {
        with(upsertor) {
            set(FNDescription, entity.description)
            set(FNPaymentMethodFilter, entity.paymentMethodFilter)
            set(FNOpenReceiptNumber, entity.openReceiptNumber)
            set(FNOpenReceiptSequenceNumber, entity.openReceiptSequenceNumber)
            set(FNClosed, entity.closed)
            set(FNDiscarded, entity.discarded)
            set(FNDiscounts, entity.discounts ?: BigDecimal.ZERO)
            set(FNCreatedAt, entity.createdAt ?: Date())
            set(FNFiscalized, entity.fiscalized)
            set(FNFiscMeta, entity.fisc_meta)
            set(FNReceiptNote, entity.receiptNote)
            set(FNMeta, entity.meta)
            set(FNAmountReceiptDiscount, entity.receiptAmountDiscount)
            set(FNPercentageReceiptDiscount, entity.receiptPercentageDiscount)
            set(FNCurrency, entity.baseCurrency)
            set(FNCurrencyUsedCode, entity.currencyUsedCode)
            set(FNExchangeRate, entity.exchangeRate)
            set(FNPaidInCurrency, entity.paidInForeignCurrency)
            set(FNSoftPosMeta, entity.softpos_meta)
            set(FNIsTakeaway, entity.isTakeaway)

            set(FNReceiptType, entity.receiptType?.name)

            set(FNPrice, entity.price)
            set(FNVat, entity.vat)
            set(FNDateOfPayment, entity.dateOfPayment)

            // CroatiaSpecific
            entity.croatiaReceiptEntity?.paragon?.let {
                set("paragon", it)
            }
            // Null Croatian values are skipped here, unlike setCroatiaReceiptEntity, which writes
            // all seven keys, including nulls.
            entity.croatiaReceiptEntity?.iban?.let {
                set("iban", it)
            }
            entity.croatiaReceiptEntity?.receiptReferenceNumber?.let {
                set("receiptReferenceNumber", it)
            }
            // The modelReferenceNumber property is stored under the key modelReference, the same
            // key load reads it from.
            entity.croatiaReceiptEntity?.modelReferenceNumber?.let {
                set("modelReference", it)
            }
            entity.croatiaReceiptEntity?.processMark?.let {
                set("processMark", it)
            }
            entity.croatiaReceiptEntity?.invoiceTypeCode?.let {
                set("invoiceTypeCode", it)
            }
            entity.croatiaReceiptEntity?.bankTransferDueDate?.let {
                set("bankTransferDueDate", it)
            }
            // CroatiaSpecific

            entity.oldSaleManualNumber?.let { set(FNOldSaleManualNumber, it) }
            entity.eInvoice?.let { set(FNEInvoice, it) }
            entity.eInvoiceProcessed?.let { set(FNEInvoiceProcessed, it) }
            entity.eInvoiceFailed?.let { set(FNEInvoiceFailed, it) }
            entity.externalCardReceiptNumber?.let { set(FNExternalCardReceiptNumber, it) }
            entity.fixedReceipt?.let {
                set(FNFixedReceipt, it)
            }
            entity.invoiceType?.let {
                set(FNInvoiceType, it)
            }

            entity.archived?.let { set(FNArchived, it) }

            entity.tip?.let { set(FNTip, it) }

            // The proforma link and the merged ids are stored as raw id bytes, the form load wraps
            // back into EntityId.
            entity.proformaId?.let { set(FNProformaId, it.toByteArray()) }

            // name is saved only for proforma receipts; for other receipts, close writes the
            // closing user's name into this field.
            if (entity.receiptType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                entity.name?.let {
                    set(FNName, it)
                }
            }

            entity.index?.let { set(FNReceiptIndex, it) }
            entity.year?.let { set(FNReceiptYear, it) }
            entity.month?.let { set(FNReceiptMonth, it) }
            entity.mergedFromIds?.let { set(FNMergedFromIds, it.map { mid -> mid.toByteArray() }) }
        }
    }

    /**
     * Stores the response as a map under the key load reads; passing null removes the field
     * instead of storing a null value.
     */
    fun savePaymentResponseOnReceipt(
        upsertor: MongoDBUpsertor,
        paymentResponseData: PaymentResponseData?
    ) {
        if (paymentResponseData != null) {
            upsertor.set(
                "paymentResponseData",
                paymentResponseData.toMap()
            )
        } else {
            upsertor.unset("paymentResponseData")
        }
    }

    /**
     * The running index is one more than the highest index among closed, non-discarded receipts: a
     * latest index of 41 gives 42, and no indexed receipt gives 1. The lookup reads stored
     * receipts, so the upsertor of one close must be applied before the next close is computed, or
     * both receipts get the same index.
     */
    fun close(
        upsertor: MongoDBUpsertor,
        user: User,
        closedReceiptNumber: String,
        sequenceNumber: Int,
        date: Date = Date(),
        printVatId: Boolean?,
        codeOfChosenCurrency: String?,
        exchangeRate: BigDecimal?,
        totalInChosenCurrency: BigDecimal?
    ) {

        // closedAtLocal is the date formatted as text with the day-first DATE_FORMAT pattern, in
        // the device's default locale and time zone. It is kept next to the closedAt Date instant.
        val sdf = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault()
        val localClosedAtDate = sdf.format(date)
        val calculatedIndex = (findLatestIndexedReceipt()?.index ?: 0) + 1

        upsertor.set(FNClosed, true)
        upsertor.set(FNClosedAt, date)
        upsertor.set(FNClosedAtLocal, localClosedAtDate)
        // user._id may be null, in which case null is passed for userId.
        upsertor.set(FNUserId, user._id?.toByteArray())
        upsertor.set(FNName, user.name)
        upsertor.set(FNPrintName, user.printName)
        upsertor.set(FNClosedReceiptNumber, closedReceiptNumber)
        upsertor.set(FNSequenceNumber, sequenceNumber)
        upsertor.set(FNPrintVatId, printVatId)
        upsertor.set(FNCurrencyUsedCode, codeOfChosenCurrency)
        // exchangeRate is written only when it is given, so a null keeps a previously stored rate.
        // currencyUsedCode and paidInCurrency, by contrast, are set even when null.
        exchangeRate?.let {
            upsertor.set(FNExchangeRate, it)
        }

        // Year and month come from the current clock, not from the date argument, so a receipt
        // closed with an earlier date still gets the present year and month. Calendar.MONTH counts
        // from zero, hence the +1: March is 2 and is stored as the string 3.
        val calendar = Calendar.getInstance()

        upsertor.set(FNReceiptIndex, calculatedIndex)
        upsertor.set(FNReceiptYear, calendar.get(Calendar.YEAR).toString())
        upsertor.set(FNReceiptMonth, (calendar.get(Calendar.MONTH) + 1).toString())
        upsertor.set(FNPaidInCurrency, totalInChosenCurrency)
    }

    /**
     * Replaces the whole meta map, including the posMark and establishmentMark entries that the
     * last-closed queries match as meta.posMark and meta.establishmentMark.
     */
    fun setMeta(upsertor: MongoDBUpsertor, meta: Map<String, Any>) {
        upsertor[FNMeta] = meta
    }

    fun setReceiptAmountDiscount(upsertor: MongoDBUpsertor, discount: BigDecimal) {
        upsertor[FNAmountReceiptDiscount] = discount
    }

    fun setReceiptPercentageDiscount(
        upsertor: MongoDBUpsertor,
        discount: BigDecimal
    ) {
        upsertor[FNPercentageReceiptDiscount] = discount
    }

    fun setFiscMeta(upsertor: MongoDBUpsertor, fiscMeta: Map<String, Any?>) {
        upsertor[FNFiscMeta] = fiscMeta
    }

    fun setFiscalized(upsertor: MongoDBUpsertor, fiscalized: Boolean?) {
        upsertor[FNFiscalized] = fiscalized
    }

    fun setClosed(upsertor: MongoDBUpsertor, closed: Boolean?) {
        upsertor[FNClosed] = closed
    }

    fun setClosedAt(upsertor: MongoDBUpsertor, closedAt: Date?) {
        upsertor[FNClosedAt] = closedAt
    }

    fun setDiscarded(upsertor: MongoDBUpsertor, discarded: Boolean?) {
        upsertor[FNDiscarded] = discarded
    }

    fun setDiscardedAt(upsertor: MongoDBUpsertor, discardedAt: Date?) {
        upsertor[FNDiscardedAt] = discardedAt
    }

    fun setSoftPosMeta(upsertor: MongoDBUpsertor, softpos_meta: Map<String, Any>?) {
        upsertor[FNSoftPosMeta] = softpos_meta
    }

    /**
     * Receipt links are stored as raw id bytes, which load wraps back into EntityId through
     * Binary.
     */
    fun setCanceledBy(upsertor: MongoDBUpsertor, receiptId: EntityId) {
        upsertor[FNCanceledByReceiptId] = receiptId.toByteArray()
    }

    fun setProformaId(upsertor: MongoDBUpsertor, proformaId: EntityId) {
        upsertor[FNProformaId] = proformaId.toByteArray()
    }

    fun setDateOfPayment(upsertor: MongoDBUpsertor, dateOfPayment: Date?) {
        upsertor[FNDateOfPayment] = dateOfPayment
    }

    fun setCancelsReceiptId(upsertor: MongoDBUpsertor, receiptId: EntityId) {
        upsertor[FNCancelsReceiptId] = receiptId.toByteArray()
    }

    fun setCanceledAt(upsertor: MongoDBUpsertor, canceledAt: Date?) {
        upsertor[FNCancelledAt] = canceledAt
    }

    fun setCanceled(upsertor: MongoDBUpsertor, canceled: Boolean?) {
        upsertor[FNCancelled] = canceled
    }

    fun setPrice(upsertor: MongoDBUpsertor, price: BigDecimal?) {
        upsertor[FNPrice] = price
    }

    /**
     * Increments the stored price by value instead of replacing it, so adding 2.50 to a stored
     * 10.00 gives 12.50.
     */
    fun addPrice(upsertor: MongoDBUpsertor, value: BigDecimal) {
        upsertor.increment(FNPrice, value)
    }

    /**
     * A null vat is ignored and the stored VAT stays as it is, unlike setPrice and setDiscounts,
     * which pass null through.
     */
    fun setVat(upsertor: MongoDBUpsertor, vat: BigDecimal?) {
        vat?.let { upsertor[FNVat] = it }
    }

    /**
     * Null means no change; otherwise the amount is added to the stored VAT.
     */
    fun addVat(upsertor: MongoDBUpsertor, vat: BigDecimal?) {
        vat?.let { upsertor.increment(FNVat, it) }
    }

    fun setDiscounts(upsertor: MongoDBUpsertor, discounts: BigDecimal?) {
        upsertor[FNDiscounts] = discounts
    }

    fun addDiscounts(upsertor: MongoDBUpsertor, value: BigDecimal) {
        upsertor.increment(FNDiscounts, value)
    }

    fun setPaid(upsertor: MongoDBUpsertor, paid: BigDecimal?) {
        upsertor[FNPaid] = paid
    }

    fun setRounding(upsertor: MongoDBUpsertor, roundings: BigDecimal?) {
        upsertor[FNRoundings] = roundings
    }

    fun addRounding(upsertor: MongoDBUpsertor, value: BigDecimal) {
        upsertor.increment(FNRoundings, value)
    }

    fun setPaymentRounding(upsertor: MongoDBUpsertor, paymentRounding: BigDecimal?) {
        upsertor[FNPaymentRounding] = paymentRounding
    }

    fun setPaymentMethodType(upsertor: MongoDBUpsertor, paymentMethodFilter: String?) {
        upsertor[FNPaymentMethodFilter] = paymentMethodFilter
    }

    fun setNote(upsertor: MongoDBUpsertor, note: String?) {
        upsertor[FNReceiptNote] = note
    }

    fun setHasPartner(upsertor: MongoDBUpsertor, hasPartner: Boolean?) {
        upsertor[FNHasPartner] = hasPartner
    }

    fun setExternalCardReceiptNumber(
        upsertor: MongoDBUpsertor,
        externalCardReceiptNumber: Int?
    ) {
        upsertor[FNExternalCardReceiptNumber] = externalCardReceiptNumber
    }

    fun setReceiptFixed(upsertor: MongoDBUpsertor, fixedReceipt: Boolean?) {
        upsertor[FNFixedReceipt] = fixedReceipt
    }

    fun setInvoiceType(upsertor: MongoDBUpsertor, invoiceType: String?) {
        upsertor[FNInvoiceType] = invoiceType
    }

    /**
     * Removes the invoiceType field, whereas setInvoiceType with null passes null to the upsertor.
     */
    fun unsetInvoiceType(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNInvoiceType)
    }

    /**
     * Writes all partner fields together. Each optional argument left at its default sends null
     * for that field instead of leaving it out, and that includes invoiceType. Client and company
     * types are stored by enum name, which load parses back.
     */
    fun setPartnerData(
        upsertor: MongoDBUpsertor,
        partnerId: EntityId,
        partnerName: String?,
        partnerAddress: String? = null,
        partnerZipCode: String? = null,
        partnerCity: String? = null,
        partnerCompanyId: String?,
        partnerVatId: String?,
        hasPartner: Boolean? = null,
        clientType: ClientType? = null,
        companyType: CompanyType? = null,
        invoiceType: String? = null
    ) {
        upsertor[FNPartnerId] = partnerId.toByteArray()
        upsertor[FNPartnerName] = partnerName
        upsertor[FNPartnerAddress] = partnerAddress
        upsertor[FNPartnerZipCode] = partnerZipCode
        upsertor[FNPartnerCity] = partnerCity
        upsertor[FNPartnerCompanyId] = partnerCompanyId
        upsertor[FNPartnerVatId] = partnerVatId
        upsertor[FNHasPartner] = hasPartner
        upsertor[FNClientType] = clientType?.name
        upsertor[FNCompanyType] = companyType?.name
        upsertor[FNInvoiceType] = invoiceType
    }

    /**
     * A non-null table id is one of the conditions findAllTableOrders matches on.
     */
    fun setReceiptTableId(upsertor: MongoDBUpsertor, receiptTableId: String?) {
        upsertor[FNReceiptTableId] = receiptTableId
    }

    /**
     * Stores a nested document holding the email and the args map under virtualPrinter.
     */
    fun setVirtualPrinterEmail(
        upsertor: MongoDBUpsertor,
        email: String,
        args: Map<String, Any>
    ) {
        upsertor[FNVirtualPrinter] =
            Document().append(FNVP_Email, email).append(FNVP_Args, args)
    }

    fun setReturnsGoodsFromId(upsertor: MongoDBUpsertor, receiptId: EntityId) {
        upsertor[FNReturnsGoodsFromId] = receiptId.toByteArray()
    }

    /**
     * fiscalizable true is one of the conditions the unfiscalized counts match on.
     */
    fun setFiscalizable(upsertor: MongoDBUpsertor, fiscalizable: Boolean?) {
        upsertor[FNFiscalizable] = fiscalizable
    }

    fun setManualReceiptGlobalDiscount(
        upsertor: MongoDBUpsertor,
        hasManualDiscount: Boolean?
    ) {
        upsertor[FNHasManualGlobalDiscount] = hasManualDiscount
    }

    fun setTakeaway(upsertor: MongoDBUpsertor, isTakeaway: Boolean?) {
        upsertor[FNIsTakeaway] = isTakeaway
    }

    fun setOldManualReceiptNumber(upsertor: MongoDBUpsertor, oldNumber: String?) {
        upsertor[FNOldSaleManualNumber] = oldNumber
    }

    /**
     * bulkDeleteArchivedReceipt removes receipts with this field set to true.
     */
    fun setArchived(upsertor: MongoDBUpsertor, isArchived: Boolean?) {
        upsertor[FNArchived] = isArchived
    }

    fun setReceiptIndex(upsertor: MongoDBUpsertor, index: Int?) {
        upsertor[FNReceiptIndex] = index
    }

    fun setHasTip(upsertor: MongoDBUpsertor, hasTip: Boolean?) {
        upsertor[FNTip] = hasTip
    }

    fun setReceiptType(upsertor: MongoDBUpsertor, receiptType: ReceiptEntity.Companion.ReceiptType?) {
        upsertor[FNReceiptType] = receiptType?.name
    }

    /**
     * Overwrites closedReceiptNumber, the same field close sets.
     */
    fun setEInvoiceClosedReceiptNumber(upsertor: MongoDBUpsertor, eInvoiceReceiptNumber: String?) {
        upsertor[FNClosedReceiptNumber] = eInvoiceReceiptNumber
    }

    /**
     * Writes all seven Croatian keys, passing null for each missing value, and for all of them
     * when the entity is null. Since save writes only the non-null ones, this is the call that can
     * overwrite them with null.
     */
    fun setCroatiaReceiptEntity(upsertor: MongoDBUpsertor, croatiaReceiptEntity: CroatiaReceiptEntity?) {
        upsertor["paragon"] = croatiaReceiptEntity?.paragon
        upsertor["iban"] = croatiaReceiptEntity?.iban
        upsertor["receiptReferenceNumber"] = croatiaReceiptEntity?.receiptReferenceNumber
        upsertor["bankTransferDueDate"] = croatiaReceiptEntity?.bankTransferDueDate
        upsertor["modelReference"] = croatiaReceiptEntity?.modelReferenceNumber
        upsertor["processMark"] = croatiaReceiptEntity?.processMark
        upsertor["invoiceTypeCode"] = croatiaReceiptEntity?.invoiceTypeCode
    }

    /**
     * Newest closed receipt by closedAt; discarded receipts and all receipt types are included.
     */
    fun findLastClosedReceipt(): ReceiptEntity? = findOne(
        Document().append(FNClosed, true),
        Document(FNClosedAt, -1)
    )

    /**
     * Used by close to derive the next index: closed receipts that are not discarded, highest
     * index first. $ne true also matches receipts that have no discarded field.
     */
    private fun findLatestIndexedReceipt(): ReceiptEntity? = findOne(
        Document().append(FNClosed, true).append(FNDiscarded, Document("\$ne", true)),
        Document(FNReceiptIndex, -1)
    )

    /**
     * Highest stored sequenceNumber among closed receipts, regardless of the discarded flag or the
     * type.
     */
    fun findLastReceiptBySequenceNumber(): ReceiptEntity? = findOne(
        Document().append(FNClosed, true),
        Document(FNSequenceNumber, -1)
    )

    /**
     * The flag set here is what queryLastInProgressExcept searches for.
     */
    fun setPocketPosTransactionInProgress(
        upsertor: MongoDBUpsertor,
        value: Boolean?
    ) {
        upsertor[FNPocketPosTransactionInProgress] = value
    }

    /**
     * Each id is stored as raw bytes, the form load maps back; a null list is passed through as
     * null.
     */
    fun setMergedFromIds(upsertor: MongoDBUpsertor, mergedFromIds: List<EntityId>?) {
        upsertor[FNMergedFromIds] = mergedFromIds?.map { it.toByteArray() }
    }

    /**
     * Open orders: closed and discarded must both be stored as false, because an equality on false
     * does not match a missing field. The type must be ORDER or absent, so untyped receipts count
     * as orders.
     */
    fun findAllOrders(): Sequence<ReceiptEntity> {
        return find(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, false),
                    Document(FNDiscarded, false),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(FNReceiptType, ReceiptEntity.Companion.ReceiptType.ORDER.name)
                        )
                    )
                )
            )
        )
    }

    /**
     * Closed, non-discarded sales created in the half-open range from startDate to endDate, with
     * endDate excluded. meta.vat_payer must be stored as false. fixedReceipt uses $ne true, so
     * receipts without that field are included.
     */
    fun findAllNonVatPayerReceipts(
        startDate: Date,
        endDate: Date
    ): Sequence<ReceiptEntity> {
        return find(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, true),
                    Document(FNDiscarded, false),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(
                                FNReceiptType,
                                ReceiptEntity.Companion.ReceiptType.RECEIPT.name
                            )
                        )
                    ),
                    Document("meta.vat_payer", false),
                    Document(
                        FNCreatedAt,
                        Document().append("\$gte", startDate).append("\$lt", endDate)
                    ),
                    Document(FNFixedReceipt, Document("\$ne", true))
                )
            )
        )
    }

    /**
     * Closed, non-discarded sales, untyped or RECEIPT, that have no year field and were closed at
     * or after the cutoff built below.
     */
    fun findAllReceiptsWithoutYear(
    ): Sequence<ReceiptEntity> {
        val year2024StartDate = Calendar.getInstance().apply {
            set(2024, Calendar.JANUARY, 1, 0, 0, 0)
            timeZone = TimeZone.getTimeZone("UTC")
        }.time

        return find(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, true),
                    Document(FNDiscarded, false),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(
                                FNReceiptType,
                                ReceiptEntity.Companion.ReceiptType.RECEIPT.name
                            )
                        )
                    ),
                    Document(FNReceiptYear, Document("\$exists", false)),
                    Document(FNClosedAt, Document("\$gte", year2024StartDate))
                )
            )
        )
    }

    /**
     * Same conditions as findAllOrders, plus a receiptTableId field that exists; $exists true also
     * matches a field stored as null.
     */
    fun findAllTableOrders(): Sequence<ReceiptEntity> {
        return find(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, false),
                    Document(FNDiscarded, false),
                    Document(FNReceiptTableId, Document("\$exists", true)),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(FNReceiptType, ReceiptEntity.Companion.ReceiptType.ORDER.name)
                        )
                    )
                )
            )
        )
    }

    /**
     * Counts closed sales, untyped or RECEIPT; discarded receipts are counted too, since there is
     * no discarded condition.
     */
    fun getReceiptsCount(): Long {
        return findCount(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, true),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(
                                FNReceiptType,
                                ReceiptEntity.Companion.ReceiptType.RECEIPT.name
                            )
                        )
                    )
                )
            )
        )
    }

    /**
     * Counts closed receipts that are fiscalizable and not yet fiscalized and whose type is stored
     * explicitly as RECEIPT. Unlike getReceiptsCount, untyped receipts are not counted.
     */
    fun getUnfiscalizedReceiptsCount(excludedMethods: List<PaymentMethod>): Long {
        val filters = mutableListOf<Bson>(
            eq(FNClosed, true),
            eq(FNFiscalizable, true),
            eq(FNFiscalized, false),
            eq(FNReceiptType, ReceiptEntity.Companion.ReceiptType.RECEIPT.name)
        )

        // Each excluded method id becomes an unanchored regex on paymentMethodFilter, combined
        // under nor, so a receipt is left out when its filter string contains any id. For ids A
        // and B, the extra clause is nor(regex A, regex B), and characters in an id are read as
        // regex syntax. Null methods and null ids are skipped.
        val excludeOr = excludedMethods
            .mapNotNull { it?.id }
            .map { pm -> regex(FNPaymentMethodFilter, pm) }

        // An empty list adds no clause, because MongoDB rejects a $nor with an empty array.
        if (excludeOr.isNotEmpty()) {
            filters += nor(*excludeOr.toTypedArray())
        }

        val combined = and(*filters.toTypedArray())
        return findCount(combined)
    }

    /**
     * Builds the same filter as getUnfiscalizedReceiptsCount, so both return the same count for
     * the same list.
     */
    fun getFiscalizableUnfiscalizedReceiptsCount(excludedMethods: List<PaymentMethod>): Long {
        val filters = mutableListOf<Bson>(
            eq(FNClosed, true),
            eq(FNFiscalizable, true),
            eq(FNFiscalized, false),
            eq(FNReceiptType, ReceiptEntity.Companion.ReceiptType.RECEIPT.name)
        )

        val excludeOr = excludedMethods
            .mapNotNull { it?.id }
            .map { pm -> regex(FNPaymentMethodFilter, pm) }
        if (excludeOr.isNotEmpty()) {
            filters += nor(*excludeOr.toTypedArray())
        }

        val combined = and(*filters.toTypedArray())
        return findCount(combined)
    }

    /**
     * Same base conditions without exclusions, limited to receipts whose paymentMethodFilter field
     * is absent; a field stored as null still exists and is not counted.
     */
    fun getCountWherePaymentMethodFilterDoesNotExist(): Long {
        val filters = mutableListOf<Bson>(
            eq(FNClosed, true),
            eq(FNFiscalizable, true),
            eq(FNFiscalized, false),
            eq(FNReceiptType, ReceiptEntity.Companion.ReceiptType.RECEIPT.name),
            exists(FNPaymentMethodFilter, false)
        )

        val combined = and(*filters.toTypedArray())
        return findCount(combined)
    }

    /**
     * Returns a filter for callers to extend, for example with the append helpers below. It
     * matches non-discarded proformas: closed ones when includeProformaInvoicesOnly is true, and
     * ones with closed stored as false otherwise.
     */
    fun getProformaInvoicesFilter(
        includeProformaInvoicesOnly: Boolean = false
    ): Document =
        Document()
            .append(FNDiscarded, Document("\$ne", true))
            // receiptType = PROFORMA
            .append(FNReceiptType, ReceiptEntity.Companion.ReceiptType.PROFORMA.name)
            .apply {
                if (includeProformaInvoicesOnly)
                    append(FNClosed, true)
                else
                    append(FNClosed, false)
            }

    // Restricts createdAt to [startDate, endDate)
    fun appendCreationTimeConstraints(
        document: Document,
        startDate: Date,
        endDate: Date
    ): Document {
        // Mutates and returns the same document; any createdAt condition already in it is
        // replaced, because a Document keeps one value per key.
        return document.append(
            FNCreatedAt,
            Document()
                .append("\$gte", startDate)
                .append("\$lt", endDate)
        )
    }

    // Client name exact match
    fun appendClientConstraint(document: Document, clientName: String): Document {
        // Like the createdAt helper, modifies the document passed in and replaces any earlier
        // partnerName condition.
        return document.append(FNPartnerName, clientName)
    }


    /**
     * Closed sales, untyped or RECEIPT, with no userId field; a userId stored as null still exists
     * and is not returned.
     */
    fun findAllClosedReceiptsWithoutUserId(
    ): Sequence<ReceiptEntity> {
        return find(
            Document().append(
                "\$and", arrayListOf(
                    Document(FNClosed, true),
                    Document(FNUserId, Document("\$exists", false)),
                    Document(
                        "\$or",
                        arrayListOf(
                            Document(FNReceiptType, Document("\$exists", false)),
                            Document(
                                FNReceiptType,
                                ReceiptEntity.Companion.ReceiptType.RECEIPT.name
                            )
                        )
                    )
                )
            )
        )
    }

    /**
     * A null id is passed to set as null, so the field is set to null rather than unset.
     */
    fun setReceiptUserId(upsertor: MongoDBUpsertor, userId: EntityId?) {
        if (userId != null) {
            upsertor[FNUserId] = userId.toByteArray()
        } else {
            upsertor[FNUserId] = null
        }
    }

    fun setReceiptUserName(upsertor: MongoDBUpsertor, userName: String?) {
        upsertor[FNName] = userName
    }

    fun setReceiptYear(upsertor: MongoDBUpsertor, year: String?) {
        upsertor[FNReceiptYear] = year
    }


    /**
     * The cache key joins the string form of each argument, so a null argument appears as the text
     * null. Only a found receipt is cached, and later hits return the same entity instance, so
     * changes one caller makes to it are seen by the next caller.
     */
    fun findOneLastClosed(
        posMark: Any?,
        establishmentMark: Any?,
        fromDate: Date?,
        toDate: Date?,
        sortFieldName: String?
    ): ReceiptEntity? {
        Log.d("MongoDBEntityAdapter", "Starting findOneLastClosed")

        val cacheKey =
            "lastClosedReceipt:$posMark:$establishmentMark:$fromDate:$toDate:$sortFieldName"
        val cachedReceipt = CacheManager.getCachedReceipt(cacheKey)
        if (cachedReceipt != null) {
            Log.d("MongoDBEntityAdapter", "Returning cached receipt")
            return cachedReceipt
        }

        return queryDatabaseForLastClosedReceipt(posMark, establishmentMark, fromDate, toDate, sortFieldName).also {
            CacheManager.cacheReceipt(cacheKey, it)
        }
    }

    /**
     * Finds the newest closed, non-discarded receipt that is neither training nor proforma,
     * optionally limited to one posMark and establishmentMark inside meta, and to closedAt in the
     * given range. The two $ne conditions sit under $and because a Document cannot hold
     * receiptType twice; untyped receipts pass both. The sort is descending on the caller's field.
     */
    private fun queryDatabaseForLastClosedReceipt(
        posMark: Any?,
        establishmentMark: Any?,
        fromDate: Date?,
        toDate: Date?,
        sortFieldName: String?
    ): ReceiptEntity? {
        val filter = Document(FNClosed, true).append(
            "\$and", arrayListOf(
                Document(FNReceiptType, Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name)),
                Document(FNReceiptType, Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
            )
        )

        filter.append(FNDiscarded, Document("\$ne", true))
        posMark?.let { filter.append("meta.$FNPosMark", it) }
        establishmentMark?.let { filter.append("meta.$FNEstablishmentMark", it) }

        // The closedAt range is added only when at least one bound is given; with only fromDate it
        // is an open-ended lower bound, and toDate is exclusive.
        val clo = Document()
        fromDate?.let { clo.append("\$gte", it) }
        toDate?.let { clo.append("\$lt", it) }
        if (clo.isNotEmpty()) {
            filter.append(FNClosedAt, clo)
        }

        val sort = Document(sortFieldName, -1)
        // Runs through a new adapter instance rather than this one; both use the same collection
        // name.
        return ReceiptAdapter().findOne(filter, sort)
    }

    /**
     * Same type, mark and closedAt conditions as the last-closed query, but without the discarded
     * check. Every match is returned as a list, and no sort is given.
     */
    fun findAllReceiptsInPeriod(
        posMark: Any?,
        establishmentMark: Any?,
        fromDate: Date?,
        toDate: Date?
    ): List<ReceiptEntity> {

        val filter = Document(FNClosed, true).append(
            "\$and", arrayListOf(
                Document(FNReceiptType, Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name)),
                Document(FNReceiptType, Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
            )
        )
        val clo = Document()

        posMark?.let { filter.append("meta.$FNPosMark", it) }
        establishmentMark?.let { filter.append("meta.$FNEstablishmentMark", it) }

        fromDate?.let { clo.append("\$gte", it) }
        toDate?.let { clo.append("\$lt", it) }
        if (clo.isNotEmpty()) {
            filter.append(FNClosedAt, clo)
        }
        return find(filter).toMutableList()

    }

    /**
     * The filter first gets receiptType $ne PROFORMA and then receiptType TRAINING. A Document
     * keeps one value per key, so the second append replaces the first, and only training receipts
     * match. The newest by closedAt is returned.
     */
    fun findOneLastClosedFromTrainingMode(
        posMark: Any?,
        establishmentMark: Any?,
        fromDate: Date?,
        toDate: Date?
    ): ReceiptEntity? {
        val filter = Document(FNClosed, true).append(
            FNReceiptType,
            Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name)
        ).append(FNReceiptType, ReceiptEntity.Companion.ReceiptType.TRAINING.name)

        val clo = Document()

        posMark?.let { filter.append("meta.$FNPosMark", it) }
        establishmentMark?.let { filter.append("meta.$FNEstablishmentMark", it) }

        fromDate?.let { clo.append("\$gte", it) }
        toDate?.let { clo.append("\$lt", it) }
        if (clo.isNotEmpty()) {
            filter.append(FNClosedAt, clo)
        }

        val sort = Document(FNClosedAt, -1)
        return findOne(filter, sort)
    }

    /**
     * If the same number was issued more than once in a year, the most recently closed match is
     * returned.
     */
    fun findReceiptByReceiptNumber(
        closedReceiptNumber: String,
        year: String
    ): ReceiptEntity? {
        return findOne(
            Document()
                .append(FNClosedReceiptNumber, closedReceiptNumber)
                .append(FNClosed, true)
                .append(FNDiscarded, Document("\$ne", true))
                .append(FNReceiptYear, year),
            Document(FNClosedAt, -1)
        )
    }

    /**
     * year is optional: null or empty searches all years. A null closedReceiptNumber becomes an
     * equality on null, which in MongoDB matches documents where the field is null or missing.
     */
    fun findReceiptsByReceiptNumber(
        closedReceiptNumber: String?,
        year: String?
    ): List<ReceiptEntity> {
        val filter = Document()
            .append(FNClosed, true)
            .append(FNDiscarded, Document("\$ne", true))
            .append(FNClosedReceiptNumber, closedReceiptNumber)

        if (!year.isNullOrEmpty()) {
            filter.append(FNReceiptYear, year)
        }

        return find(
            filter,
            Document(FNClosedAt, -1)
        ).toMutableList()
    }

    /**
     * Closed, non-discarded receipts, newest first and optionally for one year. lastN goes to find
     * together with the sort, and the resulting sequence is copied into a list.
     */
    fun findLastNReceipts(
        year: String?,
        lastN: Int
    ): List<ReceiptEntity> {
        val filter = Document()
            .append(FNClosed, true)
            .append(FNDiscarded, Document("\$ne", true))

        if (!year.isNullOrEmpty()) {
            filter.append(FNReceiptYear, year)
        }

        return find(
            filter,
            Document(FNClosedAt, -1),
            null, lastN, null, null
        ).toMutableList()
    }

    /**
     * Finds the latest open, non-discarded ORDER flagged with a PocketPOS transaction in progress,
     * other than excludeId. When excludeId cannot be turned into a binary, no _id condition is
     * added, and the excluded receipt itself can be returned. onlyPocketPosMethod requires
     * paymentMethodFilter to equal that exact string.
     */
    fun queryLastInProgressExcept(
        excludeId: EntityId?,
        onlyPocketPosMethod: Boolean = false
    ): ReceiptEntity? {
        val filter = Document()
            .append(FNPocketPosTransactionInProgress, true)
            .append(FNClosed, Document("\$ne", true))
            .append(FNDiscarded, Document("\$ne", true))
            .append(FNReceiptType, ReceiptEntity.Companion.ReceiptType.ORDER.name)
        excludeId?.let {
            val binaryId = toBinaryId(it)
            if (binaryId != null) {
                filter.append("_id", Document("\$ne", binaryId))
            }
        }

        if (onlyPocketPosMethod) {
            filter.append(FNPaymentMethodFilter, "A1 PocketPOS")
        }

        // Sort keys apply in order: _m first, then closedAt, then createdAt, each newest first.
        val sort = Document("_m", -1)
            .append(FNClosedAt, -1)
            .append(FNCreatedAt, -1)

        // Try the time-limited query first
        val fastResult = findOneWithTimeOut(filter, sort)
        // A null from the time-limited query also covers the case where nothing matches, so that
        // case runs the query a second time through findOne.
        if (fastResult != null) return fastResult

        // Fall back to a plain query
        return findOne(filter, sort)
    }

    /**
     * Heuristic mapper: reflectively inspects common internals ("value", "bytes", "data") of EntityId
     * to find a byte[] payload and wraps it into a BSON Binary when present. If we can't
     * safely locate bytes, returns null and the caller should skip excluding that id.
     */
    private fun toBinaryId(id: EntityId?): Binary? {
        if (id == null) return null
        val bytes: ByteArray? = run {
            val candidateFields = arrayOf("value", "bytes", "data")
            var foundBytes: ByteArray? = null // Last payload found
            // All three names are tried, and a later match overwrites an earlier one, so data wins
            // over bytes and bytes wins over value when several exist. getDeclaredField sees only
            // fields declared on the id's own class, and any lookup or access failure is swallowed
            // by runCatching.
            for (f in candidateFields) {
                val result = runCatching {
                    val cls = id.javaClass
                    val field = cls.getDeclaredField(f)
                    field.isAccessible = true
                    val v = field.get(id)
                    (v as? ByteArray)
                }.getOrNull()
                if (result != null) {
                    foundBytes = result
                }
            }
            foundBytes
        }
        return bytes?.let { Binary(it) }
    }

    /**
     * Sums paid over all matching documents with a single $group whose _id is null; paid values of
     * 10.50 and 4.50 give 15.00. No match gives no result document, and a sum that is not
     * Decimal128, for example when every paid value is an integer, fails the as? cast; both cases
     * return zero.
     */
    fun calculateFilteredReceiptsTotal(filter: Document): BigDecimal {
        val pipeline = listOf(
            Document("\$match", filter),
            Document(
                "\$group", Document(
                    "_id",
                    null
                ).append("totalPaid", Document("\$sum", "\$paid"))
            )
        )

        val aggregationResult = ReceiptAdapter().aggregate(pipeline)
        val totalDecimal = (aggregationResult.firstOrNull()?.get("totalPaid") as? Decimal128)
        totalDecimal?.let { decimal128 ->
            return toBigDecimalSafe(decimal128)
        }
        return BigDecimal.ZERO
    }

    /**
     * Runs one aggregation per closedAt window of chunkSizeDays and adds the results. Each window
     * includes both ends, and the next one starts a millisecond later. For a 10-day range with
     * chunkSizeDays 7, the windows are day 0 to day 7, then day 7 plus 1 ms to day 10, after which
     * the start passes endDate and the loop stops, so endDate itself is included. With zero, each
     * window spans a single millisecond.
     */
    fun calculateFilteredReceiptsTotalInChunks(
        baseFilter: Document,
        startDate: Date,
        endDate: Date,
        chunkSizeDays: Int
    ): BigDecimal {
        var overallTotal = BigDecimal.ZERO
        var currentStart = startDate
        val calendar = Calendar.getInstance()

        while (currentStart.before(endDate)) {
            calendar.time = currentStart
            calendar.add(Calendar.DAY_OF_MONTH, chunkSizeDays)
            var currentEnd = calendar.time

            if (currentEnd.after(endDate)) {
                currentEnd = endDate
            }

            // Copies baseFilter so the caller's document is not modified; a closedAt condition
            // already in baseFilter is replaced in the copy.
            val chunkFilter = Document(baseFilter).append(
                FNClosedAt, Document(
                    "\$gte", currentStart
                ).append("\$lte", currentEnd)
            )

            val pipeline = listOf(
                Document("\$match", chunkFilter),
                Document(
                    "\$group", Document(
                        "_id",
                        null
                    ).append("totalPaid", Document("\$sum", "\$$FNPaid"))
                )
            )

            val aggregationResult = ReceiptAdapter().aggregate(pipeline)
            // A window with no matching receipts produces no result document and counts as zero.
            val chunkTotal = aggregationResult.firstOrNull()?.get("totalPaid") as? Decimal128
                ?: Decimal128(BigDecimal.ZERO)
            val chunkTotalBigDecimal = toBigDecimalSafe(chunkTotal)
            overallTotal += chunkTotalBigDecimal

            // Move start for next chunk
            calendar.time = currentEnd
            // Advancing by a single millisecond keeps chunks contiguous without counting a
            // receipt on the boundary twice.
            calendar.add(Calendar.MILLISECOND, 1)
            currentStart = calendar.time
        }

        return overallTotal
    }

    /**
     * Any zero comes back as BigDecimal.ZERO with scale 0, so a stored 0.00 is returned as 0,
     * while nonzero values keep their scale. In the fallback, negative zero parses to zero, and
     * the text form of NaN or infinity fails to parse and also gives zero.
     */
    private fun toBigDecimalSafe(decimal128: Decimal128): BigDecimal {
        return try {
            // First try to convert directly
            val bigDecimal = decimal128.bigDecimalValue()
            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else bigDecimal
        } catch (e: ArithmeticException) {
            // Handles values without a direct BigDecimal form (negative zero, NaN, infinity)
            val value = try {
                BigDecimal(decimal128.toString())
            } catch (ex: Exception) {
                BigDecimal.ZERO
            }
            if (value.compareTo(BigDecimal.ZERO) == 0) BigDecimal.ZERO else value
        }
    }


    /**
     * Field names as stored in the documents. Changing a value makes load, save and the queries
     * miss data already written under the old name, which is also why partnerCIty must keep its
     * spelling.
     */
    companion object {
        const val COLLECTION = "receipts"
        /**
         * Pattern close uses for closedAtLocal: day, month and four-digit year, then 24-hour time
         * with seconds.
         */
        const val DATE_FORMAT = "dd-MM-yyyy HH:mm:ss"

        const val FNDescription = "description"
        const val FNName = "name"
        const val FNClosed = "closed"
        const val FNCreatedAt = "createdAt"
        const val FNClosedAt = "closedAt"
        const val FNClosedAtLocal = "closedAtLocal"
        const val FNDiscarded = "discarded"
        const val FNDiscardedAt = "discardedAt"
        const val FNUserId = "userId"
        const val FNPaid = "paid"
        const val FNVat = "vat"
        const val FNDiscounts = "discounts"
        const val FNRoundings = "roundings"
        const val FNPaymentRounding = "paymentRounding"
        const val FNCancelled = "cancelled"
        const val FNCancelledAt = "cancelledAt"
        const val FNCancelsReceiptId = "cancelsReceiptId"
        const val FNCanceledByReceiptId = "canceledByReceiptId"
        const val FNPrice = "price"
        const val FNFiscalized = "fiscalized"
        const val FNFiscMeta = "fisc_meta"
        const val FNReceiptNote = "receiptNote"
        const val FNMeta = "meta"
        const val FNAmountReceiptDiscount = "amountReceiptDiscount"
        const val FNPercentageReceiptDiscount = "percentageReceiptDiscount"
        const val FNCurrency = "currency"
        const val FNCurrencyUsedCode = "currencyUsedCode"
        const val FNExchangeRate = "exchangeRate"
        const val FNPaidInCurrency = "paidInCurrency"
        const val FNPartnerId = "partnerId"
        const val FNPartnerName = "partnerName"
        const val FNPartnerAddress = "partnerAddress"
        const val FNPartnerZipCode = "partnerZipCode"
        const val FNPartnerCity = "partnerCIty"
        const val FNPartnerCompanyId = "partnerCompanyId"
        const val FNPartnerVatId = "partnerVatId"
        const val FNClientType = "clientType"
        const val FNCompanyType = "companyType"
        const val FNHasPartner = "hasPartner"
        const val FNReturnsGoodsFromId = "returnsGoodsFromId"
        const val FNFinalizedByReceiptId = "finalizedByReceiptId"
        const val FNOpenReceiptNumber = "openReceiptNumber"
        const val FNClosedReceiptNumber = "closedReceiptNumber"
        const val FNSequenceNumber = "sequenceNumber"
        const val FNEstablishmentMark = "establishmentMark"
        const val FNPosMark = "posMark"
        const val FNSoftPosMeta = "softpos_meta"
        const val FNReceiptTableId = "receiptTableId"
        const val FNPrintVatId = "printVatId"
        const val FNFixedReceipt = "fixedReceipt"
        const val FNVP_Email = "email"
        const val FNVP_Args = "args"
        const val FNFiscalizable = "fiscalizable"
        const val FNIsTakeaway = "isTakeaway"
        const val FNOldSaleManualNumber = "oldSaleManualNumber"
        const val FNOpenReceiptSequenceNumber = "openReceiptSequenceNumber"
        const val FNExternalCardReceiptNumber = "externalCardReceiptNumber"
        const val FNArchived = "archived"
        const val FNProformaId = "proformaId"
        /**
         * close stores the running number under index, and the year and month under the next two
         * keys, both as strings.
         */
        const val FNReceiptIndex = "index"
        const val FNReceiptYear = "year"
        const val FNReceiptMonth = "month"
        const val FNReceiptType = "receiptType"
        const val FNDateOfPayment = "dateOfPayment"
        const val FNPaymentResponseData = "FNPaymentResponseData"
        const val FNPaymentMethodFilter = "paymentMethodFilter"
        const val FNTip = "tip"
        const val FNEInvoice = "eInvoice"
        const val FNEInvoiceProcessed = "eInvoiceProcessed"
        const val FNEInvoiceFailed = "eInvoiceFailed"
        const val FNInvoiceType = "invoiceType"
        const val FNVirtualPrinter = "virtualPrinter"
        const val FNHasManualGlobalDiscount = "hasManualGlobalDiscount"
        const val FNPrintName = "printName"
        const val FNPocketPosTransactionInProgress = "pocketPosTransactionInProgress"
        const val FNMergedFromIds = "mergedFromIds"
        const val FNFooterText = "footerText"
        const val FNHeaderText = "headerText"
    }


}
