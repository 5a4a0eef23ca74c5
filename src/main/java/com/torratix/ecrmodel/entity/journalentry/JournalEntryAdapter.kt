/*
 * Converts journal entry entities to and from MongoDB documents in the journals collection. It
 * also runs the queries and single-field writes that other code applies to those documents. load
 * reads the numeric type field, builds the matching JournalEntryEntity subtype, fills its
 * type-specific fields and then the fields shared by all subtypes. save goes the other way: it
 * writes the shared fields, then one branch per subtype, onto a MongoDBUpsertor. The companion
 * object holds the field names that load, save, the queries and the setters share, so changing a
 * constant's value changes the stored key in every one of them.
 */
package com.torratix.ecrmodel.entity.journalentry

import android.util.Log

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBTransaction
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.math.BigDecimal
import java.util.Date

import kotlin.sequences.Sequence

import org.bson.BsonBinary
import org.bson.BsonDocument
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

open class JournalEntryAdapter(private val transaction: MongoDBTransaction?, private val _id: EntityId?) : MongoDBEntityAdapter<JournalEntryEntity>() {

    /**
     * No-argument form, used by findOneUnfiscalizedTip to get a fresh adapter for its query.
     */
    constructor() : this(null, null)

    override fun delete(entity: JournalEntryEntity, upsertor: MongoDBUpsertor) {
        TODO("not implemented")
    }

    override fun update(entity: JournalEntryEntity, upsertor: MongoDBUpsertor, data: org.bson.Document) {
        TODO("not implemented")
    }

