/*
 * Maps action records between ActionEntity objects and BSON documents in the "action" collection,
 * and builds the queries that read them back. save and the set/unset helpers write values into a
 * caller-supplied MongoDBUpsertor. load rebuilds an entity from a stored document, and the
 * companion's field-name constants link the two directions. Entity ids are written as byte arrays
 * and read back from BSON Binary values. Every finder except find(actionId) combines its criteria
 * under $and with a clause that treats a document as live when deleted is false or absent.
 */
package com.torratix.ecrmodel.entity.actions

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.math.BigDecimal
import java.util.Date
import org.bson.Document
import org.bson.types.Binary
import org.bson.types.Decimal128

/**
 * Adapter for ActionEntity. It has no state of its own, so every write goes through the upsertor
 * passed into each call.
 */
class ActionAdapter : MongoDBEntityAdapter<ActionEntity>() {

    /**
     * Collection name the base adapter uses for findOne and find.
     */
    override val collection = COLLECTION

    /**
     * Writes only the properties that are non-null. A null property issues no set for its field,
     * so a stored value can only be cleared through the unset helpers.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: ActionEntity) {
        entity.name?.let { upsertor.set(FNName, it) }
        entity.active?.let { upsertor.set(FNActive, it) }
        entity.amount?.let { upsertor.set(FNAmount, it) }
        // The enum is stored by its name, which is the form load parses back with valueOf.
        entity.actionType?.let { upsertor.set(FNActionType, it.name) }
        entity.actionEffectiveFrom?.let { upsertor.set(FNDateEffectiveFrom, it) }
        entity.actionEffectiveTo?.let { upsertor.set(FNDateEffectiveTo, it) }
        entity.timeFrom?. let { upsertor.set(FNTimeFrom, it) }
        entity.timeTo?. let { upsertor.set(FNTimeTo, it) }
        entity.createdAt?.let { upsertor.set(FNCreatedAt, it) }
        entity.deleted?.let{ upsertor.set(FNDeleted, it)}
        // EntityId references are written as raw byte arrays, which the BSON codec stores as
        // Binary. load recognises only that form.
        entity.productId?.let { upsertor.set(FNProductId, it.toByteArray())}
        entity.productGroupId?.let { upsertor.set(FNProductGroupId, it.toByteArray())}
        entity.partnerId?.let { upsertor.set(FNPartnerId, it.toByteArray())}
        // The payment method reference is a plain String, not an EntityId, so it is written as is
        // and read back with a String cast.
        entity.paymentMethodId?. let { upsertor.set(FNPaymentMethodId, it)}
        entity.productFreeId?.let { upsertor.set(FNProductFreeId, it.toByteArray())}
        entity.quantityBuy?.let { upsertor.set(FNQuantityBuy, it)}
        entity.quantityFree?.let { upsertor.set(FNQuantityFree, it)}
        entity.automatic?.let { upsertor.set(FNAutomatic, it)}

        // The source field is set on every save, whatever the entity contains.
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    override fun delete(entity: ActionEntity, upsertor: MongoDBUpsertor) {
    }

    /**
     * Each field is read with a nullable cast, so an absent field becomes null. A field stored
     * with an unexpected type makes the cast throw instead.
     */
    override fun load(document: Document): ActionEntity {
        val entity = ActionEntity()
        // _id is cast without a null check, so load requires every document to carry a Binary id.
        // A missing or differently typed id throws.
        entity._id = EntityId((document.get(FNId) as Binary).data)
        entity.name = document.get(FNName) as String?
        entity.active = document.get(FNActive) as Boolean?
        entity.actionType = (document.get(FNActionType) as String?)?.let {
            // An unrecognised name such as one that is no longer a constant of ActionType yields
            // null instead of failing the whole load.
            return@let try {
                ActionType.valueOf(it)
            } catch (e : IllegalArgumentException) {
                null
            }
        }
        // Dates and times come back as java.util.Date, matching the Date values that save and the
        // setters write.
        entity.createdAt = document.get(FNCreatedAt) as Date?
        entity.actionEffectiveFrom = document.get(FNDateEffectiveFrom) as Date?
        entity.actionEffectiveTo = document.get(FNDateEffectiveTo) as Date?
        entity.timeFrom = document.get(FNTimeFrom) as Date?
        entity.timeTo = document.get(FNTimeTo) as Date?

        entity.deleted = document.get(FNDeleted) as Boolean?
        entity.amount = (document.get(FNAmount) as Decimal128?)?.bigDecimalValue()
        // Reference ids stored in any other form than Binary are ignored
        entity.productId = document.get(FNProductId)?.let { if (document.get(FNProductId) is Binary) EntityId((document.get(FNProductId) as Binary).data) else null }
        // Each reference id is read twice from the document. Only a Binary value produces an
        // EntityId, and a value of any other type gives null.
        entity.productGroupId = document.get(FNProductGroupId)?.let { if (document.get(FNProductGroupId) is Binary) EntityId((document.get(FNProductGroupId) as Binary).data) else null }
        entity.partnerId = document.get(FNPartnerId)?.let { if (document.get(FNPartnerId) is Binary) EntityId((document.get(FNPartnerId) as Binary).data) else null }
        // No conversion is applied, unlike the id fields, because save stores this field as a
        // String.
        entity.paymentMethodId = document.get(FNPaymentMethodId) as String?
        entity.productFreeId = document.get(FNProductFreeId)?.let { if (document.get(FNProductFreeId) is Binary) EntityId((document.get(FNProductFreeId) as Binary).data) else null }
        // Numeric fields are stored as Decimal128 and converted to BigDecimal, the type that save
        // and the quantity setters accept.
        entity.quantityBuy = (document.get(FNQuantityBuy) as Decimal128?)?.bigDecimalValue()
        // The elvis operator still yields null when the field is absent, so the result matches the
        // line above.
        entity.quantityFree = (document.get(FNQuantityFree) as Decimal128?)?.bigDecimalValue() ?: null
        entity.automatic = document.get(FNAutomatic) as Boolean?
        return entity
    }

