/*
 * Holds one logged event: its type, user id, a bundle of details, a message, a time and an
 * optional ordering index. Every field is nullable so an empty instance can be filled in later.
 */
package com.torratix.ecrmodel.entity.eventLog

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.util.Date

class EventLogEntity(
        override var _id: EntityId? = null,
        var eventType: String? = null,
        var userId: String? = null,
        var eventBundle: Map<String, Any>? = null,
        var eventLogMessage: String? = null,
        var eventTime: Date? = null,
        var eventIndex: Int? = null

) : Entity(), Serializable {
    companion object {
        const val TAG = "EventLogEntity"
    }
}
