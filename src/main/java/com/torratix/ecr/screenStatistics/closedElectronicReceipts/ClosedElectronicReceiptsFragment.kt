/*
 * Keeps a BSON query Document built from the chosen filter and the seller and payment-method
 * pickers, while a presenter carries out printing, cancelling and bulk deletion and reports back
 * through the view callbacks here. The current-shift filter reads the shift start asynchronously,
 * so its callback ignores the reply once another filter has been selected. Both pickers share one
 * setup routine, and the receipt number field is debounced through a main-looper handler. A local
 * broadcast receiver, live between onResume and onPause, reloads the list after changes. The
 * chosen filter and its dates are saved and restored when the fragment is recreated.
 */
package com.torratix.ecr.screenStatistics.closedElectronicReceipts

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.payment.PublishReceiptDialog
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragment
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.TextInputLayout.END_ICON_DROPDOWN_MENU
import com.google.android.material.textfield.TextInputLayout.END_ICON_NONE

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.bson.Document

/**
 * Closed electronic receipts screen: the closed receipts list narrowed by shift, dates or receipt
 * number, seller and payment method, with print, return, cancel (including the soft-POS void) and
 * bulk delete. Country subclasses supply the data table, the void transaction and fiscalization.
 */
abstract class ClosedElectronicReceiptsFragment : BaseViewStubFragment(),
        ClosedElectronicReceiptsFragmentView,
        PublishReceiptDialog.OnPublishReceiptFinished {

    /**
     * position is the index in the filter dropdown and in the saved state; type is the label
     * string resource.
     */
    enum class Filters(val position: Int, val type: Int) : Serializable {
        /**
         * Positions run from 0 to 2 in declaration order, which is also the dropdown order.
         */
        FILTER_CURRENT_SHIFT(0, R.string.filter_last_current_shift),
        FILTER_BY_DATES(1, R.string.filter_by_date),
        FILTER_BY_CLOSED_RECEIPT_NUMBER(2, R.string.filter_by_closed_receipt_number);

        companion object {
            /**
             * A position with no entry, such as 3, gives null from fromPosition.
             */
            private val map = values().associateBy(Filters::position)
            fun fromPosition(type: Int) = map[type]
        }
    }

    /**
     * Used only for the receipt-number debounce; onDestroy drops whatever it still holds.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Whether a delayed receipt number query is still pending; written under the fragment's lock.
     */
    protected var handlerHasCallback: Boolean = false

    /**
     * Both whisperers are set by initializePicker once the views exist; they are null before that
     * or when a picker view is missing.
     */
    var sellerWhisperer: Whisperer<User>? = null
    var paymentMethodWhisperer: Whisperer<PaymentMethod>? = null

    /**
     * Obtained in onCreate only when a context is present; registration calls are skipped while it
     * is null.
     */
    private var broadcastManager: LocalBroadcastManager? = null
    /**
     * Reference to the open details dialog; it is dropped on any update broadcast and in
     * onDestroy.
     */
    var closedReceiptDetailsDialog: ClosedReceiptDetailsDialog? = null

    /**
     * Refilled in place with clear and addAll, so the list object given to a picker stays the same
     * object after a reload.
     */
    private val sellerList = mutableListOf<User>()
    private val paymentMethodList = mutableListOf<PaymentMethod>()

    /**
     * The current picker selections. The pickers' select callbacks write them, and they are put
     * back into a picker when it is set up.
     */
    var seller: User? = null
    var paymentMethod: PaymentMethod? = null

    /**
     * Holds the start and end dates that each filter sets before calling applyFilter; these dates
     * are also what is saved in the instance state.
     */
    val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)

    /**
     * Also read by the shift lookup callback, which ignores a reply that arrives after the user
     * has switched filters.
     */
    var selectedFilter = Filters.FILTER_CURRENT_SHIFT

    internal lateinit var presenter: ClosedElectronicReceiptsFragmentPresenter

    /** Void payment response kept until the cancel receipt exists, then stored on it. */
    internal var pendingVoidPaymentResponse: PaymentResponseData? = null

    /**
     * Initial query built from the picker's default dates before any filter is chosen; applyFilter
     * later replaces it entirely.
     */
    var filter: Document = Document().append("closed", true).append("closedAt", Document().append("\$gte", filterDateRangePicker.startDate).append("\$lt", filterDateRangePicker.endDate))

    /**
     * Handles broadcasts only while the fragment is resumed. One broadcast may ask for a refresh,
     * carry a success message, or both.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The held details dialog reference is dropped on every update broadcast, whatever
            // extras it carries.
            closedReceiptDetailsDialog = null
            // For the current-shift filter the end date is moved to now so receipts closed after
            // the last query fall inside the half-open range.
            if (intent?.getBooleanExtra(ClosedReceiptsFragment.Broadcasts.EXTRA_REFRESH_DATATABLE, false) == true) {
                // Existing rows are dropped before the query is run again.
                resetList()
                if (selectedFilter == Filters.FILTER_CURRENT_SHIFT) {
                    filterDateRangePicker.endDate = DateUtils.now()
                    applyFilter()
                } else {
                    // The date and receipt number filters keep their range and only call
                    // updateData.
                    updateData()
                }
            }

            val message = intent?.getStringExtra(ClosedReceiptsFragment.Broadcasts.EXTRA_ACTION_IS_SUCCESS)
            // The snack stays for 5000 ms, that is five seconds, and appears only while the
            // fragment has an activity.
            MainThreadExecutor().execute {
                message?.let {
                    activity?.let {
                        Snack.build(it)
                                .setText(message)
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .setDuration(5000L)
                                .show()
                    }
                }
            }
        }
    }

    /**
     * Gives the view contract access to the same model the base fragment holds.
     */
    override val model: Model
        get() = ecrModel

    /** The table the list is shown in; each subclass has its own. */
    abstract override val closedReceiptsDataTable: ClosedElectronicReceiptsDataTable

    /**
     * Submits an empty list, which leaves the table empty until new data is submitted.
     */
    internal fun resetList() {
        closedReceiptsDataTable.adapter.submitAnyList(listOf())
    }

    /**
     * Reads the user list from the configuration again on each call.
     */
    private fun reloadSellers() {
        sellerList.clear()
        sellerList.addAll(ecrModel.configService.config.users.getAllUsers())
    }

    private fun reloadPaymentMethods() {
        paymentMethodList.clear()
        paymentMethodList.addAll(ecrModel.configService.config.paymentMethods.getPaymentMethods())
    }

    /**
     * Called from the seller picker's clear icon. Unlike resetPaymentFilter, it also removes the
     * "name" condition from the query.
     */
    private fun resetSellerFilter() {
        reloadSellers()
        view?.findViewById<AutoCompleteTextView>(R.id.sellerPicker)?.setText("")
        sellerWhisperer?.selectedItem = null
        seller = null
        filter.remove("name")
    }

    private fun resetPaymentFilter() {
        reloadPaymentMethods()
        view?.findViewById<AutoCompleteTextView>(R.id.paymentPicker)?.setText("")
        paymentMethod = null
        paymentMethodWhisperer?.selectedItem = null
    }

    /**
     * May run before onCreate, which then keeps this presenter.
     */
    override fun setPresenter(presenter: ClosedElectronicReceiptsFragmentPresenter) {
        this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A presenter injected through setPresenter before onCreate is kept.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        // Without a context, broadcastManager stays null and no broadcasts are received.
        context?.let {
            broadcastManager = LocalBroadcastManager.getInstance(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The drawer stays locked on this screen.
        this.hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // The data table is set up before the first query, which arrives asynchronously through
        // the current-shift filter.
        setUpDataTable()
        // Starts the first query; its results come back through the shift lookup callback.
        onCurrentShiftFilterSelected()
        initDateRangePicker()

        initialiseFilterByClosedReceiptNumber()

        view.findViewById<MaterialButton>(R.id.filterDropDown)?.setOnClickListener { createFilterAdapter() }

        // Each list is loaded before its picker is built, so the picker starts with current data.
        reloadSellers()
        presenter.initializeSellerPicker()

        reloadPaymentMethods()
        presenter.initializePaymentMethodsPicker()

        presenter.setupPrintReceipts()

        view.findViewById<MaterialButton>(R.id.filterCurrentShift)?.setOnClickListener {
            onFilterSelected(Filters.FILTER_CURRENT_SHIFT)
        }
        // Role and network state are read once, when the view is created; onResume does not check
        // them again.
        configureDeleteReceiptsButton()
    }

    private fun configureDeleteReceiptsButton() {
        context?.let { context ->
            val isArchivedReceiptsEnabled = ecrModel.configService.config.receipts.canArchiveReceipts()
            // Only the exact role string "admin" counts.
            val isAdmin = ecrModel.userService.currentUser?.role == "admin"

            // Shown only to admins, with archiving enabled and a network connection; the click
            // re-checks the connection because it may have changed.
            view?.findViewById<MaterialButton>(R.id.buttonDelete)?.visibility = if (isArchivedReceiptsEnabled == true && isAdmin && NetworkConnection.isConnectedToNetwork(context)) View.VISIBLE else View.GONE

            // A tap while offline shows an error snack instead of the day picker.
            view?.findViewById<MaterialButton>(R.id.buttonDelete)?.setOnClickListener {
                if (NetworkConnection.isConnectedToNetwork(context)) {
                    openDatePickerDialog()
                } else {
                    showSnackMessage(getString(R.string.device_offline), Snack.COLOR_ERROR)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        closedReceiptDetailsDialog = null
        // Removes a pending receipt-number query, so it cannot run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    abstract fun setUpDataTable()

    override fun printReceiptAction(receiptEntity: ReceiptEntity) {
        presenter.setPrintAction(receiptEntity, ecrModel, false)
    }

    override fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean) {
        // Nothing is printed when the fragment is detached or the receipt has no id; a missing
        // currency code is sent as an empty string.
        context?.let { ctx ->
            receiptEntity._id?.let { receiptId ->
                PrintingBroadcasts.printReceipt(ctx, receiptId, receiptEntity.currencyUsedCode ?: "", true, printSignature)
            }
        }
    }

    override fun resendEInvoice(receiptEntity: ReceiptEntity) {
        // Override in child
    }

    override fun showSnackMessage(message: String, color: Int) {
        // No snack appears while the fragment is detached; the default duration applies here,
        // unlike the five-second success snack.
        context?.let { context ->
            Snack.build(context)
                    .setBackgroundColor(color)
                    .setText(message)
                    .show()
        }
    }

    override fun startReceiptCancellation(receiptId: EntityId) {
        // Only forwards the id to the presenter.
        presenter.cancelReceipt(receiptId)
    }

    /**
     * Each subclass returns the handler run for the cancel action on a receipt; the View argument
     * may be null.
     */
    protected abstract fun cancelReceiptActionEvent(): (View?, ReceiptEntity) -> Unit

    /**
     * Asks for confirmation; receipts paid with the soft-POS method go through the hash check and
     * the void request (CancelConfirmationHandler) before the cancellation is confirmed.
     */
    protected fun openCancelReceiptConfirmation(receipt: ReceiptEntity) {
        // The name, or the open receipt number when there is no name, only decides whether the
        // dialog is shown: with both null, or with no id, nothing is shown.
        val operatorName = receipt.name ?: receipt.openReceiptNumber
        val id = receipt._id

        if (operatorName != null && id != null) {
            context?.let { ctx ->
                val dialog = ConfirmDeleteDialog(ctx)
                dialog.setMessage(getString(R.string.receipt_cancel_message))
                dialog.setTitle(getString(R.string.receipt_cancel_title))
                // Payments are fetched when the user confirms, not when the dialog opens.
                dialog.onConfirm = {
                    val payments = ecrModel.receiptProvider.getPayments(id)
                    val isSoftPosPaid = payments.any { payment ->
                        payment.paymentMethodId == SOFT_POS_PAYMENT_METHOD
                    }
                    if (isSoftPosPaid) {
                        // The split amount is null, and CancelConfirmationHandler receives the
                        // check's Boolean result along with the receipt id and context.
                        checkVoidHashValue(
                                PaymentMethod(SOFT_POS_PAYMENT_METHOD),
                                receipt,
                                null,
                                CancelConfirmationHandler(this, id, ctx)
                        )
                    } else {
                        // Receipts without a soft-POS payment go straight to the presenter.
                        presenter.cancelActionConfirmed(id)
                    }
                }
                dialog.setNegativeButtonText(getString(R.string.button_confirm))
                dialog.show()
            }
        }
    }

    /**
     * Each subclass checks the void hash for the payment and reports true or false through
     * callback; softPosSplitAmount may be null.
     */
    abstract fun checkVoidHashValue(paymentMethod: PaymentMethod, receipt: ReceiptEntity?, softPosSplitAmount: BigDecimal?, callback: (Boolean) -> Unit)

    /**
     * @param entityId ID of the receipt to void
     */
    abstract fun tryToSendVoidRequest(entityId: EntityId, callback: (Boolean) -> Unit)

    /**
     * The response handed to callback may be null.
     */
    abstract fun executeVoidTransaction7Pay(callback: (PaymentResponseData?) -> Unit)

    override fun showProgressDialog() {
        showProcessingProgressBar()
    }

    override fun hideProgressDialog() {
        MainThreadExecutor().execute {
            hideProcessingProgressBar()
        }
    }

    /**
     * The progress row is made visible first; a progress of 12 then shows as ": 12".
     */
    override fun onProgressUpdate(newProgress: Int) {
        view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.progressBarReceiptsCount)?.text = ": $newProgress"
    }

    /**
     * The text comes from the deleting-receipts format string with the count filled in; it is null
     * while the fragment is detached.
     */
    override fun showProgressDialogHorizontal(progress: Int) {
        view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.progressBarReceiptsCount)?.text =
                context?.getString(R.string.deleting_receipts_count, progress)
    }

    override fun hideProgressDialogHorizontal() {
        // May be called from a background thread, so the hide is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.visibility = View.GONE
        }
    }

    override fun onReceiptCanceled(error: Error?, newReceiptId: EntityId?, currencyCode: String, print: Boolean) {
        // A FiscalizationWarning counts as success: the cancel receipt is still handed over.
        if (print && (error == null || error is FiscalizationWarning)) {
            // Without an activity, nothing is stored, printed or published, but the snack step
            // below still runs.
            activity?.let { hostActivity ->
                pendingVoidPaymentResponse?.let { paymentResponse ->
                    newReceiptId?.let { receiptId ->
                        ecrModel.receiptProvider.get(receiptId)?.let { newReceipt ->
                            ecrModel.receiptProvider.setPaymentResponseData(newReceipt, paymentResponse, NoOpEntityIdAction)
                        }
                    }
                    // Cleared once handled, even when the new receipt id or entity is missing, so
                    // it is never attached to a later cancellation.
                    pendingVoidPaymentResponse = null
                }

                // Publishing replaces printing only when the publisher is enabled and the
                // handing-over method is not PRINT; the publisher then finishes the cancellation.
                if ((hostActivity.application as? Application)?.receiptPublisherEnabled == true && ecrModel.cashRegisterService.getHandingOverMethod() != CashRegisterService.HandingOverMethod.PRINT) {
                    // The dialog reports back to this fragment as publishListener and receives, as
                    // publishError, either null or the fiscalization warning.
                    newReceiptId?.let { receiptId ->
                        PublishReceiptDialog(receiptId).apply {
                            publishListener = this@ClosedElectronicReceiptsFragment
                            publishError = error
                            show(parentFragmentManager, "ClosedElectronicReceiptsPublishReceiptDialog")
                        }
                    }
                } else {
                    newReceiptId?.let { receiptId ->
                        val mainActivity = hostActivity as? MainActivity
                        // When the host is a MainActivity that has not yet registered its print
                        // receiver, it registers it before the print broadcast is sent.
                        if (mainActivity != null && !mainActivity.printReceiverRegistered) {
                            mainActivity.registerPrintReceiver()
                        }
                        PrintingBroadcasts.printReceipt(hostActivity.applicationContext, receiptId, currencyCode)
                    }
                }
            }
        }

        // Runs for every outcome, including errors and print being false.
        accessView(ReceiptCanceledSnackAction(error, this, newReceiptId))
    }

    override fun onReceiptDeleted(error: Error?) {
        accessView(ReceiptDeletedSnackAction(error, this))
    }

    /**
     * Any error, including a fiscalization warning, reaches the presenter as isError true.
     */
    override fun onPublishingFinished(receiptId: EntityId, error: Error?) {
        presenter.onReceiptCancelFinished(receiptId = receiptId, isError = error != null, ecrModel = ecrModel)
    }

    override fun onResume() {
        super.onResume()

        // Matches the update action in the closed receipts category.
        val intentFilter = IntentFilter()
        intentFilter.addCategory(ClosedReceiptsFragment.Broadcasts.CATEGORY_CLOSED_RECEIPTS)
        intentFilter.addAction(ClosedReceiptsFragment.Broadcasts.ACTION_UPDATE)

        // Users and payment methods may change while away, so both lists are refilled.
        reloadSellers()
        reloadPaymentMethods()

        broadcastManager?.registerReceiver(updateReceiver, intentFilter)
    }

    override fun onPause() {
        broadcastManager?.unregisterReceiver(updateReceiver)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The position is stored as an Int; onViewStateRestored checks for an Int before using it.
        outState.putSerializable(EXTRA_FILTER, selectedFilter.position)
        // Dates are saved as epoch milliseconds and are used again only for the by-dates filter.
        outState.putLong(EXTRA_FILTER_START_DATE, filterDateRangePicker.startDate.time)
        outState.putLong(EXTRA_FILTER_END_DATE, filterDateRangePicker.endDate.time)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        val position = savedInstanceState?.getSerializable(EXTRA_FILTER)
        // Nothing is restored on a first start or when the stored value is not an Int.
        if (position is Int) {
            when (val restored = Filters.fromPosition(position)) {
                // The restored dates are applied directly; going through onFilterSelected would
                // reset them to the start of this month and now.
                Filters.FILTER_BY_DATES -> {
                    selectedFilter = restored
                    filterDateRangePicker.startDate = Date(savedInstanceState.getLong(EXTRA_FILTER_START_DATE))
                    filterDateRangePicker.endDate = Date(savedInstanceState.getLong(EXTRA_FILTER_END_DATE))
                    applyFilter()
                    updateDateFilterView()
                }
                // A position with no matching filter is logged, and the current filter is left as
                // it is.
                null -> Log.e(TAG, "Unknown filter!")
                else -> onFilterSelected(restored)
            }
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun openReceiptDetails(id: EntityId) {
        closedReceiptDetailsDialog = presenter.getClosedReceiptDetailsDialog()
        // The id is passed as a Serializable argument under KEY_RECEIPT_ID.
        closedReceiptDetailsDialog?.arguments = Bundle().apply { putSerializable(KEY_RECEIPT_ID, id) }
        closedReceiptDetailsDialog?.show(parentFragmentManager, "ClosedElectronicReceiptsClosedReceiptDetails")
    }

    override fun getStringFromResource(stringId: Int): String {
        return getString(stringId)
    }

    open fun createFilterAdapter() {
        // The item order must match Filters.position, because clicks map back through fromPosition.
        val items = Filters.values().map { getString(it.type) }

        context?.let {
            val popupList = ListPopupWindow(it)
            popupList.anchorView = view?.findViewById(R.id.filterDropDown)
            popupList.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))
            val adapter = Spinner.SpinnerAdapter(it, R.layout.holder_spinner_item, ArrayList(items))
            adapter.setDropDownViewResource(R.layout.holder_spinner_item)
            popupList.setAdapter(adapter)
            // For example, position 2 maps back to FILTER_BY_CLOSED_RECEIPT_NUMBER; the popup
            // stays open if no filter matches the position.
            popupList.setOnItemClickListener { _, _, position, _ ->
                Filters.fromPosition(position)?.let { selected ->
                    onFilterSelected(selected)
                    popupList.dismiss()
                }
            }
            popupList.show()
        }
    }

    protected fun onFilterSelected(filter: Filters) {
        // Set before the handlers run, so the shift callback sees the new choice.
        selectedFilter = filter
        when (filter) {
            Filters.FILTER_CURRENT_SHIFT -> onCurrentShiftFilterSelected()
            Filters.FILTER_BY_DATES -> onFilterByDatesSelected()
            Filters.FILTER_BY_CLOSED_RECEIPT_NUMBER -> onFilterByClosedReceiptNumberSelected()
        }
    }

    override fun initializeSellerPicker() {
        // The returned whisperer is kept only when the picker could be built.
        initializePicker(R.id.sellerPicker, R.id.sellerInputLayout, sellerList, seller, User::name, { seller = it },
                ::reloadSellers, ::resetSellerFilter)?.let { sellerWhisperer = it }
    }

    override fun initializePaymentMethodsPicker() {
        initializePicker(R.id.paymentPicker, R.id.paymentMethodInputLayout, paymentMethodList, paymentMethod, PaymentMethod::name,
                { paymentMethod = it }, ::reloadPaymentMethods, ::resetPaymentFilter)?.let { paymentMethodWhisperer = it }
    }

    /**
     * The seller and payment method pickers: choosing an item narrows the list; the clear icon
     * resets the filter, and clearing the text drops the selection and requeries.
     */
    private fun <T : Any> initializePicker(pickerId: Int, layoutId: Int, list: List<T>, selected: T?, name: (T) -> String?,
                                           select: (T?) -> Unit, reload: () -> Unit, reset: () -> Unit): Whisperer<T>? {
        // When the view, the picker or its layout is missing, no picker is built and null is
        // returned.
        val picker = view?.findViewById<AutoCompleteTextView>(pickerId) ?: return null
        val inputLayout = view?.findViewById<TextInputLayout>(layoutId) ?: return null
        val adapter = WhispererAdapter(hostActivity(), R.layout.holder_spinner_item, list)
        val whisperer = Whisperer<T>(hostActivity(), picker, inputLayout)

        // Choosing an item fills the text, hides the keyboard and stores the choice. It then swaps
        // the dropdown icon for a clear icon and runs the query again.
        whisperer.onSelectItem = {
            @Suppress("UNCHECKED_CAST")
            val selectedItem = whisperer.selectedItem as T
            picker.setText(name(selectedItem))
            hostActivity().hideKeyboard(picker)
            select(selectedItem)
            inputLayout.endIconMode = END_ICON_NONE
            inputLayout.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            inputLayout.setEndIconOnClickListener {
                // Clearing the text also fires the text watcher below, which drops the selection
                // and runs the query again.
                inputLayout.editText?.text?.clear()
                inputLayout.endIconMode = END_ICON_DROPDOWN_MENU
                reset()
            }
            applyFilter()
        }

        // An earlier selection is put back into the picker; otherwise the text is emptied.
        selected?.let {
            whisperer.selectedItem = it
            picker.setText(name(it))
        } ?: picker.setText("")
        whisperer.list = list
        whisperer.initializeWhisperer(adapter)

        picker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only an emptied field changes the filter; partial text typed by the user does
                // not.
                if (s?.toString()?.isEmpty() == true) {
                    reload()
                    whisperer.selectedItem = null
                    select(null)
                    inputLayout.endIconMode = END_ICON_DROPDOWN_MENU
                    applyFilter()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        return whisperer
    }

    /**
     * Each subclass passes the query Document to its data table.
     */
    abstract fun setViewModelToDataTable(filter: Document)

    private fun initialiseFilterByClosedReceiptNumber() {
        view?.findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (selectedFilter == Filters.FILTER_BY_CLOSED_RECEIPT_NUMBER) {
                    // Debounce: only the last edit within 100 ms runs the query.
                    synchronized(this@ClosedElectronicReceiptsFragment) {
                        // For example, typing 1, 2 and 3 within 100 ms each: the first key posts a
                        // query, and each later key removes the pending one and posts a new one,
                        // so a single query runs for "123".
                        if (handlerHasCallback) {
                            // Removes every pending message on this handler, which carries only
                            // this query.
                            handler.removeCallbacksAndMessages(null)
                        } else {
                            handlerHasCallback = true
                        }
                    }
                    handler.postDelayed({
                        accessView(ApplyClosedReceiptFilterAction(this@ClosedElectronicReceiptsFragment))
                    }, 100)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * The arguments are View visibility constants for the shift button, the from and to buttons,
     * and the receipt number field.
     */
    private fun setFilterViewsVisibility(currentShift: Int, dates: Int, receiptNumber: Int) {
        view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.visibility = currentShift
        view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = dates
        view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = dates
        view?.findViewById<View>(R.id.filterClosedReceiptNumberLayout)?.visibility = receiptNumber
    }

    /**
     * Only the receipt number field is shown; typing in it starts the query.
     */
    private fun onFilterByClosedReceiptNumberSelected() {
        setFilterViewsVisibility(View.GONE, View.GONE, View.VISIBLE)
    }

    /**
     * The end date is set before the asynchronous shift lookup, so applyFilter inside the callback
     * sees a fresh window. With no shift opening event, the range starts at midnight today.
     */
    private fun onCurrentShiftFilterSelected() {
        filterDateRangePicker.endDate = DateUtils.now()

        ecrModel.cashRegisterService.getLatestShiftOpeningEvent { shiftOpeningEvent ->
            if (selectedFilter != Filters.FILTER_CURRENT_SHIFT) return@getLatestShiftOpeningEvent
            filterDateRangePicker.startDate = shiftOpeningEvent?.eventTime
                    ?: DateUtils.getStartOfDay(DateUtils.now())

            applyFilter()

            // The button reads current shift while a shift is open and last shift otherwise.
            view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.text = if (ecrModel.cashRegisterService.isCurrentShiftOpen) {
                getString(R.string.filter_btn_current_shift)
            } else {
                getString(R.string.filter_btn_last_shift)
            }
        }

        // The views switch at once, before the shift lookup answers, and the receipt number text
        // is cleared.
        setFilterViewsVisibility(View.VISIBLE, View.GONE, View.GONE)
        view?.findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)?.setText("")
    }

    private fun onFilterByDatesSelected() {
        // The range runs from the first day of the current month up to now.
        filterDateRangePicker.startDate = DateUtils.getFirstDayOfCurrentMonth()
        filterDateRangePicker.endDate = DateUtils.now()
        applyFilter()
        updateDateFilterView()
    }

    open fun updateDateFilterView() {
        // Also switches to the date views and clears the receipt number, so it serves both a newly
        // chosen and a restored date filter.
        context?.let { ctx ->
            val startDateText = dateFormatter.formatShortDate(ctx, filterDateRangePicker.startDate)
            val endDateText = dateFormatter.formatShortDate(ctx, filterDateRangePicker.endDate)

            view?.findViewById<MaterialButton>(R.id.filterFrom)?.text = getString(R.string.filter_from_with_value, startDateText)
            view?.findViewById<MaterialButton>(R.id.filterTo)?.text = getString(R.string.filter_to_with_value, endDateText)

            setFilterViewsVisibility(View.GONE, View.VISIBLE, View.GONE)
            view?.findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)?.setText("")
        }
    }

    /**
     * Called in onViewCreated after the first shift query has been started.
     */
    abstract fun initDateRangePicker()

    /**
     * Starts bulk delete: the day picker leads to the confirmation dialog, and from there to the
     * presenter.
     */
    open fun openDatePickerDialog() {
        // The picker opens on today's date.
        val calendar = Calendar.getInstance()

        context?.let {
            val datePicker = DatePickerDialog(
                    it,
                    { _, year, monthOfYear, dayOfMonth ->
                        val dateSelected = Calendar.getInstance().apply {
                            set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        // The chosen day is taken at 00:00:00.000 local time, so receipts closed
                        // on that day itself are not part of the deletion.
                        showConfirmationToDelete(dateSelected.time)
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            )
            // Limited to the end of today, so future cutoffs cannot be chosen.
            datePicker.datePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now()).time
            datePicker.show()
        }
    }

    /**
     * The presenter receives both the cutoff date and the query, and only after the user confirms.
     */
    open fun showConfirmationToDelete(dateSelected: Date) {
        context?.let {
            val dialog = ConfirmDeleteDialog(it)
            dialog.setMessage(getString(R.string.receipt_delete_message))
            dialog.setTitle(getString(R.string.receipt_delete_title))
            dialog.onConfirm = {
                // Closed receipts not yet archived or discarded, excluding PROFORMA ones, closed
                // strictly before the chosen date.
                val query = Document()
                        .append("closed", true)
                        .append("archived", Document().append("\$ne", true))
                        .append("discarded", Document().append("\$ne", true))
                        .append("closedAt", Document().append("\$lt", dateSelected))
                        .append("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
                presenter.bulkDeleteReceipts(dateSelected, query)
            }
            dialog.setNegativeButtonText(getString(R.string.button_confirm))
            dialog.show()
        }
    }

    companion object {
        /**
         * Bundle keys for the saved filter position and its start and end dates.
         */
        const val EXTRA_FILTER = "closed-electronic-receipts-extra-filter"
        const val EXTRA_FILTER_END_DATE = "closed-electronic-receipts-extra-filter-end-date"
        const val EXTRA_FILTER_START_DATE = "closed-electronic-receipts-extra-filter-start-date"
        /**
         * The argument key under which the details dialog receives the receipt id.
         */
        const val KEY_RECEIPT_ID = "receiptId"
        /**
         * Width in dp, converted to pixels for the popup.
         */
        const val POPUP_WIDTH = 240f
        /**
         * Payment method id compared with each payment's paymentMethodId to tell whether a receipt
         * was paid with soft-POS.
         */
        const val SOFT_POS_PAYMENT_METHOD = "Card7Pay"
        const val TAG = "ClosedElectronicReceipts"
    }
}
