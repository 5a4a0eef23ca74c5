/*
 * Maps configuration item entities to and from documents in the configitems collection. Each
 * document stores _id together with section, level, levelId, key and an untyped value. Loading and
 * saving go field for field. saveWithIdentityId waits on MongoDBManager until there are no
 * readers, then writes the fields and adds an identityId. Local update and delete always throw,
 * and their message points to Config synchronisation.
 */
package com.torratix.ecrmodel.config

import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document

class ConfigItemAdapter : MongoDBEntityAdapter<ConfigItemEntity>() {

    override val collection = COLLECTION

    /**
     * Only id uses as?. The other casts throw ClassCastException when a stored field holds a
     * different type, such as a level stored as a Long, while a missing field loads as null. value
     * keeps whatever type the document holds.
     */
    override fun load(document: Document) = ConfigItemEntity(
        id = document[FN_ID] as? String,
        section = document[FN_SECTION] as String?,
        level = document[FN_LEVEL] as Int?,
        levelId = document[FN_LEVEL_ID] as String?,
        key = document[FN_KEY] as String?,
        value = document[FN_VALUE]
    )

    /**
     * Each null property is skipped, so a null value writes no value field at all rather than an
     * explicit null.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: ConfigItemEntity): Unit = upsertor.let { u ->
        entity.id?.let { u[FN_ID] = it }
        entity.section?.let { u[FN_SECTION] = it }
        entity.level?.let { u[FN_LEVEL] = it }
        entity.levelId?.let { u[FN_LEVEL_ID] = it }
        entity.key?.let { u[FN_KEY] = it }
        entity.value?.let { u[FN_VALUE] = it }
    }

    override fun saveWithIdentityId(upsertor: MongoDBUpsertor, entity: ConfigItemEntity, identityId: String) {
        MongoDBManager.awaitNoReaders()
        save(upsertor, entity)
        // identityId is written under a literal field name that is not among the companion
        // constants, after the entity's fields.
        upsertor["identityId"] = identityId
    }

    override fun update(entity: ConfigItemEntity, upsertor: MongoDBUpsertor, data: Document) =
        throw RuntimeException("Config items are updated via Config synchronisation, not locally.")

    override fun delete(entity: ConfigItemEntity, upsertor: MongoDBUpsertor) =
        throw RuntimeException("Config items are deleted via Config synchronisation, not locally.")

    companion object {
        const val COLLECTION = "configitems"
        const val FN_ID = "_id"
        const val FN_SECTION = "section"
        const val FN_LEVEL = "level"
        const val FN_LEVEL_ID = "levelId"
        const val FN_KEY = "key"
        const val FN_VALUE = "value"
    }
}
