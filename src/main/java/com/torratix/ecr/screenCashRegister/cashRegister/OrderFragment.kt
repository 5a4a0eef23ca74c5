/*
 * Runs the cash register's order screen. It keeps the current receipt, lists its lines through a
 * view model and adapter, shows the total on the cash button, and starts payments, discounts,
 * splits, partner and table assignment and proforma invoices. The receipt and its id live in two
 * linked properties near the end of the class: setting the id reloads the receipt and drops it
 * when it is missing, closed or discarded, then pushes it into a LiveData that redraws the view.
 * Other screens drive it through local broadcasts; initialize must run in onCreate before
 * onViewCreated, which uses the adapter, view model and broadcast manager it builds.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.hostActivity
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.listeners.OrderFragmentListener
import com.torratix.ecr.payment.PaymentProcessorManager
import com.torratix.ecr.payment.ReceiptViewModel
import com.torratix.ecr.print.PrinterConnectionChecker
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenCashRegister.AddDiscountFragmentDelegate
import com.torratix.ecr.screenCashRegister.AddNoteDialogFragment
import com.torratix.ecr.screenCashRegister.AddReceiptDiscountDialogFragment
import com.torratix.ecr.screenCashRegister.BaseOrderFragment
import com.torratix.ecr.screenCashRegister.adapter.ReceiptLinesAdapter
import com.torratix.ecr.screenCashRegister.addPartnerDialog.AddPartnerDialogFragment
import com.torratix.ecr.screenCashRegister.chargeDialog.ChargeDialogFragment
import com.torratix.ecr.screenCashRegister.lineEditor.LineEditorFragment
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.screenCashRegister.splitBill.SplitBill
import com.torratix.ecr.screenCashRegister.viewModel.ReceiptLineViewModel
import com.torratix.ecr.screenSettings.partners.PartnerDialogDelegate
import com.torratix.ecr.screenSettings.userList.SwitchUsersFragment
import com.torratix.ecr.screenStatistics.StatisticsFragment
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.ListPopupMenu
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ActionChecker
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptProvider
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.Printer
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.util.Locale

/**
 * Serves as the callback target for the line editor, split bill, discount, charge and partner
 * dialogs, for the receipt provider's recompute events and for ActionChecker's discount updates.
 * Those callbacks all work on the same receipt state and the same button helpers that the screen's
 * own clicks use.
 */