    override fun load(document: org.bson.Document): JournalEntryEntity {
        // The type field is required. A missing value throws here, and a value stored as something
        // other than an Int fails the cast. JournalEntryType.valueOf turns the stored number into
        // the enum before any subtype is built.
        val type = (document[FNType] as Int?) ?: throw RuntimeException("Undefined JournalEntryType")
        // Read before the switch because the DISCOUNT branch picks its subtype from it; it is then
        // reused at the end as the shared account field.
        val account = document[FNAccount] as String?

        val entity: JournalEntryEntity = when (JournalEntryType.valueOf(type)) {
            JournalEntryType.ITEM -> {
                val itemEntity = ItemJournalEntryEntity()
                // Numeric fields are stored as Decimal128 and converted to BigDecimal. An absent
                // field gives null, not zero.
                itemEntity.baseRate = (document[FNBaseRate] as Decimal128?)?.bigDecimalValue()
                itemEntity.feeName = document[FNFeeName] as String?
                itemEntity.fee = (document[FNFee] as Decimal128?)?.bigDecimalValue()
                itemEntity.feeVatCategory = document[FNFeeVatCategory] as String?
                document[FNFeeId]?.let { itemEntity.feeId = EntityId((it as Binary).data) }
                // as? yields null for a missing or non-Boolean value, whereas the as String? casts
                // above throw on a value of the wrong type.
                itemEntity.isFee = document[FNIsFee] as? Boolean
                document[FNGenericItemMeasuringUnitId]?.let { itemEntity.measuringUnitId = it as? String }
                // Ingredients are stored as a list of subdocuments, each with a product id and a
                // quantity, and become a map keyed by product id. Entries without a Binary product
                // id are skipped, a missing quantity counts as zero, and a repeated product id
                // keeps the last quantity. For example, [{id A, 2}, {id A, 3}, {no id, 5}] yields
                // {A: 3}.
                document[FNIngredients]?.let { ingredientsArrayOfBsonDocument ->
                    val ingredients: HashMap<EntityId, BigDecimal> = HashMap()
                    val ingredientsBsonDocuments = (ingredientsArrayOfBsonDocument as? List<*>)?.filterIsInstance<Document>()
                    ingredientsBsonDocuments?.forEach { ingredientsItemDoc ->
                        val ingredientsProductId = (ingredientsItemDoc[FNIngredientProductId] as? Binary)?.data?.let {
                            EntityId(it)
                        }
                        // The nested key is the same string as the top-level quantity field, but
                        // here it is read from the ingredient subdocument.
                        val ingredientsQuantity = (ingredientsItemDoc[FNIngredientQuantity] as? Decimal128)?.bigDecimalValue() ?: BigDecimal.ZERO
                        ingredientsProductId?.let { ingredients[it] = ingredientsQuantity }
                    }
                    Log.d("MongoDBEntityAdapter", "${ingredients.size}")
                    // An empty result, including a field that is not a list at all, is stored as
                    // null, so callers see no ingredients rather than an empty map.
                    itemEntity.ingredients = if (ingredients.isEmpty()) null else ingredients
                }
                itemEntity.position = document[FNPosition] as? Int
                itemEntity
            }

            JournalEntryType.VAT -> {
                VATJournalEntryEntity().apply {
                    taxExemptReason = document[FNTaxExemptReason] as String?
                    taxBase = (document[FNTaxBase] as Decimal128?)?.bigDecimalValue()
                }
            }

            JournalEntryType.DISCOUNT -> {
                when {
                    // The discount subtype is chosen by account name, not by a separate type code.
                    // "AmountDiscounts" and "PercentDiscounts" get their own fields; any other
                    // account, null included, yields a plain DiscountJournalEntryEntity.
                    account == "AmountDiscounts" -> {
                        AmountDiscountJournalEntryEntity().apply {
                            vat = (document[FNVat] as Decimal128?)?.bigDecimalValue()
                            grossAmount = (document[FNGrossAmount] as Decimal128?)?.bigDecimalValue()
                        }
                    }

                    account == "PercentDiscounts" -> {
                        PercentDiscountJournalEntryEntity().apply {
                            percentage = (document[FNPercentage] as Decimal128?)?.bigDecimalValue()
                        }
                    }

                    else -> {
                        DiscountJournalEntryEntity()
                    }
                }
            }
            JournalEntryType.PAYMENT -> {
                PaymentJournalEntryEntity().apply {
                    // A missing payment method becomes an empty string, while the method id and
                    // currency stay null.
                    paymentMethod = document[FNPaymentMethod] as String? ?: ""
                    paymentMethodId = document[FNPaymentMethodId] as String?
                    currencyUsedCode = document[FNCurrencyUsedCode] as String?
                    paidInChosenCurrency = (document[FNPaidInCurrency] as Decimal128?)?.bigDecimalValue()
                    totalMoneyReceived = (document[FNTotalMoneyReceived] as Decimal128?)?.bigDecimalValue()
                    totalMoneyReceivedChange = (document[FNTotalMoneyReceivedChange] as Decimal128?)?.bigDecimalValue()
                    isSplitAmountAdvanceFinalization = document[FNIsSplitAmountFinalization] as? Boolean
                    externalCardPosPayment = document[FNExternalCardPosPayment] as? Boolean
                    ipsPayment = document[FNIpsPayment] as? Boolean
                    initialDeposit = document[FNInitialDeposit] as? Boolean
                    userName = document[FNUserName] as String?
                    ((document[FNShiftId] as? Binary)?.data)?.let { shiftId = EntityId(it) }
                }
            }
            JournalEntryType.ROUNDING -> {
                RoundingJournalEntryEntity()
            }

            JournalEntryType.TIP -> {
                TipJournalEntryEntity().apply {
                    tipAmount = (document[FNTipAmount] as Decimal128?)?.bigDecimalValue()
                    tipFiscalized = document[FNTipFiscalized] as? Boolean
                    // Tip method name and method type default to empty strings when absent; the
                    // other tip fields stay null.
                    tipPaymentMethod = document[FNTipPaymentMethod] as String? ?: ""
                    tipPaymentMethodId = document[FNTipPaymentMethodId] as String?
                    tipPaymentMethodType = document[FNTipPaymentMethodType] as String? ?: ""
                    tipCurrencyCode = document[FNTipCurrencyCode] as String?
                    fiscalizationAttempt = document[FNFiscalizationAttempt] as? Int
                }
            }
            JournalEntryType.PAYMENT_ROUNDING -> {
                PaymentRoundingJournalEntryEntity().apply {
                    paymentTypeId = document[FNPaymentTypeId] as? String
                    paymentMethodId = document[FNPaymentMethodId] as? String
                }
            }
            else -> {
                // Reached for an enum value with no branch above, so adding a JournalEntryType
                // needs a branch here and one in save.
                throw RuntimeException("Unknown JournalEntryType")
            }
        }
        // The receipt-line id is set only for entities of that kind. A receiptLineId stored as
        // anything but Binary reads as null.
        if (entity is ReceiptLineJournalEntryEntity) {
            entity.receiptLineId = document[FNReceiptLineId]?.let { lin ->
                if (lin is Binary) EntityId(lin.data) else null
            }
        }
        // _id must be present and Binary. Any other value fails the cast and aborts the load.
        entity._id = ((document["_id"]) as Binary).data.let { EntityId(it) }
        entity.description = document[FNDescription] as String?
        entity.baseCurrency = document[FNCurrency] as String?
        entity.account = account
        entity.rate = (document[FNRate] as Decimal128?)?.bigDecimalValue()
        entity.quantity = (document[FNQuantity] as Decimal128?)?.bigDecimalValue()
        entity.removed = document[FNRemoved] as Boolean?
        entity.userName = document[FNUserName] as String?
        entity.archived = document[FNArchived] as? Boolean
        entity.productClassification = document[FNProductClassification] as String?
        entity.productCode = document[FNProductCode] as String?
        val isTraining = document["training"]
        // The training, proforma and e-invoice flags are copied only when the entity already
        // carries an additionalJournalEntity; otherwise the stored flags are not read into the
        // entity.
        if (entity.additionalJournalEntity != null) {
            entity.additionalJournalEntity!!.training = document["training"] as? Boolean
        }
        val isProformaJournal = document["proforma"]
        if (entity.additionalJournalEntity != null) {
            entity.additionalJournalEntity!!.isProforma = document["proforma"] as? Boolean
        }
        val isEInvoice = document["isEInvoice"]
        if (entity.additionalJournalEntity != null) {
            entity.additionalJournalEntity!!.isEInvoice = document["isEInvoice"] as? Boolean
        }
        // Reference ids are stored as Binary and wrapped back into EntityId. A present value of
        // another type fails the cast.
        document[FNProductId]?.let { entity.productId = EntityId((it as Binary).data) }
        // This field is accumulated by incrementPrintedOrderQuantity, so the value read is the
        // running total of all increments.
        entity.printedOrderQuantity = (document[FNPrintedOrderQuantity] as Decimal128?)?.bigDecimalValue()
        document[FNMaster]?.let { entity.master = EntityId((it as Binary).data) }
        document[FNReceiptId]?.let { entity.receiptId = EntityId((it as Binary).data) }
        // A non-string value, such as a number, reads as null rather than failing.
        entity.oldManualReceipt = if (document[FNOldManualReceipt] is String) document[FNOldManualReceipt] as String else null
        return entity
    }

