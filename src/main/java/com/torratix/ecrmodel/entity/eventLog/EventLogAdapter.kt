/*
 * Maps event log entities to and from BSON documents in the eventLogs collection, and offers
 * queries over those events. load rebuilds an entity from a stored document, and save writes only
 * the entity's non-null fields into an upsertor. The callback form of find runs the query through
 * model.handler and then hands the results back on the caller's looper. The other helpers combine
 * a type filter with the sort from getSort, which depends on model.sortShiftByIndex.
 */
package com.torratix.ecrmodel.entity.eventLog

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import java.util.Date
import org.bson.Document
import org.bson.types.Binary

class EventLogAdapter(private val model: Model) : MongoDBEntityAdapter<EventLogEntity>() {
    /**
     * These key names are shared by load, save and every query helper, so stored documents and
     * filters use the same field names.
     */
    companion object {
        const val FNId = "_id"
        const val FNEventType = "type"
        const val FNLogMessage = "logMessage"
        const val FNEventBundle = "eventBundle"
        const val FNEventTime = "eventTime"
        const val FNUserId = "userId"
        const val FNEventIndex = "eventIndex"

        const val COLLECTION = "eventLogs"
    }

    override val collection: String = COLLECTION

    override fun delete(entity: EventLogEntity, upsertor: MongoDBUpsertor) {
        TODO("not implemented")
    }

    override fun update(entity: EventLogEntity, upsertor: MongoDBUpsertor, data: Document) {
        TODO("not implemented")
    }

    override fun load(document: Document): EventLogEntity {
        val entity = EventLogEntity()
        // The document must carry _id as BSON binary. A missing id or any other type makes this
        // line throw.
        entity._id = EntityId((document[FNId] as Binary).data)
        // Casting with "as String?" throws when the value has another type, whereas eventTime and
        // eventIndex use "as?" and become null instead.
        entity.eventType = document[FNEventType] as String?
        entity.userId = document[FNUserId] as String?
        entity.eventLogMessage = document[FNLogMessage] as String?
        entity.eventTime = document[FNEventTime] as? Date
        entity.eventIndex = document[FNEventIndex] as? Int

        // Copies the stored bundle in key order and drops keys whose value is null.
        val eventBundle: LinkedHashMap<String, Any> = LinkedHashMap()

        (document[FNEventBundle] as Document?)?.let { bundle ->
            bundle.keys.forEach { key ->
                bundle[key]?.let { value -> eventBundle.put(key, value) }
            }
        }

        // eventBundle is always set, and it is empty when the document has no bundle.
        entity.eventBundle = eventBundle
        return entity
    }

    /**
     * A null field is skipped, so it is never written as a null value.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: EventLogEntity)  {
        entity.eventType?.apply {
            upsertor[FNEventType] = this
        }

        entity.eventLogMessage?.apply {
            upsertor[FNLogMessage] = this
        }

        entity.eventBundle?.apply {
            this.entries.forEach {
                // Each bundle entry is written under its own dotted key, such as
                // eventBundle.someKey, rather than as one nested document.
                upsertor["$FNEventBundle.${it.key}"] = it.value
            }
        }

        entity.eventTime?.apply {
            upsertor[FNEventTime] = this
        }

        entity.userId?.apply {
            upsertor.set(FNUserId, this)
        }

        entity.eventIndex?.apply {
            upsertor[FNEventIndex] = this
        }
    }

    /**
     * The query runs on model.handler's thread. The completion then runs on the calling thread's
     * looper, or on the main looper when the caller has none.
     */
    fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null, completion:(events: Sequence<EventLogEntity>)->Unit) {
        // deliver the events on the caller's looper (main looper if the caller has none)
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            val events = EventLogAdapter(model).find(filter, sort, skip, limit)
            Handler(looper).post {
                completion(events)
            }
        }
    }

    fun findLastIndex(): Int? {
        // This always sorts by eventIndex, descending, whatever getSort picks. Events of every type
        // are looked at.
        val lastIndexEvent: EventLogEntity? = this.findOne(Document(), Document(FNEventIndex, -1))
        // Returns null when no event exists or when the event found has no eventIndex.
        return lastIndexEvent?.eventIndex
    }

    fun findShiftById(shiftId: EntityId): EventLogEntity? {
        // The id is matched as raw bytes, the form that load reads back, and the lookup does not
        // filter by event type.
        return this.findOne(Document(FNId, shiftId.toByteArray()))
    }

    fun findCurrentShift(): EventLogEntity? {
        return EventLogAdapter(model).findNewestLogOfAType("shift")
    }

    fun findLastTwoLogOfAType(type: String): List<EventLogEntity>? {
        // Returns at most two events, newest first by getSort, and returns null rather than an
        // empty list when none match.
        val shifts = this.find(Document().append(FNEventType, type), this.getSort(), limit = 2).toList()
        return shifts.takeIf { it.isNotEmpty() }
    }

    private fun getSort(): Document {
        // When sortShiftByIndex is true, eventIndex 7 comes before eventIndex 5. When it is false,
        // the later eventTime comes first.
        return if (model.sortShiftByIndex) Document(FNEventIndex, -1) else Document(FNEventTime, -1)
    }

    fun findNewestLogOfAType(type: String): EventLogEntity? {
        val shifts = this.find(Document().append(FNEventType, type), this.getSort(), limit = 1).toList()
        return if (shifts.isNotEmpty()) {
            shifts[0]
        } else {
            null
        }
    }

    fun findNewestLogWithFilter(filter: Document): EventLogEntity? {
        val shifts = this.find(filter, this.getSort(), limit = 1).toList()
        return if (shifts.isNotEmpty()) {
            shifts[0]
        } else {
            null
        }
    }

    fun findAllLogsOfAType(type: String, completion:(events: Sequence<EventLogEntity>)->Unit) {
        // No limit is set, so every event of this type is passed to the completion on the caller's
        // looper.
        this.find(Document().append(FNEventType, type), this.getSort()) { events ->
            completion(events)
        }
    }

    fun findAllLogsOfATypeWithTimeRange(type: String, startDate: Date, endDate: Date, completion:(events: Sequence<EventLogEntity>)->Unit) {
        // The time window is half-open: an event at exactly startDate is included, and one at
        // exactly endDate is not.
        EventLogAdapter(model).find(Document().append(FNEventType, type).append(FNEventTime, Document().append("\$gte", startDate).append("\$lt", endDate)), this.getSort()) { events ->
            completion(events)
        }
    }
}
