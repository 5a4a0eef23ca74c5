package com.torratix.ecrmodel.entity.warehousedocument

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.storage.MongoDBManager
import java.util.Date
import org.bson.Document

/**
 * Warehouse documents: incoming receipts, their returns, write-offs, transformations and
 * inventories. The stock changes of a document are written through its items and the stock
 * provider; this provider stores the document header.
 */
class WarehouseDocumentProvider(model: Model) : Provider(model) {

    companion object {
        const val TAG = "WarehouseDocumentProvider"
    }

    private val handlerThread: HandlerThread = HandlerThread("WAREHOUSE_DOCUMENT_PROVIDER_HANDLER_THREAD").apply {
        start()
    }

    //region Mutators

    /**
     * Stores a new document under the given id. Without a warehouse the document goes to the
     * default warehouse.
     */
    @Synchronized
    fun add(id: EntityId, name: String?, ordinalNumber: String?, type: WarehouseDocumentType,
            incomingReceiptType: TypeOfIncomingReceipt? = null, writeOffGoodsType: TypeOfWriteOfGoods? = null,
            date: Date? = null, cancelled: Boolean? = null, cancelledAt: Date? = null,
            cancelsWarehouseDocumentId: EntityId? = null, canceledByWarehouseDocumentId: EntityId? = null,
            supplierId: EntityId? = null, supplierVatId: String? = null, supplierName: String? = null,
            supplierAddress: String? = null, supplierCompanyId: String? = null,
            supplierReceiptNumber: String? = null, warehouseId: EntityId? = null, warehouseName: String? = null,
            userId: EntityId? = null, returnsGoodsFromId: EntityId? = null, note: String? = null,
            draft: Boolean? = null, paid: Boolean? = null, delivered: Boolean? = null,
            completion: (WarehouseDocumentEntity?, ECRError?) -> Unit) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val warehouse = if (warehouseId == null) model.warehouseProvider.getDefaultWarehouseOrNull() else null
            val document = WarehouseDocumentEntity(
                _id = id,
                warehouseDocumentType = type,
                warehouseDocumentNumber = name,
                warehouseDocumentOrdinalNumber = ordinalNumber,
                incomingReceiptType = incomingReceiptType,
                writeOffGoodsType = writeOffGoodsType,
                createdAt = Date(),
                warehouseDocumentDate = date ?: Date(),
                cancelled = cancelled,
                cancelledAt = cancelledAt,
                cancelsWarehouseDocumentId = cancelsWarehouseDocumentId,
                canceledByWarehouseDocumentId = canceledByWarehouseDocumentId,
                supplierId = supplierId,
                supplierVatId = supplierVatId,
                supplierName = supplierName,
                supplierAddress = supplierAddress,
                supplierCompanyId = supplierCompanyId,
                warehouseId = warehouseId ?: warehouse?._id,
                warehouseName = warehouseName ?: warehouse?.name,
                userId = userId,
                returnsGoodsFromId = returnsGoodsFromId,
                deleted = false,
                note = note,
                draft = draft,
                croatiaWarehouseDocumentEntity = CroatiaWarehouseDocumentEntity(supplierReceiptNumber, paid, delivered)
            )
            model.warehouseSyncService.withTransaction { transaction ->
                WarehouseDocumentAdapter().withUpsertor(transaction, id) {
                    MongoDBManager.awaitNoReaders()
                    WarehouseDocumentAdapter().save(it, document)
                    it.execute()
                }
                transaction.onComplete {
                    Handler(origLooper).post { completion(document, null) }
                }
            }
        }
    }

    /**
     * Writes only the values given; the others stay as stored.
     */
    fun update(document: WarehouseDocumentEntity, name: String? = null, ordinalNumber: String? = null,
               incomingReceiptType: TypeOfIncomingReceipt? = null, writeOffGoodsType: TypeOfWriteOfGoods? = null,
               warehouseDocumentDate: Date? = null, supplierId: EntityId? = null, supplierVatId: String? = null,
               supplierName: String? = null, supplierAddress: String? = null, supplierCompanyId: String? = null,
               supplierReceiptNumber: String? = null, userId: EntityId? = null, note: String? = null,
               draft: Boolean? = null, deleted: Boolean? = null, paid: Boolean? = null, delivered: Boolean? = null,
               completion: (WarehouseDocumentEntity?, ECRError?) -> Unit) {
        val data = Document()
        name?.let { data[WarehouseDocumentAdapter.FNWarehouseDocumentNumber] = it; document.warehouseDocumentNumber = it }
        ordinalNumber?.let { data[WarehouseDocumentAdapter.FNWarehouseDocumentOrdinalNumber] = it; document.warehouseDocumentOrdinalNumber = it }
        incomingReceiptType?.let { data[WarehouseDocumentAdapter.FNIncomingReceiptType] = it.name; document.incomingReceiptType = it }
        warehouseDocumentDate?.let { data[WarehouseDocumentAdapter.FNWarehouseDocumentDate] = it; document.warehouseDocumentDate = it }
        supplierId?.let { data[WarehouseDocumentAdapter.FNSupplierId] = it.toByteArray(); document.supplierId = it }
        supplierVatId?.let { data[WarehouseDocumentAdapter.FNSupplierVatId] = it; document.supplierVatId = it }
        supplierName?.let { data[WarehouseDocumentAdapter.FNSupplierName] = it; document.supplierName = it }
        supplierAddress?.let { data[WarehouseDocumentAdapter.FNSupplierAddress] = it; document.supplierAddress = it }
        supplierCompanyId?.let { data[WarehouseDocumentAdapter.FNSupplierCompanyId] = it; document.supplierCompanyId = it }
        supplierReceiptNumber?.let { data[WarehouseDocumentAdapter.FNSupplierReceiptNumber] = it }
        userId?.let { data[WarehouseDocumentAdapter.FNUserId] = it.toByteArray(); document.userId = it }
        note?.let { data[WarehouseDocumentAdapter.FNNote] = it; document.note = it }
        draft?.let { data[WarehouseDocumentAdapter.FNDraft] = it; document.draft = it }
        deleted?.let { data[WarehouseDocumentAdapter.FNDeleted] = it; document.deleted = it }
        paid?.let { data[WarehouseDocumentAdapter.FNPaid] = it }
        delivered?.let { data[WarehouseDocumentAdapter.FNDelivered] = it }

        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                document._id?.let { documentId ->
                    WarehouseDocumentAdapter().withUpsertor(transaction, documentId) { upsertor ->
                        val adapter = WarehouseDocumentAdapter()
                        adapter.update(document, upsertor, data)
                        writeOffGoodsType?.let { adapter.setWriteOffGoodsType(upsertor, it); document.writeOffGoodsType = it }
                        adapter.updateSource(upsertor)
                        upsertor.execute()
                    }
                }
                transaction.onComplete {
                    Handler(origLooper).post { completion(document, null) }
                }
            }
        }
    }

    //endregion

    //region Queries

    fun find(warehouseDocumentId: EntityId): WarehouseDocumentEntity? =
        WarehouseDocumentAdapter().find(warehouseDocumentId)

    /** Not deleted returns of goods that were taken from the given incoming receipt. */
    fun findAllReturnsFromDocumentWithId(warehouseDocumentId: EntityId, completion: (List<WarehouseDocumentEntity>) -> Unit) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val filter = Document("\$and", listOf(
                Document("\$or", listOf(
                    Document(WarehouseDocumentAdapter.FNDeleted, false),
                    Document(WarehouseDocumentAdapter.FNDeleted, Document("\$exists", false)))),
                Document(WarehouseDocumentAdapter.FNWarehouseDocumentType, WarehouseDocumentType.RETURN_INCOMING_RECEIPT.name),
                Document(WarehouseDocumentAdapter.FNReturnsGoodsFromId, warehouseDocumentId.toByteArray())
            ))
            val returns = WarehouseDocumentAdapter().find(filter).toList()
            Handler(origLooper).post { completion(returns) }
        }
    }

    /** Date of the latest not deleted inventory, drafts included. */
    val lastInventoryDate: Date?
        @JvmName("lastInventoryDate") get() = WarehouseDocumentAdapter().getLastInventory()?.warehouseDocumentDate

    fun getLastInventoryDate(): Date? = lastInventoryDate

    /** The latest not deleted inventory that is not a draft. */
    val lastNonDraftInventory: WarehouseDocumentEntity?
        get() = nonDraftInventories(null).lastOrNull()

    fun getLastInventoryCreatedDate(): Date? = lastNonDraftInventory?.warehouseDocumentDate

    /** Date of the latest finished inventory dated before the given date. */
    fun getLastInventoryCreatedDateBeforeSpecifiedDate(date: Date): Date? =
        nonDraftInventories(date).lastOrNull()?.warehouseDocumentDate

    private fun nonDraftInventories(before: Date?): List<WarehouseDocumentEntity> {
        val conditions = arrayListOf(
            Document("\$or", listOf(
                Document(WarehouseDocumentAdapter.FNDeleted, false),
                Document(WarehouseDocumentAdapter.FNDeleted, Document("\$exists", false)))),
            Document(WarehouseDocumentAdapter.FNDraft, Document("\$ne", true)),
            Document(WarehouseDocumentAdapter.FNWarehouseDocumentType, WarehouseDocumentType.INVENTORY.name)
        )
        before?.let { conditions.add(Document(WarehouseDocumentAdapter.FNWarehouseDocumentDate, Document("\$lt", it))) }
        return WarehouseDocumentAdapter()
            .find(Document("\$and", conditions), Document(WarehouseDocumentAdapter.FNWarehouseDocumentDate, 1))
            .toList()
    }

    //endregion
}