    /**
     * Writes the shared fields first, then the concrete subtype's fields. load rebuilds the
     * subtype from the type written here and, for discounts, from the account.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: JournalEntryEntity) {
        upsertor.set(FNDescription, entity.description)
        upsertor.set(FNCurrency, entity.baseCurrency)
        upsertor.set(FNAccount, entity.account)
        upsertor.set(FNRate, entity.rate)
        upsertor.set(FNQuantity, entity.quantity)
        upsertor.set(FNRemoved, entity.removed)
        upsertor.set(FNUserName, entity.userName)
        upsertor.set(FNProductClassification, entity.productClassification)
        upsertor.set(FNProductCode, entity.productCode)
        // Ids are written as byte arrays, which load expects back as Binary. Null ids are skipped
        // rather than written.
        if (entity.productId != null) upsertor.set(FNProductId, entity.productId!!.toByteArray())
        if (entity.master != null) upsertor.set(FNMaster, entity.master!!.toByteArray())
        if (entity.receiptId != null) upsertor.set(FNReceiptId, entity.receiptId!!.toByteArray())
        if (entity.type != null) upsertor.set(FNType, entity.type!!.value)
        // This writes under the same field that load and setOldManualReceiptNumber use.
        if (entity.oldManualReceipt != null) upsertor.set(FNOldManualReceipt, entity.oldManualReceipt!!)
        // A null type stops the save with an exception, after the shared fields above have already
        // been placed on the upsertor.
        entity.type ?: throw RuntimeException("Undefined type of the JournalEntryEntity")
        when (entity) {
            is ItemJournalEntryEntity -> {
                upsertor.set(FNBaseRate, entity.baseRate)
                upsertor.set(FNIngredients, entity.ingredients)
                upsertor.set(FNGenericItemMeasuringUnitId, entity.measuringUnitId)
                upsertor.set(FNFeeName, entity.feeName)
                upsertor.set(FNFee, entity.fee)
                upsertor.set(FNIsFee, entity.isFee)
                upsertor.set(FNFeeId, entity.feeId)
                upsertor.set(FNPosition, entity.position)
                upsertor.set(FNFeeVatCategory, entity.feeVatCategory)
            }

            is VATJournalEntryEntity -> {
                upsertor.set(FNTaxExemptReason, entity.taxExemptReason)
                upsertor.set(FNTaxBase, entity.taxBase)
            }

            is PaymentJournalEntryEntity -> {
                upsertor.set(FNPaymentMethod, entity.paymentMethod)
                upsertor.set(FNPaymentMethodId, entity.paymentMethodId)
                upsertor.set(FNCurrencyUsedCode, entity.currencyUsedCode)
                upsertor.set(FNPaidInCurrency, entity.paidInChosenCurrency)
                upsertor.set(FNTotalMoneyReceived, entity.totalMoneyReceived)
                upsertor.set(FNTotalMoneyReceivedChange, entity.totalMoneyReceivedChange)
                upsertor.set(FNIsSplitAmountFinalization, entity.isSplitAmountAdvanceFinalization)
                upsertor.set(FNExternalCardPosPayment, entity.externalCardPosPayment)
                upsertor.set(FNIpsPayment, entity.ipsPayment)
                upsertor.set(FNInitialDeposit, entity.initialDeposit)
                // The shift id is written as bytes, or as null when the entity has none.
                upsertor.set(FNShiftId, entity.shiftId?.toByteArray())
            }
            is RoundingJournalEntryEntity -> {}
            is PaymentRoundingJournalEntryEntity -> {
                upsertor.set(FNPaymentTypeId, entity.paymentTypeId)
                upsertor.set(FNPaymentMethodId, entity.paymentMethodId)
            }
            is TipJournalEntryEntity -> {
                upsertor.set(FNTipAmount, entity.tipAmount)
                upsertor.set(FNTipFiscalized, entity.tipFiscalized)
                upsertor.set(FNTipPaymentMethod, entity.tipPaymentMethod)
                upsertor.set(FNTipPaymentMethodId, entity.tipPaymentMethodId)
                upsertor.set(FNTipPaymentMethodType, entity.tipPaymentMethodType)
                upsertor.set(FNTipCurrencyCode, entity.tipCurrencyCode)
                upsertor.set(FNFiscalizationAttempt, entity.fiscalizationAttempt)
                upsertor.set(FNShiftId, entity.shiftId?.toByteArray())

                // closed
                upsertor.set(FNClosed, true)
                // Saving a tip also marks it closed with the current time, which lets
                // findOneUnfiscalizedTip match it. The closing time is reset on every save.
                upsertor.set(FNClosedAt, Date())
                // The tip's training flag comes from additionalJournalEntity;
                // findOneUnfiscalizedTip skips tips where it is true.
                upsertor.set("training", entity.additionalJournalEntity?.training)
            }
            else -> {
                // Any subtype not matched above must be a discount, or the save throws. Plain
                // discounts write no extra fields.
                if (entity !is DiscountJournalEntryEntity) {
                    throw RuntimeException("Unsupported JournalEntryEntity subtype")
                }
                if (entity is PercentDiscountJournalEntryEntity) {
                    upsertor.set(FNPercentage, entity.percentage)
                } else if (entity is AmountDiscountJournalEntryEntity) {
                    upsertor.set(FNGrossAmount, entity.grossAmount)
                    upsertor.set(FNVat, entity.vat)
                }
            }
        }

        // Written for any receipt-line entity, and null when the entity has no line id.
        if (entity is ReceiptLineJournalEntryEntity) {
            upsertor.set(FNReceiptLineId, entity.receiptLineId?.toByteArray())
        }
    }

    /**
     * Field names shared by load, save, the queries and the setters.
     */
    companion object {
        // region - Journal Collections and Field Names

        const val COLLECTION = "journals"

        const val FNAccount = "account"
        const val FNCurrency = "currency"
        const val FNCurrencyUsedCode = "currencyUsedCode"
        const val FNDescription = "description"
        const val FNExchangeRate = "exchangeRate"
        const val FNFiscalizationAttempt = "fiscalizationAttempt"
        const val FNGrossAmount = "grossAmount"
        const val FNIngredientProductId = "ingredientProductId"
        /**
         * Same string as FNQuantity, but used only inside ingredient subdocuments.
         */
        const val FNIngredientQuantity = "quantity"
        const val FNIngredients = "ingredients"
        const val FNIpsPayment = "ipsPayment"
        const val FNMinQuantity = "minQuantity"
        const val FNOldManualReceipt = "oldManualReceipt"
        const val FNPaidInCurrency = "paidInCurrency"
        const val FNPaymentMethod = "paymentMethod"
        const val FNPaymentMethodId = "paymentMethodId"
        const val FNPaymentTypeId = "paymentTypeId"
        const val FNPercentage = "percentage"
        const val FNPrintedOrderQuantity = "printedOrderQuantity"
        const val FNQuantity = "quantity"
        const val FNRate = "rate"
        const val FNReceiptId = "receiptId"
        const val FNReceiptLineId = "receiptLineId"
        const val FNRemoved = "removed"
        const val FNReturnedBy = "returnedBy"
        const val FNReturns = "returns"
        const val FNTaxBase = "taxBase"
        const val FNTipAmount = "tipAmount"
        const val FNTipCurrencyCode = "tipCurrencyCode"
        const val FNTipFiscalized = "tipFiscalized"
        const val FNTipPaymentMethod = "tipPaymentMethod"
        const val FNTipPaymentMethodId = "tipPaymentMethodId"
        const val FNTipPaymentMethodType = "tipPaymentMethodType"
        const val FNTotalMoneyReceived = "totalMoneyReceived"
        const val FNTotalMoneyReceivedChange = "totalMoneyReceivedChange"
        const val FNType = "type"
        const val FNUserName = "userName"
        const val FNVat = "vat"
        const val FNWeightProductDecimalCount = "weightProductDecimalCount"

        const val FNGenericItemMeasuringUnitId = "measuringUnitId"

        const val FNProductId = "productId"
        const val FNIsFee = "isFee"
        const val FNFeeName = "feeName"
        const val FNProductClassification = "productClassification"
        const val FNProductCode = "productCode"
        const val FNFee = "fee"
        const val FNMaster = "master"

        const val FNTaxExemptReason = "taxExemptReason"

        const val FNBaseRate = "baseRate"

        const val FNFeeId = "feeId"
        const val FNFeeVatCategory = "feeVatCategory"

        const val FNExternalCardPosPayment = "externalCardPosPayment"

        // In case of amount advance payment
        const val FNIsSplitAmountFinalization = "splitAmountFinalization"
        /**
         * Set by tip saves and by setClosed. The product queries and the tip query filter on it.
         */
        const val FNClosed = "closed"
        const val FNClosedAt = "closedAt"
        /**
         * bulkDeleteArchivedJournals deletes every document where this is true.
         */
        const val FNArchived = "archived"

        const val FNPosition = "position"

        const val FNShiftId = "shiftId"
        const val FNInitialDeposit = "initialDeposit"

        // endregion
    }

