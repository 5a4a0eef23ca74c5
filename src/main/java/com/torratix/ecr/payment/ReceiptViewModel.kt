/*
 * Drives a receipt payment from request to closed receipt and reports each outcome as a local
 * broadcast rather than a return value. pay validates its inputs and optionally asks the user to
 * confirm an incorrect device time, then picks a processor from the application's processor
 * manager. processPayment runs that processor, stores the payment on the receipt, and calls
 * closeReceipt, which prints the order, checks the user and closes the receipt before
 * finishPayment turns the close result into a success or failure broadcast. splitAmount runs one
 * processor per split entry, and once every callback has returned, startFinishingReceipt stores
 * all split payments and closes the receipt. The static isRunning flag marks a payment in progress
 * across all instances, while paymentProcessCounter and paymentProcessorError are shared by the
 * callbacks of one split.
 */
package com.torratix.ecr.payment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.payment.cash.PaymentCancelledException
import com.torratix.ecr.payment.void_.VoidPaymentProcessor
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.CardFiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTestModeWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationTurnedOffWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.fiscalization.TakeawayDisabledFiscalizationWarning
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal

/**
 * The activity supplies contexts, the fragment manager, application services and the UI thread,
 * and the model supplies config, receipts and the current user. Open members let subclasses
 * replace processor choice, the time check, printing and closing.
 */
