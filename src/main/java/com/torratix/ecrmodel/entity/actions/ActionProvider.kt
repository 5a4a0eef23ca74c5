/*
 * Creates, edits and looks up promotions. Every write builds or changes an ActionEntity, runs on
 * one shared background thread inside a warehouse sync transaction, mirrors the stored change onto
 * the in-memory entity, and calls back on the caller's looper once the transaction completes. The
 * lookups read through ActionAdapter and filter lists with isInRange, which combines the action's
 * day period with an optional daily time window.
 */
package com.torratix.ecrmodel.entity.actions

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.storage.MongoDBManager
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

/**
 * Promotions (actions): creation, editing and the lookups used by the receipt's action checker.
 * Lookups run synchronously on the caller's thread; writes go through the warehouse sync
 * transaction and report back on the caller's looper.
 */
class ActionProvider(model: Model) : Provider(model) {

    companion object {
        const val TAG = "ActionProvider"
    }

    /**
     * Every write path posts to this one thread, so writes run one after another in the order they
     * were posted, no matter how many caller threads there are.
     */
    private val handlerThread: HandlerThread = HandlerThread("ACTION_PROVIDER_HANDLER_THREAD").apply {
        start()
    }

    //region Mutators

    @Synchronized
    fun add(name: String?, status: Boolean?, amount: BigDecimal?, type: ActionType?,
            productId: EntityId? = null, productGroupId: EntityId? = null,
            dateFrom: Date? = null, dateTo: Date? = null, timeFrom: Date? = null, timeTo: Date? = null,
            partnerId: EntityId? = null, paymentMethodId: String? = null, productFreeId: EntityId? = null,
            quantityBuy: BigDecimal? = null, quantityFree: BigDecimal? = null,
            callback: (ActionEntity?, ECRError?) -> Unit) {
        // A new action always gets a fresh id, starts as not deleted and not automatic, and is
        // stamped with the current time. @Synchronized covers only this construction and the post,
        // not the write, which runs later on the handler thread.
        val action = ActionEntity(
            _id = EntityId(),
            name = name,
            active = status,
            amount = amount,
            deleted = false,
            actionEffectiveFrom = dateFrom,
            actionEffectiveTo = dateTo,
            timeFrom = timeFrom,
            timeTo = timeTo,
            actionType = type,
            createdAt = Date(),
            productId = productId,
            productGroupId = productGroupId,
            partnerId = partnerId,
            paymentMethodId = paymentMethodId,
            productFreeId = productFreeId,
            quantityBuy = quantityBuy,
            quantityFree = quantityFree,
            automatic = false
        )

        // A thread without a looper, such as a plain worker thread, falls back to the main looper,
        // so its callback then runs on the main thread.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                action._id?.let { actionId ->
                    ActionAdapter().withUpsertor(transaction, actionId) {
                        // add is the only write here that waits on awaitNoReaders before it saves.
                        MongoDBManager.awaitNoReaders()
                        // Unlike the other writes, which set single fields, this stores the whole
                        // entity through the adapter's save.
                        ActionAdapter().save(it, action)
                        it.execute()
                    }
                }
                // The callback runs only after the transaction completes, and the error it
                // receives is always null on this path.
                transaction.onComplete {
                    Handler(origLooper).post { callback(action, null) }
                }
            }
        }
    }

    /**
     * Writes the given values; a reference (product, group, partner, payment method) that is null
     * is removed from the action, so the action keeps only the references of its new form.
     */
    fun update(action: ActionEntity, name: String?, status: Boolean?, amount: BigDecimal?, type: ActionType?,
               productId: EntityId? = null, productGroupId: EntityId? = null,
               dateFrom: Date? = null, dateTo: Date? = null, timeFrom: Date? = null, timeTo: Date? = null,
               partnerId: EntityId? = null, paymentMethodId: String? = null, productFreeId: EntityId? = null,
               quantityBuy: BigDecimal? = null, quantityFree: BigDecimal? = null,
               callback: (ActionEntity?, ECRError?) -> Unit) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                action._id?.let { actionId ->
                    ActionAdapter().withUpsertor(transaction, actionId) { upsertor ->
                        val adapter = ActionAdapter()
                        // Scalar fields are written only when a value is given, so a null here
                        // leaves the stored value as it is.
                        name?.let { adapter.setActionName(upsertor, it) }
                        status?.let { adapter.setActionActive(upsertor, it) }
                        amount?.let { adapter.setActionAmount(upsertor, it) }
                        type?.let { adapter.setActionType(upsertor, it) }
                        dateFrom?.let { adapter.setEffectiveFrom(upsertor, it) }
                        dateTo?.let { adapter.setEffectiveTo(upsertor, it) }
                        timeFrom?.let { adapter.setTimeFrom(upsertor, it) }
                        timeTo?.let { adapter.setTimeTo(upsertor, it) }
                        // For the four references, null unsets the field instead of skipping it.
                        // For example, a call with only productGroupId set stores the group and
                        // removes any productId, partnerId and paymentMethodId.
                        productId?.let { adapter.setProductId(upsertor, it) } ?: adapter.unsetProductId(upsertor)
                        productGroupId?.let { adapter.setProductGroupId(upsertor, it) } ?: adapter.unsetProductGroupId(upsertor)
                        partnerId?.let { adapter.setPartnerId(upsertor, it) } ?: adapter.unsetPartnerId(upsertor)
                        paymentMethodId?.let { adapter.setPaymentMethodId(upsertor, it) } ?: adapter.unsetPaymentMethodId(upsertor)
                        // A null free product or quantity keeps the stored value;
                        // removeFreeProductFromAction is the path that clears them.
                        productFreeId?.let { adapter.setProductFreeId(upsertor, it) }
                        quantityBuy?.let { adapter.setQuantityBuy(upsertor, it) }
                        quantityFree?.let { adapter.setQuantityFree(upsertor, it) }
                        // The source stamp is written on every update, even when only references
                        // were unset.
                        adapter.updateSource(upsertor)
                        upsertor.execute()
                    }

                    // The in-memory entity follows the same null rules as the stored write above,
                    // so the object passed to the callback matches what was stored.
                    action.name = name ?: action.name
                    action.active = status ?: action.active
                    action.amount = amount ?: action.amount
                    action.actionType = type ?: action.actionType
                    action.actionEffectiveFrom = dateFrom ?: action.actionEffectiveFrom
                    action.actionEffectiveTo = dateTo ?: action.actionEffectiveTo
                    action.timeFrom = timeFrom ?: action.timeFrom
                    action.timeTo = timeTo ?: action.timeTo
                    // These four are assigned directly, because a null here mirrors the unset done
                    // in the upsertor.
                    action.productId = productId
                    action.productGroupId = productGroupId
                    action.partnerId = partnerId
                    action.paymentMethodId = paymentMethodId
                    action.productFreeId = productFreeId ?: action.productFreeId
                    action.quantityBuy = quantityBuy ?: action.quantityBuy
                    action.quantityFree = quantityFree ?: action.quantityFree
                }
                transaction.onComplete {
                    Handler(origLooper).post { callback(action, null) }
                }
            }
        }
    }

    /**
     * This is a soft delete: the document stays and only its deleted flag is set, both in storage
     * and on the entity.
     */
    fun deleteAction(action: ActionEntity, callback: (ActionEntity?, ECRError?) -> Unit) {
        writeAction(action, callback) { adapter, upsertor ->
            adapter.setDeleted(upsertor, true)
            action.deleted = true
        }
    }

    /**
     * This sets only the active flag; the other fields and the source stamp follow writeAction's
     * usual path.
     */
    fun toggleActiveState(action: ActionEntity, active: Boolean, callback: (ActionEntity?, ECRError?) -> Unit) {
        writeAction(action, callback) { adapter, upsertor ->
            adapter.setActionActive(upsertor, active)
            action.active = active
        }
    }

    /**
     * This sets the automatic flag, which add always starts as false.
     */
    fun toggleAutomaticState(action: ActionEntity, automatic: Boolean, callback: (ActionEntity?, ECRError?) -> Unit) {
        writeAction(action, callback) { adapter, upsertor ->
            adapter.setAutomatic(upsertor, automatic)
            action.automatic = automatic
        }
    }

    /**
     * Clears the free product together with both quantities on the entity, so the pairing between
     * them cannot be left half-set in memory.
     */
    fun removeFreeProductFromAction(action: ActionEntity, callback: (ActionEntity?, ECRError?) -> Unit) {
        writeAction(action, callback) { adapter, upsertor ->
            adapter.unsetFreeProduct(upsertor)
            action.productFreeId = null
            action.quantityBuy = null
            action.quantityFree = null
        }
    }

    /**
     * This is the shared path for single-field writes: body sets the stored field and changes the
     * entity, then the source is stamped and the upsertor executed. An action without an id writes
     * nothing, but the callback still fires when the transaction completes.
     */
    private fun writeAction(action: ActionEntity, callback: (ActionEntity?, ECRError?) -> Unit,
                            body: (ActionAdapter, com.torratix.ecrmodel.storage.MongoDBUpsertor) -> Unit) {
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            model.warehouseSyncService.withTransaction { transaction ->
                action._id?.let { actionId ->
                    ActionAdapter().withUpsertor(transaction, actionId) { upsertor ->
                        val adapter = ActionAdapter()
                        // body runs before updateSource and execute, so every field it sets is
                        // applied in the same upsertor call.
                        body(adapter, upsertor)
                        adapter.updateSource(upsertor)
                        upsertor.execute()
                    }
                }
                transaction.onComplete {
                    Handler(origLooper).post { callback(action, null) }
                }
            }
        }
    }

    //endregion

    //region Lookups

    fun findActionByProductId(productId: EntityId): ActionEntity? = ActionAdapter().findActionByProductId(productId)

    /**
     * The single-result finders return the adapter's match as it is, without the isInRange check
     * that the list lookups below apply.
     */
    fun findActionByProductFreeId(productFreeId: EntityId): ActionEntity? = ActionAdapter().findActionByProductFreeId(productFreeId)

    fun findActionByProductGroupId(productGroupId: EntityId): ActionEntity? = ActionAdapter().findActionByProductGroupId(productGroupId)

    fun findActionByPaymentMethodId(paymentMethodId: String): ActionEntity? = ActionAdapter().findActionByPaymentMethodId(paymentMethodId)

    fun findActionByPartnerId(partnerId: EntityId): ActionEntity? = ActionAdapter().findActionByPartnerId(partnerId)

    /** Active actions of the payment method that apply now; none for a null method. */
    fun findActionsByPaymentMethodId(paymentMethodId: String?): List<ActionEntity> =
        paymentMethodId?.let { ActionAdapter().findActionsByPaymentMethodId(it).filter { action -> isInRange(action) }.toList() } ?: listOf()

    /**
     * Each action is checked against the time of its own isInRange call, because the default now
     * is created once per call.
     */
    fun findActiveActionsInRange(): List<ActionEntity> =
        ActionAdapter().findAllActiveActions().filter { isInRange(it) }.toList()

    /**
     * The adapter picks the subset of actions, and each result is then narrowed to the actions
     * that apply at the current time.
     */
    fun findNonFreeActiveActions(): List<ActionEntity> =
        ActionAdapter().findAllNonFreeActiveActions().filter { isInRange(it) }.toList()

    fun findAllProductActions(): List<ActionEntity> =
        ActionAdapter().findAllProductActiveActions().filter { isInRange(it) }.toList()

    fun findAllProductGroupActions(): List<ActionEntity> =
        ActionAdapter().findAllProductGroupActiveActions().filter { isInRange(it) }.toList()

    fun findAllNonProductRelatedActions(): List<ActionEntity> =
        ActionAdapter().findAllNonProductRelatedActiveActions().filter { isInRange(it) }.toList()

    fun findAllPartnersActions(): List<ActionEntity> =
        ActionAdapter().findAllPartnerActions().filter { isInRange(it) }.toList()

    fun findAllPaymentActions(): List<ActionEntity> =
        ActionAdapter().findAllPaymentActions().filter { isInRange(it) }.toList()

    //endregion

    /**
     * An action applies from the first day to the last day of its period (both whole days
     * included) and, when a daily time window is set, only within it; a window whose end is
     * before its start runs over midnight. A missing bound does not limit the action.
     */
    private fun isInRange(action: ActionEntity, now: Date = Date()): Boolean {
        // The start day counts from its midnight. For example, a start set to 15:30 on some day
        // lets the action apply from 00:00 of that same day.
        action.actionEffectiveFrom?.let { if (now.before(dayStart(it))) return false }
        // The end bound is the following midnight, and the action stops applying once now reaches
        // it, so the whole end day is included.
        action.actionEffectiveTo?.let { if (!now.before(dayEnd(it))) return false }

        // Only hour and minute are compared, so the date and seconds of the window bounds are
        // ignored, and the end minute is included in full.
        val from = action.timeFrom?.let { minuteOfDay(it) }
        val to = action.timeTo?.let { minuteOfDay(it) }
        // A daytime window from 08:00 to 16:00 is 480..960, so 600 applies. An overnight window
        // from 22:00 to 06:00 gives 1320 > 360, so the next branch accepts 1400 and 300 but
        // rejects 720.
        val current = minuteOfDay(now)
        return when {
            from != null && to != null && from <= to -> current in from..to
            from != null && to != null -> current >= from || current <= to
            from != null -> current >= from
            // With only an end time, the action applies from midnight through that minute.
            to != null -> current <= to
            else -> true
        }
    }

    /**
     * The time is cut to midnight in the default Calendar's time zone, so the day boundaries
     * follow the device setting.
     */
    private fun dayStart(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    private fun dayEnd(date: Date): Date = Calendar.getInstance().apply {
        time = dayStart(date)
        // A day is added through Calendar rather than as a fixed 24 hours, so a day with a clock
        // change still ends at the next midnight.
        add(Calendar.DAY_OF_MONTH, 1)
    }.time

    /**
     * The result lies in 0..1439; for example, 14:05 gives 14 * 60 + 5 = 845.
     */
    private fun minuteOfDay(date: Date): Int = Calendar.getInstance().let {
        it.time = date
        it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE)
    }
}