    /**
     * Removes the single journal whose _id matches the id's bytes. If nothing matches, nothing is
     * deleted.
     */
    fun delete(id: EntityId) {
        MongoDBManager.DB.
                getCollection(collection).deleteOne(BsonDocument("_id", BsonBinary(id.toByteArray())))
    }

    /**
     * Deletes all archived journals in one call. Documents with archived false or missing are
     * kept.
     */
    fun bulkDeleteArchivedJournals() {
        MongoDBManager.DB.getCollection(collection).deleteMany(Document(FNArchived, true))
    }

    /**
     * Collection used by the inherited find methods and by the delete methods above.
     */
    override val collection = COLLECTION

    /**
     * A journal counts as active when removed is false or the field is absent, so entries marked
     * removed true drop out. Entries of every type for the receipt are returned.
     */
    fun findActiveByReceiptId(receiptId: EntityId): Sequence<JournalEntryEntity> {
        return find(Document()
                .append(FNReceiptId, BsonBinary(receiptId.toByteArray()))
                .append("\$or", arrayListOf(
                        Document(FNRemoved, false),
                        Document(FNRemoved, Document("\$exists", false))
                ))
        )
    }

    /**
     * Same active filter as above, narrowed to one entry type by its stored numeric value.
     */
    fun findActiveJournalsByReceiptId(receiptId: EntityId, type: JournalEntryType): Sequence<JournalEntryEntity> {
        return find(Document()
                .append(FNReceiptId, BsonBinary(receiptId.toByteArray()))
                .append("\$or", arrayListOf(
                        Document(FNRemoved, false),
                        Document(FNRemoved, Document("\$exists", false))
                ))
                .append(FNType, type.value)
        )
    }

