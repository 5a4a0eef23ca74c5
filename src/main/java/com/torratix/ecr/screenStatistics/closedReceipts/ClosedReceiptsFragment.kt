/*
 * Shows closed receipts in a data table and rebuilds a query Document, using $gte, $lt, $ne and
 * $regex operators, whenever the user changes the filter mode, seller, payment method, date range
 * or receipt number. Each filter-mode handler sets the date range and which controls are visible,
 * then applyFilter builds the Document and setViewModelToDataTable hands it to a new
 * ClosedReceiptsViewModel and reloads the table. setUpDataTable attaches row actions according to
 * the user's permissions and passes them to the presenter, and the presenter reports back through
 * onReceiptCanceled, onReceiptDeleted and the progress methods. Between onResume and onPause, a
 * local broadcast receiver refreshes the table and shows success messages. The selected mode and
 * the dates are saved as a position and epoch milliseconds, and restored after the view is
 * created. Open methods with empty bodies are hooks for subclasses.
 */
package com.torratix.ecr.screenStatistics.closedReceipts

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
import com.torratix.ecr.screenStatistics.closedReceipts.closedReceiptDetail.ClosedReceiptDetailsDialog
import com.torratix.ecr.screenStatistics.returnGoods.ReturnGoods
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
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textfield.TextInputLayout.END_ICON_DROPDOWN_MENU
import com.google.android.material.textfield.TextInputLayout.END_ICON_NONE

import kotlinx.android.synthetic.main.fragment_closed_receipts.*

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import org.bson.Document

