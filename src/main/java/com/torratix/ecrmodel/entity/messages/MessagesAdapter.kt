/*
 * Maps message entities to and from documents in the messages collection and adds queries over
 * them. load reads each field with a safe cast, so a missing or mistyped field becomes null,
 * except _id, which must be a Binary. save writes only the non-null fields but always stamps the
 * source marker and the current time, while update and delete do nothing here. The queries treat a
 * message as not deleted when deleted is false or absent, and the setters change one field on an
 * upsertor the caller supplies.
 */
package com.torratix.ecrmodel.entity.messages

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document
import org.bson.types.Binary
import java.util.Date

class MessagesAdapter() : MongoDBEntityAdapter<MessageEntity>() {
    companion object {
        const val COLLECTION = "messages"
        const val FNId = "_id"
        const val FNMsgType = "msg_type"
        const val FNBody = "body"
        const val FNTitle = "title"
        const val FNDeleted = "deleted"
        const val FNRead = "read"
        const val FNDate = "date"
        const val FNSource = "source"
        const val FNMigrationMessage = "migrationMessage"

        /**
         * Marker written into source on every save and by updateSource.
         */
        const val ANDROID_SOURCE = "android-source-messages-read-provider"
    }
    override val collection: String = COLLECTION

    override fun load(document: Document): MessageEntity {
        val entity = MessageEntity()
        // _id uses a plain cast, so a document whose _id is absent or not a Binary throws instead
        // of loading.
        entity._id = EntityId((document[FNId] as Binary).data)
        entity.msg_type = document[FNMsgType].cast()
        entity.body = document[FNBody].cast()
        entity.title = document[FNTitle].cast()
        entity.deleted = document[FNDeleted].cast()
        entity.read = document[FNRead].cast()
        entity.migrationMessage = document[FNMigrationMessage].cast()
        entity.date = document[FNDate].cast()

        return entity
    }

    override fun update(entity: MessageEntity, upsertor: MongoDBUpsertor, data: Document) {}

    override fun save(upsertor: MongoDBUpsertor, entity: MessageEntity) {
        // A null field is not passed to the upsertor at all.
        entity.msg_type?.let { upsertor[FNMsgType] = it }
        entity.body?.let { upsertor[FNBody] = it }
        entity.title?.let { upsertor[FNTitle] = it }
        entity.deleted?.let { upsertor[FNDeleted] = it }
        entity.read?.let { upsertor[FNRead] = it }
        entity.migrationMessage?.let { upsertor[FNMigrationMessage] = it }
        upsertor[FNSource] = ANDROID_SOURCE
        // The stored date is the time of saving, not entity.date, so any date set on the entity is
        // never written.
        upsertor[FNDate] = Date()
    }

    override fun delete(entity: MessageEntity, upsertor: MongoDBUpsertor) {}

    /**
     * Matches NOTIFICATION messages whose deleted is false or missing, so only an explicit deleted
     * true excludes one.
     */
    fun findAllMessages(): Sequence<MessageEntity> =
        find(
            Document().append(
                "\$and", listOf(
                    Document().append(
                        "\$or", listOf(
                            Document().append(FNDeleted, false),
                            Document().append(FNDeleted, Document().append("\$exists", false))
                        )
                    ),
                    Document().append(FNMsgType, MessageEntity.Companion.MessageType.NOTIFICATION.name)
                )
            )
        )

    /**
     * Adds the same false-or-missing test for read, so a notification that was never marked read
     * counts as unread.
     */
    fun findAllUnreadMessages(): Sequence<MessageEntity> =
        find(
            Document().append(
                "\$and", listOf(
                    Document().append(
                        "\$or", listOf(
                            Document().append(FNDeleted, false),
                            Document().append(FNDeleted, Document().append("\$exists", false))
                        )
                    ),
                    Document().append(
                        "\$or", listOf(
                            Document().append(FNRead, false),
                            Document().append(FNRead, Document().append("\$exists", false))
                        )
                    ),
                    Document().append(FNMsgType, MessageEntity.Companion.MessageType.NOTIFICATION.name)
                )
            )
        )

    /**
     * Matches the raw id bytes, the form load reads back from Binary; unlike the list queries it
     * does not restrict msg_type, and it gives null for a deleted or unknown id.
     */
    fun findMessageById(messageId: EntityId): MessageEntity? =
        findOne(
            Document().append(
                "\$and", listOf(
                    Document().append(
                        "\$or", listOf(
                            Document().append(FNDeleted, false),
                            Document().append(FNDeleted, Document().append("\$exists", false))
                        )
                    ),
                    Document().append(FNId, messageId.toByteArray())
                )
            )
        )

    /**
     * Uses $ne true instead of the false-or-missing test, so a document whose deleted holds null
     * or any other non-true value also matches; the second argument pairs _m with -1.
     */
    fun findMigrationMessage(): MessageEntity? =
            findOne(
                    Document().append(
                        "\$and", listOf(
                            Document().append(
                                FNMigrationMessage, true
                            ),
                            Document().append(
                                FNDeleted, Document().append("\$ne", true)
                            )
                        )
                    ),
                    Document().append("_m", (-1))
            )

    /**
     * Passes read as given, null included, through upsertor.set rather than the indexed setter
     * that save uses.
     */
    fun setRead(upsertor: MongoDBUpsertor, read : Boolean?) {
        upsertor.set(FNRead, read)
    }

    /**
     * Passes the flag to upsertor.set as given, null included; nothing is removed from the
     * collection here.
     */
    fun deleteMessage(upsertor: MongoDBUpsertor, delete : Boolean?) {
        upsertor.set(FNDeleted, delete)
    }

    fun updateSource(upsertor: MongoDBUpsertor) {
        upsertor[FNSource] = ANDROID_SOURCE
    }
}

/**
 * Reads a document value as the expected type; a missing value or one of another type gives null.
 */
private inline fun <reified T> Any?.cast(): T? = this as? T
