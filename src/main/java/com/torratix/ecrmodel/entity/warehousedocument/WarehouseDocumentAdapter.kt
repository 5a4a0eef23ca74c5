/*
 * Maps warehouse document entities to and from BSON documents in the "warehouseDocuments" MongoDB
 * collection, and runs queries over that collection. save and the single-field setters write
 * entity values into a MongoDBUpsertor, storing enum values as their names and EntityId values as
 * byte arrays. load reverses those encodings when it reads a Document back. update copies raw
 * values from an incoming Document key by key without converting them, so callers pass values
 * already in stored form. The query methods build filter and sort Documents from the field-name
 * constants and pass them to the inherited find and findOne.
 */
package com.torratix.ecrmodel.entity.warehousedocument

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date
import org.bson.Document
import org.bson.types.Binary

/**
 * Overrides the base class's collection, save, load, delete and update members, and uses its
 * inherited find and findOne for every query below.
 */
class WarehouseDocumentAdapter : MongoDBEntityAdapter<WarehouseDocumentEntity>() {

    /**
     * The FN constants are the stored key names shared by save, load, update, the setters and the
     * queries, so changing one value changes the stored key everywhere at once and leaves
     * documents written under the old key unread by load.
     */
    companion object {
        const val COLLECTION = "warehouseDocuments"

        const val FNId = "_id"
        const val FNWarehouseDocumentNumber = "warehouseDocumentNumber"
        const val FNWarehouseDocumentOrdinalNumber = "warehouseDocumentOrdinalNumber"
        const val FNWarehouseDocumentType = "warehouseDocumentType"
        const val FNIncomingReceiptType = "incomingReceiptType"
        const val FNWriteOffGoodsType = "writeOffGoodsType"
        const val FNCreatedAt = "createdAt"
        const val FNWarehouseDocumentDate = "warehouseDocumentDate"
        const val FNCancelled = "cancelled"
        const val FNCancelsWarehouseDocumentId = "cancelsWarehouseDocumentId"
        const val FNCanceledByWarehouseDocumentId = "canceledByWarehouseDocumentId"
        const val FNCancelledAt = "cancelledAt"
        const val FNSupplierId = "supplierId"
        const val FNSupplierVatId = "supplierVatId"
        const val FNSupplierName = "supplierName"
        const val FNSupplierAddress = "supplierAddress"
        const val FNSupplierReceiptNumber = "supplierreceiptNumber"
        const val FNSupplierCompanyId = "supplierCompanyId"
        const val FNWarehouseId = "warehouseId"
        const val FNWarehouseName = "warehouseName"
        const val FNUserId = "userId"
        const val FNReturnsGoodsFromId = "returnsGoodsFromId"
        const val FNDeleted = "deleted"
        const val FNNote = "note"
        const val FNDraft = "draft"
        const val FNPaid = "paid"
        const val FNDelivered = "delivered"

        const val FNSource = "source"

        /**
         * Stamped into the source key by save and by updateSource on each write that goes through
         * them.
         */
        const val ANDROID_SOURCE = "android-source-warehouse-document-add-provider"
    }

    override val collection = COLLECTION

