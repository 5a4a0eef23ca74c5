package com.torratix.ecrmodel.userBreak

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.user.UserTimeTrackingError
import java.util.Date

/**
 * Provider for user's time registration.
 */
class UserTimeTrackingProvider(model: Model) : Provider(model) {

    /**
     * Save user time tracking to provider.
     * @param event: UserTimeTracking.
     * @param completion: on completion.
     */
    fun add(event: UserTimeTracking, completion: (item: UserTimeTracking?, error: ECRError?) -> Unit = { _, _ -> }) {
        // Remember the caller's looper so the completion runs back on the caller's thread. Threads
        // without a looper fall back to the main thread.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        // The save runs later on the model's handler thread, so this method returns before
        // anything is stored.
        model.handler.post {
            model.ledgerSyncService.withTransaction { transaction ->
                event._id?.let {
                    // When event._id is null no upsert is done, yet the completion still reports
                    // according to the transaction's outcome.
                    UserTimeTrackingAdapter(model).withUpsertor(transaction, it) { upsertor ->
                        MongoDBManager.awaitNoReaders()
                        UserTimeTrackingAdapter(model).save(upsertor, event)
                        upsertor.execute()
                    }
                }
                // The completion is invoked exactly once, after the transaction finishes, whether
                // it succeeded or not.
                transaction.onComplete { success ->
                    Handler(origLooper).post {
                        // On success the same event instance passed in is handed back, not a
                        // reloaded copy.
                        if (success)
                            completion.invoke(event, null)
                        else
                            completion.invoke(
                                null, UserTimeTrackingError(
                                    model.applicationContext.getString(R.string.error_user_time_tracking_failed)
                                )
                            )
                    }
                }
            }
        }
    }

    /**
     * Create user time tracking and save it to provider.
     * @param userId: user's id.
     * @param createdAt: creation date.
     * @param updatedAt: update date.
     * @param clockInStart: clock in start date.
     * @param clockInEnd: clock in end date.
     * @param breakInStart: break start date.
     * @param breakInEnd: break end date.
     * @param lunchInStart: lunch start date.
     * @param lunchInEnd: lunch end date.
     * @param otherStart: other start date.
     * @param otherEnd: other end date.
     * @param completion: on completion.
     */
    fun add(
        userId: String?,
        createdAt: Date,
        updatedAt: Date,
        clockInStart: Date? = null,
        clockInEnd: Date? = null,
        breakInStart: Date? = null,
        breakInEnd: Date? = null,
        lunchInStart: Date? = null,
        lunchInEnd: Date? = null,
        otherStart: Date? = null,
        otherEnd: Date? = null,
        completion: (item: UserTimeTracking?, error: ECRError?) -> Unit = { _, _ -> }
    ) {
        val timeTracking = UserTimeTracking()
        // A fresh EntityId is always assigned, so every call creates a new record instead of
        // updating an existing one.
        timeTracking._id = EntityId()
        timeTracking.userId = userId
        timeTracking.created_at = createdAt
        timeTracking.updated_at = updatedAt
        timeTracking.clockInStart = clockInStart
        timeTracking.clockInEnd = clockInEnd
        // Parameter names say breakIn and lunchIn, while the fields are breakStart and lunchStart;
        // keep the pairs matched when editing.
        timeTracking.breakStart = breakInStart
        timeTracking.breakEnd = breakInEnd
        timeTracking.lunchStart = lunchInStart
        timeTracking.lunchEnd = lunchInEnd
        timeTracking.otherStart = otherStart
        timeTracking.otherEnd = otherEnd
        // Errors and the saved item are passed through unchanged to the caller's completion.
        add(timeTracking) { item, error ->
            completion.invoke(item, error)
        }
    }

    /**
     * Get user for a time tracking.
     * @param event: UserTimeTracking.
     */
    fun getUserTimeTracking(event: UserTimeTracking) : User? =
        event.userId?.let { model.userService.getUserFromId(it) }
}
