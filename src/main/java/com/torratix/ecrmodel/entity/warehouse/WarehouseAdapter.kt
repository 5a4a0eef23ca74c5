/*
 * Maps warehouse entities to and from documents in the "warehouse" MongoDB collection. save writes
 * the fields through a caller's upsertor, and load turns a fetched document back into an entity.
 * The finders share one filter that treats a missing deleted field as not deleted. Listing queries
 * sort default warehouses ahead of the rest, then by name. The set and update helpers each write a
 * single field to an upsertor the caller supplies and later applies.
 */
package com.torratix.ecrmodel.entity.warehouse

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.util.Date

import org.bson.Document
import org.bson.types.Binary

open class WarehouseAdapter : MongoDBEntityAdapter<WarehouseEntity>() {


    companion object {

        const val FNId = "_id"
        const val FNName = "name"
        const val FNCreatedAt = "createdAt"
        const val FNDeleted = "deleted"
        const val FNSource = "source"
        const val ANDROID_SOURCE = "android-source-warehouse-add-provider"
        const val COLLECTION = "warehouse"

        const val FNDefault = "default"
    }

    override val collection: String = COLLECTION

    /**
     * Save the warehouse entity to mongoDb
     * @param upsertor MongoDBUpsertor
     * @param entity the WarehouseEntity to be saved
     */
    override fun save(upsertor: MongoDBUpsertor, entity: WarehouseEntity) {
        // Null entity fields are skipped rather than written. The id is stored as raw bytes, which
        // matches how load reads it back as a BSON Binary.
        entity._id?.let { upsertor.set(FNId, it.toByteArray()) }
        entity.name?.let { upsertor.set(FNName, it) }
        entity.createdAt?.let { upsertor.set(FNCreatedAt, it) }
        entity.default?.let { upsertor.set(FNDefault, it) }
        // Every save stamps the Android source marker and writes deleted as false. This means
        // saving a warehouse that was marked deleted makes it match the finders' filter again.
        upsertor.set(FNSource, ANDROID_SOURCE)
        upsertor.set(FNDeleted, false)
    }

    /**
     * Not yet implemented method
     * @param entity the warehouse entity
     * @param upsertor Upsertor
     */
    override fun delete(entity: WarehouseEntity, upsertor: MongoDBUpsertor) {
        TODO("Not yet implemented")
    }

    /**
     * Not yet implemented method
     * @param entity the warehouse entity
     * @param upsertor the Upsertor
     * @param data Document
     */
    override fun update(entity: WarehouseEntity, upsertor: MongoDBUpsertor, data: Document) {
        TODO("Not yet implemented")
    }

    fun findAllWarehouses(): Sequence<WarehouseEntity>{
        val documentFilter = getAllWarehouseDocumentFilter()
        val documentSort = getWarehouseDocumentSort()

        return find(documentFilter,documentSort)
    }

    private fun getAllWarehouseDocumentFilter(): Document{
        // The $and holds a single $or that matches documents whose deleted flag is false or
        // absent, so only an explicit true excludes a warehouse.
        return Document("\$and", listOf(
            Document("\$or", listOf(
                Document(FNDeleted, false),
                Document(FNDeleted, Document("\$exists", false))
            ))
        ))
    }

    private fun getWarehouseDocumentSort(): Document{
        // A descending sort on default puts true before false, and warehouses that tie are ordered
        // by name ascending.
        return Document().append(FNDefault,-1).append(FNName, 1)
    }

    /**
     * skip and limit go straight to find for paging. For example, skip 20 with limit 10 returns
     * the third page of ten under the same filter and sort as findAllWarehouses.
     */
    fun findWarehouses(skip: Int, limit: Int ): Sequence<WarehouseEntity> {
        val documentFilter = getAllWarehouseDocumentFilter()
        val documentSort = getWarehouseDocumentSort()

        return find(documentFilter, documentSort, skip, limit)
    }

    fun findWarehouse(warehouseId: EntityId) : WarehouseEntity?{
        val documentFilter = Document("\$and", listOf(
            Document("\$or", listOf(
                Document(FNDeleted, false),
                Document(FNDeleted, Document("\$exists", false))
            ))
            , Document("_id", warehouseId.toByteArray())
        ))

        return findOne(documentFilter)
    }

    fun getDefaultWarehouse() : WarehouseEntity?{
        // A warehouse qualifies if default is true or if the field is missing. No sort is passed
        // to findOne, so when several qualify, nothing here fixes which one is returned.
        val documentFilter = Document("\$and", listOf(
            Document("\$or", listOf(
                Document(FNDeleted, false),
                Document(FNDeleted, Document("\$exists", false))
            ))
            ,
            Document("\$or", listOf(
                Document(FNDefault, true),
                Document(FNDefault, Document("\$exists", false)))
            )
        ))

        return findOne(documentFilter)
    }

    fun setName(upsertor: MongoDBUpsertor, name: String){
        upsertor.set(FNName,name)
    }

    fun setDefault(upsertor: MongoDBUpsertor, _default: Boolean) {
        upsertor.set(FNDefault,_default)
    }

    /**
     * A null value is passed through to the upsertor unchanged.
     */
    fun setDeleted(upsertor: MongoDBUpsertor, deleted: Boolean?){
        upsertor.set(FNDeleted,deleted)
    }
    fun updateSource(upsertor: MongoDBUpsertor){
        upsertor.set(FNSource, ANDROID_SOURCE)
    }

    /**
     * transform a document into a WarehouseEntity
     * @param document Document
     * @return WarehouseEntity
     */
    override fun load(document: Document): WarehouseEntity {
        val resEntity = WarehouseEntity()
        // The stored _id must be a BSON Binary, otherwise this cast throws. The other fields are
        // cast as nullable, so missing keys load as null.
        resEntity._id = EntityId((document[FNId] as Binary).data)
        resEntity.name = document[FNName] as String?
        resEntity.createdAt = document[FNCreatedAt] as Date?
        resEntity.deleted = document[FNDeleted] as Boolean?
        resEntity.default = document[FNDefault] as Boolean?

        return resEntity
    }
}