    /**
     * Closed, active ITEM entries for one product, across all receipts.
     */
    fun findClosedJournalsByProductId(productId: EntityId): Sequence<JournalEntryEntity> {
        return find(Document()
                .append(FNProductId, BsonBinary(productId.toByteArray()))
                .append(FNClosed, true)
                .append("\$or", arrayListOf(
                        Document(FNRemoved, false),
                        Document(FNRemoved, Document("\$exists", false))
                ))
                .append(FNType, JournalEntryType.ITEM.value)
        )
    }

    /**
     * Adds an inclusive lower bound on closedAt through $gte, so an entry closed exactly at from
     * is returned.
     */
    fun findClosedJournalsByProductIdFromDate(productId: EntityId, from: Date): Sequence<JournalEntryEntity> {
        return find(Document()
                .append(FNProductId, BsonBinary(productId.toByteArray()))
                .append(FNClosed, true)
                .append(FNClosedAt, Document().append("\$gte", from))
                .append("\$or", arrayListOf(
                        Document(FNRemoved, false),
                        Document(FNRemoved, Document("\$exists", false))
                ))
                .append(FNType, JournalEntryType.ITEM.value)
        )
    }

    /**
     * Picks one closed tip that is not yet fiscalized and has an attempt count below 6, skipping
     * removed and training tips. $ne also matches documents that lack removed or training, but $lt
     * does not match a tip with no fiscalizationAttempt field. A tip with 5 attempts is picked;
     * one with 6 is not.
     */
    fun findOneUnfiscalizedTip(): JournalEntryEntity? {
        return JournalEntryAdapter().findOneWithTimeOut(
                org.bson.Document(FNTipFiscalized, false)
                        .append(FNClosed, true)
                        .append(FNFiscalizationAttempt, Document("\$lt", 6))
                        .append(FNRemoved, Document("\$ne", true))
                        .append("training", Document("\$ne", true))
        )
    }