    /**
     * Copies values straight from an incoming document, field by field, without the conversions
     * save applies. Ids, dates and actionType pass through in whatever form data holds them. The
     * entity argument is not read. Keys that are absent or null are skipped, so this method cannot
     * clear a field, and it does not set source.
     */
    override fun update(entity : ActionEntity, upsertor : MongoDBUpsertor, data: Document) {
        if (data[FNName] != null) upsertor.set(FNName, data[FNName])
        if (data[FNActive] != null) upsertor.set(FNActive, data[FNActive])
        if (data[FNAmount] != null) upsertor.set(FNAmount, data[FNAmount])
        if (data[FNCreatedAt] != null) upsertor.set(FNCreatedAt, data[FNCreatedAt])
        if (data[FNActionType] != null) upsertor.set(FNActionType, data[FNActionType])
        if (data[FNDateEffectiveFrom] != null) upsertor.set(FNDateEffectiveFrom, data[FNDateEffectiveFrom])
        if (data[FNDateEffectiveTo] != null) upsertor.set(FNDateEffectiveTo, data[FNDateEffectiveTo])
        if (data[FNTimeFrom] != null) upsertor.set(FNTimeFrom, data[FNTimeFrom])
        if (data[FNTimeTo] != null) upsertor.set(FNTimeTo, data[FNTimeTo])
        if (data[FNDeleted] != null) upsertor.set(FNDeleted, data[FNDeleted])
        if (data[FNProductId] != null) upsertor.set(FNProductId, data[FNProductId])
        if (data[FNProductGroupId] != null) upsertor.set(FNProductGroupId, data[FNProductGroupId])
        if (data[FNPartnerId] != null) upsertor.set(FNPartnerId, data[FNPartnerId])
        if (data[FNPaymentMethodId] != null) upsertor.set(FNPaymentMethodId, data[FNPaymentMethodId])
        if (data[FNProductFreeId] != null) upsertor.set(FNProductFreeId, data[FNProductFreeId])
        if (data[FNQuantityBuy] != null) upsertor.set(FNQuantityBuy, data[FNQuantityBuy])
        if (data[FNQuantityFree] != null) upsertor.set(FNQuantityFree, data[FNQuantityFree])
        if (data[FNAutomatic] != null) upsertor.set(FNAutomatic, data[FNAutomatic])
    }

    /**
     * Matches on _id alone, without the deleted filter that findAction adds, so a soft-deleted
     * action is still returned here.
     */
    fun find(actionId : EntityId): ActionEntity? {
        val listQueryChunks = arrayListOf(
            Document(FNId, actionId.toByteArray())
        )
        // $and wraps a single condition, so this query is equivalent to matching the _id document
        // directly.
        val queryDoc = Document("\$and", listQueryChunks)
        return this.findOne(queryDoc)
    }

    /**
     * Each set helper writes exactly one field into the upsertor. Nothing is persisted until the
     * caller completes the upsertor.
     */
    fun setActionName(upsertor : MongoDBUpsertor, name : String) {
        upsertor.set(FNName, name)
    }

    fun setActionAmount(upsertor : MongoDBUpsertor, amount : BigDecimal) {
        upsertor.set(FNAmount, amount)
    }

    fun setActionActive(upsertor: MongoDBUpsertor, active : Boolean) {
        upsertor.set(FNActive, active)
    }

