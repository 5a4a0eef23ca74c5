/*
 * Extends the shared charge dialog with two extra payment paths. Bank transfers open
 * BankTransferDialogFragment, whose date callback either runs the payment or forwards the outcome
 * to this dialog's own target. SoftPOS payments go through HashCheckPaymentHandler, and
 * startPaymentProcess hands the built request to the external app by intent. Answers come back
 * through the activity-scoped PaymentResponseViewModel, which onViewCreated collects, and end in
 * handlePaymentResponse. The public fields hold the state of one SoftPOS attempt: the token, the
 * pending split, the method and the receipt marked as in progress.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.Application
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragment
import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragmentPresenter
import com.torratix.ecr.screenCashRegister.chargeDialog.InitializeSplitAmountPaymentCallback
import com.torratix.ecr.screenCashRegister.chargeDialog.SoftPosPaymentFilter
import com.torratix.ecr.views.SoftPosDialog
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.entity.receipt.ReceiptAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecr.screenCashRegister.chargeDialog.MakePaymentSaveCallback
import com.torratix.ecr.screenCashRegister.chargeDialog.MakePaymentLogCallback
import com.google.gson.Gson
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Charge dialog of the Croatian app. Bank transfers first ask for the payment date (see
 * [ChargeDialogFragmentPresenterCroImpl]); card payments through the SoftPOS app (A1 PocketPOS)
 * are hashed, confirmed by the server and handed to that app by intent. Its answer comes back
 * through the activity's [PaymentResponseViewModel]. A split with a SoftPOS part charges that part
 * first; its answer goes to [InitializeSplitAmountPaymentCallback], which then runs the split.
 */
class ChargeDialogFragmentCro : ChargeDialogFragment(), BankTransferDialogFragment.OnDateBankTransfer {

    companion object {
        const val TAG = "ChargeDialogFragmentCro"
        const val SOFT_POS_PARTNER_ID = "02A1"
        const val SOFT_POS_APP_VERSION = "2.01"
        const val A1_POCKET_POS_SALE_TYPE = 1
    }

    /**
     * Sent as idToken by createPaymentRequestJson, so it must be set before a request is built. It
     * starts empty.
     */
    var firebaseToken: String = ""
    /**
     * Set to true only when the app is actually launched, and reset first thing in
     * handlePaymentResponse.
     */
    var waitingFor7PayResponse = false
    /**
     * Read by handlePaymentResponse. While it is null, an answer that does not belong to a split
     * is dropped.
     */
    var paymentMethodLocal: PaymentMethod? = null
    /**
     * The receipt that clearFlagOnMarkedReceipt releases and then forgets.
     */
    var inProgressReceiptId: EntityId? = null
    /**
     * Set when a resolver for an earlier marked order is launched. While it is true, further
     * deferrals start no second resolver.
     */
    var resolvingPrevious = false
    /** The split whose SoftPOS part awaits the app's answer. */
    var splitPaymentData: List<SplitAmountProcessData>? = null
    val mutex = Mutex()

    /**
     * Assigned in onViewCreated. tryMarkCurrentPocketPosInProgressOrDefer passes it on, so that
     * method needs the view to exist.
     */
    private lateinit var paymentResponseViewModel: PaymentResponseViewModel

    override fun createPresenter(): ChargeDialogFragmentPresenter = ChargeDialogFragmentPresenterCroImpl(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity scope gives the same instance the activity posts answers to, and that
        // instance outlives this dialog's view.
        paymentResponseViewModel = ViewModelProvider(requireActivity())[PaymentResponseViewModel::class.java]

        val generalCollector = GeneralPaymentResponseCollector(this, paymentResponseViewModel)
        // Both collectors run in viewLifecycleOwner's scope, so they stop when the view is
        // destroyed and restart with a new view.
        viewLifecycleOwner.lifecycleScope.launch {
            paymentResponseViewModel.paymentResponse.collect { generalCollector.collect(it) }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            SplitPaymentCoroutine(this@ChargeDialogFragmentCro, paymentResponseViewModel) { response ->
                handlePaymentResponse(response)
            }.invoke(this)
        }
    }

    override fun onPaymentMethodChosen(paymentMethod: PaymentMethod) {
        // A SplitAmountProcessData holding only the method lets the split filter decide whether a
        // whole payment goes to SoftPOS.
        val softPos = SoftPosPaymentFilter(this).invoke(SplitAmountProcessData().also { it.paymentMethod = paymentMethod })
        val receipt = getReceipt()
        if (softPos && receipt != null) {
            // The full total is charged, and a null total sends zero. IgnoreBooleanResult drops
            // the started flag, unlike the split path below.
            HashCheckPaymentHandler(IgnoreBooleanResult, this, receipt, receipt.total ?: BigDecimal.ZERO, paymentMethod)
                .invoke(true)
        } else {
            super.onPaymentMethodChosen(paymentMethod)
        }
    }