    /**
     * Queries the receipts collection through ReceiptAdapter, not journals. It looks for an
     * unfiscalized receipt whose fisc_meta.fiscOff is not 1 (a missing value counts as not 1) and
     * whose fiscalizable flag is true or absent.
     */
    fun findOneUnfiscalizedReceipt(): ReceiptEntity? {
        return ReceiptAdapter().findOne(
                org.bson.Document("fiscalized", false)
                        .append("fisc_meta.fiscOff", Document("\$ne", 1))
                        .append("\$or", arrayListOf(
                                Document("fiscalizable", true),
                                Document("fiscalizable", Document("\$exists", false))
                        ))
        )
    }

    /**
     * Each set method below assigns one field on the given upsertor; none of them reads or changes
     * an entity.
     */
    fun setUsername(upsertor: MongoDBUpsertor, username: String?) {
        upsertor[FNUserName] = username
    }

    fun setType(upsertor: MongoDBUpsertor, type: Int?) {
        upsertor[FNType] = type
    }

    fun setRate(upsertor: MongoDBUpsertor, rate: BigDecimal?) {
        upsertor[FNRate] = rate
    }

    fun setAccount(upsertor: MongoDBUpsertor, account: String?) {
        upsertor[FNAccount] = account
    }

    fun setDescription(upsertor: MongoDBUpsertor, description: String?) {
        upsertor[FNDescription] = description
    }