    /**
     * The name is stored, not the ordinal, so this matches what save writes and what load parses.
     */
    fun setActionType(upsertor: MongoDBUpsertor, actionType: ActionType) {
        upsertor.set(FNActionType, actionType.name)
    }

    fun setEffectiveFrom(upsertor: MongoDBUpsertor, effectiveFrom: Date) {
        upsertor.set(FNDateEffectiveFrom, effectiveFrom)
    }

    fun setEffectiveTo(upsertor: MongoDBUpsertor, effectiveTo: Date) {
        upsertor.set(FNDateEffectiveTo, effectiveTo)
    }

    fun setTimeFrom(upsertor: MongoDBUpsertor, timeFrom: Date) {
        upsertor.set(FNTimeFrom, timeFrom)
    }

    fun setTimeTo(upsertor: MongoDBUpsertor, timeTo: Date) {
        upsertor.set(FNTimeTo, timeTo)
    }

    fun setCreatedAt(upsertor: MongoDBUpsertor, createdAt: Date) {
        upsertor.set(FNCreatedAt, createdAt)
    }

    fun setDeleted(upsertor: MongoDBUpsertor, deleted : Boolean) {
        upsertor.set(FNDeleted, deleted)
    }

    /**
     * The id is converted to bytes as in save, so finders that compare against toByteArray() can
     * match it.
     */
    fun setProductId(upsertor: MongoDBUpsertor, productId : EntityId) {
        upsertor.set(FNProductId, productId.toByteArray())
    }

