/*
 * Writes event log entries to storage and looks up an event's user or a shift. The field-based add
 * builds an entity with a new id and, when model.sortShiftByIndex is set, an ordering index. It
 * then passes the entity to the other add, which saves it inside a ledger transaction on
 * model.handler and reports the result on the caller's looper.
 */
package com.torratix.ecrmodel.entity.eventLog

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.EventLogError
import com.torratix.ecrmodel.user.User
import java.util.Date

class EventLogProvider(
        model: Model
) : Provider(model) {

    fun add(
            event: EventLogEntity,
            completion: (EventLogEntity?, ECRError?) -> Unit = { _, _ -> }
    ) {
        // Taken before switching threads so the completion runs back on the caller; a thread
        // without a looper gets its result on the main thread.
        val callingThreadLooper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            model.ledgerSyncService.withTransaction { transaction ->
                event._id?.let { id ->
                    EventLogAdapter(model).withUpsertor(transaction, id) { upsertor ->
                        // wait until no readers are active before writing
                        MongoDBManager.awaitNoReaders()
                        EventLogAdapter(model).save(upsertor, event)
                        upsertor.execute()
                    }
                }
                transaction.onComplete { success ->
                    Handler(callingThreadLooper).post {
                        // A failed transaction reports a localized EventLogError and no entity.
                        if (success) {
                            completion(event, null)
                        } else {
                            completion(null, EventLogError(model.applicationContext.getString(R.string.error_event_failed)))
                        }
                    }
                }
            }
        }
    }

    fun add(
            type: String,
            userId: String,
            bundle: Map<String, Any>,
            message: String,
            time: Date,
            completion: (EventLogEntity?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val entity = EventLogEntity()
        entity._id = EntityId()
        entity.eventType = type
        entity.eventLogMessage = message
        entity.eventTime = time
        entity.eventBundle = bundle
        entity.userId = userId

        // When no event exists yet, indexing starts at 0. If the last index is 4, the new event
        // gets 5. Indexes handed out but not yet stored are counted too.
        if (model.sortShiftByIndex) {
            // Locks the provider so concurrent callers never receive the same index; with 4 stored
            // last and 6 already issued, max(5, 7) gives 7.
            synchronized(this) {
                val next = maxOf(getNextEventIndex() ?: 0, lastIssuedIndex?.plus(1) ?: 0)
                entity.eventIndex = next
                lastIssuedIndex = next
            }
        }

        add(entity, completion)
    }

    // Last index given to an event by this provider, which may still be waiting to be saved.
    private var lastIssuedIndex: Int? = null

    private fun getNextEventIndex(): Int? {
        // Null when nothing is stored, which the caller treats as 0.
        return EventLogAdapter(model).findLastIndex()?.plus(1)
    }

    fun getEventUser(event: EventLogEntity): User? {
        // Skips the user lookup and returns null when the event has no user id.
        return event.userId?.let {
            model.userService.getUserFromId(it)
        }
    }

    fun findShiftById(shiftId: EntityId): EventLogEntity? {
        return EventLogAdapter(model).findShiftById(shiftId)
    }
}