    fun setProductClassification(upsertor: MongoDBUpsertor, description: String?) {
        upsertor[FNProductClassification] = description
    }

    fun setProductCode(upsertor: MongoDBUpsertor, description: String?) {
        upsertor[FNProductCode] = description
    }

    /**
     * Ids are stored as byte arrays, the Binary form that load and the queries match against.
     */
    fun setReceiptId(upsertor: MongoDBUpsertor, receiptId: EntityId) {
        upsertor[FNReceiptId] = receiptId.toByteArray()
    }

    fun setQuantity(upsertor: MongoDBUpsertor, quantity: BigDecimal?) {
        upsertor[FNQuantity] = quantity
    }

    /**
     * Written here, but load does not read minQuantity back into the entity.
     */
    fun setMinQuantity(upsertor: MongoDBUpsertor, minQuantity: BigDecimal?) {
        upsertor[FNMinQuantity] = minQuantity
    }

    fun setProductId(upsertor: MongoDBUpsertor, productId: EntityId) {
        upsertor[FNProductId] = productId.toByteArray()
    }

    fun setReceiptLineId(upsertor: MongoDBUpsertor, recelineId: EntityId) {
        upsertor[FNReceiptLineId] = recelineId.toByteArray()
    }

    fun setMaster(upsertor: MongoDBUpsertor, masterId: EntityId) {
        upsertor[FNMaster] = masterId.toByteArray()
    }

    fun setRemoved(upsertor: MongoDBUpsertor, flag: Boolean?) {
        upsertor[FNRemoved] = flag
    }

    /**
     * Generic setter for a field that has no dedicated method. The key is used exactly as given.
     */
    fun set(upsertor: MongoDBUpsertor, key: String, value: Any?) {
        upsertor[key] = value
    }

    /**
     * Pair with setClosedAt, because the date-bounded product query needs both closed and
     * closedAt.
     */
    fun setClosed(upsertor: MongoDBUpsertor, flag: Boolean?) {
        upsertor[FNClosed] = flag
    }

    fun setClosedAt(upsertor: MongoDBUpsertor, closeDate: Date?) {
        upsertor[FNClosedAt] = closeDate
    }

    fun setArchived(upsertor: MongoDBUpsertor, archived: Boolean?) {
        upsertor[FNArchived] = archived
    }


    /**
     * Setting this to true takes the tip out of findOneUnfiscalizedTip.
     */
    fun setTipFiscalized(upsertor: MongoDBUpsertor, fiscalized: Boolean?) {
        upsertor[FNTipFiscalized] = fiscalized
    }

    /**
     * findOneUnfiscalizedTip only returns tips whose stored count is below 6, so raising it to 6
     * takes the tip out of that query.
     */
    fun setFiscalizationAttempt(upsertor: MongoDBUpsertor, attempt: Int?) {
        upsertor[FNFiscalizationAttempt] = attempt
    }

