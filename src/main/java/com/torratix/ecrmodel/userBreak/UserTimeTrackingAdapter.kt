/*
 * Maps UserTimeTracking entities to and from MongoDB documents in the UserTimeTracking collection
 * and looks up a user's most recent record by one chosen timestamp. Each punch method (clock,
 * break, lunch, other) adds a new record through model.userTimeTrackingProvider.add. It passes one
 * shared "now" as the first two dates and again at one later position, with null before it. The
 * lookup methods read those records back through find, sorted descending on one field and taking
 * the first hit. save and load depend on the same field-name constants, so a stored document
 * round-trips only while those names stay unchanged.
 */
package com.torratix.ecrmodel.userBreak

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import com.torratix.ecrmodel.user.User
import java.util.Date
import org.bson.Document
import org.bson.types.Binary

class UserTimeTrackingAdapter(private val model: Model) : MongoDBEntityAdapter<UserTimeTracking>() {
    override val collection = COLLECTION

    private val currentUser: User?
        get() = model.userService.currentUser

    /**
     * Only non-null properties are passed to the upsertor, so an unset timestamp is skipped rather
     * than written as null. The query in isLunchBreakOtherInProgress depends on this, because
     * matching null also matches fields that are absent.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: UserTimeTracking) {
        with(upsertor) {
            entity.userId?.let { set(FNUserId, it) }
            entity.created_at?.let { set(FNCreatedAt, it) }
            entity.updated_at?.let { set(FNUpdatedAt, it) }
            entity.clockInStart?.let { set(FNClokInStart, it) }
            entity.clockInEnd?.let { set(FNClockInEnd, it) }
            entity.lunchStart?.let { set(FNLunchStart, it) }
            entity.lunchEnd?.let { set(FNLunchEnd, it) }
            entity.breakStart?.let { set(FNBreakStart, it) }
            entity.breakEnd?.let { set(FNBreakEnd, it) }
            entity.otherStart?.let { set(FNOtherStart, it) }
            entity.otherEnd?.let { set(FNOtherEnd, it) }
        }
    }

    override fun load(document: Document): UserTimeTracking {
        val tracking = UserTimeTracking()
        // The id is read only when _id is stored as BSON Binary; any other type, or no _id at all,
        // leaves the id null.
        tracking._id = (document.get("_id") as? Binary)?.let { EntityId(it.data) }
        // The safe casts turn a missing field, or one stored with another type, into null instead
        // of throwing.
        tracking.userId = document[FNUserId] as? String
        tracking.created_at = document[FNCreatedAt] as? Date
        tracking.updated_at = document[FNUpdatedAt] as? Date
        tracking.clockInStart = document[FNClokInStart] as? Date
        tracking.clockInEnd = document[FNClockInEnd] as? Date
        tracking.lunchStart = document[FNLunchStart] as? Date
        tracking.lunchEnd = document[FNLunchEnd] as? Date
        tracking.breakStart = document[FNBreakStart] as? Date
        tracking.breakEnd = document[FNBreakEnd] as? Date
        tracking.otherStart = document[FNOtherStart] as? Date
        tracking.otherEnd = document[FNOtherEnd] as? Date
        return tracking
    }

    override fun delete(entity: UserTimeTracking, upsertor: MongoDBUpsertor) {
        TODO("not implemented")
    }

    override fun update(entity: UserTimeTracking, upsertor: MongoDBUpsertor, data: Document) {
        TODO("not implemented")
    }


    /**
     * Returns the user's record with the latest clockInStart, or null when the user has none.
     * MongoDB sorts missing fields lowest, so any record with a clockInStart comes first. If none
     * has one, some other record of the user is still returned.
     */
    fun isUserClockedIn(userId: String?): UserTimeTracking? {
        var workShift: UserTimeTracking? = null
        val pipeLine = Document().append(FNUserId, userId)
        val res = find(pipeLine, Document(FNClokInStart, -1), null, 1).toList()
        if (res.isNotEmpty()){
            workShift = res[0]
        }
        return workShift
    }

