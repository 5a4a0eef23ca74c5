/*
 * Maps invoice type code entities to and from documents in the invoice-type-codes collection,
 * using only the code and name fields. saveWithIdentityId waits for MongoDBManager to report no
 * readers, writes the fields, and then tags the record with an identity id. Local update and
 * delete always throw.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document

class ConfigInvoiceCodesAdapter : MongoDBEntityAdapter<ConfigInvoiceCodesEntity>() {

    override val collection = COLLECTION

    /**
     * as? gives null for a missing field or one that is not a String, so loading never fails on
     * these two fields.
     */
    override fun load(document: Document) = ConfigInvoiceCodesEntity(
        code = document[FN_CODE] as? String,
        name = document[FN_NAME] as? String
    )

    /**
     * A null code or name writes nothing for that field, so only properties that are set reach the
     * upsertor.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: ConfigInvoiceCodesEntity): Unit = upsertor.let { u ->
        entity.code?.let { u[FN_CODE] = it }
        entity.name?.let { u[FN_NAME] = it }
    }

    override fun saveWithIdentityId(upsertor: MongoDBUpsertor, entity: ConfigInvoiceCodesEntity, identityId: String) {
        // Blocks until no readers remain before any field is written. identityId is set after the
        // entity's own fields.
        MongoDBManager.awaitNoReaders()
        save(upsertor, entity)
        upsertor["identityId"] = identityId
    }

    override fun update(entity: ConfigInvoiceCodesEntity, upsertor: MongoDBUpsertor, data: Document) =
        throw RuntimeException("Invoice type codes are updated via sync")

    override fun delete(entity: ConfigInvoiceCodesEntity, upsertor: MongoDBUpsertor) =
        throw RuntimeException("Invoice type codes are deleted via sync")

    companion object {
        const val COLLECTION = "invoice-type-codes"
        const val FN_CODE = "code"
        const val FN_NAME = "name"
    }
}