open class ReceiptViewModel(protected val activity: MainActivity,
                            protected val ecrModel: Model
) {

    /**
     * Counts how many split callbacks have returned in the current run. It goes back to 0 when the
     * last one arrives, whether the split failed or finished. It is volatile so that a callback on
     * another thread reads the latest count.
     */
    @Volatile
    protected var paymentProcessCounter = 0

    /**
     * Holds the most recent error from any failing split callback. The callback that completes the
     * count checks it to stop finishing, then clears it.
     */
    @Volatile
    protected var paymentProcessorError: Error? = null

    /**
     * Results come only through broadcasts, never a return value. Both time branches run the same
     * steps: choose a processor, then process. In the incorrect-time branch those steps wait for
     * the dialog answer.
     */
    fun pay(
        receipt: ReceiptEntity?,
        sumInBaseCurrency: BigDecimal?,
        sumInPaymentCurrency: BigDecimal?,
        receiptId: EntityId?,
        paymentMethod: PaymentMethod?,
        paidWithCurrency: String,
        externalCardPayment: Boolean? = null,
        ipsPayment: Boolean? = null
    ) {

        // A second call while a payment is running is rejected and leaves isRunning set, and any
        // missing id, method or sum is rejected too. Each rejection broadcasts the generic receipt
        // failure.
        if (isRunning) {
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return
        }
        // After this check the four values are smart-cast to non-null, both for the dialog lambda
        // and for processPayment.
        if (receiptId == null || paymentMethod == null || sumInPaymentCurrency == null || sumInBaseCurrency == null) {
            isRunning = false
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return
        }

        // The dialog is posted to the main looper, so this branch finishes later inside a button
        // callback, after pay has returned. isRunning stays false until the user answers.
        if (!isTimeCorrect()) continueDespiteOfIncorrectTime {
            // Any answer other than true, including null, is treated like cancel.
            if (it == true) {
                isRunning = true

                var paymentProcessor: PaymentProcessor? = null
                // A method without a name or without a type gets no processor and fails just
                // below.
                if (paymentMethod.name != null && paymentMethod.type != null) paymentProcessor =
                    selectPaymentProcessor(receiptId, paymentMethod, externalCardPayment)

                // This branch has no return; the let below is simply skipped when the processor is
                // null.
                if (paymentProcessor == null) {
                    isRunning = false
                    paymentFailed(
                        activity.applicationContext,
                        activity.applicationContext.getString(R.string.error_receipt_failure)
                    )
                }
                paymentProcessor?.let { pp ->
                    processPayment(
                        receipt,
                        sumInBaseCurrency,
                        sumInPaymentCurrency,
                        receiptId,
                        paymentMethod,
                        pp,
                        paidWithCurrency,
                        externalCardPayment,
                        ipsPayment
                    )
                }
            } else {
                isRunning = false

                paymentFailed(
                    activity.applicationContext,
                    activity.applicationContext.getString(R.string.error_receipt_failure)
                )
            }
        }
        else {
            // The flag is set before the processor is chosen, so another pay call made in the
            // meantime is rejected.
            isRunning = true

            var paymentProcessor: PaymentProcessor? = null
            if (paymentMethod.name != null && paymentMethod.type != null) paymentProcessor =
                selectPaymentProcessor(receiptId, paymentMethod, externalCardPayment)

            if (paymentProcessor == null) {
                isRunning = false
                paymentFailed(
                    activity.applicationContext,
                    activity.applicationContext.getString(R.string.error_receipt_failure)
                )
                return
            }
            paymentProcessor?.let { pp ->
                processPayment(
                    receipt,
                    sumInBaseCurrency,
                    sumInPaymentCurrency,
                    receiptId,
                    paymentMethod,
                    pp,
                    paidWithCurrency,
                    externalCardPayment,
                    ipsPayment
                )
            }
        }
    }

    /**
     * Cash with the cash popup disabled uses the default processor; for example, type "Cash" with
     * cashPopupEnable false calls getDefaultPaymentProcessor. Any other type is looked up by its
     * type string. The result is null when the application is not Application, has no manager, or
     * the type is null. receiptId and externalCardPayment are not read here.
     */
    @Suppress("UNUSED_PARAMETER")
    open fun selectPaymentProcessor(
        receiptId: EntityId,
        paymentMethod: PaymentMethod,
        externalCardPayment: Boolean? = null
    ): PaymentProcessor? {
        return when {
            paymentMethod.type == "Cash" && !ecrModel.configService.config.businessOptions.cashPopupEnable -> {
                (activity.application as? Application)?.paymentProcessorManager?.getDefaultPaymentProcessor()
            }
            else -> {
                paymentMethod.type?.let {
                    (activity.application as? Application)?.paymentProcessorManager?.getProcessorByPaymentType(it)
                }
            }
        }
    }

    /**
     * The processor runs with the receipt's own _id when a receipt is passed, otherwise with
     * orderId. The completion always records and closes using orderId.
     */
    @Suppress("UNUSED_PARAMETER")
    open fun processPayment(
        receipt: ReceiptEntity?,
        sumInBaseCurrency: BigDecimal,
        sumInPaymentCurrency: BigDecimal,
        orderId: EntityId,
        paymentMethod: PaymentMethod,
        paymentProcessor: PaymentProcessor,
        currencyChosenForPayment: String,
        externalCardPayment: Boolean? = null,
        ipsPayment: Boolean? = null
    ) {
        // Process payment
        (receipt?._id ?: orderId).let { receiptId ->
            paymentProcessor.run(
                receiptId,
                activity.supportFragmentManager,
                paymentMethod,
                sumInBaseCurrency,
                currencyChosenForPayment,
                ecrModel
            ) paymentCompletion@{ paidPrice, moneyReceived, change, error ->
                if (error is PaymentCancelledException) {
                    // A cancelled payment clears the flag without sending a failure broadcast.
                    isRunning = false
                    return@paymentCompletion
                }

                // A null price with no error is still a failure, broadcast with an empty message.
                if (error != null || paidPrice == null) {
                    isRunning = false
                    paymentFailed(
                        activity.applicationContext,
                        error?.message ?: ""
                    )
                    return@paymentCompletion
                }
                (receipt ?: ecrModel.receiptProvider.get(orderId))
                    ?: kotlin.run {
                        // The receipt must exist, either passed in or loaded by orderId, before a
                        // payment is added. The loaded value itself is not used afterwards.
                        isRunning = false
                        paymentFailed(
                            activity.applicationContext,
                            activity.applicationContext.getString(R.string.error_receipt_failure)
                        )
                        return@paymentCompletion
                    }

                // The receipt is closed only after the payment is stored. closeReceipt gets the
                // sums given to pay, not paidPrice.
                ecrModel.receiptProvider.addPayment(
                    orderId,
                    paidPrice,
                    paymentMethod,
                    currencyChosenForPayment,
                    moneyReceived,
                    change,
                    externalCardPayment,
                    ipsPayment
                ) { _, e ->
                    if (e != null) {
                        isRunning = false
                        paymentFailed(
                            activity.applicationContext,
                            e.message ?: ""
                        )
                        return@addPayment
                    }
                    closeReceipt(
                        orderId,
                        currencyChosenForPayment,
                        sumInBaseCurrency,
                        sumInPaymentCurrency
                    )
                }
            }
        }
    }

    /**
     * Each paymentData entry becomes one processor run. Callbacks may arrive asynchronously and in
     * any order. Only the callback that brings the counter up to the list size decides how the
     * split ends.
     */
    fun splitAmount(
        receipt: ReceiptEntity?,
        receiptId: EntityId?,
        paidWithCurrency: String,
        paymentData: List<SplitAmountProcessData>,
    ) {
        isRunning = true
        if (receiptId == null) {
            isRunning = false
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return
        }

        // Each entry is paired with its processor so that splitAmountRun receives the entry it
        // pays.
        val paymentProcessors = mutableListOf<Pair<PaymentProcessor?, SplitAmountProcessData>>()
        // These two lists are only tested for emptiness below.
        val externalCardPayments = paymentData.filter { it.externalCardPayment == true }
        val ipsPayments = paymentData.filter { it.ipsPayment == true }

        paymentData.forEach { s ->
            var paymentProcessor: PaymentProcessor? = null
            s.paymentMethod?.type?.let { type ->
                paymentProcessor =
                    (activity.application as? Application)?.paymentProcessorManager?.getProcessorByPaymentType(
                        type
                    )
            }

            // This runs after the type lookup, so the cash rule overrides it: a Cash entry with
            // cashPopupEnable false gets the default processor.
            s.paymentMethod?.type?.let { type ->
                if (type == "Cash" && !ecrModel.configService.config.businessOptions.cashPopupEnable) {
                    paymentProcessor =
                        (activity.application as? Application)?.paymentProcessorManager?.getDefaultPaymentProcessor()
                }
            }

            // One external-card or IPS entry switches every entry to VoidPaymentProcessor. For
            // example, entries [cash, external card] both get VoidPaymentProcessor, while [cash,
            // card] with neither flag set each keep their looked-up processor.
            if (externalCardPayments.isEmpty() && ipsPayments.isEmpty()) {
                paymentProcessors.add(Pair(paymentProcessor, s))
            } else paymentProcessors.add(Pair(VoidPaymentProcessor(), s))
        }

        // An entry with a null method, a null type or an unknown type fails the whole split before
        // any processor runs. This can only happen when there is no external or IPS entry, since a
        // VoidPaymentProcessor is never null.
        if (paymentProcessors.any { it.first == null }) {
            isRunning = false
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return
        }

        paymentProcessors.forEach { element ->
            element.first.let {
                // Entries with no processor were rejected above, so every entry here has one and
                // the counter can reach the list size.
                val processor = it ?: return@forEach // Continue to next iteration
                processor.splitAmountRun(
                    activity.supportFragmentManager,
                    paidWithCurrency,
                    ecrModel,
                    element
                ) innerPaymentCompletion@{ firstElement, error ->
                    if (error != null) {
                        // The error is kept so that the completing callback knows some part
                        // failed, even if that last callback succeeded itself. Each failed part
                        // also broadcasts its own failure.
                        paymentProcessorError = error
                        paymentFailed(
                            activity.applicationContext,
                            error.message ?: (paymentProcessorError?.message
                                ?: ""))
                    }
                    // The counter is shared across all callbacks of this split, failed ones
                    // included. The finishing step uses the price and error from whichever
                    // callback arrives last.
                    paymentProcessCounter += 1
                    // For example, with three entries, callbacks 1 and 2 only increment the
                    // counter. Callback 3 sees 3 == 3 and then either stops on a stored error or
                    // finishes the receipt.
                    if (paymentProcessCounter == paymentProcessors.size) {
                        // A split with a failed part is not finished as paid.
                        if (paymentProcessorError != null) {
                            // The error and the counter are both reset so that the next split
                            // starts from a clean state.
                            paymentProcessorError = null
                            paymentProcessCounter = 0
                            isRunning = false
                            return@innerPaymentCompletion
                        }
                        // All members of paymentProcessors already visited
                        startFinishingReceipt(
                            firstElement?.price,
                            paymentData,
                            error,
                            receiptId,
                            paidWithCurrency,
                            receipt
                        )
                        // Set for next run
                        paymentProcessCounter = 0
                    }
                }
            }
        }
    }

    /**
     * total is read only from the passed receipt. When no receipt is passed it is zero, and
     * closeReceipt gets zero sums even though the receipt is then loaded by id.
     */
    protected fun startFinishingReceipt(
        paidPrice: BigDecimal?,
        paymentData: List<SplitAmountProcessData>,
        error: Error?,
        orderId: EntityId,
        currencyChosenForPayment: String,
        receipt: ReceiptEntity?
    ) {
        val total = receipt?.total ?: BigDecimal.ZERO

        // paidPrice comes from the element of the callback that arrived last and is only
        // null-checked. The payments actually stored come from paymentData.
        if (error != null || paidPrice == null) {
            paymentFailed(
                activity.applicationContext,
                error?.message ?: ""
            )
            return
        }
        val currentReceipt = receipt ?: ecrModel.receiptProvider.get(orderId)
        if (currentReceipt == null) {
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return
        }

        // A receipt totalling zero is closed directly, without storing split payments. compareTo
        // is used instead of equals, so both 0 and 0.00 match.
        if (currentReceipt.total.compareTo(BigDecimal.ZERO) == 0) {
            closeReceipt(
                orderId,
                currencyChosenForPayment,
                total,
                total
            )
            return
        }

        // The receipt is closed only when storing every split payment succeeds.
        ecrModel.receiptProvider.addSplitAmountPayments(
            orderId, paymentData, currencyChosenForPayment
        ) { _, _, e ->
            if (e != null) {
                paymentFailed(
                    activity.applicationContext,
                    e.message ?: ""
                )
            } else {
                closeReceipt(
                    orderId,
                    currencyChosenForPayment,
                    total,
                    total
                )
            }
        }
    }

    /**
     * The order print is requested first, so it happens even if the receipt id or the user check
     * then fails.
     */
    open fun closeReceipt(
        receiptId: EntityId?,
        currencyChosenForPayment: String,
        paymentInBaseCurrency: BigDecimal,
        sumInPaymentCurrency: BigDecimal
    ) {
        printOrder(receiptId)

        val paymentUser = getPaymentUser()
        if (!validateReceiptId(receiptId)) return
        if (!validatePaymentUser(paymentUser)) return
        // Both values were already checked above; this repeats the check so the compiler can
        // smart-cast them to non-null.
        if (receiptId == null || paymentUser == null) return

        tryToCloseReceipt(receiptId, paymentUser, currencyChosenForPayment, sumInPaymentCurrency)
    }

    /**
     * A null id prints nothing.
     */
    open fun printOrder(receiptId: EntityId?) {
        receiptId?.let {
            PrintingBroadcasts.printOrder(activity.applicationContext, it)
        }
    }

    /**
     * Reads the model user service's current user, which may be null.
     */
    protected fun getPaymentUser(): User? {
        return ecrModel.userService.currentUser
    }

    protected fun validateReceiptId(receiptId: EntityId?): Boolean {
        if (receiptId == null) {
            isRunning = false
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return false
        }
        return true
    }

    protected fun validatePaymentUser(user: User?): Boolean {
        if (user == null) {
            isRunning = false
            paymentFailed(
                activity.applicationContext,
                activity.applicationContext.getString(R.string.error_receipt_failure)
            )
            return false
        }
        return true
    }

    /**
     * The close completion passes the same error to both printing and finishing. A warning
     * therefore still prints and ends as a success in finishPayment.
     */
    open fun tryToCloseReceipt(
        receiptId: EntityId,
        paymentUser: User,
        currencyChosenForPayment: String,
        sumInPaymentCurrency: BigDecimal
    ) {
        ecrModel.receiptProvider.close(receiptId, paymentUser, currencyChosenForPayment) { error ->
            tryToPrintReceipt(error, receiptId, currencyChosenForPayment)
            finishPayment(error, currencyChosenForPayment, sumInPaymentCurrency)
        }
    }

    open fun tryToPrintReceipt(
        error: Error?,
        receiptId: EntityId,
        currencyChosenForPayment: String
    ) {
        // The close completion comes on the model thread; the activity shows its snack on the UI thread.
        activity.runOnUiThread { activity.tryToPrintReceipt(error, receiptId, currencyChosenForPayment) }
    }

    /**
     * The success message includes the formatted sum and the currency. If the application has no
     * formatter, the price argument is null.
     */
    protected fun finishPayment(error: Error?, currencyChosenForPayment: String, sumInPaymentCurrency: BigDecimal) {
        val context = activity.applicationContext

        if (error == null) {

            val price = (activity.application as? Application)?.formatterRegistry?.priceFormatter?.getString(
                sumInPaymentCurrency)
            isRunning = false

            paymentCompletedSuccessfully(activity.applicationContext, context.getString(R.string.order_charging_successful, price, currencyChosenForPayment))
            return
        }

        // Each warning type below means the receipt closed with a warning. The flag is cleared and
        // a success broadcast carries the warning's message or a fixed fallback.
        if (error is ConnectionWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "payment is completed with error")
            return
        }
        if (error is FiscalizationTestModeWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "payment is completed with error")
            return
        }
        if (error is FiscalizationTurnedOffWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "payment is completed with error")
            return
        }
        if (error is FiscalizationWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "payment is completed with error")
            return
        }
        if (error is CardFiscalizationTurnedOffWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "payment is completed with card fiscalization turned off warning")
            return
        }
        if (error is TakeawayDisabledFiscalizationWarning) {
            isRunning = false
            paymentCompletedSuccessfully(activity.applicationContext, error.message ?: "takeaway payment completed")
            return
        }

        // Any other error ends as a failure broadcast.
        isRunning = false
        paymentFailed(activity.applicationContext, error.message ?: "payment failed with error")
    }

    /**
     * The intent has no target component and goes through LocalBroadcastManager, so only receivers
     * registered with it in this process and matching this action and category get it.
     */
    protected fun paymentFailed(context: Context, message: String) {
        val intent = Intent()
        intent.addCategory(Broadcasts.CATEGORY_PAYMENT)
        intent.action = Broadcasts.ACTION_PAYMENT_FAIL
        intent.putExtra(Broadcasts.EXTRA_PAYMENT_MESSAGE, message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    protected fun paymentCompletedSuccessfully(context: Context, message: String) {
        val intent = Intent()
        intent.addCategory(Broadcasts.CATEGORY_PAYMENT)
        intent.action = Broadcasts.ACTION_PAYMENT_SUCCESS
        intent.putExtra(Broadcasts.EXTRA_PAYMENT_MESSAGE, message)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * This is sent with the same fail action but without a message extra. A receiver tells it
     * apart from paymentFailed by the boolean extra.
     */
    protected fun paymentDialogCancelled(context: Context) {
        val intent = Intent()
        intent.addCategory(Broadcasts.CATEGORY_PAYMENT)
        intent.action = Broadcasts.ACTION_PAYMENT_FAIL
        intent.putExtra(Broadcasts.PAYMENT_DIALOG_CANCELLED, true)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * These are the intent keys shared by the senders above; receivers filter on CATEGORY_PAYMENT
     * plus one of the actions.
     */
    object Broadcasts {
        const val CATEGORY_PAYMENT = "com.torratix.ecr.CategoryPayment"
        const val ACTION_PAYMENT_SUCCESS = "com.torratix.ecr.ActionPaymentSuccess"
        const val ACTION_PAYMENT_FAIL = "com.torratix.ecr.ActionPaymentFail"
        const val EXTRA_PAYMENT_MESSAGE = "com.torratix.ecr.ExtraPaymentMessage"
        const val PAYMENT_DIALOG_CANCELLED = "com.torratix.ecr.ExtraPaymentDialogCancelled"
    }

    companion object {
        const val PAYMENT_IS_RUNNING = "PaymentIsRunning"
        const val TAG = "ReceiptViewModel"
        // 10 minutes
        const val ALLOWED_TIME_DIFFERENCE = 10 * 60 * 1000

        @JvmStatic
        var isRunning = false
            protected set

    }

    /**
     * The dialog is posted to the main looper, so this can be called from any thread. completion
     * gets true from continue and false from cancel, and it runs before the dialog is dismissed.
     */
    protected fun continueDespiteOfIncorrectTime(completion: ((Boolean?) -> Unit)?) {
            Handler(Looper.getMainLooper()).post {
                AlertDialog.Builder(activity, R.style.ECRAlertDialogs)
                    .setMessage(activity.applicationContext.getString(R.string.time_alert_message))
                    .setTitle(activity.applicationContext.getString(R.string.time_alert_title))
                    .setIcon(activity.baseContext.resources.getDrawable(R.drawable.ic_warning, null))
                    .setPositiveButton(
                        activity.applicationContext.getString(R.string.time_alert_continue)
                    ) { dialog, _ ->
                        completion?.invoke(true)
                        dialog.dismiss()
                    }.setNegativeButton(
                        activity.applicationContext.getString(R.string.time_alert_cancel)
                    ) { dialog, _ ->
                        completion?.invoke(false)
                        dialog.dismiss()
                    }.create().showWithFlags()
            }
    }


    /**
     * The base class always reports the time as correct, so pay skips the dialog unless a subclass
     * overrides this.
     */
    open fun isTimeCorrect(): Boolean {
        return true
    }
}
