/*
 * Tracks the cash register's shift state by writing "shift" events into the event log, each with
 * an open or close state, and reading them back. It also stores two display preferences in
 * SharedPreferences. Opening and closing record an event under the current user. The queries ask
 * EventLogAdapter for the newest shift event, the newest two, or all of them (optionally within a
 * date range). They pair each close event with the open event that comes next in the returned
 * sequence to build Shift objects. The two enums turn stored constant names into labels through a
 * Context or Resources held in their companions; these must be set before labels are localized.
 */
package com.torratix.ecrmodel.cashRegister

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.Service
import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import com.torratix.ecrmodel.entity.eventLog.Shift
import com.torratix.ecrmodel.user.EventLogError
import com.torratix.ecrmodel.user.User
import org.bson.Document
import java.util.Date

class CashRegisterService(model: Model) : Service(model) {

    companion object {
        const val TAG = "CashRegisterService"
        const val TYPE_SHIFT = "shift"
        const val SHIFT_STATE = "state"
        const val SHIFT_STATE_OPEN = "open"
        const val SHIFT_STATE_CLOSE = "close"
        /**
         * Resolves to "eventBundle.state", a dotted path into the event bundle that lets a BSON
         * filter match the shift state inside it.
         */
        const val SHIFT_BUNDLE_OPEN = "eventBundle.$SHIFT_STATE"
        const val SHARED_PREFS_NAME = "CashRegister.Shared_Preference"
        const val CASH_REGISTER_HANDING_OVER_METHOD = "CashRegister.Handing_Over_Method"
        const val CASH_REGISTER_SCREEN_SELECTION = "CashRegister.Screen_Selection"
    }

    private fun getCurrentUser() : User? {
        return this.model.userService.currentUser
    }

    /**
     * Recomputed on every access by a synchronous query on the calling thread. It is false when no
     * shift event exists, and otherwise true only if the newest one is an open event.
     */
    val isCurrentShiftOpen : Boolean get() {
        val latestShiftEvent: EventLogEntity? = EventLogAdapter(this.model).findNewestLogOfAType(TYPE_SHIFT)

        if (latestShiftEvent == null)
            return false

        return latestShiftEvent.isShiftOpen
    }

    /**
     * True only for events of type "shift" whose bundle state is exactly "open". A missing bundle,
     * a missing state or "close" all give false.
     */
    private val EventLogEntity.isShiftOpen : Boolean get() {
        if (this.eventType == TYPE_SHIFT) {
            val state = this.eventBundle
                ?.get(SHIFT_STATE)
            return state == SHIFT_STATE_OPEN
        }

        return false
    }

    /**
     * Runs synchronously despite taking a callback, and passes null when no event matches both the
     * type and the open state.
     */
    fun getLatestShiftOpeningEvent(completion: (EventLogEntity?) -> Unit = {}) {
        val findAllLatestEventFilter = Document().append("type", TYPE_SHIFT).append(SHIFT_BUNDLE_OPEN, SHIFT_STATE_OPEN)
        val event = EventLogAdapter(this.model).findNewestLogWithFilter(findAllLatestEventFilter)
        completion(event)
    }

    /**
     * When there is no current user nothing is logged and completion is never called. The event
     * time is taken before the asynchronous add, so it reflects the moment of the call.
     */
    public fun openShift(
        completion: (EventLogEntity?, ECRError?) -> Unit = {_, _ -> }
    ) {
        val eventDate = Date()
        val authenticatedUser = getCurrentUser()

        val eventBundle = mapOf(SHIFT_STATE to SHIFT_STATE_OPEN)
        val message: String = this.model.getString(R.string.cash_register_opened_log_message)
        authenticatedUser?.let { user ->
            val userId: String = user._id?.toHexString() ?: ""
            this.model.eventLogProvider.add(TYPE_SHIFT, userId, eventBundle, message, eventDate) { event, error ->
                Log.i(TAG, "${event?.eventType} - userId: ${event?.userId} - ${event?.eventBundle} - ${event?.eventLogMessage}")
                completion(event, error)
            }
        }
    }