    /**
     * Removes the field rather than setting it to null, so findAllNonProductRelatedActiveActions
     * can match the action again once its other reference fields are also absent.
     */
    fun unsetProductId(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNProductId)
    }

    fun unsetPartnerId(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNPartnerId)
    }

    fun setProductGroupId(upsertor: MongoDBUpsertor, productGroupId : EntityId) {
        upsertor.set(FNProductGroupId, productGroupId.toByteArray())
    }

    fun unsetProductGroupId(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNProductGroupId)
    }

    fun unsetPaymentMethodId(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNPaymentMethodId)
    }

    fun setPartnerId(upsertor: MongoDBUpsertor, partnerId : EntityId) {
        upsertor.set(FNPartnerId, partnerId.toByteArray())
    }

    fun setPaymentMethodId(upsertor: MongoDBUpsertor, paymentMethodId : String) {
        upsertor.set(FNPaymentMethodId, paymentMethodId)
    }

    fun setAutomatic(upsertor: MongoDBUpsertor, automatic : Boolean) {
        upsertor.set(FNAutomatic, automatic)
    }

    fun setProductFreeId(upsertor: MongoDBUpsertor, productFreeId : EntityId) {
        upsertor.set(FNProductFreeId, productFreeId.toByteArray())
    }

    fun setQuantityBuy(upsertor: MongoDBUpsertor, quantityBuy : BigDecimal) {
        upsertor.set(FNQuantityBuy, quantityBuy)
    }

    fun setQuantityFree(upsertor: MongoDBUpsertor, quantityFree : BigDecimal) {
        upsertor.set(FNQuantityFree, quantityFree)
    }

    /**
     * Clears the free product and both quantities in one step, so a free product is not left with
     * the quantities of a previous setup.
     */
    fun unsetFreeProduct(upsertor: MongoDBUpsertor) {
        upsertor.unset(FNProductFreeId)
        upsertor.unset(FNQuantityBuy)
        upsertor.unset(FNQuantityFree)
    }

    /**
     * Sets the same source value that save writes, for callers that build an upsertor from the
     * individual setters instead of save.
     */
    fun updateSource(upsertor: MongoDBUpsertor) {
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    /**
     * Field names shared by save, load, update and the query builders. Several queries spell
     * "deleted", "active", "actionType", "productId", "productGroupId", "partnerId" and
     * "paymentMethodId" as literals, so renaming a constant also requires changing those literals.
     */
    companion object {
        const val COLLECTION = "action"

        const val FNId = "_id"
        const val FNName = "actionName"
        const val FNActive = "active"
        const val FNAmount = "amount"
        const val FNActionType = "actionType"
        const val FNDateEffectiveFrom = "effectiveFrom"
        const val FNDateEffectiveTo = "effectiveTo"
        const val FNTimeFrom = "timeFrom"
        const val FNTimeTo = "timeTo"
        const val FNCreatedAt = "createdAt"
        const val FNDeleted = "deleted"
        const val FNProductId = "productId"
        const val FNProductGroupId = "productGroupId"
        const val FNPartnerId = "partnerId"
        const val FNProductFreeId = "productFreeId"
        const val FNPaymentMethodId = "paymentMethodId"
        const val FNQuantityBuy = "quantityBuy"
        const val FNQuantityFree = "quantityFree"
        const val FNAutomatic = "automatic"


        const val FNSource = "source"
        /**
         * Value written to the source field by save and updateSource.
         */
        const val ANDROID_SOURCE = "android-source-action-add-provider"
    }


    /**
     * Returns the action with this id only while it is live. A document with deleted true is
     * skipped, while one with no deleted field at all is returned.
     */
    fun findAction(actionId : EntityId) : ActionEntity? {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document(FNId, actionId.toByteArray())
        )
        // The $or on deleted and the _id match must both hold, because both sit inside the $and
        // list.
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Lazily returns every live, active action whose payment method equals the given String
     * exactly.
     */
    fun findActionsByPaymentMethodId(paymentMethodId: String) : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("active", true),
            Document(FNPaymentMethodId, paymentMethodId)
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Live actions with active true. An action whose active field is missing or false is excluded.
     */
    fun findAllActiveActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("active", true)
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Keeps only live, active actions whose stored type name is PERCENTAGE_ACTION or
     * FIXED_AMOUNT_ACTION. Actions with any other type, or with no actionType field, are left out.
     */
    fun findAllNonFreeActiveActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document(
                "\$or",
                arrayListOf(
                    Document("actionType", ActionType.PERCENTAGE_ACTION.name),
                    Document("actionType", ActionType.FIXED_AMOUNT_ACTION.name)
                )
            ),
            Document("active", true)
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * $exists true matches any stored productId value, so an action counts as product-related as
     * soon as the field is present.
     */
    fun findAllProductActiveActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document("active", true),
                Document("productId", Document("\$exists", true))
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Compares productId as bytes. There is no active filter, so an inactive action can be
     * returned, and when several match, findOne returns only one.
     */
    fun findActionByProductId(productId: EntityId) : ActionEntity? {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document("productId", productId.toByteArray())
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Looks up by the free product reference with the same byte comparison. Inactive actions are
     * included.
     */
    fun findActionByProductFreeId(productFreeId: EntityId) : ActionEntity? {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document(FNProductFreeId, productFreeId.toByteArray())
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Same single-result lookup, keyed on productGroupId.
     */
    fun findActionByProductGroupId(productGroupId: EntityId) : ActionEntity? {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("productGroupId", productGroupId.toByteArray())
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Matches the payment method String exactly. Unlike findActionsByPaymentMethodId, it ignores
     * active and returns at most one action.
     */
    fun findActionByPaymentMethodId(paymentMethodId: String) : ActionEntity? {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document(FNPaymentMethodId, paymentMethodId)
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Same single-result lookup, keyed on partnerId.
     */
    fun findActionByPartnerId(partnerId: EntityId) : ActionEntity? {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document(FNPartnerId, partnerId.toByteArray())
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.findOne(queryDoc)
    }

    /**
     * Live, active actions that have a productGroupId field.
     */
    fun findAllProductGroupActiveActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document("active", true),
                Document("productGroupId", Document("\$exists", true))
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Like findAllProductGroupActiveActions but without the active condition, so inactive group
     * actions are returned too.
     */
    fun findAllProductGroupActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
                Document(
                        "\$or",
                        arrayListOf(
                                Document("deleted", false),
                                Document("deleted", Document("\$exists", false))
                        )
                ),
                Document("productGroupId", Document("\$exists", true))
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * An action qualifies only when productId, productGroupId, partnerId and paymentMethodId are
     * all absent. For example, an action with just paymentMethodId set is excluded. productFreeId
     * is not checked.
     */
    fun findAllNonProductRelatedActiveActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("active", true),
            Document("productId", Document("\$exists", false)),
            Document("productGroupId", Document("\$exists", false)),
            Document("partnerId", Document("\$exists", false)),
            Document("paymentMethodId", Document("\$exists", false))

        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Live, active actions that carry any partnerId value.
     */
    fun findAllPartnerActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("active", true),
            Document("partnerId", Document("\$exists", true))
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }

    /**
     * Live, active actions that carry any paymentMethodId value. findActionsByPaymentMethodId
     * narrows this set to one payment method.
     */
    fun findAllPaymentActions() : Sequence<ActionEntity> {
        val listQueryChunks = arrayListOf(
            Document(
                "\$or",
                arrayListOf(
                    Document("deleted", false),
                    Document("deleted", Document("\$exists", false))
                )
            ),
            Document("active", true),
            Document("paymentMethodId", Document("\$exists", true))
        )
        var queryDoc = Document("\$and", listQueryChunks)

        return this.find(queryDoc)
    }
}