    override fun paySplitAmount(paymentData: List<SplitAmountProcessData>) {
        // When several parts match the filter, only the first is picked here.
        val softPos = paymentData.firstOrNull(SoftPosPaymentFilter(this))
        val receipt = getReceipt()
        val paymentMethod = softPos?.paymentMethod
        if (paymentMethod != null && receipt != null) {
            // Stored before the handler runs, and cleared when the handler reports that it did not
            // start, so a failed start leaves no split for handlePaymentResponse to pick up.
            splitPaymentData = paymentData
            HashCheckPaymentHandler({ started -> if (!started) splitPaymentData = null }, this, receipt,
                softPos.price ?: BigDecimal.ZERO, paymentMethod).invoke(true)
        } else {
            super.paySplitAmount(paymentData)
        }
    }

    //region bank transfer
    override fun showDateOfPaymentDialog(paymentMethod: PaymentMethod) {
        val fm = parentFragmentManager
        val df = BankTransferDialogFragment()
        df.receiptId = orderId
        df.paymentMethod = paymentMethod
        df.show(fm, "ChargeDialogFragmentCroBankTransferDialogFragment")
        // The date dialog reports through its targetFragment, which reaches the two callbacks
        // below.
        df.setTargetFragment(this, 0)
    }

    override fun onDateOfPaymentDialogClosed(error: com.torratix.ecrmodel.ECRError?, paymentMethod: PaymentMethod?) {
        if (error == null && paymentMethod != null) {
            // Success runs the base payment with the chosen method. An error or a missing method
            // is forwarded to this dialog's own target, if that target implements the same
            // callback.
            super.executePayment(paymentMethod, null)
        } else {
            (targetFragment as? BankTransferDialogFragment.OnDateBankTransfer)?.onDateOfPaymentDialogClosed(error, paymentMethod)
        }
    }

    override fun onCancelOfPaymentHideProgress() {
        hidePrinterConnectionProgress()
        (targetFragment as? BankTransferDialogFragment.OnDateBankTransfer)?.onCancelOfPaymentHideProgress()
    }
    //endregion

    //region SoftPOS
    fun showSoftPosDialog(message: String, onConfirm: (() -> Unit)? = null) {
        // Returns without showing anything when the fragment is detached.
        val context = context ?: return
        val dialog = SoftPosDialog(context)
        dialog.setMessage(message)
        dialog.onConfirm = SoftPosConfirmAction(dialog, onConfirm)
        dialog.show()
    }

    fun getFirebaseToken(callback: (String?) -> Unit) {
        val app = context?.applicationContext as? Application
        // The callback gets null at once when there is no Application or the API manager is not
        // ready. Otherwise the result arrives through FirebaseTokenCallback.
        if (app != null && ecrModel.isApiManagerInitialized()) {
            ecrModel.apiManager.getFirebaseToken(
                app.softPOSBaseUrlFirebase + APIEndpoints.fetchFirebaseToken(), "",
                FirebaseTokenCallback(callback)
            )
        } else {
            Log.e(TAG, "API Manager not initialized")
            callback(null)
        }
    }

    /**
     * Example: sequence number 42 and dateTime "X" give "42X".
     */
    fun generateTransactionID(dateTime: String, receipt: ReceiptEntity): String =
        "${receipt.openReceiptSequenceNumber}$dateTime"

    /** Lowercase hex SHA-256 of the UTF-8 bytes of the request. */
    fun generateHashFromRequest(request: String): String =
        MessageDigest.getInstance("SHA-256").digest(request.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * The sale request handed to the SoftPOS app: the amount in cents of the charged currency, with
     * its ISO numeric code.
     */
    fun createPaymentRequestJson(dateTime: String, receipt: ReceiptEntity, amount: BigDecimal): String {
        val appPackageName = requireContext().packageName
        // The same number fills both ecrID and sequenceNumber. A missing one sends 0.
        val sequence = receipt.openReceiptSequenceNumber?.toInt() ?: 0
        // The currency chosen in the dialog wins, and the configured default is used otherwise. An
        // unknown code makes Currency.getInstance throw.
        val currencyCode = chosenCurrency?.code ?: ecrModel.configService.config.currency.getDefaultCurrencyCode()
        // Amount example: 12.345 becomes 1234.5 after moving the point and rounds half up to 1235
        // cents, while 10 becomes 1000. A new random UUID in additionalData makes each request,
        // and so its hash, different.
        val request = PaymentRequestData(
            partnerID = SOFT_POS_PARTNER_ID,
            merchantTaxID = ecrModel.configService.config.company.vatId ?: "",
            senderAppID = "$appPackageName:${MainActivityCro::class.java.name}",
            version = SOFT_POS_APP_VERSION,
            ecrID = sequence,
            sequenceNumber = sequence,
            transactionType = A1_POCKET_POS_SALE_TYPE,
            transactionAmount = amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toInt(),
            amountCurrency = Currency.getInstance(currencyCode).numericCode,
            timestamp = dateTime,
            idToken = firebaseToken,
            additionalData = AdditionalData(UUID.randomUUID().toString())
        )
        return Gson().toJson(request)
    }

    /**
     * Hands the request to the SoftPOS app. The answer is then awaited; when the app is missing the
     * receipt is released again.
     */
    fun startPaymentProcess(paymentRequestData: String) {
        val context = context ?: return
        // Returns without launching when the fragment is detached or the application names no
        // SoftPOS package.
        val packageName = (context.applicationContext as? Application)?.softPOSIntentPackageName ?: return
        val launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            // NEW_TASK starts the app in its own task, and CLEAR_TOP brings an existing instance
            // of its launch activity to the top.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            launchIntent.putExtra("activity_for_result", 1)
            launchIntent.putExtra("softpos_ecr", paymentRequestData)
            waitingFor7PayResponse = true
            startActivity(launchIntent)
        } else {
            // With no app to hand the request to, the order marked for this attempt is released at
            // once.
            clearFlagOnMarkedReceipt()
            showSoftPosDialog(getString(R.string.charge_soft_pos_not_installed))
        }
    }