    /**
     * Stored under currency, which load reads into baseCurrency.
     */
    fun setBaseCurrency(upsertor: MongoDBUpsertor, baseCurrency: String?) {
        upsertor[FNCurrency] = baseCurrency
    }

    /**
     * Stored under currencyUsedCode, which load reads on payment entries.
     */
    fun setPaymentCurrency(upsertor: MongoDBUpsertor, paymentCurrency: String?) {
        upsertor[FNCurrencyUsedCode] = paymentCurrency
    }

    /**
     * Stored under paidInCurrency, which load reads into paidInChosenCurrency.
     */
    fun setRateInPaymentCurrency(upsertor: MongoDBUpsertor, rateInCurrency: BigDecimal?) {
        upsertor[FNPaidInCurrency] = rateInCurrency
    }

    /**
     * load does not read this field back.
     */
    fun setWeightProductDecimalCount(upsertor: MongoDBUpsertor, weightProductDecimalCount: Int?) {
        upsertor[FNWeightProductDecimalCount] = weightProductDecimalCount
    }

    /**
     * Literal key with no companion constant; load does not read it.
     */
    fun setHasAction(upsertor: MongoDBUpsertor, hasAction: Boolean?) {
        upsertor["hasAction"] = hasAction
    }

    /**
     * Adds the delta to the stored total instead of replacing it. Two calls with 1 and 2 raise the
     * total by 3, and load reads the total into printedOrderQuantity.
     */
    fun incrementPrintedOrderQuantity(upsertor: MongoDBUpsertor, deltaPrintedQuantity: BigDecimal) {
        upsertor.increment(FNPrintedOrderQuantity, deltaPrintedQuantity)
    }

    /**
     * Literal key with no companion constant; load does not read it.
     */
    fun setFreeProductRelatedToId(upsertor: MongoDBUpsertor, freeProductRelatedToId: EntityId) {
        upsertor["freeProductRelatedToId"] = freeProductRelatedToId.toByteArray()
    }

    /**
     * The literal key matches the one load reads, but load copies it only into an existing
     * additionalJournalEntity.
     */
    fun setTraining(upsertor: MongoDBUpsertor, training: Boolean?) {
        upsertor["training"] = training
    }

    /**
     * Same literal-key pairing with load as training, under the same additionalJournalEntity
     * condition.
     */
    fun setProformaJournal(upsertor: MongoDBUpsertor, proforma: Boolean?) {
        upsertor["proforma"] = proforma
    }

    fun setTaxExemptReason(upsertor: MongoDBUpsertor, taxExemptReason: String?) {
        upsertor[FNTaxExemptReason] = taxExemptReason
    }

    fun setOldManualReceiptNumber(upsertor: MongoDBUpsertor, oldManualReceiptNumber: String?) {
        upsertor[FNOldManualReceipt] = oldManualReceiptNumber
    }

    /**
     * Same literal-key pairing with load as training, under the same additionalJournalEntity
     * condition.
     */
    fun setEInvoice(upsertor: MongoDBUpsertor, isEinvoice: Boolean?) {
        upsertor["isEInvoice"] = isEinvoice
    }

    /**
     * Stored under splitAmountFinalization, which load reads into
     * isSplitAmountAdvanceFinalization.
     */
    fun setFinalizedSplitAmount(upsertor: MongoDBUpsertor, flag: Boolean?) {
        upsertor[FNIsSplitAmountFinalization] = flag
    }

    /**
     * Stored under externalCardPosPayment, which load reads on payment entries.
     */
    fun setExternalCardPayment(upsertor: MongoDBUpsertor, flag: Boolean?) {
        upsertor[FNExternalCardPosPayment] = flag
    }

    /**
     * A null id is passed on as null instead of bytes.
     */
    fun setShiftId(upsertor: MongoDBUpsertor, shiftId: EntityId?) {
        upsertor[FNShiftId] = shiftId?.toByteArray()
    }

    fun setInitialDeposit(upsertor: MongoDBUpsertor, initialDeposit: Boolean?) {
        upsertor[FNInitialDeposit] = initialDeposit
    }
}