    fun isUserClockedOut(userId: String?): UserTimeTracking?  {
        var workShift: UserTimeTracking? = null
        val pipeLine = Document().append(FNUserId, userId)

        // Same lookup as isUserClockedIn but ordered by clockInEnd, so the newest clock-out record
        // wins.
        val res = find(pipeLine, Document(FNClockInEnd, -1), null, 1).toList()
        if (res.isNotEmpty()){
            workShift = res[0]
        }
        return workShift
    }

    // Latest entry of the user that is neither a clock-in nor a clock-out record
    fun isLunchBreakOtherInProgress(userId: String?): UserTimeTracking?{
        var workShift: UserTimeTracking? = null
        // Null-valued conditions match records where these fields are absent, which is how save
        // leaves them for break, lunch and other punches.
        val pipeLine = Document().append(FNUserId, userId)
            .append(FNClokInStart, null)
            .append(FNClockInEnd, null)

        // The newest such record is chosen by updated_at, because these records have no shared
        // start field to sort on.
        val res = find(pipeLine, Document(FNUpdatedAt, -1), null, 1).toList()
        if (res.isNotEmpty()){
            workShift = res[0]
        }
        return workShift
    }

    fun isLunchInProgress(userId: String): UserTimeTracking?{
        var workShift: UserTimeTracking? = null
        val pipeLine = Document().append(FNUserId, userId)
        // Only lunchStart decides the order; lunchEnd is not checked here.
        val res = find(pipeLine, Document(FNLunchStart, -1), null, 1).toList()
        if (res.isNotEmpty()){
            workShift = res[0]
        }
        return workShift
    }

    fun isOtherInProgress(userId: String): UserTimeTracking?{
        var workShift: UserTimeTracking? = null
        val pipeLine = Document().append(FNUserId, userId)
        val res = find(pipeLine, Document(FNOtherStart, -1), null, 1).toList()
        if (res.isNotEmpty()){
            workShift = res[0]
        }
        return workShift
    }

    fun findSummeryWithTimeRange(userId: String?, startDate: Date, endDate: Date): List<UserTimeTracking> {
        // The range is half-open: a record updated exactly at endDate is excluded, one exactly at
        // startDate is included.
        val query = Document().append(FNUserId, userId)
            .append(FNUpdatedAt, Document()
                .append("\$gte", startDate)
                .append("\$lt", endDate)
            )
        val res = find(query, Document(FNUpdatedAt, -1)).toList()
        return if (res.isEmpty()) ArrayList() else res
    }

    /**
     * The returned date is the value stored in the record. For example, a clock-in at 09:00 gets
     * 09:00 as created, updated and the third date.
     */
    fun clockIn(userId: String?): Date {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, date)
        return date
    }

    /**
     * Passes null in the third position and the time in the fourth, so the clock-in slot stays
     * empty on a clock-out record.
     */
    fun clockOut(userId: String?): Date {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, date)
        return date
    }

    fun breakIn(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, date)
    }

    fun breakOut(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, null, date)
    }

    fun lunchIn(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, null, null, date)
    }

    fun lunchOut(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, null, null, null, date)
    }

    fun otherIn(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, null, null, null, null, date)
    }

    fun otherOut(userId: String?) {
        val date = Date()
        model.userTimeTrackingProvider.add(userId, date, date, null, null, null, null, null, null, null, date)
    }

    /**
     * These strings are the stored document keys, including their mixed capitalisation. Changing
     * one stops load and every query from seeing data already saved under the old key.
     */
    companion object {
        const val FNUserId = "userId"
        const val FNCreatedAt = "created_at"
        const val FNUpdatedAt = "updated_at"
        const val FNClokInStart = "clockInStart"
        const val FNClockInEnd = "clockInEnd"
        const val FNLunchStart = "LunchStart"
        const val FNLunchEnd = "LunchEnd"
        const val FNBreakStart = "BreakStart"
        const val FNBreakEnd = "BreakEnd"
        const val FNOtherStart = "OtherStart"
        const val FNOtherEnd = "OtherEnd"

        const val COLLECTION = "UserTimeTracking"
    }
}
