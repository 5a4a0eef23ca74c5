/*
 * Holds one stored message as nullable fields that MessagesAdapter fills from, and writes to, the
 * messages collection. The nested MessageType enum names message kinds, and NOTIFICATION's name is
 * the msg_type value the adapter's list queries match.
 */
package com.torratix.ecrmodel.entity.messages

import com.torratix.ecrmodel.EntityId
import java.io.Serializable
import java.util.Date

class MessageEntity(
    _id: EntityId? = null,
    var msg_type: String? = null,
    var title: String? = null,
    var body: String? = null,
    var deleted: Boolean? = null,
    var read: Boolean? = null,
    var date: Date? = null,
    var migrationMessage: Boolean? = null
) : com.torratix.ecrmodel.entity.Entity(), Serializable {
    override var _id: EntityId? = _id
        get() {
            return field
        }
        set(_id) {
            field = _id
        }

    companion object {
        enum class MessageType : Serializable {
            BACKUP,
            RESTORE,
            NOTIFICATION,
            REQUEST_DOCUMENT,
            UPDATE_DOCUMENT,
            REQUEST_MISSING_OFFSETS,
            REQUEST_RECEIPT,
            LAST_OFFSET,
            REQUIRE_DATA_USAGE,
            CLEAR_DATA_USAGE,
            BACKUP_ANDROID_QUEUE
        }
    }

    /**
     * Returns -1 for any entity that is not a message, or when the read flags differ, and 0 when
     * they are equal, so it never returns a positive value; for example, read true against read
     * null gives -1 both ways round.
     */
    override fun compareTo(other: com.torratix.ecrmodel.entity.Entity): Int {
        return if (other !is MessageEntity) {
            -1
        } else {
            if (this.read != other.read) -1 else 0
        }
    }
}