    /**
     * Mirrors openShift with the close state and message. It records a close event whatever the
     * current state is.
     */
    public fun closeShift(
        completion: (EventLogEntity?, ECRError?) -> Unit = {_, _ -> }
    ) {
        val eventDate = Date()
        val authenticatedUser = getCurrentUser()

        val eventBundle = mapOf(SHIFT_STATE to SHIFT_STATE_CLOSE)
        val message: String = this.model.getString(R.string.cash_register_closed_log_message)
        authenticatedUser?.let { user ->
            val userId: String = user._id?.toHexString() ?: ""
            this.model.eventLogProvider.add(TYPE_SHIFT, userId, eventBundle, message, eventDate) { event, error ->
                Log.i(TAG, "${event?.eventType} - userId: ${event?.userId} - ${event?.eventBundle} - ${event?.eventLogMessage}")
                completion(event, error)
            }
        }
    }

    /**
     * The caller's looper is captured before hopping to model.handler, so the result returns to
     * that thread. Threads without a looper get the main looper. The query runs on the handler,
     * but isCurrentShiftOpen is evaluated again inside the posted block on the calling thread. For
     * example, if the newest event is a close, completion gets (false, thatEvent).
     */
    fun getLastShiftLogData(completion: (isOpen: Boolean, EventLogEntity?) -> Unit = {_, _ ->}) {
        val callingLooper = Looper.myLooper() ?: Looper.getMainLooper()
        this.model.handler.post {
            val lastLog = EventLogAdapter(this.model).findNewestLogOfAType(TYPE_SHIFT)
            if (lastLog == null) {
                Handler(callingLooper).post {
                    completion(false, null)
                }
            } else {
                Handler(callingLooper).post {
                    completion(this.isCurrentShiftOpen, lastLog)
                }
            }
        }
    }

    /**
     * Same threading as getLastShiftLogData; a null result from the adapter is passed on as an
     * empty list with false.
     */
    fun getLastTwoShiftLogData(completion: (isOpen: Boolean, List<EventLogEntity>) -> Unit = {_, _ -> }) {
        val callingLooper = Looper.myLooper() ?: Looper.getMainLooper()
        this.model.handler.post {
            val lastLog = EventLogAdapter(this.model).findLastTwoLogOfAType(TYPE_SHIFT)
            if (lastLog == null) {
                Handler(callingLooper).post {
                    completion(false, listOf())
                }
            } else {
                Handler(callingLooper).post {
                    completion(this.isCurrentShiftOpen, lastLog)
                }
            }
        }
    }

    /**
     * Scans every active method without stopping early. isDefault is nullable, so null counts as
     * not default.
     */
    fun isDefaultPaymentAvailable() : Boolean {
        var flag = false
        this.model.configService.config.paymentMethods.getActivePaymentMethods().forEach {
            if (it.isDefault == true)
                flag = true
        }
        return flag
    }

    fun isAnyPaymentAvailable() : Boolean {
        return this.model.configService.config.paymentMethods.getActivePaymentMethods().isNotEmpty()
    }