open class ClosedReceiptsFragment : BaseViewStubFragment(),
        ClosedReceiptsFragmentView,
        PublishReceiptDialog.OnPublishReceiptFinished {

    /**
     * position is both the row index in the filter popup and the value saved in instance state.
     * type is the string resource shown as the label. fromPosition returns null for a position
     * that has no entry.
     */
    enum class Filters(val position: Int, val type: Int) : Serializable {
        FILTER_CURRENT_SHIFT(0, R.string.filter_last_current_shift),
        FILTER_BY_DATES(1, R.string.filter_by_date),
        FILTER_BY_CLOSED_RECEIPT_NUMBER(2, R.string.filter_by_closed_receipt_number),
        FILTER_BY_E_INVOICE(3, R.string.lbl_e_invoice_filter);

        companion object {
            private val map = values().associateBy(Filters::position)
            fun fromPosition(type: Int) = map[type]
        }
    }

    /**
     * updateReceiver only receives intents whose action is ACTION_UPDATE. A boolean
     * EXTRA_REFRESH_DATATABLE set to true reloads the table, and a string EXTRA_ACTION_IS_SUCCESS
     * is shown as a green snack.
     */
    object Broadcasts {
        const val CATEGORY_CLOSED_RECEIPTS = "com.torratix.ecr.CATEGORY_CLOSED_RECEIPTS"
        const val ACTION_UPDATE = "com.torratix.ecr.ACTION_UPDATE"
        const val EXTRA_ACTION_IS_SUCCESS = "com.torratix.ecr.ACTION_IS_SUCCESS"
        const val EXTRA_REFRESH_DATATABLE = "com.torratix.ecr.EXTRA_REFRESH_DATATABLE"
    }

    /**
     * Runs the delayed receipt-number query. onDestroy removes all of its pending callbacks.
     */
    private val handler = Handler()
    /**
     * True while a delayed receipt-number query is pending. The text watcher sets it, and
     * applyClosedReceiptFilter clears it once the query has been applied.
     */
    protected var isHandlerHasCallback = false

    /**
     * Created in initializeSellerPicker. Its selectedItem, not the seller field, is what puts the
     * "name" clause into the query.
     */
    var sellerWhisperer: Whisperer<User>? = null

    private lateinit var broadcastManager: LocalBroadcastManager
    /**
     * Set by openReceiptDetails. It is dropped whenever an update broadcast arrives and in
     * onDestroy.
     */
    var closedReceiptDetailsDialog: ClosedReceiptDetailsDialog? = null

    /**
     * Refilled in place by reloadSellers, so this same instance is what the seller adapter and
     * whisperer were given.
     */
    private val sellerList = mutableListOf<User>()

    private val paymentMethodList = mutableListOf<PaymentMethod>()
    /**
     * Selection that is restored into the payment picker when it is initialised. applyFilter reads
     * the whisperer's selectedItem instead of this field.
     */
    var paymentMethod: PaymentMethod? = null
    var paymentMethodWhisperer: Whisperer<PaymentMethod>? = null

    /**
     * Holds the closedAt bounds of the query. The JvmName keeps the generated getter from clashing
     * with the explicit getFilterDateRangePicker function.
     */
    @get:JvmName("filterDateRangePickerValue") val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)

    /**
     * Seller to preselect when the seller picker is built. It is set on selection and cleared by
     * resetSellerFilter.
     */
    var seller: User? = null

    /**
     * Decides whether the e-invoice clause is added, whether typing in the receipt-number field
     * queries, and how a refresh broadcast reloads the table.
     */
    var selectedFilter = Filters.FILTER_CURRENT_SHIFT

    /**
     * Whether a delayed filter refresh is still pending; written under the fragment's lock.
     */
    @set:JvmName("assignHandlerHasCallback") protected var handlerHasCallback: Boolean = false

    /**
     * Assigned by setPresenter or by createPresenter in onCreate, whichever happens first.
     */
    internal lateinit var presenter: ClosedReceiptsFragmentPresenter

    /**
     * On every broadcast the details-dialog reference is dropped. Only an explicit true refresh
     * extra reloads data, because getBooleanExtra defaults to false. The table is emptied first,
     * then either the query is rebuilt or only the existing one is re-read.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            closedReceiptDetailsDialog = null
            intent?.getBooleanExtra(Broadcasts.EXTRA_REFRESH_DATATABLE, false)?.apply {
                if (this) {
                    resetList()
                    // In current-shift mode endDate moves to now so that receipts closed since the
                    // last query fall below the $lt bound. The other modes keep their bounds and
                    // only re-read.
                    if (selectedFilter == Filters.FILTER_CURRENT_SHIFT) {
                        filterDateRangePicker.endDate = DateUtils.now()
                        applyFilter()
                    } else {
                        updateData()
                    }
                }
            }

            val message = intent?.getStringExtra(Broadcasts.EXTRA_ACTION_IS_SUCCESS)

            // The snack touches views, so it is posted through MainThreadExecutor. With no message
            // extra nothing is shown.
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
     * Payment response waiting to be stored on the receipt that a cancellation creates.
     * onReceiptCanceled uses it only when printing is requested, and then clears it.
     */
    internal var pendingVoidPaymentResponse: PaymentResponseData? = null

    /**
     * Starts as closed receipts with closedAt in [startDate, endDate). applyFilter and
     * applyClosedReceiptFilter replace it as a whole. The JvmNames avoid clashes with the explicit
     * getFilter and setFilter.
     */
    @get:JvmName("filterValue") @set:JvmName("assignFilter")
    var filter = Document().append("closed", true).append("closedAt", Document().append("\$gte", this.filterDateRangePicker.startDate).append("\$lt", this.filterDateRangePicker.endDate))

    protected fun getFilter(): Document {
        return this.filter
    }

    fun setFilter(filter: Document) {
        this.filter = filter
    }

    fun getFilterDateRangePicker(): DateRangePicker {
        return this.filterDateRangePicker
    }

    /**
     * Empties the table so stale rows are gone until the next query fills it.
     */
    internal fun resetList() {
        getClosedReceiptsDataTable().adapter.submitAnyList(listOf())
    }

    private fun reloadSellers() {
        sellerList.clear()
        sellerList.addAll(ecrModel.configService.config.users.getAllUsers())
    }

    /**
     * Clears every trace of the seller choice and drops "name" from the current query. The query
     * itself is rebuilt by the seller text watcher when the field becomes empty.
     */
    private fun resetSellerFilter() {
        reloadSellers()
        sellerPicker?.setText("")
        sellerWhisperer?.selectedItem = null
        seller = null
        filter.remove("name")
    }

    /**
     * Clears the payment choice. The "paymentMethodFilter" clause goes away when the payment text
     * watcher sees the empty field and calls applyFilter.
     */
    private fun resetPaymentFilter() {
        reloadPaymentMethods()
        this.paymentPicker?.setText("")
        this.paymentMethod = null
        paymentMethodWhisperer?.selectedItem = null
    }

    override fun setPresenter(presenter: ClosedReceiptsFragmentPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ClosedReceiptsFragmentPresenter {
        presenter = ClosedReceiptsFragmentPresenterImpl(this)
        return presenter
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_closed_receipts
    }

    /**
     * A presenter injected through setPresenter before onCreate is kept. broadcastManager is set
     * only when a context is present, and onResume and onPause depend on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        context?.let {
            broadcastManager = LocalBroadcastManager.getInstance(it)
        }
    }

    /**
     * The current-shift filter is applied before anything else, so the table starts on the latest
     * shift. Sellers and payment methods are loaded into their lists before the presenter
     * initialises the pickers that show those lists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        onCurrentShiftFilterSelected()
        initDateRangePicker()

        initialiseFilterByClosedReceiptNumber()

        filterDropDown.setOnClickListener { createFilterAdapter() }

        setUpDataTable()

        reloadSellers()
        presenter.initializeSellerPicker()

        reloadPaymentMethods()
        presenter.initializePaymentMethodsPicker()

        presenter.setupPrintReceipts()

        view.findViewById<MaterialButton>(R.id.filterCurrentShift)?.setOnClickListener {
            onCurrentShiftFilterSelected()
        }
        configureDeleteReceiptsButton()
    }

    /**
     * The delete button is shown only if receipt archiving is enabled (a null answer counts as
     * disabled), the current user's role is "admin" and the device is online. A click checks
     * connectivity again, because it may have dropped since the view was built.
     */
    private fun configureDeleteReceiptsButton() {
        context?.let { context ->

            val isArchivedReceiptsEnabled = this.ecrModel.configService.config.receipts.canArchiveReceipts()


            val isAdmin = ecrModel.userService.currentUser?.role == "admin"

            view?.findViewById<MaterialButton>(R.id.buttonDelete)?.visibility = if (isArchivedReceiptsEnabled == true && isAdmin && isConnectedToNetwork(context)) View.VISIBLE else View.GONE

            view?.findViewById<MaterialButton>(R.id.buttonDelete)?.setOnClickListener {
                if (isAdmin) {
                    if (isConnectedToNetwork(context)) {
                        openDatePickerDialog()
                    } else {
                        Snack.build(context)
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setText(getString(R.string.device_offline))
                                .show()
                    }
                }
            }
        }
    }

    private fun isConnectedToNetwork(context: Context): Boolean {
        return NetworkConnection.isConnectedToNetwork(context)
    }

    /**
     * Clearing the handler keeps a queued receipt-number query from running after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        closedReceiptDetailsDialog = null
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A row action is assigned only when the current user holds the matching permission. Otherwise
     * that action is left unset. Printing also needs a base currency code with a non-blank symbol;
     * if either is missing, the error is logged, an error snack is shown and printAction is not
     * set.
     */
    open fun setUpDataTable() {
        dataTableClosedReceipts.priceFormatter = this.priceFormatter

        dataTableClosedReceipts.dateFormatter = this.dateFormatter

        dataTableClosedReceipts.ecrModel = this.ecrModel

        if (ecrModel.userService.currentUserHasPermission("WRITE_RECEIPT")) {
            dataTableClosedReceipts.primaryAction = { _, receiptEntity ->
                receiptEntity._id?.let {
                    openReceiptDetails(it)
                }
            }
        }

        val currencyCode = ecrModel.configService.config.currency.baseCurrencyCode

        // Null when there is no base currency code or no currency is found for it.
        val symbol = currencyCode?.let { ecrModel.currenciesManager.getFromCode(it)?.symbol }

        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            if (currencyCode == null) {
                Log.e(TAG, "baseCurrencyCode was empty")
                context?.let {
                    Snack.build(it)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(getString(R.string.error_no_currency))
                            .show()
                }
            } else if (symbol.isNullOrBlank()) {
                Log.e(TAG, "Currency symbol was empty")
                context?.let {
                    Snack.build(it)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(getString(R.string.error_no_currency))
                            .show()
                }
            } else {
                dataTableClosedReceipts.printAction = { _, receiptEntity ->
                    printReceiptAction(receiptEntity)
                }
            }
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURN_GOODS)) {
            dataTableClosedReceipts.returnGoodsAction = { _, receiptEntity ->
                receiptEntity._id?.let {
                    openReturnGoods(it)
                }
            }
        }

        activity?.let { activity ->
            if (ecrModel.userService.currentUserHasPermission("READ_RECEIPT") && (activity.application as Application).receiptPublisherEnabled) {
                dataTableClosedReceipts.showSendEmailDialogAction = { _, receiptEntity ->
                    context?.let {
                        receiptEntity._id?.let {
                            // Opens the publish dialog for the receipt with email enabled and
                            // marked as a copy.
                            val dialog = PublishReceiptDialog(it)
                            dialog.emailEnabled = true
                            dialog.isCopy = true
                            dialog.show(parentFragmentManager, "ClosedReceiptsPublishReceiptDialog")
                        }
                    }
                }
            }
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)) {
            dataTableClosedReceipts.cancelReceiptAction = cancelReceiptActionEvent()
        }

    }

    /**
     * Table print action: always without a signature. The presenter decides how the receipt is
     * printed.
     */
    override fun printReceiptAction(receiptEntity: ReceiptEntity) {
        callPrintInPresenter(receiptEntity, ecrModel, false)
    }

    protected fun callPrintInPresenter(receipt: ReceiptEntity, ecrModel: Model, printSignature: Boolean) {
        presenter.setPrintAction(receipt, ecrModel, printSignature)
    }

    /**
     * Sends a print broadcast for the receipt with the copy flag set to true. A receipt with no
     * currency code sends an empty code.
     */
    override fun printCopy(receiptEntity: ReceiptEntity, printSignature: Boolean) {
        context?.let { ctx ->
            receiptEntity._id?.let { receiptId ->
                val currencyCode = receiptEntity.currencyUsedCode ?: ""

                PrintingBroadcasts.printReceipt(ctx, receiptId, currencyCode, true, printSignature)
            }
        }
    }

    override fun showSnackMessage(message: String, color: Int) {
        context?.let { context ->
            Snack.build(context)
                    .setBackgroundColor(color)
                    .setText(message)
                    .show()
        }
    }

    override fun startReceiptCancellation(receiptId: EntityId) {
        cancelReceipt(receiptId)
    }

    open fun cancelReceipt(receiptId: EntityId) {
        presenter.cancelReceipt(receiptId)
    }

    /**
     * Receipts with cancelled == true or no id are ignored. A null cancelled flag counts as not
     * cancelled.
     */
    protected open fun cancelReceiptActionEvent(): (View, ReceiptEntity) -> Unit {
        return { _, receiptEntity ->


            if (receiptEntity.cancelled != true && receiptEntity._id != null) {
                openCancelReceiptConfirmation(receipt = receiptEntity)
            }
        }
    }

    /**
     * Targets closed receipts that are not archived, not discarded and not proforma, with closedAt
     * strictly before the chosen day's local midnight, so receipts from the chosen day itself are
     * kept. With $ne true, a receipt that has no archived or discarded field also matches.
     */
    private fun deleteReceiptActionEvent(dateSelected: Date) {

        val query = Document()
                .append("closed", true)
                .append("archived", Document().append("\$ne", true))
                .append("discarded", Document().append("\$ne", true))
                .append("closedAt", Document().append("\$lt", dateSelected))
                .append("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))


        presenter.bulkDeleteReceipts(dateSelected, query)

    }

    /**
     * Shows no dialog unless the receipt has a name or an open receipt number, and an id.
     */
    protected fun openCancelReceiptConfirmation(receipt: ReceiptEntity) {
        val operatorName = receipt.name ?: receipt.openReceiptNumber
        val id = receipt._id

        if (operatorName != null && id != null) {
            context?.let {
                val dialog = ConfirmDeleteDialog(it)
                dialog.setMessage(getString(R.string.receipt_cancel_message))
                dialog.setTitle(getString(R.string.receipt_cancel_title))
                // If any payment of the receipt used SOFT_POS_PAYMENT_METHOD, cancellation goes
                // ahead only when checkVoidHashValue calls back with true. The base
                // checkVoidHashValue never calls back, so a subclass must override it for such
                // receipts to be cancelled.
                dialog.onConfirm = {
                    val payments = ecrModel.receiptProvider.getPayments(id)
                    val are7PayPayments = payments.filter { payment ->
                        payment.paymentMethodId == SOFT_POS_PAYMENT_METHOD
                    }.isNotEmpty()
                    if (are7PayPayments) {
                        checkVoidHashValue(
                                PaymentMethod(SOFT_POS_PAYMENT_METHOD),
                                receipt,
                                null
                        ) { isConfirmed ->
                            if (isConfirmed) {
                                presenter.cancelActionConfirmed(id)
                            }
                        }
                    } else {
                        presenter.cancelActionConfirmed(id)
                    }
                }
                dialog.setNegativeButtonText(getString(R.string.button_confirm))
                dialog.show()
            }
        }
    }

    /**
     * Base version: it only logs and calls back with null, meaning no payment response.
     */
    open fun executeVoidTransaction7Pay(callback: (PaymentResponseData?) -> Unit) {
        Log.d(TAG, "Executed in MainActivity")
        callback(null)
    }

    override fun showProgressDialog() {
        showProcessingProgressBar()
    }

    override fun hideProgressDialog() {
        MainThreadExecutor().execute {
            hideProcessingProgressBar()
        }
    }

    /**
     * Shows the progress row with the count as ": n", for example ": 42".
     */
    override fun onProgressUpdate(newProgress: Int) {
        view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.apply {
            visibility = View.VISIBLE
        }
        view?.findViewById<TextView>(R.id.progressBarReceiptsCount)?.apply {
            text = ": $newProgress"
        }
    }

    /**
     * Same row as onProgressUpdate, but the count is shown through the deleting_receipts_count
     * string.
     */
    override fun showProgressDialogHorizontal(progress: Int) {
        view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.apply {
            visibility = View.VISIBLE
        }
        view?.findViewById<TextView>(R.id.progressBarReceiptsCount)?.apply {
            text = this@ClosedReceiptsFragment.context?.getString(R.string.deleting_receipts_count, progress)
        }
    }

    override fun hideProgressDialogHorizontal() {
        // Posted to the main looper, so the row can be hidden from whatever thread the presenter
        // calls on.
        Handler(Looper.getMainLooper()).post {
            view?.findViewById<LinearLayout>(R.id.progressbarReceipts)?.apply {
                visibility = View.GONE
            }
        }
    }

    override fun onReceiptCanceled(error: Error?, newReceiptId: EntityId?, currencyCode: String, print: Boolean) {
        // A FiscalizationWarning counts as success: printing still happens. ReceiptCanceledSnack
        // then shows the result, refreshes the table and hides the progress overlay.
        if (error is FiscalizationWarning || error == null) {
            // Only the print path uses the pending void payment response. It is stored on the new
            // cancellation receipt and then cleared, so a later cancellation cannot reuse it.
            if (print) {
                activity?.let { hostActivity ->
                    pendingVoidPaymentResponse?.let { paymentResponse ->
                        newReceiptId?.let { receiptId ->
                            ecrModel.receiptProvider.get(receiptId)?.let { newReceipt ->
                                ecrModel.receiptProvider.setPaymentResponseData(newReceipt, paymentResponse) { }
                            }
                        }
                        pendingVoidPaymentResponse = null
                    }

                    // When receipt publishing is on and the handing-over method is not PRINT, the
                    // publish dialog is shown, and its result comes back through
                    // onPublishingFinished. Otherwise the receipt is printed directly.
                    if ((hostActivity.application as? Application)?.receiptPublisherEnabled == true && ecrModel.cashRegisterService.getHandingOverMethod() != CashRegisterService.HandingOverMethod.PRINT) {
                        newReceiptId?.let { receiptId ->
                            PublishReceiptDialog(receiptId).apply {
                                publishListener = this@ClosedReceiptsFragment
                                publishError = error
                                show(parentFragmentManager, "ClosedReceiptsPublishReceiptDialog")
                            }
                        }
                    } else {
                        hostActivity.applicationContext?.let { applicationContext ->
                            newReceiptId?.let { receiptId ->
                                val mainActivity = activity as? MainActivity

                                // Makes sure MainActivity is listening for print broadcasts before
                                // one is sent.
                                if (mainActivity != null && !mainActivity.printReceiverRegistered) {
                                    (getActivity() as? MainActivity)?.registerPrintReceiver()
                                }

                                PrintingBroadcasts.printReceipt(applicationContext, receiptId, currencyCode)
                            }
                        }
                    }
                }
            }
        }

        // Runs on every outcome, including real errors.
        accessView(ReceiptCanceledSnack(error, this, newReceiptId))
    }

    /**
     * On success the table is re-read with the current query. On failure the error message is
     * shown, or an empty snack if there is no message.
     */
    override fun onReceiptDeleted(error: Error?) {
        accessView {
            if (error == null) {
                updateData()
            } else {
                showSnackMessage(error.message ?: "", Snack.COLOR_ERROR)
            }
        }
    }

    /**
     * Passes the publishing outcome to the presenter. isError is true whenever an error object is
     * present.
     */
    override fun onPublishingFinished(receiptId: EntityId, error: Error?) {
        presenter.onReceiptCancelFinished(receiptId = receiptId, isError = error != null, ecrModel = ecrModel)
    }

    /**
     * The lists are reloaded on each resume, so users or payment methods changed elsewhere show
     * up. Intents carrying ACTION_UPDATE and no categories match this filter as well, because
     * Android only requires an intent's own categories to be listed.
     */
    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter()

        intentFilter.addCategory(Broadcasts.CATEGORY_CLOSED_RECEIPTS)

        intentFilter.addAction(Broadcasts.ACTION_UPDATE)

        reloadSellers()
        reloadPaymentMethods()

        broadcastManager.registerReceiver(updateReceiver, intentFilter)

    }

    /**
     * Unregisters the receiver registered in onResume, so updates are only handled while the
     * fragment is resumed.
     */
    override fun onPause() {
        broadcastManager.unregisterReceiver(updateReceiver)

        super.onPause()
    }

    /**
     * The mode is saved by position and the dates as epoch milliseconds. onViewStateRestored reads
     * them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_FILTER, selectedFilter.position)

        outState.putLong(EXTRA_FILTER_START_DATE, filterDateRangePicker.startDate.time)

        outState.putLong(EXTRA_FILTER_END_DATE, filterDateRangePicker.endDate.time)

        super.onSaveInstanceState(outState)
    }

    /**
     * This runs after onViewCreated, so a restored mode replaces the current-shift query applied
     * there. An unknown position sets selectedFilter to FILTER_BY_DATES and only logs. Position 2
     * shows the number field, and no query runs until the user types.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val position = savedInstanceState.getSerializable("closed-receipts-extra-filter")
            if (position != null && position is Int) {
                selectedFilter = Filters.fromPosition(position) ?: Filters.FILTER_BY_DATES
                if (position == 0) {
                    onCurrentShiftFilterSelected()
                } else if (position == 1) {
                    // The dates were saved as epoch milliseconds and are restored from them, so
                    // the round-trip does not depend on any text format.
                    filterDateRangePicker.setStartDate(
                            Date(savedInstanceState.getLong("closed-receipts-extra-filter-start-date"))
                    )

                    filterDateRangePicker.setEndDate(
                            Date(savedInstanceState.getLong("closed-receipts-extra-filter-end-date"))
                    )

                    applyFilter()

                    updateDateFilterView()
                } else if (position == 2) {
                    onFilterByClosedReceiptNumberSelected()
                } else if (position == 3) {
                    onFilterByEInvoiceSelected()
                } else {
                    Log.e(TAG, "Unknown filter!")
                }
            }
        }

        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The dialog gets this fragment as its target and the receipt id under KEY_RECEIPT_ID.
     */
    override fun openReturnGoods(id: EntityId) {
        val dialog = ReturnGoods()

        dialog.setTargetFragment(this, 0)

        val bundle = Bundle()
        bundle.putSerializable(KEY_RECEIPT_ID, id)
        dialog.arguments = bundle

        dialog.show(parentFragmentManager, "ClosedReceiptsReturnGoods")
    }

    /**
     * The dialog instance comes from the presenter and is kept in closedReceiptDetailsDialog until
     * a broadcast or onDestroy drops it.
     */
    override fun openReceiptDetails(id: EntityId) {
        closedReceiptDetailsDialog = presenter.getClosedReceiptDetailsDialog()
        val bundle = Bundle()
        bundle.putSerializable(KEY_RECEIPT_ID, id)
        closedReceiptDetailsDialog?.arguments = bundle
        closedReceiptDetailsDialog?.show(parentFragmentManager, "ClosedReceiptsClosedReceiptDetails")
    }

    override fun getModel(): Model {
        return ecrModel
    }

    override fun getStringFromResource(stringId: Int): String {
        return getString(stringId)
    }

    /**
     * Only three labels are listed, added in enum position order, so the clicked row index maps
     * straight back through fromPosition. The e-invoice mode is not offered here.
     */
    open fun createFilterAdapter() {
        val items = ArrayList<String>()

        items.add(getString(Filters.FILTER_CURRENT_SHIFT.type))
        items.add(getString(Filters.FILTER_BY_DATES.type))
        items.add(getString(Filters.FILTER_BY_CLOSED_RECEIPT_NUMBER.type))

        context?.let {
            val popupList = ListPopupWindow(it)
            popupList.anchorView = filterDropDown
            popupList.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))
            val adapter = Spinner.SpinnerAdapter(it, R.layout.holder_spinner_item, items)
            adapter.setDropDownViewResource(R.layout.holder_spinner_item)
            popupList.setAdapter(adapter)
            popupList.setOnItemClickListener { _, _, position, _ ->
                Filters.fromPosition(position)?.let {
                    onFilterSelected(it)
                    popupList.dismiss()
                }
            }
            popupList.show()
        }
    }

    /**
     * selectedFilter is stored before the handler runs, because applyFilter and the receipt-number
     * watcher read it.
     */
    protected fun onFilterSelected(filter: Filters) {
        selectedFilter = filter
        when (filter) {
            Filters.FILTER_CURRENT_SHIFT ->
                onCurrentShiftFilterSelected()
            Filters.FILTER_BY_DATES ->
                onFilterByDatesSelected()
            Filters.FILTER_BY_CLOSED_RECEIPT_NUMBER ->
                onFilterByClosedReceiptNumberSelected()
            Filters.FILTER_BY_E_INVOICE ->
                onFilterByEInvoiceSelected()
        }
    }

    /**
     * Selecting a seller shows the name, hides the keyboard, remembers the seller, swaps the
     * dropdown icon for a clear icon that resets the seller filter, and rebuilds the query.
     */
    override fun initializeSellerPicker() {


        // Seller picker
        val adapter = WhispererAdapter(hostActivity(), R.layout.holder_spinner_item, sellerList)
        sellerWhisperer = Whisperer(hostActivity(), autoComplete = sellerPicker,
                whispererInputLayout = sellerInputLayout)

        sellerWhisperer?.onSelectItem = {
            val selectedUser = sellerWhisperer?.selectedItem as User
            view?.findViewById<AutoCompleteTextView>(R.id.sellerPicker)?.setText(selectedUser.name)
            hostActivity().hideKeyboard(view?.findViewById<AutoCompleteTextView>(R.id.sellerPicker))
            seller = selectedUser
            sellerInputLayout?.endIconMode = END_ICON_NONE
            sellerInputLayout?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            sellerInputLayout?.setEndIconOnClickListener {
                sellerInputLayout?.editText?.text?.clear()
                sellerInputLayout?.endIconMode = END_ICON_DROPDOWN_MENU
                resetSellerFilter()
            }
            applyFilter()
        }

        // Select Seller
        seller?.let {
            sellerWhisperer?.selectedItem = it
            view?.findViewById<AutoCompleteTextView>(R.id.sellerPicker)?.setText(it.name)
        } ?: run {
            view?.findViewById<AutoCompleteTextView>(R.id.sellerPicker)?.setText("")
        }
        sellerWhisperer?.list = sellerList
        sellerWhisperer?.initializeWhisperer(adapter)

        // Only an emptied field has an effect: the list is reloaded, the selection cleared, the
        // dropdown icon restored and the query rebuilt. Partial typing does not change the query.
        sellerPicker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let {
                    if (it.isEmpty()) {
                        reloadSellers()
                        sellerWhisperer?.selectedItem = null
                        sellerInputLayout?.endIconMode = END_ICON_DROPDOWN_MENU
                        applyFilter()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

    }

    /**
     * Base version does nothing. The presenter calls it during onViewCreated.
     */
    override fun setupPrintReceipts() {
    }

    private fun reloadPaymentMethods() {
        paymentMethodList.clear()
        paymentMethodList.addAll(ecrModel.configService.config.paymentMethods.getPaymentMethods())
    }

    /**
     * Works like the seller picker. The selected PaymentMethod is what applyFilter turns into a
     * paymentMethodFilter clause.
     */
    override fun initializePaymentMethodsPicker() {
        // Payment picker
        val adapter = WhispererAdapter(hostActivity(), R.layout.holder_spinner_item, paymentMethodList)
        paymentMethodWhisperer = Whisperer(hostActivity(),
                autoComplete = paymentPicker,
                whispererInputLayout = paymentMethodInputLayout)

        paymentMethodWhisperer?.onSelectItem = {
            val selectedPaymentMethod = paymentMethodWhisperer?.selectedItem as PaymentMethod

            view?.findViewById<AutoCompleteTextView>(R.id.paymentPicker)?.setText(selectedPaymentMethod.name)
            hostActivity().hideKeyboard(view?.findViewById<AutoCompleteTextView>(R.id.paymentPicker))

            paymentMethod = selectedPaymentMethod
            paymentMethodInputLayout?.endIconMode = END_ICON_NONE
            paymentMethodInputLayout?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            paymentMethodInputLayout?.setEndIconOnClickListener {
                paymentMethodInputLayout?.editText?.text?.clear()
                paymentMethodInputLayout?.endIconMode = END_ICON_DROPDOWN_MENU
                resetPaymentFilter()
            }
            applyFilter()
        }

        // Select payment method
        paymentMethod?.let {
            paymentMethodWhisperer?.selectedItem = it
            view?.findViewById<AutoCompleteTextView>(R.id.paymentPicker)?.setText(it.name)
        } ?: run {
            view?.findViewById<AutoCompleteTextView>(R.id.paymentPicker)?.setText("")
        }
        paymentMethodWhisperer?.list = paymentMethodList
        paymentMethodWhisperer?.initializeWhisperer(adapter)

        // As with sellers, only an emptied field clears the selection and rebuilds the query.
        paymentPicker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.let {
                    if (it.isEmpty()) {
                        reloadPaymentMethods()
                        paymentMethodWhisperer?.selectedItem = null
                        paymentMethodInputLayout?.endIconMode = END_ICON_DROPDOWN_MENU
                        applyFilter()
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

    }

    /**
     * Hook called by both query builders after their own clauses, so a subclass can append to
     * filter before it reaches the table.
     */
    open fun includeOnlyFailedEInvoice() {
        // Override in child
    }

    /**
     * Example: with the current shift, a seller chosen and "12" typed, the query is closed true,
     * discarded not true, closedAt within the picker's range, receiptType not PROFORMA, name equal
     * to the seller's name, and closedReceiptNumber matching the unanchored regex "12". That regex
     * also matches a number such as "0120".
     */
    override fun applyFilter() {
        filter = Document()
                .append("closed", true)
                .append("discarded", Document().append("\$ne", true))
                .append("closedAt", Document().append("\$gte", filterDateRangePicker.startDate).append("\$lt", filterDateRangePicker.endDate))
                .append("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))

        sellerWhisperer?.selectedItem?.let { selectedOperator ->
            val selectedUser = selectedOperator as? User
            filter.append("name", selectedUser?.name)
        }

        view?.findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)?.text.toString().let { userInput ->
            if (userInput.isNotEmpty()) {
                filter.append("closedReceiptNumber", Document("\$regex", userInput))
            }
        }

        (paymentMethodWhisperer?.selectedItem as? PaymentMethod)?.let {
            // Besides the query clause, the table itself gets the payment method id, or null when
            // none is selected.
            view?.findViewById<ClosedReceiptsDataTable>(R.id.dataTableClosedReceipts)?.apply {
                paymentMethodFilter = it.id
            }
            filter.append("paymentMethodFilter", Document("\$regex", it.id))
        } ?: run {
            view?.findViewById<ClosedReceiptsDataTable>(R.id.dataTableClosedReceipts)?.apply {
                paymentMethodFilter = null
            }
        }

        // E-invoice mode keeps only e-invoiced receipts whose eInvoiceFailed flag is true or
        // absent.
        if (selectedFilter == Filters.FILTER_BY_E_INVOICE) {
            filter.append("eInvoice", true)
                    .append("\$or", arrayListOf(Document("eInvoiceFailed", true), Document("eInvoiceFailed", Document("\$exists", false))))
        }

        includeOnlyFailedEInvoice()
        setViewModelToDataTable(filter)
    }

    /**
     * A new view model is built for every query, then the table is re-read and scrolled to the
     * top.
     */
    open fun setViewModelToDataTable(filter: Document) {
        dataTableClosedReceipts.setViewModel(ClosedReceiptsViewModel(filter), this)
        updateData()
    }

    public override fun getClosedReceiptsDataTable(): ClosedReceiptsDataTable {
        return dataTableClosedReceipts
    }

    /**
     * Re-reads with the view model already set, without rebuilding the query.
     */
    override fun updateData() {
        accessView {
            dataTableClosedReceipts.invalidate()
            dataTableClosedReceipts.scrollToStart()
        }
    }

    /**
     * Debounce: while receipt-number mode is active, each keystroke drops any pending query and
     * posts a new one 100 ms later. Typing "1", "2", "3" 50 ms apart runs one query, for "123",
     * 100 ms after the last key. In other modes the field's text changes run nothing.
     */
    private fun initialiseFilterByClosedReceiptNumber() {
        filterClosedReceiptNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (selectedFilter == Filters.FILTER_BY_CLOSED_RECEIPT_NUMBER) {

                    synchronized(this) {
                        if (isHandlerHasCallback) {
                            handler.removeCallbacksAndMessages(null)
                        } else {
                            isHandlerHasCallback = true
                        }
                    }
                    // Debounce typing before re-querying by receipt number
                    handler.postDelayed({
                        accessView { applyClosedReceiptFilter() }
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
     * Unlike applyFilter, this query has no date range and no proforma exclusion, and it does not
     * set the table's paymentMethodFilter. The typed text is used as a regex on
     * closedReceiptNumber.
     */
    override fun applyClosedReceiptFilter() {
        var userInput = filterClosedReceiptNumber.text.toString()

        filter = Document()
                .append("closed", true)
                .append("discarded", Document().append("\$ne", true))
                .append("closedReceiptNumber", Document("\$regex", userInput))

        sellerWhisperer?.selectedItem?.let { selectedOperator ->
            val selectedUser = selectedOperator as? User
            filter.append("name", selectedUser?.name)
        }

        (paymentMethodWhisperer?.selectedItem as? PaymentMethod)?.let { selectedPaymentMethod ->
            filter.append("paymentMethodFilter", Document("\$regex", selectedPaymentMethod.id))
        }

        this@ClosedReceiptsFragment.includeOnlyFailedEInvoice()
        setViewModelToDataTable(filter)

        // Clears the pending flag after the query is applied, so the next keystroke posts a query
        // without removing callbacks first.
        synchronized(this@ClosedReceiptsFragment) {
            isHandlerHasCallback = false
        }
    }

    /**
     * Only changes which controls are visible. The query runs once the user types a number.
     */
    private fun onFilterByClosedReceiptNumberSelected() {
        filterClosedReceiptNumberLayout.visibility = View.VISIBLE

        view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = View.GONE

    }

    /**
     * The query keeps whatever date range the picker currently holds, plus the e-invoice clause.
     */
    private fun onFilterByEInvoiceSelected() {
        filterClosedReceiptNumberLayout.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = View.GONE

        applyFilter()
    }

    /**
     * endDate is set at once. The start, which is the latest shift opening time or today's start
     * of day when there is none, is set in the callback. Only then are the query and the button
     * label ("current" or "last" shift) updated. Clearing the number field keeps a stale number
     * out of the query.
     */
    private fun onCurrentShiftFilterSelected() {
        filterDateRangePicker.endDate = DateUtils.now()

        ecrModel.cashRegisterService.getLatestShiftOpeningEvent { shiftOpeningEvent ->
            val shiftStartDate = shiftOpeningEvent?.eventTime
                    ?: DateUtils.getStartOfDay(DateUtils.now())

            filterDateRangePicker.startDate = shiftStartDate

            applyFilter()

            view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.text = if (ecrModel.cashRegisterService.isCurrentShiftOpen) {
                getString(R.string.filter_btn_current_shift)
            } else {
                getString(R.string.filter_btn_last_shift)
            }
        }

        view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.visibility = View.VISIBLE

        view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = View.GONE

        view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = View.GONE

        filterClosedReceiptNumberLayout.visibility = View.GONE

        filterClosedReceiptNumber.setText("")

    }

    /**
     * The range runs from the first day of the current month to now.
     */
    private fun onFilterByDatesSelected() {

        filterDateRangePicker.startDate = DateUtils.getFirstDayOfCurrentMonth()

        filterDateRangePicker.endDate = DateUtils.now()

        applyFilter()

        updateDateFilterView()

    }

    /**
     * Writes both dates onto the from and to buttons, shows them, hides the shift button and the
     * number field, and clears the number.
     */
    open fun updateDateFilterView() {
        context?.let { ctx ->
            val startDateText = dateFormatter.formatShortDate(ctx, filterDateRangePicker.startDate)

            val endDateText = dateFormatter.formatShortDate(ctx, filterDateRangePicker.endDate)

            view?.findViewById<MaterialButton>(R.id.filterFrom)?.text = getString(R.string.filter_from_with_value, startDateText)

            view?.findViewById<MaterialButton>(R.id.filterTo)?.text = getString(R.string.filter_to_with_value, endDateText)

            view?.findViewById<MaterialButton>(R.id.filterFrom)?.visibility = View.VISIBLE

            view?.findViewById<MaterialButton>(R.id.filterTo)?.visibility = View.VISIBLE

            view?.findViewById<MaterialButton>(R.id.filterCurrentShift)?.visibility = View.GONE

            filterClosedReceiptNumberLayout.visibility = View.GONE

            filterClosedReceiptNumber.setText("")
        }
    }

    /**
     * Dates are capped at the end of today. After the user picks a date, the labels and the query
     * are refreshed, but only while a context exists.
     */
    open fun initDateRangePicker() {
        filterDateRangePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now())

        filterDateRangePicker.onDateRangeSet = {
            context?.let {

                updateDateFilterView()

                applyFilter()
            }
        }

        view?.findViewById<MaterialButton>(R.id.filterFrom)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickStartDate(it)
            }
        }

        view?.findViewById<MaterialButton>(R.id.filterTo)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickEndDate(it)
            }
        }
    }

    /**
     * Opens on today and cannot go beyond the end of today. The chosen day is set to local
     * midnight with zero milliseconds, and that moment becomes the exclusive upper bound in
     * deleteReceiptActionEvent.
     */
    open fun openDatePickerDialog() {
        val calendar = Calendar.getInstance()

        context?.let {
            val datePicker = DatePickerDialog(
                    it,
                    { _, year, monthOfYear, dayOfMonth ->
                        val dateSelected = Calendar.getInstance().apply {
                            set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        showConfirmationToDelete(dateSelected.time)
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePicker.datePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now()).time
            datePicker.show()
        }
    }

    /**
     * Bulk deletion starts only after the user confirms.
     */
    open fun showConfirmationToDelete(dateSelected: Date) {
        context?.let {
            val dialog = ConfirmDeleteDialog(it)
            dialog.setMessage(getString(R.string.receipt_delete_message))
            dialog.setTitle(getString(R.string.receipt_delete_title))
            dialog.onConfirm = {
                deleteReceiptActionEvent(dateSelected)
            }
            dialog.setNegativeButtonText(getString(R.string.button_confirm))
            dialog.show()
        }
    }

    /**
     * Base version does nothing.
     */
    override fun resendEInvoice(receiptEntity: ReceiptEntity) {
        // Override in child
    }

    /**
     * Base version does nothing and never invokes the callback.
     */
    open fun checkVoidHashValue(paymentMethod: PaymentMethod, receipt: ReceiptEntity, softPosSplitAmount: BigDecimal?, callback: (Boolean) -> Unit) {
        // Override in child
    }

    /**
     * @param entityId ID of the receipt to void
     */
    open fun tryToSendVoidRequest(entityId: EntityId, callback: (Boolean) -> Unit) {
        // Override in child
    }

    companion object {
        /**
         * save and restore use these three keys; onViewStateRestored spells them out as literals,
         * so both places must stay equal.
         */
        const val EXTRA_FILTER = "closed-receipts-extra-filter"
        const val EXTRA_FILTER_END_DATE = "closed-receipts-extra-filter-end-date"
        const val EXTRA_FILTER_START_DATE = "closed-receipts-extra-filter-start-date"
        const val KEY_RECEIPT_ID = "receiptId"
        const val POPUP_WIDTH = 240f
        /**
         * Compared with each payment's paymentMethodId in openCancelReceiptConfirmation.
         */
        const val SOFT_POS_PAYMENT_METHOD = "Card7Pay"
        const val TAG = "ClosedReceipts"
        const val VOID_TRANSACTION_CONFIRMED = 0
    }
}
