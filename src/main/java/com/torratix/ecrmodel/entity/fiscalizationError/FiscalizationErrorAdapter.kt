/*
 * Maps fiscalization error records to and from documents in the fiscalizationErrors collection and
 * runs queries on it. save writes the receipt id as raw bytes plus the datetime, content, request
 * and response fields through an upsertor, and load reads the same fields back, wrapping binary
 * ids in EntityId. The finders build filter documents for the inherited find, while deleteMany
 * acts directly on the collection from MongoDBManager.
 */
package com.torratix.ecrmodel.entity.fiscalizationError

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.BsonBinary
import org.bson.Document
import org.bson.types.Binary
import java.util.Date

class FiscalizationErrorAdapter: MongoDBEntityAdapter<FiscalizationErrorEntity>() {

    companion object {
        const val COLLECTION = "fiscalizationErrors"
        const val FNReceiptId = "receiptId"
        const val FNDatetime = "datetime"
        const val FNContent = "content"
        const val FNRequest = "request"
        const val FNResponse = "response"

        // searches
        private const val ERROR_MESSSAGE = "Payments not matching receipt total"
        private const val ERROR_MESSSAGE_2 = "Journals not matching receipt total"
    }

    override val collection = COLLECTION

    override fun delete(entity: FiscalizationErrorEntity, upsertor: MongoDBUpsertor) {
        TODO("Not yet implemented")
    }

    fun deleteMany(entities: List<FiscalizationErrorEntity>) {
        if (entities.isEmpty()) return
        val collection = MongoDBManager.getCollection(collection)
        // Entities without an _id are left out of the filter; if none has one, the $in list is
        // empty and the delete matches no documents.
        val ids = entities.mapNotNull { it._id?.toByteArray() }
        val bsonIds = ids.map { BsonBinary(it) }
        val filter = Document("_id", Document("\$in", bsonIds))
        collection.deleteMany(filter)
    }

    override fun update(entity: FiscalizationErrorEntity, upsertor: MongoDBUpsertor, data: Document) {
        TODO("Not yet implemented")
    }

    override fun load(document: Document): FiscalizationErrorEntity {
        return FiscalizationErrorEntity(
            _id = EntityId((document["_id"] as Binary).data),
            receiptId = (document[FNReceiptId]?.let { EntityId((it as Binary).data) }),
            datetime = document[FNDatetime] as Date?,
            content = document[FNContent] as String?,
            request = document[FNRequest] as String?,
            response = document[FNResponse] as String?
        )
    }

    override fun save(upsertor: MongoDBUpsertor, entity: FiscalizationErrorEntity) {
        upsertor.set(FNReceiptId, entity.receiptId?.toByteArray())
        upsertor.set(FNDatetime, entity.datetime)
        upsertor.set(FNContent, entity.content)
        upsertor.set(FNRequest, entity.request)
        upsertor.set(FNResponse, entity.response)
    }

    fun findFiscErrorsByReceiptId(receiptId: EntityId): Sequence<FiscalizationErrorEntity> {
        // Matches the receipt id in the byte form that save writes, and returns at most 100
        // errors.
        return find(Document(FNReceiptId, receiptId.toByteArray()),
            limit = 100
        )
    }

    fun findMatchingErrorsBatch(skip: Int, limit: Int): List<FiscalizationErrorEntity> {
        // Keeps only errors whose content exactly equals one of the two total-mismatch messages,
        // newest first, so callers can page with skip and limit.
        return find(Document(FNContent, Document("\$in", listOf(ERROR_MESSSAGE, ERROR_MESSSAGE_2))),
            sort = Document(FNDatetime, -1),
            skip = skip,
            limit = limit
        ).toList()
    }

    fun findAllErrors(): List<FiscalizationErrorEntity> {
        return find().toList()
    }

}