    /**
     * Walks the events in the order the adapter returns them. A close event is paired with the
     * event right after it only if that one is open. For example, [C2, O2, C1, O1] gives [(O2,
     * C2), (O1, C1)]. An open event reached at the top of the loop is skipped, so an open shift
     * with no close is never returned.
     */
    fun getShiftCyclesWithLimit(
        limit: Int?,
        completion: (List<Shift>?, ECRError?) -> Unit = {_, _ -> }
    ) {
        var shiftOpeningEvent: EventLogEntity? = null
        var shiftClosingEvent: EventLogEntity? = null
        val shifts = mutableListOf<Shift>()
        EventLogAdapter(this.model).findAllLogsOfAType(TYPE_SHIFT) { events ->
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                // The limit is checked before each step, so null means no limit and 0 always ends
                // in the error below.
                if (limit != null && shifts.size >= limit)
                    break

                    var eventNext = iterator.next()
                if (eventNext.isShiftOpen)
                    continue

                shiftClosingEvent = eventNext

                // The next event is consumed even when it is not open. For example, in [C2, C1,
                // O1], C1 is used up as C2's partner and no shift is built. O1 is then skipped, so
                // the result is empty.
                if (iterator.hasNext()) {
                    eventNext = iterator.next()
                    if (eventNext.isShiftOpen) {
                        shiftOpeningEvent = eventNext
                        val shift = Shift(shiftOpenEvent = shiftOpeningEvent, shiftCloseEvent = shiftClosingEvent)
                        shifts.add(shift)
                    }
                }
            }
            // An empty result is reported as an error with a localized message rather than as an
            // empty list.
            if (shifts.isEmpty()) {
                completion(null, EventLogError(this.model.baseContext.resources.getString(R.string.error_shifts_dont_exist)))
            } else {
                completion(shifts, null)
            }
        }
    }

    /**
     * Uses the same pairing as getShiftCyclesWithLimit, but only over events inside the given date
     * range. An open shift with no close event is left out here; getShiftCyclesWithTimeRange
     * includes it.
     */
    fun getCurrentShift(
        startDate: Date,
        endDate: Date,
        limit: Int? = null,
        completion: (List<Shift>?, ECRError?) -> Unit = {_, _ ->}
    ) {
        var shiftOpeningEvent: EventLogEntity? = null
        var shiftClosingEvent: EventLogEntity? = null
        val shifts = mutableListOf<Shift>()
        EventLogAdapter(this.model).findAllLogsOfATypeWithTimeRange(
            type = TYPE_SHIFT,
            startDate = startDate,
            endDate = endDate
        ) { events ->
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                if (limit != null && shifts.size >= limit)
                    break

                var eventNext = iterator.next()
                if (eventNext.isShiftOpen)
                    continue

                shiftClosingEvent = eventNext

                if (iterator.hasNext()) {
                    eventNext = iterator.next()
                    if (eventNext.isShiftOpen) {
                        shiftOpeningEvent = eventNext
                        val shift = Shift(shiftOpenEvent = shiftOpeningEvent, shiftCloseEvent = shiftClosingEvent)
                        shifts.add(shift)
                    }
                }
            }
            if (shifts.isEmpty()) {
                completion(null, EventLogError(this.model.baseContext.resources.getString(R.string.error_shifts_dont_exist)))
            } else {
                completion(shifts, null)
            }
        }
    }

    /**
     * Unlike the other pairing loops, an open event reached at the top of the loop becomes a shift
     * that ends now. For example, [O3, C2, O2] gives [(O3, O3 stamped now), (O2, C2)].
     */
    fun getShiftCyclesWithTimeRange(
        startDate: Date,
        endDate: Date,
        limit: Int? = null,
        completion: (List<Shift>?, ECRError?) -> Unit = {_, _ -> }
    ) {
        var shiftOpeningEvent: EventLogEntity?
        var shiftClosingEvent: EventLogEntity? = null
        val shifts = mutableListOf<Shift>()
        EventLogAdapter(this.model).findAllLogsOfATypeWithTimeRange(
            type = TYPE_SHIFT,
            startDate = startDate,
            endDate = endDate
        ) { events ->
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                if (limit != null && shifts.size >= limit)
                    break

                var eventNext = iterator.next()
                if (eventNext.isShiftOpen) {
                    // A still open shift ends now
                    shiftOpeningEvent = eventNext
                    // The copy keeps the open event's id, user, message and bundle (state "open");
                    // only the time changes. isShiftOpen therefore still reports true for it.
                    shiftClosingEvent = EventLogEntity(
                        _id = eventNext._id,
                        eventType = eventNext.eventType,
                        userId = eventNext.userId,
                        eventBundle = eventNext.eventBundle,
                        eventLogMessage = eventNext.eventLogMessage,
                        eventTime = Date()
                    )
                    val shift = Shift(shiftOpenEvent = shiftOpeningEvent, shiftCloseEvent = shiftClosingEvent)
                    shifts.add(shift)
                } else if (!eventNext.isShiftOpen) {
                    shiftClosingEvent = eventNext

                    if (iterator.hasNext()) {
                        eventNext = iterator.next()
                        if (eventNext.isShiftOpen) {
                            shiftOpeningEvent = eventNext
                            val shift = Shift(
                                shiftOpenEvent = shiftOpeningEvent,
                                shiftCloseEvent = shiftClosingEvent
                            )
                            shifts.add(shift)
                        }
                    }
                }
            }
            if (shifts.isEmpty()) {
                completion(null, EventLogError(this.model.baseContext.resources.getString(R.string.error_shifts_dont_exist)))
            } else {
                completion(shifts, null)
            }
        }
    }

    /**
     * Stores the constant's name; apply writes to disk asynchronously.
     */
    fun setHandingOverMethod(selection: HandingOverMethod) {
        val editor: SharedPreferences.Editor =
            model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(CASH_REGISTER_HANDING_OVER_METHOD, selection.toString()).apply()
    }

    /**
     * A missing key yields PRINT. The elvis branch runs only if getString returns null; it then
     * stores PRINT and returns its name. valueOf throws IllegalArgumentException when the stored
     * text is not a constant name.
     */
    fun getHandingOverMethod() : HandingOverMethod {
        val shared: String = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CASH_REGISTER_HANDING_OVER_METHOD, HandingOverMethod.defaultValue().toString())
            ?: this.setHandingOverMethod(HandingOverMethod.defaultValue()).let { HandingOverMethod.defaultValue().toString() }

        return HandingOverMethod.valueOf(shared)
    }

    fun getHandingOverMethodInString() : String {
        return getHandingOverMethod().showLabel()
    }

    /**
     * Completion fires right after apply, before the asynchronous disk write has finished.
     */
    fun setMainScreenSelection(selection: ScreenSelection, completion: (Unit, ECRError?) -> Unit = {_, _ -> }) {
        val editor: SharedPreferences.Editor =
            model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(CASH_REGISTER_SCREEN_SELECTION, selection.toString()).apply()
        completion(Unit, null)
    }

    /**
     * Same read pattern as getHandingOverMethod, with ORDERS as the default.
     */
    fun getMainScreenSelection() : ScreenSelection {
        val shared: String = model.applicationContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(CASH_REGISTER_SCREEN_SELECTION, ScreenSelection.defaultValue().toString())
            ?: this.setMainScreenSelection(ScreenSelection.defaultValue()).let { ScreenSelection.defaultValue().toString() }

        return ScreenSelection.valueOf(shared)
    }

    fun getMainScreenSelectionInString() : String {
        return getMainScreenSelection().showLabel()
    }

    /**
     * Each constant keeps a string resource id. showLabel resolves it through the shared context
     * and falls back to the constant name, such as "PRINT", while no context is set.
     */
    enum class HandingOverMethod(private val resourceId: Int) {
        PRINT(R.string.handing_over_method_print_only),
        EMAIL(R.string.handing_over_method_email_only),
        PROMPT(R.string.handing_over_method_prompt_dialog);

        fun showLabel() : String {
            val context = context
            return context?.getString(resourceId) ?: this.toString()
        }

        companion object {
            /**
             * One Context shared by all constants, stored statically until setContext replaces it.
             */
            private var context: Context? = null
            fun setContext(_context: Context) {
                context = _context
            }

            fun defaultValue(): HandingOverMethod = PRINT

            /**
             * Reverses showLabel by comparing the label to each localized string. Anything
             * unmatched gives PRINT, and so does every label while the context is null, because
             * each branch then evaluates to null.
             */
            fun convertToEnum(label: String): HandingOverMethod {
                return when (label) {
                    context?.getString(R.string.handing_over_method_print_only) -> PRINT
                    context?.getString(R.string.handing_over_method_email_only) -> EMAIL
                    context?.getString(R.string.handing_over_method_prompt_dialog) -> PROMPT
                    else -> defaultValue()
                }
            }
        }
    }

    /**
     * Works like HandingOverMethod, but holds Resources instead of a Context; its setContext
     * therefore takes Resources.
     */
    enum class ScreenSelection(private val resourceId: Int) {
        ORDERS(R.string.settings_general_cash_register_orders),
        TABLES(R.string.settings_general_cash_register_tables),
        CASH_REGISTER(R.string.settings_general_cash_register_cash_register);

        fun showLabel() : String {
            val resources = resources
            return resources?.getString(resourceId) ?: this.toString()
        }

        companion object {
            private var resources: Resources? = null
            fun setContext(_resources: Resources) {
                resources = _resources
            }

            fun defaultValue(): ScreenSelection = ORDERS

            /**
             * Labels that match none of the localized strings, or any label while resources is
             * null, map to ORDERS.
             */
            fun convertToEnum(label: String): ScreenSelection {
                return when (label) {
                    resources?.getString(R.string.settings_general_cash_register_orders) -> ORDERS
                    resources?.getString(R.string.settings_general_cash_register_tables) -> TABLES
                    resources?.getString(R.string.settings_general_cash_register_cash_register) -> CASH_REGISTER
                    else -> defaultValue()
                }
            }
        }
    }

}
