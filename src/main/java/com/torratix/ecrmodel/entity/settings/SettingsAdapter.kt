/*
 * Maps documents in the "settings" collection to SettingsEntity and back, on top of the generic
 * MongoDBEntityAdapter. Reads turn stored fields into entity properties. Writes put fields into a
 * MongoDBUpsertor that the caller then executes, either from a whole entity, from a raw data
 * document, or one field at a time.
 */
package com.torratix.ecrmodel.entity.settings

import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document

class SettingsAdapter : MongoDBEntityAdapter<SettingsEntity>() {

    /**
     * Because of the safe casts, a field that is missing or stored with another type becomes null
     * instead of throwing.
     */
    override fun load(document: Document) = SettingsEntity().apply {
        identityIdBackup = document[FNIdentityIdBackup] as? String
        identityIdExecutor = document[FNIdentityIdExecutor] as? String
        trainingMode = document[FNTrainingMode] as? Boolean
        closeCashRegisterOnOrderClose = document[FNCloseCashRegisterOnOrderClose] as? Boolean
    }

    override fun save(upsertor: MongoDBUpsertor, entity: SettingsEntity) {

        // Null properties are skipped, so nothing is written to the upsertor for them.
        entity.trainingMode?.let { upsertor[FNTrainingMode] = it }
        entity.identityIdBackup?.let { upsertor[FNIdentityIdBackup] = it }
        entity.identityIdExecutor?.let { upsertor[FNIdentityIdExecutor] = it }
        entity.closeCashRegisterOnOrderClose?.let { upsertor[FNCloseCashRegisterOnOrderClose] = it }
    }

    override fun update(entity: SettingsEntity, upsertor: MongoDBUpsertor, data: Document) {

        // Only training mode and the two identity ids are copied, and each only when data holds a
        // non-null value under that key.
        data[FNTrainingMode]?.let { upsertor[FNTrainingMode] = it }
        data[FNIdentityIdBackup]?.let { upsertor[FNIdentityIdBackup] = it }
        data[FNIdentityIdExecutor]?.let { upsertor[FNIdentityIdExecutor] = it }
    }

    /**
     * Writes nothing to the upsertor.
     */
    override fun delete(entity: SettingsEntity, upsertor: MongoDBUpsertor) {
    }

    /**
     * An empty filter document matches every document in the collection.
     */
    fun findAllSettings() = find(Document())

    fun findLast() = findLastOne()

    fun setTrainingModeSetting(upsertor: MongoDBUpsertor, trainingMode: Boolean) {

        upsertor[FNTrainingMode] = trainingMode
    }

    fun setIdentityIdBackup(upsertor: MongoDBUpsertor, identityIdBackup: String) {

        upsertor[FNIdentityIdBackup] = identityIdBackup
    }

    fun setIdentityIdExecutor(upsertor: MongoDBUpsertor, identityIdExecutor: String) {

        upsertor[FNIdentityIdExecutor] = identityIdExecutor
    }

    companion object {

        const val COLLECTION = "settings"

        /**
         * Field names as stored in the documents. The same constants are used for reading and for
         * writing.
         */
        const val FNId = "_id"
        const val FNTrainingMode = "trainingMode"
        const val FNIdentityIdExecutor = "identityIdExecutor"
        const val FNIdentityIdBackup = "identityIdBackup"
        const val FNCloseCashRegisterOnOrderClose = "closeCashRegisterOnOrderClose"
    }

    override val collection: String
        get() = COLLECTION
}