    /**
     * The answer of the SoftPOS app for the current order is stored on the receipt; the payment is
     * then recorded (or reported as failed) by [MakePaymentSaveCallback], or, for a split's SoftPOS
     * part, the split goes on through [InitializeSplitAmountPaymentCallback].
     */
    fun handlePaymentResponse(data: PaymentResponseData) {
        waitingFor7PayResponse = false
        val receipt = getReceipt()
        val paymentMethod = paymentMethodLocal
        // The flag is cleared before either branch below, so the receipt is released even when the
        // answer goes to the split or is dropped.
        clearFlagOnMarkedReceipt()
        splitPaymentData?.let {
            // Nulled before it is used, so one answer continues the split only once.
            splitPaymentData = null
            InitializeSplitAmountPaymentCallback(receipt, this, it).invoke(data)
            return
        }
        if (receipt == null || paymentMethod == null) return
        // The answer is set on the in-memory receipt as well as passed to receiptProvider.
        receipt.paymentResponseData = data
        ecrModel.receiptProvider.setPaymentResponseData(receipt, data, MakePaymentSaveCallback(data, this, paymentMethod))
    }

    /**
     * Marks the order as having a SoftPOS payment in progress, so an answer that comes after a
     * restart can still be matched to it. When another order is still marked, that one is resolved
     * first and false is returned.
     */
    fun tryMarkCurrentPocketPosInProgressOrDefer(currentId: EntityId?): Boolean {
        // A null id marks nothing and returns false.
        val id = currentId ?: return false
        val previous = ReceiptAdapter().queryLastInProgressExcept(id, false)
        if (previous?._id != null) {
            if (!resolvingPrevious) {
                resolvingPrevious = true
                // The resolver runs in the view's scope with an empty completion, and this call
                // returns false without waiting for it.
                viewLifecycleOwner.lifecycleScope.launch {
                    PreviousPocketPosResolver(paymentResponseViewModel, previous, this@ChargeDialogFragmentCro) { }.resolve()
                }
            }
            return false
        }
        // The BooleanRef lets the upsert callback report success out of the transaction lambda. It
        // stays false when the transaction throws, so a failed mark returns false.
        val ok = Ref.BooleanRef()
        try {
            ecrModel.ledgerSyncService.withTransaction { transaction ->
                ReceiptAdapter().withUpsertor(transaction, id, PocketPosInProgressMarker(ok, this, id))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not mark the receipt: ${e.message}")
        }
        return ok.element
    }

    fun clearPocketPosInProgressFlag(id: EntityId?) {
        val receiptId = id ?: return
        try {
            ecrModel.ledgerSyncService.withTransaction(ClearPocketPosTransaction(receiptId))
        } catch (e: Exception) {
            Log.e(TAG, "Could not clear the in-progress flag: ${e.message}")
        }
    }

    fun clearFlagOnMarkedReceipt() {
        // The stored id is forgotten after clearing, so a second call finds null and does nothing.
        clearPocketPosInProgressFlag(inProgressReceiptId)
        inProgressReceiptId = null
    }

    /**
     * Stores the answer the SoftPOS app gave for an earlier order and releases that order.
     */
    fun completePreviousPocketPosReceipt(id: EntityId, payload: PaymentResponseData) {
        // A receipt that can no longer be found is skipped, but its flag is still cleared below.
        ecrModel.receiptProvider[id]?.let { previous ->
            previous.paymentResponseData = payload
            ecrModel.receiptProvider.setPaymentResponseData(previous, payload, MakePaymentLogCallback(payload))
        }
        clearPocketPosInProgressFlag(id)
    }
    //endregion
}