    /**
     * Writes only the fields that are non-null on the entity, so a null property sets no key in
     * the upsertor. Enum fields go in as their name strings and EntityId fields as byte arrays,
     * which is the form load expects when reading them back.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: WarehouseDocumentEntity) {

        entity.warehouseDocumentNumber?.let { upsertor[FNWarehouseDocumentNumber] = it }
        entity.warehouseDocumentOrdinalNumber?.let { upsertor[FNWarehouseDocumentOrdinalNumber] = it }
        entity.warehouseDocumentType?.let { upsertor[FNWarehouseDocumentType] = it.name }
        entity.incomingReceiptType?.let { upsertor[FNIncomingReceiptType] = it.name }
        entity.writeOffGoodsType?.let { upsertor[FNWriteOffGoodsType] = it.name }
        entity.createdAt?.let { upsertor[FNCreatedAt] = it }
        entity.warehouseDocumentDate?.let { upsertor[FNWarehouseDocumentDate] = it }
        entity.cancelled?.let { upsertor[FNCancelled] = it }
        entity.cancelledAt?.let { upsertor[FNCancelledAt] = it }
        // Ids are stored as raw bytes; load reads them back as Binary and wraps their data in a
        // new EntityId.
        entity.cancelsWarehouseDocumentId?.let { upsertor[FNCancelsWarehouseDocumentId] = it.toByteArray() }
        entity.canceledByWarehouseDocumentId?.let { upsertor[FNCanceledByWarehouseDocumentId] = it.toByteArray() }
        entity.supplierId?.let { upsertor[FNSupplierId] = it.toByteArray() }
        entity.supplierVatId?.let { upsertor[FNSupplierVatId] = it }
        entity.supplierName?.let { upsertor[FNSupplierName] = it }
        entity.supplierAddress?.let { upsertor[FNSupplierAddress] = it }
        // supplierReceiptNumber, paid and delivered belong to the nested
        // croatiaWarehouseDocumentEntity but are stored as top-level keys; if the nested entity is
        // null, none of the three is written.
        entity.croatiaWarehouseDocumentEntity?.supplierReceiptNumber?.let { upsertor[FNSupplierReceiptNumber] = it }
        entity.supplierCompanyId?.let {
            upsertor[FNSupplierCompanyId] = it
        }
        entity.warehouseId?.let { upsertor[FNWarehouseId] = it.toByteArray() }
        entity.warehouseName?.let { upsertor[FNWarehouseName] = it }
        entity.userId?.let { upsertor[FNUserId] = it.toByteArray() }
        entity.returnsGoodsFromId?.let { upsertor[FNReturnsGoodsFromId] = it.toByteArray() }
        entity.deleted?.let { upsertor[FNDeleted] = it }
        entity.note?.let { upsertor[FNNote] = it }
        entity.draft?.let { upsertor[FNDraft] = it }
        entity.croatiaWarehouseDocumentEntity?.paid?.let { upsertor[FNPaid] = it }
        entity.croatiaWarehouseDocumentEntity?.delivered?.let { upsertor[FNDelivered] = it }

        // Written unconditionally, so every save marks the document with ANDROID_SOURCE even when
        // no other field is set.
        upsertor[FNSource] = ANDROID_SOURCE
    }

    /**
     * Builds a fresh entity from a stored Document. Each field uses a nullable cast, so a missing
     * key gives null, but a value of another BSON type throws ClassCastException. The ordinal
     * number is the exception: it uses a safe cast and becomes null instead. The nested
     * CroatiaWarehouseDocumentEntity is created every time, so when its three keys are absent it
     * holds three nulls rather than being null.
     */
    override fun load(document: Document): WarehouseDocumentEntity {

        val entity = WarehouseDocumentEntity()
        // _id is cast without a null check, so a document that lacks _id or stores it in a
        // non-Binary form throws here.
        entity._id = EntityId((document[FNId] as Binary).data)
        entity.warehouseDocumentNumber = document[FNWarehouseDocumentNumber] as String?
        entity.warehouseDocumentOrdinalNumber = document[FNWarehouseDocumentOrdinalNumber] as? String?
        entity.warehouseDocumentType = (document[FNWarehouseDocumentType] as String?)?.let {
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            // The catch turns that into a null field rather than failing the whole load; the two
            // enum fields below follow the same pattern.
            try {
                WarehouseDocumentType.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
        entity.incomingReceiptType = (document[FNIncomingReceiptType] as String?)?.let {
            try {
                TypeOfIncomingReceipt.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
        entity.writeOffGoodsType = (document[FNWriteOffGoodsType] as String?)?.let {
            try {
                TypeOfWriteOfGoods.valueOf(it)
            } catch (ex: IllegalArgumentException) {
                null
            }
        }
        // Dates come back as java.util.Date, the type the Java driver uses for BSON dates in a
        // Document and the type save writes.
        entity.createdAt = document[FNCreatedAt] as Date?
        entity.warehouseDocumentDate = document[FNWarehouseDocumentDate] as Date?
        entity.cancelled = document[FNCancelled] as Boolean?
        entity.cancelledAt = document[FNCancelledAt] as Date?
        entity.cancelsWarehouseDocumentId = (document[FNCancelsWarehouseDocumentId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.canceledByWarehouseDocumentId = (document[FNCanceledByWarehouseDocumentId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.supplierId = (document[FNSupplierId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.supplierVatId = document[FNSupplierVatId] as String?
        entity.supplierName = document[FNSupplierName] as String?
        entity.supplierAddress = document[FNSupplierAddress] as String?
        entity.supplierCompanyId = document[FNSupplierCompanyId] as String?
        entity.croatiaWarehouseDocumentEntity = CroatiaWarehouseDocumentEntity(
            document[FNSupplierReceiptNumber] as String?,
            document[FNPaid] as Boolean?,
            document[FNDelivered] as Boolean?
        )
        entity.warehouseId = (document[FNWarehouseId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.warehouseName = document[FNWarehouseName] as String?
        entity.userId = (document[FNUserId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.returnsGoodsFromId = (document[FNReturnsGoodsFromId] as Binary?)?.let {
            EntityId(it.data)
        }
        entity.deleted = document[FNDeleted] as Boolean?
        entity.note = document[FNNote] as String?
        entity.draft = document[FNDraft] as Boolean?

        return entity
    }

    override fun delete(entity: WarehouseDocumentEntity, upsertor: MongoDBUpsertor) = TODO("not implemented")

    /**
     * Copies each key that data holds with a non-null value straight into the upsertor, keeping
     * its type. Keys that are absent or mapped to null set nothing. Unlike save, this does no enum
     * or EntityId conversion and does not stamp source; updateSource does that separately.
     */
    override fun update(entity: WarehouseDocumentEntity, upsertor: MongoDBUpsertor, data: Document) {

        // The !! reads the same key again after let has already found it non-null, so it cannot
        // throw here.
        data[FNWarehouseDocumentNumber]?.let { upsertor[FNWarehouseDocumentNumber] = data[FNWarehouseDocumentNumber]!! }
        data[FNWarehouseDocumentOrdinalNumber]?.let { upsertor[FNWarehouseDocumentOrdinalNumber] = data[FNWarehouseDocumentOrdinalNumber]!! }
        data[FNWarehouseDocumentType]?.let { upsertor[FNWarehouseDocumentType] = data[FNWarehouseDocumentType]!! }
        data[FNIncomingReceiptType]?.let { upsertor[FNIncomingReceiptType] = data[FNIncomingReceiptType]!! }
        data[FNWriteOffGoodsType]?.let { upsertor[FNWriteOffGoodsType] = data[FNWriteOffGoodsType]!! }
        data[FNCreatedAt]?.let { upsertor[FNCreatedAt] = data[FNCreatedAt]!! }
        data[FNWarehouseDocumentDate]?.let { upsertor[FNWarehouseDocumentDate] = data[FNWarehouseDocumentDate]!! }
        data[FNCancelled]?.let { upsertor[FNCancelled] = data[FNCancelled]!! }
        data[FNCancelledAt]?.let { upsertor[FNCancelledAt] = data[FNCancelledAt]!! }
        data[FNCancelsWarehouseDocumentId]?.let { upsertor[FNCancelsWarehouseDocumentId] = data[FNCancelsWarehouseDocumentId]!! }
        data[FNCanceledByWarehouseDocumentId]?.let { upsertor[FNCanceledByWarehouseDocumentId] = data[FNCanceledByWarehouseDocumentId]!! }
        data[FNSupplierId]?.let { upsertor[FNSupplierId] = data[FNSupplierId]!! }
        data[FNSupplierVatId]?.let { upsertor[FNSupplierVatId] = data[FNSupplierVatId]!! }
        data[FNSupplierName]?.let { upsertor[FNSupplierName] = data[FNSupplierName]!! }
        data[FNSupplierAddress]?.let { upsertor[FNSupplierAddress] = data[FNSupplierAddress]!! }
        data[FNSupplierCompanyId]?.let { upsertor[FNSupplierCompanyId] = data[FNSupplierCompanyId]!! }
        // supplierReceiptNumber, paid and delivered are flat keys here too, matching how save
        // stores them and how load reads them.
        data[FNSupplierReceiptNumber]?.let {
            upsertor[FNSupplierReceiptNumber] = data[FNSupplierReceiptNumber]!!
        }
        data[FNWarehouseId]?.let { upsertor[FNWarehouseId] = data[FNWarehouseId]!! }
        data[FNWarehouseName]?.let { upsertor[FNWarehouseName] = data[FNWarehouseName]!! }
        data[FNUserId]?.let { upsertor[FNUserId] = data[FNUserId]!! }
        data[FNReturnsGoodsFromId]?.let { upsertor[FNReturnsGoodsFromId] = data[FNReturnsGoodsFromId]!! }
        data[FNDeleted]?.let { upsertor[FNDeleted] = data[FNDeleted]!! }
        data[FNNote]?.let { upsertor[FNNote] = data[FNNote]!! }
        data[FNDraft]?.let { upsertor[FNDraft] = data[FNDraft]!! }
        data[FNPaid]?.let { upsertor[FNPaid] = data[FNPaid]!! }
        data[FNDelivered]?.let { upsertor[FNDelivered] = data[FNDelivered]!! }
    }

    /**
     * Looks up by _id alone, matching the byte form that save writes, and ignores the deleted and
     * draft flags; findWarehouseDocument is the variant that excludes those. The $and holds a
     * single clause, so it matches exactly as a plain _id filter would.
     */
    fun find(warehouseDocumentId: EntityId): WarehouseDocumentEntity? = findOne(
        Document(
            "\$and", arrayListOf(
                Document(
                    FNId, warehouseDocumentId.toByteArray()
                )
            )
        )
    )

    /**
     * A filter supplied by the caller replaces the default entirely, so warehouseDocumentType only
     * takes effect when filter is null. Likewise, a supplied sort replaces the newest-first
     * default.
     */
    fun findAllWarehouseDocumentsByType(warehouseDocumentType: WarehouseDocumentType, filter: Document? = null, sort: Document? = null): Sequence<WarehouseDocumentEntity> =

        find(
            filter = filter ?: Document().apply {
                append(FNWarehouseDocumentType, warehouseDocumentType.name)
            },
            sort = sort ?: Document().apply {
                // -1 sorts descending, so the document with the latest warehouseDocumentDate comes
                // first.
                append(FNWarehouseDocumentDate, -1)
            }
        )

    /**
     * Finds the top-ordered non-draft document of one type. Draft must not be true, so both false
     * and missing pass $ne. The ordinal number must not start with "B". findOne then takes the
     * first document under the sort.
     */
    fun findLastWarehouseDocumentsByType(warehouseDocumentType: WarehouseDocumentType, sort: Document? = null): WarehouseDocumentEntity? {

        val filter = Document().apply {
            append(FNWarehouseDocumentType, warehouseDocumentType.name)
            append(FNWarehouseDocumentOrdinalNumber, Document().apply { append("\$exists", true) })
            append(FNDraft, Document().apply { append("\$ne", true) })
            // The $not-wrapped regex drops ordinals beginning with B; for example, "B12" is
            // excluded while "12" and "A3" pass.
            append(FNWarehouseDocumentOrdinalNumber, Document().apply {
                append("\$not", Document().apply {
                    append("\$regex", "^B.*")
                })
            })
        }

        // The default order is ordinal descending, with createdAt descending to break ties.
        // Ordinals are strings, so they compare character by character: "9" ranks above "10".
        val sorting = sort ?: Document().apply {
            append(FNWarehouseDocumentOrdinalNumber, -1)
            append(FNCreatedAt, -1)
        }

        return findOne(filter, sorting)
    }

    /**
     * Each setter writes one key into the upsertor, using the same encoding as save, so partial
     * writes stay readable by load.
     */
    fun setWarehouseDocumentNumber(upsertor: MongoDBUpsertor, warehouseDocumentNumber: String) {
        upsertor[FNWarehouseDocumentNumber] = warehouseDocumentNumber
    }

    fun setWarehouseDocumentOrdinalNumber(upsertor: MongoDBUpsertor, warehouseDocumentOrdinalNumber: String) {
        upsertor[FNWarehouseDocumentOrdinalNumber] = warehouseDocumentOrdinalNumber
    }

    /**
     * Enum setters store the constant's name, which load turns back into the enum with valueOf.
     */
    fun setWarehouseDocumentType(upsertor: MongoDBUpsertor, warehouseDocumentType: WarehouseDocumentType) {
        upsertor[FNWarehouseDocumentType] = warehouseDocumentType.name
    }

    fun setIncomingReceiptType(upsertor: MongoDBUpsertor, incomingReceiptType: TypeOfIncomingReceipt) {
        upsertor[FNIncomingReceiptType] = incomingReceiptType.name
    }

    fun setWriteOffGoodsType(upsertor: MongoDBUpsertor, writeOffGoodsType: TypeOfWriteOfGoods) {
        upsertor[FNWriteOffGoodsType] = writeOffGoodsType.name
    }

    /**
     * The created date is written as a Date, as save writes it and load reads it.
     */
    fun setCreatedAt(upsertor: MongoDBUpsertor, createdAt: Date) {
        upsertor[FNCreatedAt] = createdAt
    }

    fun setWarehouseDocumentDate(upsertor: MongoDBUpsertor, warehouseDocumentDate: Date) {
        upsertor[FNWarehouseDocumentDate] = warehouseDocumentDate
    }

    fun setCancelled(upsertor: MongoDBUpsertor, cancelled: Boolean) {
        upsertor[FNCancelled] = cancelled
    }

    /**
     * The cancellation time is written as a Date, as save writes it and load reads it.
     */
    fun setCancelledAt(upsertor: MongoDBUpsertor, cancelledAt: Date) {
        upsertor[FNCancelledAt] = cancelledAt
    }

    /**
     * EntityId setters store toByteArray output, the same byte form that find and the id filters
     * compare against.
     */
    fun setCancelsWarehouseDocumentId(upsertor: MongoDBUpsertor, cancelsWarehouseDocumentId: EntityId) {
        upsertor[FNCancelsWarehouseDocumentId] = cancelsWarehouseDocumentId.toByteArray()
    }

    fun setCanceledByWarehouseDocumentId(upsertor: MongoDBUpsertor, canceledByWarehouseDocumentId: EntityId) {
        upsertor[FNCanceledByWarehouseDocumentId] = canceledByWarehouseDocumentId.toByteArray()
    }

    fun setSupplierId(upsertor: MongoDBUpsertor, supplierId: EntityId) {
        upsertor[FNSupplierId] = supplierId.toByteArray()
    }

    fun setSupplierVatId(upsertor: MongoDBUpsertor, supplierVatId: String) {
        upsertor[FNSupplierVatId] = supplierVatId
    }

    fun setSupplierName(upsertor: MongoDBUpsertor, supplierName: String) {
        upsertor[FNSupplierName] = supplierName
    }

    fun setSupplierAddress(upsertor: MongoDBUpsertor, supplierAddress: String) {
        upsertor[FNSupplierAddress] = supplierAddress
    }

    fun setSupplierReceiptNumber(upsertor: MongoDBUpsertor, supplierReceiptNumber: String) {
        upsertor[FNSupplierReceiptNumber] = supplierReceiptNumber
    }

    fun setSupplierCompanyId(upsertor: MongoDBUpsertor, companyId: String) {
        upsertor[FNSupplierCompanyId] = companyId
    }

    fun setWarehouseId(upsertor: MongoDBUpsertor, warehouseId: EntityId) {
        upsertor[FNWarehouseId] = warehouseId.toByteArray()
    }

    fun setWarehouseName(upsertor: MongoDBUpsertor, warehouseName: String) {
        upsertor[FNWarehouseName] = warehouseName
    }

    fun setUserId(upsertor: MongoDBUpsertor, userId: EntityId) {
        upsertor[FNUserId] = userId.toByteArray()
    }

    /**
     * The parameter is named originalReceiptId, but it is stored under returnsGoodsFromId, as
     * bytes like the other ids.
     */
    fun setReturnsGoodsFromId(upsertor: MongoDBUpsertor, originalReceiptId: EntityId) {
        upsertor[FNReturnsGoodsFromId] = originalReceiptId.toByteArray()
    }

    fun setDeleted(upsertor: MongoDBUpsertor, deleted: Boolean) {
        upsertor[FNDeleted] = deleted
    }

    fun setNote(upsertor: MongoDBUpsertor, note: String) {
        upsertor[FNNote] = note
    }

    fun setDraft(upsertor: MongoDBUpsertor, draft: Boolean) {
        upsertor[FNDraft] = draft
    }

    /**
     * Writes the flat paid key, which load places into the nested entity's paid field;
     * setDeliveredReceipt does the same for delivered.
     */
    fun setPaidReceipt(upsertor: MongoDBUpsertor, paidReceipt: Boolean) {
        upsertor[FNPaid] = paidReceipt
    }

    fun setDeliveredReceipt(upsertor: MongoDBUpsertor, deliveredReceipt: Boolean) {
        upsertor[FNDelivered] = deliveredReceipt
    }

    /**
     * Stamps ANDROID_SOURCE on its own; update does not write source, so this marks a document
     * changed through update.
     */
    fun updateSource(upsertor: MongoDBUpsertor) {
        upsertor[FNSource] = ANDROID_SOURCE
    }

    /**
     * Like find, but returns null for documents flagged deleted or draft. The three conditions are
     * joined by $and, so a document matches only when its _id equals the given bytes and both
     * flags are false or absent.
     */
    fun findWarehouseDocument(warehouseDocumentId: EntityId): WarehouseDocumentEntity? {

        // A missing deleted key counts as not deleted. A document holding {deleted: true} fails
        // both branches of the $or and is excluded.
        val deletedCondition = Document().apply {
            append(
                "\$or", arrayListOf(
                    Document().apply {
                        append(FNDeleted, false)
                    },
                    Document().apply {
                        append(FNDeleted, Document().apply { append("\$exists", false) })
                    }
                )
            )
        }
        // The draft flag follows the same rule: a stored false or a missing key passes.
        val draftCondition = Document().apply {
            append(
                "\$or", arrayListOf(
                    Document().apply {
                        append(FNDraft, false)
                    },
                    Document().apply {
                        append(FNDraft, Document().apply { append("\$exists", false) })
                    }
                )
            )
        }

        return findOne(
            Document(
                "\$and",
                arrayListOf(
                    deletedCondition,
                    draftCondition,
                    Document(
                        FNId, warehouseDocumentId.toByteArray()
                    )
                )
            )
        )
    }

    /**
     * Returns the inventory document with the latest warehouseDocumentDate among those not flagged
     * deleted, or null when none match.
     */
    fun getLastInventory(): WarehouseDocumentEntity? {

        val wdAdapter = WarehouseDocumentAdapter()

        // The literal "deleted" is the same key as FNDeleted; as in findWarehouseDocument, a
        // missing flag passes.
        val wdfilter = Document("\$and", listOf(
            Document("\$or", listOf(Document("deleted", false), Document("deleted", Document("\$exists", false)))),
            Document(FNWarehouseDocumentType, WarehouseDocumentType.INVENTORY.name)))

        // Sorting ascending and taking lastOrNull yields the newest date. Every matching inventory
        // is loaded into a list first, so the work grows with the number of inventories stored.
        return wdAdapter.find(wdfilter, Document(FNWarehouseDocumentDate , 1)).toList().lastOrNull()
    }
}
