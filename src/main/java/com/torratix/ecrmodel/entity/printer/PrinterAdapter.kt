/*
 * Maps PrinterEntity objects to and from documents in the "printers" MongoDB collection. load
 * turns a stored document into an entity, while save and update push fields into a
 * MongoDBUpsertor. The delete methods skip the upsertor and remove documents directly through
 * MongoDBManager, either by binary _id or by a filter. The companion constants are the field names
 * that every one of these paths reads and writes.
 */
package com.torratix.ecrmodel.entity.printer

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.PrinterConnectionType
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.BsonBinary
import org.bson.BsonDocument
import org.bson.Document
import org.bson.types.Binary

class PrinterAdapter : MongoDBEntityAdapter<PrinterEntity>() {

    override val collection: String = "printers"

    /**
     * Copies only the name, connection type, width and primary flag, and only keys whose value in
     * data is non-null; configuration and both addresses are left as they are.
     */
    override fun update(entity: PrinterEntity, upsertor: MongoDBUpsertor, data: Document) {
        if (data.get(FNName) != null) upsertor["name"] = data[FNName]
        if (data.get(FNConnType) != null) upsertor[FNConnType] = data[FNConnType]
        if (data.get(FNWidth) != null) upsertor[FNWidth] = data[FNWidth]
        if (data.get(FNPrimary) != null) upsertor[FNPrimary] = data[FNPrimary]
    }

    /**
     * Missing name, width and address fields stay null, a missing connection type becomes
     * UNTYPED's id, a missing configuration id falls back to NONE's id before the lookup, and a
     * missing primary flag becomes false.
     */
    override fun load(document: Document): PrinterEntity {
        val printer = PrinterEntity()
        // The stored _id must be a BSON binary; any other type fails this cast with
        // ClassCastException.
        printer._id = EntityId((document["_id"] as Binary).data)
        printer.name = document.getString(FNName)
        printer.width = document.getInteger(FNWidth)
        printer.connectionType = document.getInteger(FNConnType) ?: PrinterConnectionType.UNTYPED.getId()
        printer.configuration = PrinterConfigurations.findFirst { it.id == (document.getLong(FNConfigId) ?: PrinterConfigurations.NONE.id) }
        printer.isPrimary = document.getBoolean(FNPrimary) ?: false
        printer.btAddress = document.getString(FNBtAddress)
        printer.networkAddress = document.getString(FNNetworkAddress)
        return printer
    }

    /**
     * Null name, width, configuration and addresses are skipped rather than written, while
     * connection type and isPrimary are set on every save.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: PrinterEntity) {
        if (entity.name != null) upsertor[FNName] = entity.name
        if (entity.width != null) upsertor[FNWidth] = entity.width
        upsertor[FNConnType] = entity.connectionType
        if (entity.configuration != null) upsertor[FNConfigId] = (entity.configuration ?: PrinterConfigurations.NONE).id
        if (entity.btAddress != null) upsertor[FNBtAddress] = entity.btAddress
        if (entity.networkAddress != null) upsertor[FNNetworkAddress] = entity.networkAddress
        upsertor[FNPrimary] = entity.isPrimary
    }

    override fun delete(entity: PrinterEntity, upsertor: MongoDBUpsertor) {
        MongoDBManager.getDB().getCollection(collection).deleteOne(BsonDocument("_id", BsonBinary((entity._id?.toByteArray() ?: EntityId().toByteArray()))))
    }

    fun delete(id: EntityId) {
        MongoDBManager.getDB().getCollection(collection).deleteOne(BsonDocument("_id", BsonBinary(id.toByteArray())))
    }

    /**
     * Returns the number of documents removed; an empty Document filter matches every printer in
     * the collection.
     */
    fun deleteMany(filter: Document): Long {
        return MongoDBManager.getDB().getCollection(collection).deleteMany(filter).deletedCount
    }

    companion object {
        const val FNName = "name"
        const val FNConnType = "connectionType"
        const val FNWidth = "width"
        const val FNConfigId = "configuration"
        const val FNBtAddress = "btAddress"
        const val FNNetworkAddress = "networkAddress"
        const val FNPrimary = "isPrimary"
    }
}