open class OrderFragment : BaseOrderFragment(),
    LineEditorFragment.Delegate,
    OrderFragmentListener,
    ReceiptProvider.RecomputeListener,
    SplitBill.Delegate,
    AddDiscountFragmentDelegate,
    ChargeDialogFragment.PaymentDelegate,
    ActionChecker.OnUpdateGlobalDiscount,
    PartnerDialogDelegate,
    OrderFragmentView,
    ChargeDialogFragment.OnChargeDialogDismiss {

    /**
     * Action, category and extra names for local broadcasts. Every broadcast this class sends
     * carries CATEGORY_ORDER. The receivers registered in registerReceivers also filter on that
     * category, so an intent without it never reaches them.
     */
    object Broadcasts {
        const val CATEGORY_ORDER =
            "com.torratix.ecr.ORDER"
        const val ACTION_ORDER_SUM_CHANGED =
            "com.torratix.ecr.ORDER_SUM_CHANGED"
        const val EXTRA_CASH_AMOUNT_MOBILE =
            "com.torratix.ecr.CASH_AMOUNT_MOBILE"
        const val EXTRA_CASH_BUTTON_ENABLED = "com.torratix.ecr.CASH_BUTTON_ENABLED"
        const val ACTION_ORDER_BUTTON_ENABLED_CHANGED =
            "com.torratix.ecr.ORDER_BUTTON_ENABLED_CHANGED"
        const val ACTION_PAYMENT =
            "com.torratix.ecr.TRIGGER_DEFAULT_PAYMENT"
        const val ACTION_CHOOSE_PAYMENT_METHOD =
            "com.torratix.ecr.CHOOSE_PAYMENT_METHOD"
        const val EXTRA_DOCUMENT_TYPE =
            "com.torratix.ecr.EXTRA_DOCUMENT_TYPE"
    }

    /**
     * True from showChargeDialog until the charge dialog reports a payment choice or its
     * dismissal. While it is set, onAddLine and openLineEditorFragment ignore their calls, so the
     * receipt cannot change while the charge dialog is open.
     */
    var chargeDialogInProgress = false

    /**
     * Read from the hosting application object on every access, so the fragment has to be attached
     * when this is used.
     */
    private val paymentProcessorManager: PaymentProcessorManager
        get() = (this.activity?.application as com.torratix.ecr.Application).paymentProcessorManager

    /**
     * Built in onCreate unless setPresenter has already supplied one. Payment, proforma finishing
     * and the split bill dialog are routed through it.
     */
    internal lateinit var presenter: OrderFragmentPresenter
    /**
     * Plain text of the cash button label as displayButtonProperties last set it.
     * onSaveInstanceState stores it and onViewStateRestored puts it back on the button.
     */
    protected var cashAmount: String? = null
    /**
     * Table of the order as a string id. orderReceiver sets it, instance state saves and restores
     * it, assignTableToOrder attaches it to the receipt after each added line, and updateView
     * clears it once there is no receipt.
     */
    private var receiptTableId: String? = null
    private var paymentMethods: List<PaymentMethod>? = null
    /**
     * Filled from configuration in onViewCreated, and filled again lazily by triggerPayment and
     * displayButtonProperties if it is still null. It names the method the cash button pays with
     * and the label that button shows.
     */
    protected var defaultPaymentMethod: PaymentMethod? = null
    private var defaultCurrencyCode: String? = null
    var receiptViewModel: ReceiptViewModel? = null
    /**
     * Either ORDER or PROFORMA. It decides the title, which actions menu and buttons appear, the
     * type new lines are saved under and what the back button does. It is saved and restored with
     * instance state.
     */
    var documentType = ReceiptEntity.Companion.ReceiptType.ORDER

    private lateinit var receiptLinesViewModel: ReceiptLineViewModel
    private lateinit var receiptLinesAdapter: ReceiptLinesAdapter

    /**
     * Set when the line editor opens and cleared in onEditingLineFinished. While it is true, new
     * lines are ignored and taps on the cash and charge buttons do nothing.
     */
    var lineEditingInProgress = false

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * One-shot receiver for the payment result. preparePaymentReceiver registers it just before a
     * payment starts, and onReceive unregisters it at the end, so every payment needs a fresh
     * registration.
     */
    private val paymentCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val message =
                intent?.getStringExtra("com.torratix.ecr.ExtraPaymentMessage")
            // The receipt is read before the success branch clears receiptIdentifier, so the
            // e-invoice and fiscal metadata checks below still see the receipt that was just paid.
            val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
            val isCancelled = intent?.getBooleanExtra(
                "com.torratix.ecr.ExtraPaymentDialogCancelled",
                false
            ) ?: false

            when (intent?.action) {
                "com.torratix.ecr.ActionPaymentSuccess" -> {
                    // Clearing the id ends the current order; the following updateView then shows
                    // an empty order.
                    receiptIdentifier = null
                    view?.findViewById<MaterialButton>(R.id.orderButtonCharge)?.isEnabled =
                        true
                    view?.findViewById<MaterialButton>(R.id.orderButtonCash)?.isEnabled =
                        true
                    accessView { updateView() }
                    hideProcessingProgressBar()

                    MainThreadExecutor().execute {
                        // The fiscal state check and the success snack run only for receipts
                        // without an e-invoice.
                        if (receipt?.eInvoice == null) {

                            val state =
                                receipt?.fisc_meta?.get(RECIPIENT_NOT_FOUND_STATE)
                                    ?.toString()

                            // When the receipt's fiscal metadata under RECIPIENT_NOT_FOUND_STATE
                            // equals RECIPIENT_NOT_FOUND_IN_MER, the fiscalization dialog is shown
                            // in addition to the success snack.
                            if (state == RECIPIENT_NOT_FOUND_IN_MER) {
                                showFiscalizationErrorDialog(true, message)
                            }
                            if (!message.isNullOrEmpty()) {
                                activity?.let {
                                    Snack.build(it)
                                        .setText(message)
                                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                                        .show()
                                }
                            }
                        }
                    }

                }
                else -> {
                    // Any other action, including the fail action, keeps the receipt open. The
                    // buttons come back, payment-bound actions are removed from its lines, and the
                    // list and totals are redrawn.
                    view?.findViewById<MaterialButton>(R.id.orderButtonCharge)?.isEnabled =
                        true
                    view?.findViewById<MaterialButton>(R.id.orderButtonCash)?.isEnabled =
                        true

                    hideProcessingProgressBar()
                    val receipt = receiptIdentifier?.let {
                        ecrModel.receiptProvider[it]
                    }
                    removePaymentActions(receipt)
                    receiptLinesAdapter.notifyDataSetChanged()
                    accessView { updateView() }

                    // A payment the user cancelled in its dialog ends quietly. Any other failure
                    // shows the fiscalization dialog and, when a message is present, a long error
                    // snack.
                    if (!isCancelled) {
                        MainThreadExecutor().execute {
                            showFiscalizationErrorDialog(rawMessage = message)
                            if (!message.isNullOrEmpty()) {
                                activity?.let {
                                    Snack.build(it)
                                        .setText(message)
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setDuration(Snack.DURATION_LONG)
                                        .show()
                                }
                            }

                        }
                    }
                }
            }
            // Unregistering here means the receiver handles at most one result per registration.
            context?.let {
                LocalBroadcastManager.getInstance(it).unregisterReceiver(this)
            }
        }
    }

    /**
     * Handles a selection from parked receipts. A missing identifier extra clears the current
     * order and a missing table extra clears the table the same way. Each id in the removed-orders
     * list is passed to cancelOrderOnMerge.
     */
    private val orderReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            this@OrderFragment.receiptIdentifier =
                intent?.getStringExtra("com.torratix.ecr.PARKED_RECEIPTS_RECEIPT_IDENTIFIER")
                    ?.let { EntityId(it) }
            receiptTableId = intent?.getStringExtra("com.torratix.ecr.EXTRA_TABLE_ID")
            intent?.getStringArrayListExtra("com.torratix.ecr.EXTRA_REMOVED_ORDER_IDS")
                ?.forEach {
                    this@OrderFragment.cancelOrderOnMerge(EntityId(it))
                }
        }
    }

    /**
     * Switches the screen for proforma work. A proforma id loads that receipt and enters proforma
     * mode. An order id loads it without changing documentType and refreshes the total. With
     * neither extra, an empty proforma is started.
     */
    private val proformaReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val proformaIdentifier = intent?.getStringExtra("com.torratix.ecr.PROFORMA_IDENTIFIER")
            val orderIdentifier = intent?.getStringExtra("com.torratix.ecr.ORDER_IDENTIFIER")

            if (proformaIdentifier != null) {
                this@OrderFragment.receiptIdentifier = EntityId(proformaIdentifier)
                documentType = ReceiptEntity.Companion.ReceiptType.PROFORMA
                accessView { enterProformaMode() }
            } else if (orderIdentifier != null) {
                this@OrderFragment.receiptIdentifier = EntityId(orderIdentifier)
                updateCharge()
            } else {
                this@OrderFragment.receiptIdentifier = null
                documentType = ReceiptEntity.Companion.ReceiptType.PROFORMA
                accessView { enterProformaMode() }
                // Redraws without scrolling but with a recompute. With no receipt there are no
                // lines, so the payment buttons stay disabled and the cash button shows a zero
                // total.
                updateView(false, true)
            }
        }
    }

    /**
     * Any ACTION_CHOOSE_PAYMENT_METHOD broadcast only triggers a redraw on the main thread; the
     * intent's extras are not read.
     */
    private val paymentMethodReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            MainThreadExecutor().execute {
                updateView()
            }
        }
    }

    /**
     * Starts the default payment on an ACTION_PAYMENT broadcast. A closed receipt shows a warning
     * instead, and with no current receipt nothing happens.
     */
    private val paymentReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
            if (isReceiptClosed(receipt)) return

            MainThreadExecutor().execute {
                receipt?.let { presenter.triggerStandardPayment(it) }
            }
        }
    }

    /**
     * Finishes the current proforma with printing when the mobile proforma broadcast arrives, on
     * the main thread.
     */
    private val proformaExecuteReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            MainThreadExecutor().execute {
                presenter.finishProformaInvoice(true)
            }
        }
    }

    /**
     * Mirrors the receipt property. Its observer, set in initialize, redraws the screen whenever
     * the receipt is assigned and an id is present.
     */
    private var receiptData = MutableLiveData<ReceiptEntity?>()

    /**
     * Entry point for a new line. The call is dropped, without invoking completion, while a line
     * is being edited, a payment is running or the charge dialog is open. A quantity of
     * LINE_QUANTITY_WARNING_LIMIT or more, for example 12000, first asks for confirmation.
     * Confirming adds the line; cancelling reports false.
     */
    override fun onAddLine(line: Line, completion: ((Boolean) -> Unit)?) {
        Log.d(TAG, "payment started ${ReceiptViewModel.isRunning}")

        if (!lineEditingInProgress && !ReceiptViewModel.isRunning && !chargeDialogInProgress) {
            if (line.quantity >= BigDecimal(LINE_QUANTITY_WARNING_LIMIT)) {
                context?.let { context ->
                    val dialog = ConfirmDialog(context)
                    val msg = context.getString(
                        R.string.receipt_line_quantity_confirmation,
                        line.quantity
                    )
                    dialog.setMessage(msg)
                    dialog.onConfirm = { addLineToReceipt(line, completion) }
                    dialog.onCancel = { completion?.invoke(false) }
                    dialog.show()
                }
            } else {
                addLineToReceipt(line, completion)
            }
        }
    }

    /**
     * Saves a line to the current receipt and reports through completion whether it was taken.
     * Completion gets false for a closed receipt or a refused line discount, and true once the
     * save callback has finished its follow-up work.
     */
    private fun addLineToReceipt(
        line: Line,
        completion: ((Boolean) -> Unit)? = null
    ) {
        val receiptId = receiptIdentifier
        val receipt = receiptId?.let { ecrModel.receiptProvider[it] }

        if (isReceiptClosed(receipt)) {
            completion?.invoke(false)
            return
        }

        // When fees are not treated as products, a returnable product whose line description
        // differs from the product name is answered with true but is not saved.
        if (!ecrModel.useFeesAsProducts.get()) {
            val product = line.product
            if (product?.isReturnable == true && line.description != product.name) {
                completion?.invoke(true)
                return
            }
        }

        // A receipt-level discount excludes line discounts. A line with a non-zero amount or
        // percentage discount is refused with a warning; a zero or missing line discount passes.
        if (receipt?.hasGlobalDiscount() == true &&
            (line.percentageDiscount?.let { it.compareTo(BigDecimal.ZERO) != 0 } == true ||
                    line.amountDiscount?.let { it.compareTo(BigDecimal.ZERO) != 0 } == true)
        ) {
            completion?.invoke(false)
            context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.discount_prevent_adding_line_discount_msg))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            // Raises the provider's running-thread counter before saving. The charge button and
            // triggerPayment both refuse to go on while that counter is non-zero.
            ecrModel.receiptLineProvider.increaseNumberOfRunningThreads()

            saveItemToOrder(
                description = line.description,
                quantity = line.quantity,
                rate = line.rate,
                vats = line.vats,
                product = line.product,
                amountDiscount = line.amountDiscount,
                percentageDiscount = line.percentageDiscount,
                documentType = documentType,
                taxExemptReason = line.taxExemptReason,
                feeName = line.feeName,
                fee = line.fee,
                feeId = line.feeId,
                productClassification = line.productClassification,
                productCode = line.productCode
            ) {
                // The receipt is read again after the save, so finishAddingLine works on the
                // receipt as it stands after the new line.
                val currentReceipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
                // In proforma mode the receipt type is switched to PROFORMA first, and
                // finishAddingLine waits until that change completes. In every other case
                // finishAddingLine runs directly.
                if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                    if (currentReceipt?.receiptType != ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                        receipt?._id?.let {
                            ecrModel.receiptProvider.setReceiptType(
                                it,
                                ReceiptEntity.Companion.ReceiptType.PROFORMA
                            ) {
                                finishAddingLine(currentReceipt, line)
                            }
                        }
                    } else {
                        finishAddingLine(currentReceipt, line)
                    }
                } else {
                    finishAddingLine(currentReceipt, line)
                }
                completion?.invoke(true)
            }
        }
    }

    /**
     * Returns true for a closed receipt and shows a warning snack on the UI thread, so callers on
     * any thread can stop with one check. A null receipt counts as open.
     */
    protected fun isReceiptClosed(receipt: ReceiptEntity?): Boolean {
        if (receipt?.closed == true) {
            activity?.runOnUiThread {
                context?.let {
                    Snack.build(it)
                        .setText(it.getString(R.string.msg_receipt_already_closed))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .show()
                }
            }

            return true
        }
        return false
    }

    /**
     * Follow-up work after a save. A manual receipt discount is spread over the lines again;
     * otherwise the active actions are checked without removing the ones already applied. Then the
     * stock warning is checked and the table, if one is set, is attached.
     */
    fun finishAddingLine(receipt: ReceiptEntity?, line: Line) {
        if (receipt?.hasManualGlobalDiscount == true) {
            updateLinesWithGlobalDiscount()
        } else {
            searchApplicableAction(receipt, null, false)
        }

        // check if the current stock is less than minimal or zero
        line.product?.let { product ->
            checkMinimumStock(product, receipt)
        }

        assignTableToOrder()
    }

    /**
     * Looks up the product's stock asynchronously and collects this receipt's lines for the same
     * product before deciding on a warning. A missing stock record counts as zero stock with no
     * minimum. Without a receipt id, the receipt adds no quantity.
     */
    private fun checkMinimumStock(
        product: ProductCatalogItemEntity,
        receipt: ReceiptEntity?,
        editReceiptLine: Boolean = false
    ) {
        product._id?.let { productId ->
            ecrModel.stockProvider.getStockByProductId(productId) { stock ->
                val productReceiptLines = receipt?._id?.let { id ->
                    ecrModel
                        .receiptLineProvider
                        .find(id)
                        .filter { line -> line.journalEntryItem?.productId == product._id }
                } ?: emptyList()
                val currentStockAmount = stock?.amount ?: BigDecimal.ZERO
                val minimalStockAmount = stock?.minimum

                checkMinimumStockWarning(
                    productReceiptLines = productReceiptLines,
                    product = product,
                    currentStockAmount = currentStockAmount,
                    minimumStockAmount = minimalStockAmount,
                    editReceiptLine = editReceiptLine
                )
            }
        }
    }

    /**
     * Subtracts the receipt's quantity of the product from the stock and picks at most one
     * message, checked in order. Example: stock 10, minimum 3, lines of 4 and 3 leave 3, which
     * equals the minimum and shows the minimum warning. Lines of 4 and 4 leave 2, which warns only
     * while editing a line. With a minimum of 0 and 0 left, the minimum message wins over the zero
     * message.
     */
    internal fun checkMinimumStockWarning(
        productReceiptLines: List<ReceiptLineEntity>,
        product: ProductCatalogItemEntity?,
        currentStockAmount: BigDecimal,
        minimumStockAmount: BigDecimal? = null,
        editReceiptLine: Boolean = false
    ) {
        context?.let { context ->
            var productsQuantityOnThisReceipt = BigDecimal.ZERO
            productReceiptLines.forEach {
                productsQuantityOnThisReceipt = productsQuantityOnThisReceipt.add(it.quantity)
            }
            val availableAmountOfThisProduct = currentStockAmount.subtract(productsQuantityOnThisReceipt)
            val message = when {
                minimumStockAmount != null &&
                        editReceiptLine && availableAmountOfThisProduct < minimumStockAmount ->
                    context.getString(
                        R.string.stock_warning_under_minimum,
                        product?.name
                    )
                minimumStockAmount != null &&
                        availableAmountOfThisProduct.compareTo(minimumStockAmount) == 0 ->
                    context.getString(
                        R.string.stock_warning_minimum,
                        product?.name
                    )
                // Reached when there is no minimum or it did not match. An exact zero shows the
                // zero-stock warning; a negative result shows nothing.
                availableAmountOfThisProduct.compareTo(BigDecimal.ZERO) == 0 -> context.getString(
                    R.string.stock_zero_warning,
                    product?.name
                )
                else -> null
            }

            message?.let {
                showStockWarningDialog(it)
            }
        }
    }

    /**
     * A dialog with the neutral button hidden, whose confirm action only closes it.
     */
    private fun showStockWarningDialog(message: String) {
        context?.let { context ->
            val dialog = ConfirmDialog(context)
            dialog.setMessage(message)
            dialog.setTitle(context.getString(R.string.stock_warning_title))
            dialog.hideNeutralButton()
            dialog.onConfirm = { dialog.dismiss() }
            dialog.show()
        }
    }

    /**
     * Attaches the current table to the current receipt, which needs both a receipt id and a table
     * id. When the provider reports no error, the title is refreshed to include the table name.
     */
    private fun assignTableToOrder() {
        receiptIdentifier?.let { receiptId ->
            receiptTableId?.let { tableId ->
                ecrModel.receiptProvider.addTableToReceipt(receiptId, tableId) { error ->
                    if (error == null) {
                        updateReceiptHeader(receiptId)
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the receipt discount dialog. Both values zero removes the discount. A
     * percentage alone or an amount alone is spread over the lines, shown on the discount line and
     * confirmed with a snack. When both are non-zero, no case matches and only the view is
     * refreshed. A null value never passes a zero test and always passes a non-zero test.
     */
    override fun onDialogClosed(
        amountDiscount: BigDecimal?,
        percentageDiscount: BigDecimal?,
        receiptId: EntityId?
    ) {
        when {
            amountDiscount?.compareTo(BigDecimal.ZERO) == 0 &&
                    percentageDiscount?.compareTo(BigDecimal.ZERO) == 0 -> {
                requireView().findViewById<LinearLayout>(R.id.discountLineLayout).visibility =
                    View.GONE
                clearGlobalDiscount()
            }

            amountDiscount?.compareTo(BigDecimal.ZERO) == 0 &&
                    percentageDiscount?.compareTo(BigDecimal.ZERO) != 0 -> {
                // update for percentageDiscount
                updateLinesWithGlobalDiscount()
                percentageDiscount?.let {
                    // Percentages arrive as fractions and are displayed multiplied by 100, so 0.1
                    // appears as 10 %.
                    updateDiscountLine(it, true)
                }
                requireView().findViewById<LinearLayout>(R.id.discountLineLayout).visibility =
                    View.VISIBLE
                context?.let {
                    Snack.build(it)
                        .setText(it.getString(R.string.discount_added))
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
                }
            }
            amountDiscount?.compareTo(BigDecimal.ZERO) != 0 &&
                    percentageDiscount?.compareTo(
                        BigDecimal.ZERO
                    ) == 0 -> {
                updateLinesWithGlobalDiscount()
                // The amount is negated so the discount line shows it as a deduction; an amount of
                // 5 is shown as -5.
                amountDiscount?.negate()?.let {
                    updateDiscountLine(
                        it,
                        false
                    )
                }
                requireView().findViewById<LinearLayout>(R.id.discountLineLayout).visibility =
                    View.VISIBLE
                context?.let {
                    Snack.build(it)
                        .setText(it.getString(R.string.discount_added))
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
                }
            }
        }
        // The final redraw recomputes the total, so the cash button reflects the discount just
        // applied.
        updateView(recompute = true)
    }

    override fun getModel(): Model {
        return ecrModel
    }

    /**
     * Opens the editor for a line unless a payment is running or the charge dialog is open. A
     * closed receipt only shows the warning. The payment buttons stay disabled until
     * onEditingLineFinished enables them.
     */
    override fun openLineEditorFragment(receiptLine: ReceiptLineEntity) {
        if (!ReceiptViewModel.isRunning && !chargeDialogInProgress) {
            val receiptId = receiptLine.receiptId
            val receipt = ecrModel.receiptProvider[receiptId]

            if (isReceiptClosed(receipt)) {
                return
            }

            lineEditingInProgress = true
            disablePaymentButtons()
            val dialog = LineEditorFragment(receiptLine)
            dialog.configure(this@OrderFragment)
            fragmentManager?.let { dialog.show(it, "OrderFragmentLineEditorFragment") }
        }
    }

    /**
     * The presenter comes first because initialize asks it for the receipt view model. The
     * fragment then registers as the host's order listener and for receipt recompute events;
     * onDestroy removes the recompute listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        initialize()
        hostActivity().setOrderFragmentListener(this@OrderFragment)
        ecrModel.receiptProvider.registerOnRecompute(this@OrderFragment)
    }

    /**
     * Every receipt recompute in the provider refreshes the total on the cash button.
     */
    override fun onReceiptRecompute() {
        updateCharge()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshIdentifier()

        // Selecting a line opens the editor only after the provider returns a bundled line for the
        // receipt id in the line's journal entry, and then on the main thread. A line without that
        // receipt id does nothing.
        receiptLinesAdapter.onItemSelected = { receiptLine ->

            var receiptId: EntityId? = null
            val journalItemId: EntityId? = receiptLine.journalEntryItem?.receiptId
            journalItemId?.let {
                receiptId = it
            }

            receiptId?.let {
                ecrModel.receiptLineProvider.get(it) { bundledReceiptLine ->
                    bundledReceiptLine?.let {
                        MainThreadExecutor().execute {
                            openLineEditorFragment(receiptLine)
                        }
                    }
                }
            }
        }

        requireView().findViewById<RecyclerView>(R.id.receiptLinesRecycler)
            ?.layoutManager = activity?.let { LinearLayoutManager(it) }
        requireView().findViewById<RecyclerView>(R.id.receiptLinesRecycler)
            ?.adapter = receiptLinesAdapter

        defaultPaymentMethod =
            ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        defaultCurrencyCode = ecrModel.configService.config.currency.defaultCurrencyCode

        // Each list from the view model is copied line by line before it is submitted. With no
        // current receipt an empty list is submitted instead, so the adapter does not keep showing
        // the lines of a cleared order.
        receiptLinesViewModel.activeLiveData.observe(viewLifecycleOwner) { rli ->
            try {
                receiptIdentifier?.let {
                    receiptLinesAdapter.submitList(rli?.map { reli ->
                        reli.copy()
                    })
                } ?: run {
                    receiptLinesAdapter.submitList(null)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }

        // In proforma mode, back finishes the proforma. For an order it sends the order to print,
        // pops this screen and then opens parked receipts, in that order.
        requireView().findViewById<MaterialButton>(R.id.orderBackButton)?.setOnClickListener {
            if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                presenter.finishProformaInvoice()
            } else {
                val directions =
                    CashRegisterFragmentDirections
                        .calculatorToParkedReceipts()

                printOrder()
                it.findNavController().navigateUp()
                it.findNavController().navigate(directions)
            }
        }

        // Both payment buttons are blocked for a second against double taps before the closed
        // check and the payment start.
        requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.setOnClickListener {
            if (!lineEditingInProgress) {
                disableButton(requireView().findViewById(R.id.orderButtonCash))
                disableButton(requireView().findViewById(R.id.orderButtonCharge))
                val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
                if (isReceiptClosed(receipt)) return@setOnClickListener

                receipt?.let {
                    presenter.triggerStandardPayment(it)
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.orderButtonCharge)?.setOnClickListener {
            if (!lineEditingInProgress) {
                disableButton(requireView().findViewById(R.id.orderButtonCharge))
                disableButton(requireView().findViewById(R.id.orderButtonCash))
                val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
                if (isReceiptClosed(receipt)) return@setOnClickListener

                // The charge dialog opens only when no line save is still running. Otherwise the
                // tap is lost, and the buttons come back after the one-second delay.
                if (ecrModel.receiptLineProvider.numberOfRunningThreads == 0) {
                    showChargeDialog()
                }
            }
        }

        // The switch-user button is shown only when the application has multiple logins enabled.
        context?.let {
            val application = it.applicationContext as? com.torratix.ecr.Application
            if (application?.userMultipleLoginEnabled == true) {
                requireView().findViewById<MaterialButton>(R.id.switchUserButton)?.visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<MaterialButton>(R.id.switchUserButton)?.visibility =
                    View.GONE
            }
        }

        requireView().findViewById<MaterialButton>(R.id.switchUserButton)?.setOnClickListener {
            showSwitchUserDialog()
        }

        setUpActionsButton()
        // Sets a provisional title from the receipt number; updateReceiptHeader, called just
        // below, replaces it in every case.
        context?.let {
            requireView().findViewById<MaterialTextView>(R.id.order_text_title)?.text =
                receipt?.openReceiptNumber ?: it.getString(R.string.order_text_title)
        }
        setViewVisibility(receipt?.hasGlobalDiscount() == true, requireView().findViewById(R.id.discountLineLayout))

        updateReceiptHeader(receiptIdentifier)

        // A proforma document type restored from state gets its proforma buttons back once the
        // view exists.
        if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            enterProformaMode()
        }
    }

    /**
     * The buttons turn themselves back on after 1000 ms, except that they stay disabled while a
     * payment is running; any other flow that needs them off longer has to disable them again.
     */
    private fun disableButton(buttonView: MaterialButton?) {
        buttonView?.isEnabled = false
        buttonView?.isClickable = false
        buttonView?.isFocusable = false
        // The post runs on the main looper one second later. The check that follows keeps
        // isEnabled off while a payment runs, but clickable and focusable are restored either way.
        Handler(Looper.getMainLooper()).postDelayed({
            enableButton(buttonView)
            if (ReceiptViewModel.isRunning) {
                buttonView?.isEnabled = false
            }
        }, 1000)
    }

    private fun enableButton(buttonView: MaterialButton?) {
        buttonView?.isEnabled = true
        buttonView?.isClickable = true
        buttonView?.isFocusable = true
    }

    /**
     * Assigning the id to itself runs its setter again. The receipt is reloaded from the provider,
     * the LiveData is updated, and a receipt that has since closed or been discarded is dropped.
     */
    private fun refreshIdentifier() {
        if (receiptIdentifier != null) {
            receiptIdentifier = receiptIdentifier
        }
    }

    /**
     * Sends a print request for the current order; without a context or a receipt nothing is sent.
     */
    private fun printOrder() {
        context?.let { context ->
            receiptIdentifier?.let { receiptIdentifier ->
                PrintingBroadcasts.printOrder(context, receiptIdentifier)
            }
        }
    }

    override fun triggerStandardPayment(receipt: ReceiptEntity) {
        triggerPayment(receipt)
    }

    /**
     * Pays the whole receipt with the default payment method in the default currency. Payment
     * actions for that method are applied first. The payment is skipped while line saves are still
     * running, and skipped with an error snack when no default currency code is set. The UI is
     * locked and the result receiver registered before pay is called.
     */
    fun triggerPayment(
        receipt: ReceiptEntity,
        paymentMethod: PaymentMethod? = null
    ) {
        val paymentMethodsList: MutableList<PaymentMethod> = mutableListOf()
        defaultPaymentMethod?.let { paymentMethodsList.add(it) }

        // Payment actions are checked against a list that holds only the default method. A receipt
        // discount is then spread again, with false passed as the thread flag.
        if (ecrModel.actionProvider.findAllPaymentActions().isNotEmpty()) {
            searchApplicableAction(receipt, paymentMethodsList)
            if (receipt.hasGlobalDiscount()) {
                updateLinesWithGlobalDiscount(false)
            }
        }

        Log.d(
            TAG, "getNumberOfRunningThreads " +
                    "${ecrModel.receiptLineProvider.numberOfRunningThreads}"
        )
        // The payment is abandoned while any line save counted by the provider is still running.
        if (ecrModel.receiptLineProvider.numberOfRunningThreads != 0) return

        defaultPaymentMethod?.let {} ?: run {
            defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        }
        val paymentMethodUsed = defaultPaymentMethod

        if (defaultCurrencyCode.isNullOrBlank()) {
            Log.e(TAG, "defaultCurrencyCode.isNullOrBlank()")
            context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.error_no_currency))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
            return
        } else {
            presenter.prepareUiForPayment()
            preparePaymentReceiver()
            // The receipt handed to pay comes from the line view model rather than from the
            // parameter. Both the base sum and the payment sum are its total, because this path
            // pays in the default currency.
            getUpdatedReceipt { receipt ->
                defaultCurrencyCode?.let {
                    receiptViewModel?.pay(
                        receipt = receipt,
                        sumInBaseCurrency = receipt?.total,
                        sumInPaymentCurrency = receipt?.total,
                        receiptId = receiptIdentifier,
                        paymentMethod = paymentMethodUsed,
                        paidWithCurrency = it
                    )
                }
            }
        }
    }

    /**
     * Recomputes each line's amount discount from the undiscounted total after the receipt
     * discount was reset to zero, then runs the action check again. With no receipt the line list
     * is empty, so the non-null assertion in the second loop is reached only when a receipt
     * exists.
     */
    private fun clearGlobalDiscount() {
        val receiptId = receiptIdentifier
        val receipt = receiptId?.let { ecrModel.receiptProvider[it] }

        val receiptLines: MutableList<ReceiptLineEntity> =
            receipt?._id?.let { ecrModel.receiptLineProvider.find(it) as MutableList<ReceiptLineEntity> }
                ?: mutableListOf()

        // Example: a line of 2 at 5.00 and a line of 1 at 3.00 give 13.00.
        var amountWithoutDiscount = BigDecimal.ZERO

        receiptLines.forEach {
            // Adds up unit price times quantity. A line with no price is skipped.
            amountWithoutDiscount = it.grossUnitPrice?.let { price ->
                amountWithoutDiscount.add(price.multiply(it.quantity))
            } ?: amountWithoutDiscount
        }

        receiptLines.forEach {
            // Each line gets back the receipt's own percentage discount, and its VAT is re-read
            // from the provider.
            val newAmountDiscount = calculateAmountItemDiscount(it, receipt!!, amountWithoutDiscount)
            ecrModel.receiptLineProvider.updateLine(
                receiptLineEntity = it,
                grossAmountDiscount = newAmountDiscount,
                percentDiscount = receipt.receiptPercentageDiscount,
                newVats = ecrModel.receiptLineProvider.getReceiptLineVats(it)
            )
        }

        searchApplicableAction(receipt)
    }

    /**
     * Locks both payment buttons and shows the processing indicator; the payment result receiver
     * brings them back.
     */
    override fun prepareUiForPayment() {
        disablePaymentButtons()
        showProcessingProgressBar()
    }

    /**
     * Registers paymentCompleteReceiver on the application context for the success and fail
     * actions in the payment category. Every payment path calls this just before paying, because
     * the receiver removes itself after one result.
     */
    private fun preparePaymentReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addCategory("com.torratix.ecr.CategoryPayment")
        intentFilter.addAction("com.torratix.ecr.ActionPaymentSuccess")
        intentFilter.addAction("com.torratix.ecr.ActionPaymentFail")
        activity?.applicationContext?.let { context ->
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(paymentCompleteReceiver, intentFilter)
        }
    }

    /**
     * Builds the broadcast manager, line view model and adapter that onViewCreated needs, and
     * registers the two receivers that stay active until onDestroy. Without a context, nothing is
     * built.
     */
    private fun initialize() {
        context?.let { applicationContext ->

            broadcastManager = LocalBroadcastManager.getInstance(applicationContext)

            receiptLinesViewModel = ReceiptLineViewModel(ecrModel)

            receiptLinesAdapter = ReceiptLinesAdapter(
                context = applicationContext,
                priceFormatter = priceFormatter,
                quantityFormatter = quantityFormatter,
                ecrModel = ecrModel
            )

            paymentMethods = ecrModel.configService.config.paymentMethods.activePaymentMethods

            // Removing the observers first keeps a single observer if initialize runs again.
            receiptData.removeObservers(this)
            receiptData.observe(this) {
                receiptIdentifier?.let { updateView(recompute = false) }
            }

            var intentFilter =
                IntentFilter("com.torratix.ecr.PARKED_RECEIPTS_ORDER_SELECTED").apply {
                    addCategory("com.torratix.ecr.ORDER")
                }
            broadcastManager.registerReceiver(orderReceiver, intentFilter)

            intentFilter =
                IntentFilter("com.torratix.ecr.PROFORMA").apply {
                    addCategory("com.torratix.ecr.ORDER")
                }
            broadcastManager.registerReceiver(proformaReceiver, intentFilter)

            // Needs the presenter, which onCreate creates before it calls initialize.
            initializeReceiptViewModel()
        }
    }

    private fun initializeReceiptViewModel() {
        receiptViewModel = presenter.getReceiptViewModel(hostActivity(), ecrModel)
    }

    /**
     * With no order, the cash button shows a zero amount and both payment buttons are disabled;
     * otherwise the view is redrawn. The three receivers registered here are removed again in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        if (receiptIdentifier == null) {
            this@OrderFragment.displayButtonProperties(BigDecimal.ZERO)
            disablePaymentButtons()
        } else {
            updateView()
        }
        registerReceivers()
    }

    /**
     * Receivers for payment method choice, default payment and mobile proforma. They are
     * registered on each resume, so those broadcasts are handled only while the screen is resumed.
     */
    private fun registerReceivers() {
        var intentFilter =
            IntentFilter(Broadcasts.ACTION_CHOOSE_PAYMENT_METHOD).apply {
                addCategory(Broadcasts.CATEGORY_ORDER)
            }
        broadcastManager.registerReceiver(paymentMethodReceiver, intentFilter)

        intentFilter =
            IntentFilter(Broadcasts.ACTION_PAYMENT).apply {
                addCategory(Broadcasts.CATEGORY_ORDER)
            }
        broadcastManager.registerReceiver(paymentReceiver, intentFilter)

        intentFilter = IntentFilter("com.torratix.ecr.PROFORMA_MOBILE")
            .apply { addCategory(Broadcasts.CATEGORY_ORDER) }
        broadcastManager.registerReceiver(proformaExecuteReceiver, intentFilter)
    }

    /**
     * Guarded because broadcastManager is set only when initialize had a context.
     */
    private fun unregisterReceivers() {
        if (this::broadcastManager.isInitialized) {
            broadcastManager.unregisterReceiver(paymentMethodReceiver)
            broadcastManager.unregisterReceiver(paymentReceiver)
            broadcastManager.unregisterReceiver(proformaExecuteReceiver)
        }
    }

    override fun onPause() {
        unregisterReceivers()
        super.onPause()
    }

    /**
     * Rebuilds the order actions popup on every call, using a snapshot of the receipt lines;
     * updateView calls it again, so the click rules follow the current lines. With no lines, the
     * items from getListDisabledMenuItemsOnStart are dimmed. The popup does not open for a closed
     * receipt or while a payment is running.
     */
    open fun setUpActionsButton() {
        getActionButtons()?.let { actionsButton ->

            context?.let { nonNullContext ->
                val popupMenu = ListPopupMenu(
                    nonNullContext,
                    actionsButton,
                    Gravity.END,
                    R.menu.popup_menu_layout
                )

                // in order to easily control whether or not one option should be available to
                // be selected by users, instead of creating and handling individual methods
                // like 'enableItem' and 'disableItem', let's get back to the
                // items on our popup menu before it's actually opened so we can enable and
                // disable items on the fly. This code gets all items on the
                // popup menu and, then, disable the ones that must be kept disabled so
                // we'll compare each one with this predefined collection
                // when onClick method is triggered
                val receiptLines =
                    receiptIdentifier?.let { ecrModel.receiptLineProvider.find(it) } ?: listOf()
                setPopupMenuClickListener(popupMenu, receiptLines)
                actionsButton.setOnClickListener {
                    var disabledItems: List<Int>

                    val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
                    if (isReceiptClosed(receipt)) return@setOnClickListener

                    if (!ReceiptViewModel.isRunning) {
                        disabledItems = getListDisabledMenuItemsOnStart()
                        // Dimming only recolours the titles; the click listener separately ignores
                        // those items while the snapshot is empty.
                        if (receiptLines.isEmpty()) {
                            popupMenu.menu.let { menu ->
                                for (itemIndex in 0 until menu.size()) {

                                    val item = menu.getItem(itemIndex)
                                    if (disabledItems.contains(item.itemId)) {
                                        val spanString = SpannableString(item.title)
                                        spanString.setSpan(
                                            ForegroundColorSpan(
                                                nonNullContext.getColor(
                                                    R.color.colorTextDimmed
                                                )
                                            ),
                                            0,
                                            spanString.length,
                                            0
                                        )
                                        item.title = spanString
                                    }
                                }
                            }
                        }
                        popupMenu.show()
                    }
                }
            }
        }
    }

    override fun getActionButtons(): MaterialButton? {
        return requireView().findViewById(R.id.actionsButton)
    }

    // By default, some options from Actions menu must be disabled until adding a product
    override fun getListDisabledMenuItemsOnStart(): List<Int> {
        return listOf(R.id.addNoteItem, R.id.addPartnerItem,
            R.id.splitBillItem, R.id.addReceiptDiscountItem, R.id.printPreReceipt, R.id.addToTable)
    }

    /**
     * Handles Actions menu click listener. Enabled options continue to work
     * normally but disabled options can't be performed
     * @param popupMenu Action menu
     * @param receiptLines List of available receipt lines
     */
    override fun setPopupMenuClickListener(popupMenu: ListPopupMenu, receiptLines: List<ReceiptLineEntity>) {
        // Every click is consumed by returning true, including ids that have no case here.
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.cancelOrderItem -> {
                    cancelOrder()
                }
                R.id.openDrawerItem -> {
                    openDrawer()
                }
                R.id.addNoteItem -> {
                    if (receiptLines.isNotEmpty()) {
                        addReceiptNote()
                    }
                }
                R.id.splitBillItem -> {
                    if (receiptLines.isNotEmpty()) {
                        tryToOpenSplitBIll()
                    }
                }
                R.id.addReceiptDiscountItem -> {
                    if (receiptLines.isNotEmpty()) {
                        addReceiptDiscount()
                    }
                }
                R.id.addPartnerItem -> {
                    if (receiptLines.isNotEmpty()) {
                        showAddPartnerDialog()
                    }
                }
                R.id.addToTable -> {
                    if (receiptLines.isNotEmpty()) {
                        addOrderToTable()
                    }
                }
                R.id.printPreReceipt -> {
                    if (receiptLines.isNotEmpty()) {
                        printPreReceipt()
                    }
                }
            }
            true
        }
    }

    /**
     * Hands the order to the parked receipts screen as a hex id, popping this screen first.
     */
    protected fun addOrderToTable() {
        receiptIdentifier?.let {
            val directions =
                CashRegisterFragmentDirections.calculatorToParkedReceipts()
            directions.orderId = it.toHexString()
            view?.findNavController()?.navigateUp()
            view?.findNavController()?.navigate(directions)
        }
    }

    fun showSwitchUserDialog() {
        fragmentManager?.let {
            val fragment = SwitchUsersFragment()
            fragment.show(it, "OrderFragmentSwitchUsersFragment")
            fragment.setTargetFragment(
                this@OrderFragment,
                0
            )
        }
    }

    /**
     * Opens the partner dialog for the current receipt id, which may be null.
     */
    override fun showAddPartnerDialog() {
        fragmentManager?.let {
            val fragment = AddPartnerDialogFragment()
            fragment.receiptId = receiptIdentifier
            fragment.show(it, "OrderFragmentAddPartnerDialogFragment")
            fragment.setTargetFragment(this@OrderFragment, 0)
        }
    }

    /**
     * Needs a configured primary printer; without one, a not-connected warning is shown. The print
     * request is sent as a broadcast carrying the receipt id.
     */
    protected fun printPreReceipt() {
        if (ecrModel.printerProvider.getPrimaryPrinter() == null) {
            accessView { context ->
                Snack.build(context)
                    .setText(context.getString(R.string.msg_device_not_connected))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            receiptIdentifier?.let {
                PrintingBroadcasts.printPreReceipt(ecrModel, it)
            }
        }
    }

    /**
     * Connects the primary printer first and opens the drawer only on a successful connection. The
     * failure snack goes through runOnUiThread because the result comes back in a callback.
     */
    protected fun openDrawer() {
        val primaryPrinter = ecrModel.printerProvider.getPrimaryPrinter()

        val printerConnectionChecker = context?.let {
            PrinterConnectionChecker(ecrModel, it)
        }

        if (primaryPrinter != null) {
            printerConnectionChecker?.connectPrimaryPrinter { successfulConnection: Boolean ->
                if (successfulConnection) {
                    PrintingBroadcasts.openDrawer(ecrModel)
                } else {
                    activity?.let {
                        it.runOnUiThread {
                            Snack.build(it)
                                .setBackgroundColor(Snack.COLOR_WARNING)
                                .setDuration(Snack.DURATION_STANDARD)
                                .setText(it.getString(R.string.msg_device_not_connected)).show()
                        }
                    }
                }
            }
        } else {
            accessView { context ->
                Snack.build(context)
                    .setText(context.getString(R.string.msg_device_not_connected))
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        }
    }

    /**
     * The dialog gets copies of the view model's current lines, or an empty list when there are
     * none.
     */
    protected fun addReceiptDiscount() {
        fragmentManager?.let {
            val fragment = AddReceiptDiscountDialogFragment()
            fragment.receiptId = receiptIdentifier
            val items: List<ReceiptLineEntity> =
                receiptLinesViewModel.activeLiveData.value?.map { it.copy() } ?: emptyList()
            fragment.listOfItems = items
            fragment.show(it, "OrderFragmentAddReceiptDiscountDialogFragment")
            fragment.setTargetFragment(this@OrderFragment, 0)
        }
    }

    protected fun addReceiptNote() {
        fragmentManager?.let {
            val fragment = AddNoteDialogFragment()
            fragment.receiptId = receiptIdentifier
            fragment.show(it, "OrderFragmentAddNoteDialogFragment")
            fragment.setTargetFragment(this@OrderFragment, 0)
        }
    }

    /**
     * Splitting is refused while the receipt has a non-zero amount discount; a percentage discount
     * does not block it.
     */
    protected fun tryToOpenSplitBIll() {
        val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
        if (receipt?.receiptAmountDiscount != null &&
            receipt.receiptAmountDiscount?.compareTo(BigDecimal.ZERO) != 0) {
            context?.let {
                Snack.build(it)
                    .setText(it.getString(R.string.split_bill_with_amount_discount_msg))
                    .setAboveFragmentFooterElements()
                    .setBackgroundColor(Snack.COLOR_WARNING)
                    .show()
            }
        } else {
            splitBill()
        }
    }

    /**
     * The presenter supplies the dialog, and the receipt id is passed under the "receiptId"
     * argument.
     */
    protected fun splitBill() {
        fragmentManager?.let {
            val splitBillDialog = presenter.splitBillDialog
            splitBillDialog.setTargetFragment(this@OrderFragment, 0)
            val bundle = Bundle()
            bundle.putSerializable("receiptId", receiptIdentifier)
            splitBillDialog.arguments = bundle
            splitBillDialog.show(it, "OrderFragmentSplitBillDialog")
        }
    }

    /**
     * Runs when the line editor closes. The receipt discount is spread again, editing is marked
     * finished and the payment buttons are enabled. Actions are re-checked unless a manual receipt
     * discount applies, and the edited product's stock is checked with the under-minimum rule. The
     * view and the success snack are refreshed only when there are changes and a message.
     */
    override fun onEditingLineFinished(
        hasChanges: Boolean,
        message: String?,
        receiptLine: ReceiptLineEntity?
    ) {
        updateLinesWithGlobalDiscount()
        lineEditingInProgress = false
        enablePaymentButtons()
        val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
        if (receipt?.hasManualGlobalDiscount != true) {
            searchApplicableAction(receipt)
        }

        val product = receiptLine?.journalEntryItem?.productId?.let {
            ecrModel.productProvider.getProductById(it)
        }
        // check if the current stock is less than minimal
        product?.let { checkMinimumStock(product, receipt, true) }

        context?.let { context ->
            receiptLinesAdapter.deselectAll()
            if (hasChanges) {
                message?.let {
                    Snack.build(context)
                        .setText(message)
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()

                    updateView()
                }
            }
        }
    }

    /**
     * A split that cancels the order clears the current receipt before the redraw.
     */
    override fun updateOrderOnSplitBIllDismiss(orderCanceled: Boolean) {
        if (orderCanceled) {
            receiptIdentifier = null
        }
        updateView()
    }

    /**
     * Opens the charge dialog for the current order and marks it as in progress. showNow adds the
     * dialog at once, before the target fragment is set. Without a context or an order, nothing
     * happens.
     */
    override fun showChargeDialog() {
        context?.let {
            receiptIdentifier?.let { receiptIdentifier ->
                chargeDialogInProgress = true
                val dialogFragment = ChargeDialogFragment()
                dialogFragment.arguments = Bundle().apply {
                    this.putSerializable("orderId", receiptIdentifier)
                }
                dialogFragment.showNow(parentFragmentManager, "OrderFragmentChargeDialogFragment")
                dialogFragment.setTargetFragment(this@OrderFragment, 0)
            }
        }
    }

    /**
     * Removes what onCreate and initialize set up: the observers, the two receivers that live for
     * the whole fragment and the recompute listener.
     */
    override fun onDestroy() {
        if (::receiptLinesViewModel.isInitialized) {
            receiptLinesViewModel.activeLiveData.removeObservers(this)
        }
        receiptData.removeObservers(this)
        if (::broadcastManager.isInitialized) {
            broadcastManager.unregisterReceiver(orderReceiver)
            broadcastManager.unregisterReceiver(proformaReceiver)
        }
        ecrModel.receiptProvider.unregisterOnRecompute(this@OrderFragment)
        super.onDestroy()
    }

    /**
     * Restores the receipt id, cash label, table id and document type. When a running payment was
     * saved, the payment UI is restored and the result receiver registered again, since
     * onSaveInstanceState may have unregistered it.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getString(BUNDLE_ACTIVE_RECEIPT)?.let {
            receiptIdentifier = EntityId(it)
        }
        savedInstanceState?.getString(SAVE_STATE_CASH_AMOUNT)?.let {
            if (receiptIdentifier != null) {
                requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.text = it
                cashAmount = it
            }
        }
        savedInstanceState?.let { if (it.getBoolean("PaymentIsRunning")) {
            presenter.prepareUiForPayment()
            preparePaymentReceiver()
        } }
        savedInstanceState?.let {
            receiptTableId = it.getString(EXTRA_RECEIPT_TABLE_ID)
        }
        savedInstanceState?.let {
            // A missing or unreadable type falls back to ORDER.
            val receiptType = it.getSerializable(SAVE_STATE_DOCUMENT_TYPE) as? ReceiptEntity.Companion.ReceiptType
                    ?: ReceiptEntity.Companion.ReceiptType.ORDER

            documentType = receiptType

            if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                enterProformaMode()
            }
        }
    }

    /**
     * Saves what onViewStateRestored reads back. While a payment is running, the progress bar is
     * hidden and, when the primary printer is a connected USB printer, the result receiver is
     * unregistered. The PaymentIsRunning flag lets the restored fragment register it again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val receipt = receiptIdentifier;
        receipt?.let {
            outState.putString(BUNDLE_ACTIVE_RECEIPT, receipt.toHexString())
        }
        cashAmount?.let {
            outState.putString(SAVE_STATE_CASH_AMOUNT, it)
        }
        if (ReceiptViewModel.isRunning) {
            activity?.applicationContext?.let {context ->

                hideProcessingProgressBar()
                val primaryPrinter = ecrModel.printerProvider.getPrimaryPrinter()
                val printerConnectionChecker = this@OrderFragment.context?.let {
                    PrinterConnectionChecker(ecrModel, it)
                }
                if (printerConnectionChecker?.isUsbPrinter() == true && primaryPrinter != null) {
                    val printer = Printer.get(context, primaryPrinter)
                    if (printer?.isConnected() == true) {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(paymentCompleteReceiver)
                    }
                }
            }

            outState.putBoolean("PaymentIsRunning", true)
        }
        receiptTableId?.let {
            outState.putString(EXTRA_RECEIPT_TABLE_ID, it)
        }

        outState.putSerializable(SAVE_STATE_DOCUMENT_TYPE, documentType)

        super.onSaveInstanceState(outState)
    }

    /**
     * Central redraw. It feeds the current receipt to the line view model and refreshes the
     * discount line, table and title. It can recompute the total and scroll to the last line. It
     * enables the payment buttons only when lines exist, and rebuilds the actions menu for the
     * document type.
     */
    override fun updateView(scrollDownOnLastItem: Boolean, recompute: Boolean) {
        val receipt = this.receipt
        receiptLinesAdapter.deselectAll()

        // getUpdatedReceipt reads the receipt id from this view model, so totals follow the
        // receipt set here.
        receiptLinesViewModel.receipt = receipt
        prepareDiscountLine()
        removeTableOnReceiptClosure(receipt)
        updateReceiptHeader(receipt?._id)

        if (recompute) {
            updateCharge()
        }

        val lineList: List<ReceiptLineEntity> = receiptLinesViewModel.activeLiveData.value?.map { it.copy() } ?: emptyList()

        if (scrollDownOnLastItem) {
            MainThreadExecutor().execute({
                val index = lineList.lastIndex
                // Scrolls only when there are two or more lines; lastIndex is 0 for a single line
                // and -1 for none.
                if (index > 0) {
                    requireView().findViewById<RecyclerView>(R.id.receiptLinesRecycler)
                        ?.scrollToPosition(index)
                }
            }, 10)
        }

        if (lineList.isNotEmpty()) enablePaymentButtons() else disablePaymentButtons()

        if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            setProformaActionsButton()
        } else {
            setUpActionsButton()
        }
    }

    /**
     * Forgets the table once there is no current receipt, so the next order starts without one.
     */
    private fun removeTableOnReceiptClosure(receipt: ReceiptEntity?) {
        if (receipt == null) {
            receiptTableId = null
        }
    }

    /**
     * Shows the discount line only when the receipt has a receipt discount. A non-zero amount
     * discount is shown in preference to the percentage.
     */
    private fun prepareDiscountLine() {
        val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
        val amountGlobalDiscount = receipt?.receiptAmountDiscount?.let {
            it.compareTo(BigDecimal.ZERO) != 0
        } ?: false
        val percentageGlobalDiscount = receipt?.receiptPercentageDiscount?.let {
            it.compareTo(BigDecimal.ZERO) != 0
        } ?: false
        if (receipt?.hasGlobalDiscount() == true) {
            requireView().findViewById<LinearLayout>(R.id.discountLineLayout).visibility =
                View.VISIBLE
            val discount = when {
                amountGlobalDiscount ->
                    receipt.receiptAmountDiscount
                else ->
                    receipt.receiptPercentageDiscount
            }
            discount?.let { updateDiscountLine(it, percentageGlobalDiscount) }
        } else {
            requireView().findViewById<LinearLayout>(R.id.discountLineLayout)?.visibility =
                View.GONE
        }
    }

    /**
     * Percentage values are fractions scaled by 100, so 0.15 shows as 15 followed by a percent
     * sign. Amounts are followed by the symbol of the default currency.
     */
    private fun updateDiscountLine(
        receiptDiscount: BigDecimal,
        hasReceiptPercentageDiscount: Boolean
    ) {
        if (hasReceiptPercentageDiscount) {
            val discount = receiptDiscount.multiply(BigDecimal("100"))
            val text = this.priceFormatter.getSpannableString(discount)
            requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).text =
                "$text %"
        } else {
            val discount = this.priceFormatter.getSpannableString(receiptDiscount)
            val currencyCode = ecrModel.configService.config.currency.defaultCurrencyCode ?: ""
            val currency = ecrModel.currenciesManager.getFromCode(currencyCode)
            val text = "$discount ${currency?.symbol}"
            requireView().findViewById<MaterialTextView>(R.id.receiptDiscountTextView).text = text
        }
    }

    /**
     * Shows the current total on the cash button, or zero without a receipt. It then shows or
     * hides the discount line on the main thread, using a fresh read of the receipt.
     */
    open fun updateCharge() {
        this.getUpdatedReceipt { receipt ->
            val totalPrice = receipt?.total ?: BigDecimal.ZERO
            this@OrderFragment.displayButtonProperties(totalPrice)

            MainThreadExecutor().execute {
                val innerReceipt = receipt?._id?.let {
                    ecrModel.receiptProvider[it]
                }
                setViewVisibility(
                    innerReceipt?.hasGlobalDiscount() == true,
                    view?.findViewById(R.id.discountLineLayout)
                )
            }
        }
    }

    /**
     * On phones the new state is also broadcast as ACTION_ORDER_BUTTON_ENABLED_CHANGED.
     */
    private fun disablePaymentButtons() {
        requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.orderButtonCharge)?.isEnabled = false

        if (Device.isPhone()) {
            sendBroadcastAboutButtonsForMobileDevice(false)
        }
    }

    private fun enablePaymentButtons() {
        requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.isEnabled = true
        requireView().findViewById<MaterialButton>(R.id.orderButtonCharge)?.isEnabled = true

        if (Device.isPhone()) {
            sendBroadcastAboutButtonsForMobileDevice(true)
        }
    }

    /**
     * Broadcasts the order total as a serializable BigDecimal under EXTRA_CASH_AMOUNT_MOBILE.
     */
    protected fun sendBroadcastAmountForMobileDevice(amount: BigDecimal?) {
        val intent =
            Intent(Broadcasts.ACTION_ORDER_SUM_CHANGED).apply {
                addCategory(Broadcasts.CATEGORY_ORDER)
                putExtra(Broadcasts.EXTRA_CASH_AMOUNT_MOBILE, amount)
            }
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * In proforma mode the extra carries the document type instead of the enabled flag.
     */
    protected fun sendBroadcastAboutButtonsForMobileDevice(isEnabled: Boolean) {
        val intent =
            Intent(Broadcasts.ACTION_ORDER_BUTTON_ENABLED_CHANGED).apply {
                addCategory(Broadcasts.CATEGORY_ORDER)
                if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
                    putExtra(Broadcasts.EXTRA_DOCUMENT_TYPE, documentType)
                } else {
                    putExtra(Broadcasts.EXTRA_CASH_BUTTON_ENABLED, isEnabled)
                }
            }
        broadcastManager.sendBroadcast(intent)
    }

    /**
     * Writes the total and the default payment method onto the cash button: the price on the first
     * line and the label on the second. Users whose role is "user" see the method wrapped in a
     * charge phrase; every other role sees only the method name. A null amount shows as zero with
     * two decimals.
     */
    open fun displayButtonProperties(amount: BigDecimal?) {
        defaultPaymentMethod?.let {} ?: run {
            defaultPaymentMethod = ecrModel.configService.config.paymentMethods.getDefaultPaymentMethod()
        }
        MainThreadExecutor().execute {
            val margin = amount ?: BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP)
            val formattedPrice = priceFormatter.defaultCurrencyFormattedText(margin, ecrModel)
            val defaultPayment =
                defaultPaymentMethod?.name?.toUpperCase(Locale.getDefault()) ?: ""

            val spannableString =
                when (ecrModel.userService.currentUser?.role) {
                    "user" -> {
                        val chargeLabel =
                            activity?.applicationContext?.getString(
                                R.string.order_button_charge_default_payment_method,
                                defaultPayment
                            )?.toUpperCase(Locale.getDefault())
                        SpannableString("$formattedPrice\n$chargeLabel")
                    }
                    else -> {
                        SpannableString("$formattedPrice\n$defaultPayment")
                    }
                }
            // The span starts right after the price, so the newline and the label are drawn at 70%
            // size. For a price text of 12.50, the span covers everything from index 5 onward.
            spannableString.setSpan(
                RelativeSizeSpan(0.7f),
                formattedPrice.length,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            requireView().findViewById<MaterialButton>(R.id.orderButtonCash)
                ?.ellipsize = TextUtils.TruncateAt.END
            requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.maxLines = 2
            requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.text = spannableString
            // onSaveInstanceState stores this plain text, without its spans.
            cashAmount = spannableString.toString()
        }

        if (Device.isPhone()) {
            sendBroadcastAmountForMobileDevice(amount)
        }
    }

    /**
     * Called from the charge dialog with the chosen method and currency. Payment actions for that
     * method are applied first. An error ends the call with a snack, unless its message equals
     * SOFT_POS_GENERIC_ERROR. Without a method type or a currency code, no payment starts.
     */
    override fun makePaymentWith(
        payment: PaymentMethod?,
        currencyConfigObject: CurrencyConfigObject?,
        externalCardPayment: Boolean?,
        ipsPayment: Boolean?,
        error: Error?
    ) {
        chargeDialogInProgress = false
        val receiptId = receiptIdentifier
        val receipt = receiptId?.let { ecrModel.receiptProvider[it] }
        val paymentMethodsList: MutableList<PaymentMethod> = mutableListOf()
        payment?.let { paymentMethodsList.add(it) }

        if (ecrModel.actionProvider.findAllPaymentActions().isNotEmpty()) {
            searchApplicableAction(receipt, paymentMethodsList)
            if (receipt?.hasGlobalDiscount() == true) {
                updateLinesWithGlobalDiscount(false)
            }
        }

        if (error != null) {
            context?.let {
                if (error.message != SOFT_POS_GENERIC_ERROR) {
                    Snack.build(it)
                        .setText(error.message ?: it.getString(R.string.error_no_currency))
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
                }
            }
            return
        } else {
            payment?.type?.let {
                this.getUpdatedReceipt { receipt ->
                    this@OrderFragment.presenter.prepareUiForPayment()
                    this@OrderFragment.preparePaymentReceiver()
                    val context = activity?.applicationContext
                    context?.let { context ->
                        currencyConfigObject?.code?.let { currencyCode ->

                            val baseCurrencyCode =
                                ecrModel.configService.config.currency.baseCurrencyCode

                            val fullAmount = receipt?.total

                            // The base sum is always the receipt total. The payment sum is
                            // converted only when the chosen currency differs from the base
                            // currency, so a payment in the base currency sends the same total
                            // twice.
                            val amount =
                                if (currencyCode == baseCurrencyCode) {
                                    receipt?.total
                                } else {
                                    receipt?.total?.let {
                                        ecrModel.currenciesManager.calculateAmountInForeignCurrency(
                                            it, currencyCode
                                        )
                                    }
                                }
                            receiptViewModel?.pay(
                                receipt,
                                fullAmount,
                                amount,
                                receipt?._id,
                                payment,
                                currencyCode,
                                externalCardPayment,
                                ipsPayment
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a split payment from the charge dialog. An error only shows a snack. Otherwise the
     * UI is locked, the result receiver registered, and the split parts handed to the view model
     * in the chosen currency.
     */
    override fun makeSplitAmountPayment(
        paymentPair: List<SplitAmountProcessData>,
        currencyConfigObject: CurrencyConfigObject?,
        error: Error?
    ) {
        chargeDialogInProgress = false
        if (error != null) {
            context?.let {
                Snack.build(it)
                    .setText(error.message ?: it.getString(R.string.error_no_currency))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
            return
        }
        this.getUpdatedReceipt { receipt ->
            this@OrderFragment.presenter.prepareUiForPayment()
            this@OrderFragment.preparePaymentReceiver()
            currencyConfigObject?.code?.let { currencyCode ->
                receiptViewModel?.splitAmount(receipt, receiptIdentifier, currencyCode, paymentPair)
            }
        }
    }

    /**
     * Calls back synchronously with the provider's current entry for the receipt held by the line
     * view model, or with null when that view model has no receipt.
     */
    private fun getUpdatedReceipt(
        completion: (
            ReceiptEntity?
        ) -> Unit
    ) {
        val id = receiptLinesViewModel.receipt?._id

        if (id != null) {
            val receipt = ecrModel.receiptProvider[id]
            completion.invoke(receipt)
        } else {
            completion.invoke(null)
        }
    }

    /**
     * Runs the action checker only when active actions exist in range and a receipt is given, then
     * refreshes the whole list. removeOldActions defaults to true; finishAddingLine passes false.
     */
    private fun searchApplicableAction(
        receipt: ReceiptEntity?,
        paymentMethodList: List<PaymentMethod>? = null,
        removeOldActions: Boolean? = true
    ) {
        if (ecrModel.actionProvider.findActiveActionsInRange().isNotEmpty()) {
            val checker =
                ActionChecker(this.ecrModel, this)
            receipt?.let {
                checker.checkActions(it, paymentMethodList, removeOldActions)
                receiptLinesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Strips payment-bound actions after a failed or cancelled payment, and only when such actions
     * exist.
     */
    private fun removePaymentActions(receipt: ReceiptEntity?) {
        if (ecrModel.actionProvider.findAllPaymentActions().isNotEmpty()) {
            val checker = ActionChecker(this.ecrModel, this)

            receipt?.let {
                checker.removePaymentActions(it)
                receiptLinesAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * On success, the receipt property is reloaded from the provider, actions are re-checked, and
     * the list, view and discount line are refreshed. On error, the snack is attached to the
     * dialog's window.
     */
    override fun onPartnerDialogComplete(
        partner: PartnerEntity?,
        error: Error?,
        message: String,
        baseDialog: BaseDialogFragment?
    ) {
        if (error == null) {
            context?.let {
                Snack.build(it)
                    .setText(message)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
            receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
            searchApplicableAction(receipt)
            receiptLinesAdapter.notifyDataSetChanged()
            updateView()
            prepareDiscountLine()
        } else {
            context?.let { context ->
                Snack.build(context, baseDialog?.dialog?.window)
                    .setText("${error.message}")
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }

    /**
     * ActionChecker calls this when an action changes the receipt discount; the flag is passed
     * through to the line update.
     */
    override fun updateGlobalDiscount(increaseThread: Boolean) {
        updateLinesWithGlobalDiscount(increaseThread)
        prepareDiscountLine()
    }

    override fun updateChargeFromActions() {
        updateCharge()
    }
    /**
     * A stock check requested from outside; it does not use the under-minimum rule that applies to
     * edits.
     */
    override fun checkStockAmount(
        product: ProductCatalogItemEntity,
        receipt: ReceiptEntity
    ) {
        product?.let {
            checkMinimumStock(it, receipt)
        }
    }

    /**
     * Swaps the cash and charge buttons for the proforma save and add-partner buttons, then sets
     * the title and the proforma menu. Save finishes the proforma with printing.
     */
    override fun enterProformaMode() {
        requireView().findViewById<MaterialButton>(R.id.orderButtonCash)?.visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.orderButtonCharge)?.visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.proformaSaveButton)?.visibility = View.VISIBLE
        requireView().findViewById<MaterialButton>(R.id.proformaAddPartnerButton)?.visibility = View.VISIBLE

        setProformaTitle()
        setProformaActionsButton()

        requireView().findViewById<MaterialButton>(R.id.proformaAddPartnerButton)?.setOnClickListener {
            addPartnerToProforma()
        }

        requireView().findViewById<MaterialButton>(R.id.proformaSaveButton)?.setOnClickListener {
            presenter.finishProformaInvoice(true)
        }

        if (Device.isPhone()) {
            sendBroadcastAboutButtonsForMobileDevice(true)
        }
    }

    fun setProformaTitle() {
        requireView().findViewById<MaterialTextView>(R.id.order_text_title)?.text =
            getString(R.string.lbl_proforma_invoice)
    }

    override fun setPresenter(presenter: OrderFragmentPresenter) {
        this.presenter = presenter
    }

    /**
     * Also stores the new presenter in the property before returning it.
     */
    override fun createPresenter(): OrderFragmentPresenter {
        this.presenter = OrderFragmentPresenterImpl(this)
        return presenter
    }

    /**
     * A proforma without a receipt first gets one, created with the current document type, and
     * then the partner dialog opens.
     */
    private fun addPartnerToProforma() {
        if (receiptIdentifier != null) {
            showAddPartnerDialog()
        } else {
            newCurrentReceipt(documentType) {
                receiptIdentifier = it
                showAddPartnerDialog()
            }
        }
    }

    /**
     * A proforma can be finished when it has a partner or has no receipt at all. It is then
     * printed if asked, the screen returns to order mode with no receipt, and the proforma list
     * opens. Otherwise a non-cancellable dialog offers to discard the proforma, cancel, or add a
     * partner.
     */
    override fun finishProforma(printProforma: Boolean) {
        val receipt = receipt
        if (receipt?.hasPartner == true || receiptIdentifier == null) {
            if (printProforma) {
                context?.let {
                    receiptIdentifier?.let { receiptIdentifier ->
                        PrintingBroadcasts.printProforma(it, receiptIdentifier)
                    }
                }
            }

            documentType = ReceiptEntity.Companion.ReceiptType.ORDER
            receiptIdentifier = null
            hostActivity().navigator.navigateTo(StatisticsFragment.SCREEN_PROFORMA_INVOICES)
        } else {
            val alertDialog = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
                .setTitle(getString(R.string.proforma_missing_partner_dialog_title))
                .setCancelable(false)
                .setMessage(getString(R.string.proforma_missing_partner_dialog_message))
                .setIcon(context?.resources?.getDrawable(R.drawable.ic_warning, null))
                .setNegativeButton(
                    getString(R.string.proforma_missing_partner_dialog_discard)
                ) { _, _ ->
                    this.cancelOrder()
                }
                .setNeutralButton(getString(R.string.button_cancel), null)
                .setPositiveButton(
                    getString(R.string.add_partner_label)
                ) { _, _ ->
                    addPartnerToProforma()
                }.create()
            alertDialog.showWithFlags()
        }
    }

    /**
     * Builds the proforma popup the same way as setUpActionsButton, dimming a fixed pair of items
     * while the receipt has no lines.
     */
    fun setProformaActionsButton() {
        getActionButtons()?.let { actionsButton ->
            context?.let { nonNullContext ->
                val popupMenu = ListPopupMenu(
                    nonNullContext,
                    actionsButton,
                    Gravity.END,
                    R.menu.popup_proforma_menu_layout
                )

                // in order to easily control whether or not one option should be available to
                // be selected by users, instead of creating and handling individual methods
                // like 'enableItem' and 'disableItem', let's get back to the
                // items on our popup menu before it's actually opened so we can enable and
                // disable items on the fly. This code gets all items on the
                // popup menu and, then, disable the ones that must be kept disabled so
                // we'll compare each one with this predefined collection
                // when onClick method is triggered
                val receiptLines = receiptIdentifier?.let { ecrModel.receiptLineProvider.find(it) } ?: listOf()
                addProformaItems(popupMenu, receiptLines)
                actionsButton.setOnClickListener {
                    val receipt = receiptIdentifier?.let { ecrModel.receiptProvider[it] }
                    if (isReceiptClosed(receipt)) return@setOnClickListener

                    val disabledItems = listOf(R.id.addNoteToProformaItem, R.id.addProformaDiscountItem)
                    if (receiptLines.isEmpty()) {
                        popupMenu.menu.let { menu ->
                            for (itemIndex in 0 until menu.size()) {

                                val item = menu.getItem(itemIndex)
                                if (disabledItems.contains(item.itemId)) {
                                    val spanString = SpannableString(item.title)
                                    spanString.setSpan(
                                        ForegroundColorSpan(nonNullContext.getColor(R.color.colorTextDimmed)),
                                        0,
                                        spanString.length,
                                        0
                                    )
                                    item.title = spanString
                                }
                            }
                        }
                    }
                    popupMenu.show()
                }
            }
        }
    }

    /**
     * The note and discount items act only when the line snapshot is non-empty; cancel always
     * acts.
     */
    override fun addProformaItems(
        popupMenu: ListPopupMenu,
        receiptLines: List<ReceiptLineEntity>
    ) {
        popupMenu.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.cancelProformaItem -> {
                    cancelOrder()
                }
                R.id.addNoteToProformaItem -> {
                    if (receiptLines.isNotEmpty()) {
                        addReceiptNote()
                    }
                }
                R.id.addProformaDiscountItem -> {
                    if (receiptLines.isNotEmpty()) {
                        addReceiptDiscount()
                    }
                }
            }
            true
        }
    }

    /**
     * Ends the charge dialog state, so lines can be added and edited again.
     */
    override fun onChargeDialogDismiss() {
        chargeDialogInProgress = false
    }

    companion object {
        const val TAG = "OrderFragment"
        /**
         * An error carrying exactly this message gets no error snack in makePaymentWith.
         */
        const val SOFT_POS_GENERIC_ERROR = "7PayError"
        const val RECIPIENT_NOT_FOUND_IN_MER = "RECIPIENT_NOT_FOUND_IN_MER"
        /**
         * Key in the receipt's fiscal metadata whose value is compared with
         * RECIPIENT_NOT_FOUND_IN_MER after a successful payment.
         */
        const val RECIPIENT_NOT_FOUND_STATE = "merState"
        /**
         * Line quantities at or above this value need confirmation in onAddLine.
         */
        const val LINE_QUANTITY_WARNING_LIMIT = 10000
        const val BUNDLE_ACTIVE_RECEIPT = "BUNDLE_ACTIVE_RECEIPT"
        const val EXTRA_RECEIPT_TABLE_ID =
            "com.torratix.screenCashRegister.EXTRA_RECEIPT_TABLE_ID"
        const val SAVE_STATE_CASH_AMOUNT = "SAVE_STATE_CASH_AMOUNT"
        const val SAVE_STATE_DOCUMENT_TYPE = "SAVE_STATE_DOCUMENT_TYPE"
        const val POPUP_WIDTH = 240F
    }

    /**
     * Every assignment is forwarded to receiptData. postValue is used off the main thread because
     * LiveData accepts setValue only on the main thread.
     */
    override var receipt: ReceiptEntity? = null
        set(value) {
            field = value

            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                receiptData.postValue(value)
            } else {
                receiptData.value = value
            }
        }

    /**
     * The getter ignores the stored field and returns the receipt's id, so the id is null whenever
     * the receipt is. The setter loads the receipt. A missing, closed or discarded receipt clears
     * both, because a null receipt makes both not-false tests true.
     */
    override var receiptIdentifier: EntityId? = null
        get() = receipt?._id
        set(value) {
            field = value
            receipt = value?.let { ecrModel.receiptProvider[it] }
            if (receipt?.closed != false || receipt?.discarded != false) {
                field = null
                receipt = null
            }

            Log.d("CashRegisterFragment", "Current order (receipt) is ($value)")
        }

    /**
     * A proforma always shows the proforma title. An order without a receipt shows the table name
     * or the plain order title. An order with a receipt shows the current-order label and open
     * receipt number, plus the table name when a table is set.
     */
    private fun updateReceiptHeader(receiptId: EntityId?) {
        if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            requireView()
                .findViewById<MaterialTextView>(R.id.order_text_title)
                .text = getString(R.string.lbl_proforma_invoice)
        } else {
            if (receiptId == null) {
                setTableName(receiptTableId)
            } else {
                setOrderAndTableName(receiptTableId)
            }
        }
    }

    private fun setTableName(receiptTableId: String?) {
        if (receiptTableId != null) {
            val tableName = ecrModel.configService.config.table.getTable(receiptTableId)
            requireView().findViewById<MaterialTextView>(R.id.order_text_title)
                ?.let {
                    it.text = "${context?.getString(R.string.table_label)} ${tableName?.name}"
                }
        } else {
            requireView().findViewById<MaterialTextView>(R.id.order_text_title)
                ?.let {
                    it.text = context?.getString(R.string.order_text_title)
                }
        }
    }

    private fun setOrderAndTableName(receiptTableId: String?) {
        if (receiptTableId != null) {
            val tableName = receiptTableId?.let {
                ecrModel.configService.config.table.getTable(it)
            }
            requireView().findViewById<MaterialTextView>(R.id.order_text_title)
                ?.let {
                    it.text =
                        "${context?.getString(R.string.order_current_order)} ${receipt?.openReceiptNumber} ${tableName?.name}"
                }
        } else {
            requireView().findViewById<MaterialTextView>(R.id.order_text_title)
                ?.let {
                    it.text =
                        "${context?.getString(R.string.order_current_order)} ${receipt?.openReceiptNumber}"
                }
        }
    }

    /**
     * Shows the raw message in an OK dialog under the fiscalization title; a null message gives an
     * empty body.
     */
    private fun showFiscalizationErrorDialog(
        isRecipientNotFound: Boolean = false,
        rawMessage: String?
    ) {

        activity?.let {
            AlertDialog.Builder(it)
                .setTitle(R.string.fiscalization_label)
                .setMessage(rawMessage ?: "")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
