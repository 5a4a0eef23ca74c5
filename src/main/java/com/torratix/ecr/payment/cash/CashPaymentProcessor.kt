/*
 * Collects a cash payment through a non-cancelable CashPaymentDialogFragment and turns the
 * dialog's local broadcast into a completion callback. Each call registers a one-shot
 * BroadcastReceiver with LocalBroadcastManager before it posts the dialog to the main looper, so
 * the receiver is already listening when the dialog can reply. After it has handled a result, the
 * receiver unregisters itself. run listens on the plain dialog action and also handles a cancel
 * flag. splitAmountRun listens on an action made unique per call and writes the results into the
 * SplitAmountProcessData it was given. The Broadcasts object holds the category, action and extra
 * keys that both sides use.
 */
package com.torratix.ecr.payment.cash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.payment.PaymentProcessor
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import java.math.BigDecimal
import java.util.UUID

open class CashPaymentProcessor : PaymentProcessor {

    /**
     * Opens the cash dialog for one receipt. Completion later gets the paid price, money received
     * and change, or a PaymentCancelledException as the error if the dialog reports a cancel.
     */
    override fun run(receiptId: EntityId, fragmentManager: FragmentManager, paymentMethod: PaymentMethod, priceDueInBaseCurrency: BigDecimal,
                     codeOfPaymentCurrency: String, ecrModel: Model,
                     completion: ((BigDecimal?, BigDecimal?, BigDecimal?, Error?) -> Unit)?) {
        val dialogReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The cancel flag is checked first. The receiver sends a payment-fail action in
                // the payment category with the same flag, so other local listeners learn of it,
                // then stops listening and reports the cancel with no amounts.
                if (intent?.getBooleanExtra(CashPaymentProcessor.Broadcasts.EXTRA_PAYMENT_DIALOG_CANCELLED, false) == true) {
                    val cancelIntent = Intent().apply {
                        addCategory(CashPaymentProcessor.Broadcasts.CATEGORY_PAYMENT)
                        action = "com.torratix.ecr.ActionPaymentFail"
                        putExtra(CashPaymentProcessor.Broadcasts.EXTRA_PAYMENT_DIALOG_CANCELLED, true)
                    }
                    LocalBroadcastManager.getInstance(ecrModel.applicationContext).sendBroadcast(cancelIntent)
                    LocalBroadcastManager.getInstance(ecrModel.applicationContext).unregisterReceiver(this)
                    completion?.invoke(null, null, null, PaymentCancelledException())
                    return
                }

                // Each amount is read as a Serializable and cast with as?, so a missing extra or
                // one that is not a BigDecimal becomes null instead of throwing.
                val paidPrice = intent?.getSerializableExtra(Broadcasts.EXTRA_PAID_PRICE) as? BigDecimal
                val moneyReceived = intent?.getSerializableExtra(Broadcasts.EXTRA_MONEY_RECEIVED) as? BigDecimal
                val change = intent?.getSerializableExtra(Broadcasts.EXTRA_MONEY_RECEIVED_CHANGE) as? BigDecimal

                completion?.invoke(paidPrice, moneyReceived, change, null)
                // Unregistering after the first result makes the receiver one-shot. Without it, a
                // later broadcast on this action would call completion again.
                LocalBroadcastManager.getInstance(ecrModel.applicationContext).unregisterReceiver(this)
            }
        }
        val paymentDialog = CashPaymentDialogFragment()
        paymentDialog.paymentMethod = paymentMethod
        paymentDialog.priceDueInBaseCurrency = priceDueInBaseCurrency
        paymentDialog.codeOfPaymentCurrency = codeOfPaymentCurrency
        paymentDialog.receiptId = receiptId
        // The drawer opens only when the method type is exactly "Cash". Other methods routed here
        // still get the dialog, but the drawer stays shut.
        if(paymentMethod.type == "Cash"){
            PrintingBroadcasts.openDrawer(ecrModel)
        }
        val filter = IntentFilter().apply {
            addCategory(CashPaymentProcessor.Broadcasts.CATEGORY_PAYMENT)
            addAction(CashPaymentProcessor.Broadcasts.ACTION_CASH_PROCESSOR_DIALOG)
        }
        LocalBroadcastManager.getInstance(ecrModel.applicationContext).registerReceiver(dialogReceiver, filter)
        // Being non-cancelable, the dialog is not dismissed by the back key or by taps outside it.
        paymentDialog.isCancelable = false
        // showNow commits the fragment at once and must run on the main thread. Posting lets run
        // be called from any thread, but the dialog appears asynchronously.
        Handler(Looper.getMainLooper()).post {
            paymentDialog.showNow(fragmentManager, "CashPaymentDialogFrag")
        }
    }

    @Synchronized
    override fun splitAmountRun(fragmentManager: FragmentManager, codeOfPaymentCurrency: String, ecrModel: Model, pairProcessor: Pair<PaymentProcessor?, SplitAmountProcessData>,
                                completion: ((SplitAmountProcessData?, Error?) -> Unit)?) {
        val dialogReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val paidPrice = intent?.getSerializableExtra(Broadcasts.EXTRA_PAID_PRICE) as? BigDecimal
                val rounded = intent?.getSerializableExtra(Broadcasts.EXTRA_ROUNDED) as? BigDecimal
                val moneyReceived = intent?.getSerializableExtra(Broadcasts.EXTRA_MONEY_RECEIVED) as? BigDecimal
                val change = intent?.getSerializableExtra(Broadcasts.EXTRA_MONEY_RECEIVED_CHANGE) as? BigDecimal

                // The split data is changed in place even when paidPrice is null. In that case,
                // for example when the broadcast has no paid-price extra, completion gets null and
                // no error.
                pairProcessor.second.price=paidPrice
                pairProcessor.second.rounded=rounded
                pairProcessor.second.moneyReceived=moneyReceived
                pairProcessor.second.change=change
                if(paidPrice==null)   completion?.invoke(null,  null)
                else completion?.invoke(pairProcessor.second,null)
                LocalBroadcastManager.getInstance(ecrModel.applicationContext).unregisterReceiver(this)
            }
        }

        // Appended to the dialog action so this receiver only gets its own dialog's result
        val uuid=UUID.randomUUID().toString()

        val paymentDialog = CashPaymentDialogFragment()
        paymentDialog.uuid=uuid
        // The dialog always uses the configured default payment method, while the drawer check
        // below reads the split's own method.
        paymentDialog.paymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        // The split's current price becomes the amount due. The receiver later overwrites it with
        // the paid price.
        paymentDialog.priceDueInBaseCurrency = pairProcessor.second.price
        paymentDialog.codeOfPaymentCurrency = codeOfPaymentCurrency

        if(pairProcessor.second.paymentMethod?.type == "Cash"){
            PrintingBroadcasts.openDrawer(ecrModel)
        }
        val filter = IntentFilter().apply {
            addCategory(CashPaymentProcessor.Broadcasts.CATEGORY_PAYMENT)
            // The base action constant is joined directly to the UUID with no separator, and the
            // dialog's broadcast must use the same string to be received.
            addAction(CashPaymentProcessor.Broadcasts.ACTION_CASH_PROCESSOR_DIALOG+uuid)
        }
        LocalBroadcastManager.getInstance(ecrModel.applicationContext)
            .registerReceiver(dialogReceiver, filter)
        paymentDialog.isCancelable = false
        Handler(Looper.getMainLooper()).post {
            paymentDialog.showNow(fragmentManager, "CashPaymentDialogFrag")
        }
    }

    /**
     * Both sides share these keys: a category and action that route results, extras that carry
     * amounts as serialized BigDecimal values, and a boolean cancel flag.
     */
    object Broadcasts {
        const val CATEGORY_PAYMENT = "com.torratix.ecr.CategoryPayment"
        const val ACTION_CASH_PROCESSOR_DIALOG = "com.torratix.ecr.ActionCashProcessorDialog"

        const val EXTRA_MONEY_RECEIVED = "com.torratix.ecr.ExtraMoneyReceived"
        const val EXTRA_MONEY_RECEIVED_CHANGE = "com.torratix.ecr.ExtraMoneyReceivedChange"
        const val EXTRA_PAID_PRICE = "com.torratix.ecr.ExtraPaidPrice"
        const val EXTRA_ROUNDED= "com.torratix.ecr.ExtraRounded"
        const val EXTRA_PAYMENT_DIALOG_CANCELLED = "com.torratix.ecr.ExtraPaymentDialogCancelled"
    }
}
