/*
 * Lists closed receipts that carry a positive MER electronic id and offers printing, per-receipt
 * actions, bulk fiscalization, tip fiscalization and card-payment voids on top of that list.
 * applyFilter and applyClosedReceiptFilter build a BSON Document filter and pass it to
 * setViewModelToDataTable, which installs a fresh view model and calls updateData to recompute the
 * displayed total; the first load also walks the listed receipts one at a time through
 * refreshNextMerReceipt to refresh their MER status. Fiscalization calls are posted to a Handler
 * bound to the model's fiscalization thread, created in onCreate and dropped in onDestroy, and a
 * bulk run stops the background fiscalization service until its last callback arrives. A void
 * needs checkVoidHashValue to run before tryToSendVoidRequest, because the first stores the
 * timestamp and token that the second reuses to build the request for the external payment app,
 * whose answer executeVoidTransaction7Pay collects.
 */
package com.torratix.ecr.cro.screenStatistics.closedElectronicReceipts

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.PopupMenu
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.Application
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.VolleyRequestManager
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.BodyCheckHash
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.PaymentResponseViewModel
import com.torratix.ecr.cro.screenStatistics.returnGoods.ReturnGoodsCro
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.payment.PublishReceiptDialog
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsDataTable
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragment
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsFragmentPresenter
import com.torratix.ecr.screenStatistics.closedElectronicReceipts.ClosedElectronicReceiptsViewModel
import com.torratix.ecr.screenStatistics.closedReceipts.tip.TipDialogFragment
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.currency.Currency
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.bson.Document
import org.json.JSONObject
import java.io.IOException
import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Implements FragmentResultListener so the tip dialog's result, registered under "tipRequest" in
 * onViewCreated, arrives in onFragmentResult.
 */
class ClosedElectronicReceiptsFragmentCro : ClosedElectronicReceiptsFragment(), FragmentResultListener {

    /**
     * Cached token for the void flow; a null fetch keeps the previous value, and
     * createVoidPaymentRequestJson only returns a full request while this is non-empty.
     */
    private var firebaseToken: String = ""
    /**
     * Written only in checkVoidHashValue and read by tryToSendVoidRequest, so checkVoidHashValue
     * must run first, otherwise Kotlin throws UninitializedPropertyAccessException on the read.
     */
    private lateinit var timestamp: String
    /**
     * Boundary year compared against the picked start and end years in checkValidFilterRange.
     */
    private val yearFilter2023 = 2023
    /**
     * Turned on after the first view model is installed, so the automatic MER status refresh runs
     * once per fragment instance even though every filter change reinstalls the view model.
     */
    var didInitialMerRefresh = false

    /**
     * Nullable so that after onDestroy every handler?.post call becomes a no-op instead of
     * queueing more work on the fiscalization thread.
     */
    var handler: Handler? = null
    // Set while a bulk fiscalization holds the background fiscalization service stopped.
    private var fiscalizingAll = false

    companion object {

        /**
         * Year from which shouldSendBankTransferOnFiscalization returns true even when the config
         * flag is off.
         */
        const val FISCALIZATION_2_YEAR = 2026


        // Pocket POS Integration
        const val SOFT_POS_APP_VERSION = "2.01"
        /**
         * Written as partnerID in every void request built by createVoidPaymentRequestJson.
         */
        const val SOFT_POS_PARTNER_ID = "02A1"
        /**
         * Written as transactionType in the void request body.
         */
        const val A1_POCKET_POS_VOID_TYPE = 2
    }

    /**
     * The presenter is built with this fragment so it can call back into the overridden hooks
     * below.
     */
    override fun createPresenter(): ClosedElectronicReceiptsFragmentPresenter {
        return ClosedElectronicReceiptsFragmentPresenterCroImpl(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runnables posted here run on the fiscalization thread one after another in post order,
        // so single and bulk fiscalization never run on the main thread.
        handler = Handler(ecrModel.fiscThread.looper)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending fiscalization posts are dropped when the fragment is destroyed. A bulk run cut
        // short that way never reaches its last receipt, so its progress is hidden and the service
        // it stopped is started again here.
        handler?.removeCallbacksAndMessages(null)
        // Cleared after the queue is emptied so late callbacks that reach handler?.post do
        // nothing.
        handler = null
        if (fiscalizingAll) {
            (activity as? MainActivity)?.hideProgressBar()
            ecrModel.fiscalizationService.start()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates a generic stub container, swaps in the layout returned by
        // getViewStubLayoutResource, inflates it, and only then hands the root to
        // afterViewStubInflated, so lookups in that hook see the real layout.
        return inflater.inflate(R.layout.fragment_viewstub, container, false).apply {
            (findViewById<View>(R.id.fragmentViewStub) as ViewStub).apply {
                setLayoutResource(getViewStubLayoutResource())
                inflate()
            }
            afterViewStubInflated(this)
        }
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_closed_electronic_receipts
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner so the listener is removed with the view; the key must match
        // the request key used by newTipInstance in setUpDataTable.
        parentFragmentManager.setFragmentResultListener("tipRequest", viewLifecycleOwner, this)
        // The button may be absent from the layout, in which case bulk fiscalization cannot be
        // started from this screen.
        requireView().findViewById<MaterialButton>(R.id.fiscalizeAll)?.setOnClickListener {
            showFiscalizatonDialog()
        }
    }

    /**
     * Looked up from the current view on every access, so it throws while no view exists;
     * setUpDataTable casts it to the Cro table type to reach the fiscalize actions.
     */
    override val closedReceiptsDataTable: ClosedElectronicReceiptsDataTable
        get() = requireView().findViewById<ClosedElectronicReceiptsDataTableCro>(R.id.dataTableClosedElectronicReceiptsCro)

    override fun setupPrintReceipts() {
        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.show()
        // Wires the scroll callbacks that hide the print button at the bottom of the list and show
        // it again on scroll up.
        initHideFloatingButtonOnScrollDown()

        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).setOnClickListener { view ->
            val popup = PopupMenu(requireContext(), view)
            val inflater = popup.menuInflater
            inflater.inflate(R.menu.print_option_menu_layout, popup.menu)

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.option_print_receipts -> {

                        // Prepare print interval
                        var printFromDate: Date = DateUtils.now()
                        var printToDate: Date = printFromDate
                        if (selectedFilter == Filters.FILTER_BY_DATES) {
                            printFromDate = filterDateRangePicker.startDate
                            printToDate = filterDateRangePicker.endDate
                        }

                        val list: MutableList<ReceiptEntity> = mutableListOf()

                        // The summary is printed only when the current filter returns at least one
                        // receipt; an empty list prints nothing and shows no message.
                        currentReceipts?.let { currentReceipts ->
                            if (currentReceipts.isNotEmpty()) {
                                list.addAll(currentReceipts)
                                context?.let {
                                    PrintingBroadcasts.printAllReceiptsSummary(
                                        it, list, printFromDate, printToDate, seller, paymentMethod,
                                    )
                                }
                            }
                        }
                        true
                    }

                    R.id.option_print_financial_turnover -> {
                        if (selectedFilter == Filters.FILTER_BY_DATES) {
                            val startDate = filterDateRangePicker.startDate
                            val endDate = filterDateRangePicker.endDate
                            // The difference in milliseconds divided by 86,400,000 gives whole
                            // days, truncated; a 45-day range asks monthly or day by day, while a
                            // range of 30 days and 20 hours counts as 30 and prints day by day
                            // straight away.
                            val interval = endDate.time - startDate.time
                            val condition = (interval / (24 * 60 * 60 * 1000)) > 30

                            if (condition) showPrintOptionDialog(startDate, endDate, seller, paymentMethod)
                            else handlePrinting(startDate, endDate, seller, paymentMethod, true)
                        } else {
                            // Without a date filter the report runs from the last shift log event
                            // to now, not day by day; a missing eventTime makes start and end the
                            // same instant.
                            ecrModel.cashRegisterService.getLastShiftLogData { _, shiftLogData ->
                                if (shiftLogData != null) {
                                    val endDate = DateUtils.now()
                                    handlePrinting(shiftLogData.eventTime ?: endDate, endDate, seller, paymentMethod, false)
                                } else {
                                    Log.e("PrintFinancialTurnover", "shiftLogData was null")
                                }
                            }
                        }
                        true
                    } else -> false
                }
            }
            popup.show()
        }

        // Manual refresh of MER statuses for the receipts the current filter returns.
        requireView().findViewById<FloatingActionButton>(R.id.btnRefreshStatus).setOnClickListener {
            refreshMerStatusesForFilteredReceipts()
        }
    }

    /**
     * Only refreshMerStatusesForFilteredReceiptsOnInit sets this; while it is on, applyFilter and
     * setViewModelToDataTable leave the loading overlay visible, and the end of the refresh chain
     * clears it.
     */
    var isRefreshingMerStatuses = false

    /**
     * Only receipts whose fisc_meta holds a positive merElectronicId are refreshed; with none the
     * overlay is never shown.
     */
    private fun refreshMerStatusesForFilteredReceipts() {
        val receiptsToRefresh = currentReceipts
            ?.filter { hasMerElectronicId(it) }
            ?: emptyList()
        if (receiptsToRefresh.isEmpty()) return

        showLoading()
        refreshNextMerReceipt(
            receipts = receiptsToRefresh,
            index = 0,
            updatedCount = 0,
            failedCount = 0
        )
    }

    /**
     * Refreshes receipts strictly one at a time: each fiscalizer callback calls this again with
     * index + 1, so the chain advances only when the previous receipt answers. updatedCount grows
     * when updated is true and failedCount when it is false or null.
     */
    fun refreshNextMerReceipt(
        receipts: List<ReceiptEntity>,
        index: Int,
        updatedCount: Int,
        failedCount: Int
    ) {
        // Base case: clears the refresh flag, hides the overlay and reapplies the filter so the
        // table reloads with the new statuses; didInitialMerRefresh is already on, so the reload
        // does not start another chain.
        if (index >= receipts.size) {
            isRefreshingMerStatuses = false
            removeLoading()

            applyFilter()
            return
        }

        val receipt = receipts[index]
        // Read fresh at every step, so a fiscalizer that disappears midway ends the chain at that
        // point.
        val fiscalizer = ecrModel.fiscalizationService.fiscalizer

        // If the fiscalizer is null, no receipt can be refreshed, so the chain goes straight to
        // its base case, which clears isRefreshingMerStatuses and removes the loading overlay.
        fiscalizer
            ?.refreshExistingMerReceiptStatus(receipt) { updated, _ ->
                // Refresh the receipts one after another
                refreshNextMerReceipt(
                    receipts = receipts,
                    index = index + 1,
                    updatedCount = if (updated == true) updatedCount + 1 else updatedCount,
                    failedCount = if (updated == true) failedCount else failedCount + 1
                )
            }
            ?: refreshNextMerReceipt(
                receipts = receipts,
                index = receipts.size,
                updatedCount = updatedCount,
                failedCount = failedCount + receipts.size - index
            )

    }

    /**
     * Accepts a Number or a numeric String above zero. For example 123 and "123" pass, while "0",
     * "abc" and 0.5 (toLong gives 0) fail, as does a missing key.
     */
    private fun hasMerElectronicId(receipt: ReceiptEntity): Boolean {
        val raw = receipt.fisc_meta?.get("merElectronicId") ?: return false

        return when (raw) {
            is Number -> raw.toLong() > 0L
            is String -> raw.toLongOrNull()?.let { it > 0L } ?: false
            else -> false
        }
    }

    /**
     * Shown only for date ranges longer than 30 days: the positive button prints one summary for
     * the whole range and the neutral button prints day by day.
     */
    private fun showPrintOptionDialog(
        printFromDate: Date,
        printToDate: Date,
        seller: User?,
        paymentMethod: PaymentMethod?
    ) {
        AlertDialog.Builder(context)
            .setMessage(getString(R.string.financial_report_dialog))
            .setPositiveButton(getString(R.string.financial_report_monthly)) { dialog, _ ->
                dialog.dismiss()
                handlePrinting(printFromDate, printToDate, seller, paymentMethod,false)
            }
            .setNeutralButton(getString(R.string.financial_report_day_by_day)) { dialog, _ ->
                dialog.dismiss()
                handlePrinting(printFromDate, printToDate, seller, paymentMethod, true)
            }
            .show()
    }

    /**
     * Reads currentReceipts once so the receipts and their lines come from the same query result;
     * receipts without an _id contribute no lines, and nothing is printed when the list is empty.
     */
    fun handlePrinting(
        printFromDate: Date,
        printToDate: Date,
        seller: User?,
        paymentMethod: PaymentMethod?,
        printDayByDay: Boolean,
    ) {
        val list: MutableList<ReceiptEntity> = mutableListOf()
        val receipts = currentReceipts
        val receiptLines: List<ReceiptLineEntity> =
            receipts
                ?.flatMap { receipt -> receipt._id?.let { ecrModel.receiptLineProvider.find(it) } ?: emptyList() }
                ?: emptyList()
        receipts?.let { currentReceipts ->
            if (currentReceipts.isNotEmpty()) {
                list.addAll(currentReceipts)
                context?.let {
                    PrintingBroadcasts.printFinancialTurnoverSummary(
                        it, list, printFromDate, printToDate, seller, paymentMethod, receiptLines, printDayByDay,
                    )
                }
            }
        }
    }

    /**
     * Re-runs the data source query with the current filter on every read, so callers should keep
     * the result in a local; sorting uses the string form of _id, which is lexical order. It is
     * null when the table has no view model or its factory is not a ReceiptDataSourceFactory.
     */
    private val currentReceipts: List<ReceiptEntity>?
        get() = (closedReceiptsDataTable.viewModel?.dataSourceFactory as? ReceiptDataSourceFactory)
            ?.fetchAllFilteredData(filter)
            ?.toList()
            ?.sortedBy { it._id?.toString() }

    /**
     * Once a range is confirmed, both date dialogs are dismissed, the filter labels are refreshed
     * and the list is filtered again.
     */
    override fun initDateRangePicker() {
        filterDateRangePicker.apply {
            onDateRangeSet = {
                context?.let {
                    filterDateRangePicker?.startDateDialog?.dismiss()
                    filterDateRangePicker?.endDateDialog?.dismiss()
                    updateDateFilterView()
                    applyFilter()
                }
            }
        }

        requireView().findViewById<MaterialButton>(R.id.filterFrom)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickStartDate(it)
            }
        }
        requireView().findViewById<MaterialButton>(R.id.filterTo)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickEndDate(it)
            }
        }
    }

    /**
     * Returns true, which applyFilter treats as an invalid range, only when the start year lies
     * before yearFilter2023 and the end year at or after it. For example, a range from December
     * 2022 to January 2023 gives true, while ranges within one year or from 2023 to 2024 give
     * false.
     */
    private fun checkValidFilterRange(): Boolean {
        val sdfYear = SimpleDateFormat("yyyy", Locale.getDefault())
        val startYear = sdfYear.format(filterDateRangePicker.startDate)
        val endYear = sdfYear.format(filterDateRangePicker.endDate)

        return startYear != endYear && (startYear.toInt() < yearFilter2023 && endYear.toInt() >= yearFilter2023)
    }

    /**
     * Builds the full filter: closed and not discarded receipts, a closedAt in the picked range, a
     * MER id, and the optional seller, receipt number and payment method, followed by the
     * training-mode rule for receiptType.
     */
    override fun applyFilter() {
        showLoading()

        // Launched in lifecycleScope on Main, so the work is cancelled with the fragment and may
        // touch views directly.
        lifecycleScope.launch(Dispatchers.Main) {
            if (checkValidFilterRange()) {
                // The overlay stays up while the MER refresh chain runs, because the chain removes
                // it itself when it finishes.
                if (!isRefreshingMerStatuses) removeLoading()
                context?.getString(R.string.invalid_date_filter)?.let {
                    showMessageWithColor(it, Snack.COLOR_ERROR)
                }
            } else {
                val trainingMode = ecrModel.settingsProvider.trainingMode

                // The start date is inclusive ($gte) and the end date exclusive ($lt), so a
                // receipt closed exactly at endDate is left out.
                filter = Document()
                    .append("closed", true)
                    .append(ReceiptEntity::discarded.name, Document().append("\$ne", true))
                    .append(
                        "closedAt", Document()
                            .append("\$gte", filterDateRangePicker.startDate)
                            .append("\$lt", filterDateRangePicker.endDate)
                    )

                // Restricts the query to receipts with a non-empty merElectronicId; this is what
                // makes the list electronic receipts only.
                appendOnlyMerReceiptsFilter(filter)

                // The filter matches the seller by the name field; if the selected item is not a
                // User the appended value is null.
                sellerWhisperer?.selectedItem?.let { item ->
                    filter.append(ReceiptEntity::name.name, (item as? User)?.name)
                }

                // A non-empty receipt number is used as an unanchored regex, so "12" matches
                // numbers such as "112" and "120".
                requireView().findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)?.text.toString().apply {
                    if (this.isNotEmpty()) filter.append(ReceiptEntity::closedReceiptNumber.name, Document("\$regex", this))
                }

                // set payment method filter in data table using here the selected payment method
                paymentMethodWhisperer?.selectedItem?.let { item ->
                    val paymentMethod = (item as? PaymentMethod)
                    paymentMethod?.let {
                        closedReceiptsDataTable.paymentMethodFilter = it.id
                        // Matches receipts whose encoded payment string contains the method id
                        // anywhere.
                        filter.append(ReceiptEntity::paymentMethodFilter.name, Document("\$regex", it.id))
                    }
                } ?: run { closedReceiptsDataTable.paymentMethodFilter = null }

                // Both receiptType conditions sit under $and because a Document holds one value
                // per key. Training mode shows only training receipts, normal mode hides them, and
                // both modes exclude PROFORMA.
                when (trainingMode) {
                    true -> filter.append("\$and", arrayListOf(
                        Document(ReceiptEntity::receiptType.name, ReceiptEntity.Companion.ReceiptType.TRAINING.name),
                        Document("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
                    ))
                    false -> filter.append("\$and", arrayListOf(
                        Document(ReceiptEntity::receiptType.name, Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name)),
                        Document("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
                    ))
                }
                // Installing the view model reloads the table, recomputes the total and may start
                // the one-time MER refresh.
                setViewModelToDataTable(filter)

            }
        }
    }

    /**
     * Unlike applyFilter, this path has no date range, always applies the receipt number regex (an
     * empty text matches any number), leaves the table's paymentMethodFilter unchanged and does
     * not exclude PROFORMA.
     */
    override fun applyClosedReceiptFilter() {
        showLoading()
        val trainingMode = ecrModel.settingsProvider.trainingMode

        filter = Document()
            .append("closed", true)
            .append(ReceiptEntity::discarded.name, Document().append("\$ne", true))
            .append(ReceiptEntity::closedReceiptNumber.name, Document("\$regex", requireView().findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber).text.toString()))

        appendOnlyMerReceiptsFilter(filter)

        sellerWhisperer?.selectedItem?.let { item ->
            filter.append(ReceiptEntity::name.name, (item as? User)?.name)
        }
        // set payment method filter in data table using here the selected payment method
        (paymentMethodWhisperer?.selectedItem as? PaymentMethod)?.let { paymentMethod ->
            filter.append(ReceiptEntity::paymentMethodFilter.name, Document("\$regex", paymentMethod.id))
        }
        if (trainingMode) filter.append("receiptType", ReceiptEntity.Companion.ReceiptType.TRAINING.name) else
            filter.append("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name))
        setViewModelToDataTable(filter)
        // Cleared under a lock on this fragment because the flag can be read from other threads.
        synchronized(this) { handlerHasCallback = false }
        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.show()
    }

    private fun initHideFloatingButtonOnScrollDown() {
        closedReceiptsDataTable.addOnScrolledToBottomCallback { isAtBottom, _ ->
            if (isAtBottom) {
                // Hidden only when it is shown or about to be shown, so repeated callbacks at the
                // bottom do not restart the hide animation.
                if (requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).isOrWillBeShown) requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.hide()
            }
        }

        closedReceiptsDataTable.addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).isOrWillBeHidden) requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.show()
        }

    }


    // loading view handler
    private fun showLoading() {
        // Posted to the main thread so showLoading and removeLoading can be called from
        // fiscalization and network callback threads.
        MainThreadExecutor().execute {
            requireView().findViewById<View>(R.id.progressBarOverlay)?.visibility = View.VISIBLE
        }
    }

    fun removeLoading() {
        MainThreadExecutor().execute {
            requireView().findViewById<View>(R.id.progressBarOverlay)?.visibility = View.GONE
        }
    }

    /**
     * The view model is constructed on Dispatchers.IO and attached on Main, because the table and
     * its views may only be touched on the main thread.
     */
    override fun setViewModelToDataTable(filter: Document) {
        showLoading()

        lifecycleScope.launch(Dispatchers.IO) {
            val dataTableViewModel = ClosedElectronicReceiptsViewModel(filter)
            withContext(Dispatchers.Main) {
                closedReceiptsDataTable.setViewModel(dataTableViewModel, this@ClosedElectronicReceiptsFragmentCro)
                updateData()
                // While the MER refresh chain runs, its base case hides the overlay instead.
                if (!isRefreshingMerStatuses) removeLoading()
                // Refresh the MER statuses only once, after the first load
                if (!didInitialMerRefresh) {
                    didInitialMerRefresh = true
                    refreshMerStatusesForFilteredReceiptsOnInit()
                }
            }
        }
    }

    /**
     * Sets isRefreshingMerStatuses before the chain starts so any filter reload during the chain
     * keeps the overlay up until the last receipt answers.
     */
    fun refreshMerStatusesForFilteredReceiptsOnInit() {
        val receiptsToRefresh = currentReceipts
            ?.filter { hasMerElectronicId(it) }
            ?: emptyList()

        if (receiptsToRefresh.isEmpty()) return

        isRefreshingMerStatuses = true
        showLoading()
        refreshNextMerReceipt(
            receipts = receiptsToRefresh,
            index = 0,
            updatedCount = 0,
            failedCount = 0
        )
    }

    /**
     * Redraws the table from the top, shows a placeholder in the total field and computes the real
     * total in the background.
     */
    override fun updateData() {
        accessView { _ ->
            closedReceiptsDataTable.invalidate()
            closedReceiptsDataTable.scrollToStart()

        }

        requireView().findViewById<MaterialTextView>(R.id.totalSum)?.text = context?.getString(R.string.calculating_total_msg)

        // The scope is not tied to the fragment's lifecycle, so the sum still finishes after the
        // user leaves; only the final UI update runs on Main.
        CoroutineScope(Dispatchers.IO).launch {
            val paymentMethodFilter = closedReceiptsDataTable.paymentMethodFilter

            // With no payment method filter each receipt adds its full paid amount. With a filter
            // and encoded payment data it adds that method's share, falling back to paid when no
            // share is found. Receipts whose paid is null are skipped by mapNotNull. Example:
            // filter "card" and data "cash=10.00:card=5.50" add 5.50.
            val total = currentReceipts?.asSequence()
                ?.mapNotNull { receipt ->
                    val paymentData = receipt.paymentMethodFilter
                    when {
                        paymentMethodFilter.isNullOrEmpty() -> receipt.paid
                        !paymentData.isNullOrEmpty() -> extractAmountForPaymentMethod(receipt.paymentMethodFilter, paymentMethodFilter) ?: receipt.paid
                        else -> receipt.paid
                    }
                }?.fold(BigDecimal.ZERO) { acc, bigDecimal -> acc + bigDecimal } ?: BigDecimal.ZERO

            withContext(Dispatchers.Main) {
                updateTotalSum(total)
            }
        }
    }


    /**
     * Parses "id=amount" pairs separated by colons; matching the prefix "id=" keeps id "b" from
     * matching a pair such as "bb=3". Returns null for empty input, a missing id or an amount that
     * is not a number, e.g. "a=1.5:b=2" with "b" gives 2 and with "c" gives null.
     */
    private fun extractAmountForPaymentMethod(paymentData: String?, methodId: String?): BigDecimal? {
        if (paymentData.isNullOrEmpty() || methodId.isNullOrEmpty()) return null

        return paymentData.split(":")
            .firstOrNull { it.startsWith("$methodId=") }
            ?.substringAfter("=")
            ?.toBigDecimalOrNull()
    }

    /**
     * Each row action is attached only when the current user holds its permission; a missing
     * permission leaves that action unset on the table.
     */
    override fun setUpDataTable() {
        closedReceiptsDataTable.priceFormatter = priceFormatter
        closedReceiptsDataTable.dateFormatter = dateFormatter
        closedReceiptsDataTable.ecrModel = ecrModel

        if (ecrModel.userService.currentUserHasPermission("WRITE_RECEIPT")) {
            closedReceiptsDataTable.primaryAction = { _, receiptEntity ->
                receiptEntity._id?.let { openReceiptDetails(it) }
            }
        }

        // The print action is attached only when the base currency code resolves to a currency
        // with a non-blank symbol; otherwise an error snack appears and rows cannot be printed.
        val currency = ecrModel.configService.config.currency.baseCurrencyCode
        val currencyEntity: Currency? = currency?.let { ecrModel.currenciesManager.getFromCode(it) }
        val currencySymbol = currencyEntity?.symbol
        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            if (currency == null) {
                Log.e("ClosedElectronicReceipts", "baseCurrencyCode was empty")
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(getString(R.string.error_no_currency)).show()
                }
            } else if (currencySymbol.isNullOrBlank()) {
                Log.e("ClosedElectronicReceipts", "Currency symbol was empty")
                context?.let {
                    Snack.build(it).setBackgroundColor(Snack.COLOR_ERROR).setText(getString(R.string.error_no_currency)).show()
                }
            } else {
                closedReceiptsDataTable.printAction = { _, receiptEntity ->
                    printReceiptAction(receiptEntity)
                }
            }
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURN_GOODS)) {
            closedReceiptsDataTable.returnGoodsAction = { _, receiptEntity ->
                receiptEntity._id?.let { openReturnGoods(it) }
            }
        }

        activity?.let { activity ->
            if (ecrModel.userService.currentUserHasPermission("READ_RECEIPT")) {
                // The email action also depends on the application's receiptPublisherEnabled
                // switch; the dialog opens marked as a copy, with email turned on.
                if ((activity.application as Application).receiptPublisherEnabled) {
                    closedReceiptsDataTable.showSendEmailDialogAction = { _, receiptEntity ->
                        context?.let {
                            receiptEntity._id?.let { receiptId ->
                                PublishReceiptDialog(receiptId).apply {
                                    emailEnabled = true
                                    isCopy = true
                                    show(
                                        parentFragmentManager,
                                        "ClosedElectronicReceiptsPublishReceiptDialog"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)) {
            closedReceiptsDataTable.cancelReceiptAction = cancelReceiptActionEvent()
        }

        // Single-receipt fiscalization first checks the network, then reloads the receipt and its
        // payments from the provider instead of trusting the row data.
        activity?.let {
            if (ecrModel.userService.currentUserHasPermission("WRITE_FISCALIZATION")) {
                (closedReceiptsDataTable as ClosedElectronicReceiptsDataTableCro).fiscalizeAction = { _, receiptEntity ->
                    context?.let { alertContext ->
                        if (NetworkConnection.isConnectedToNetwork(alertContext)) {
                            var hasUnknowPaidOnReceipt = false
                            val receipt = receiptEntity._id?.let { ecrModel.receiptProvider.get(it) }
                            receipt?.let {
                                val payments: List<PaymentJournalEntryEntity> = it._id?.let { id -> ecrModel.receiptProvider.getPayments(id) } ?: run { emptyList() }
                                // The payment type is checked only when there is exactly one
                                // payment; with none or several, the receipt goes ahead on type
                                // alone.
                                if (payments.isNotEmpty() && payments.size == 1) {
                                    val paymentMethodId = payments[0].paymentMethodId
                                    val paymentMethod: PaymentMethod? = paymentMethodId?.let { id -> ecrModel.configService.config.paymentMethods.getPaymentMethod(id) }
                                    val isVirman = paymentMethod?.type == "Virman"
                                    val isBankTransfer = paymentMethod?.type == "Bank transfer"
                                    val isVatPayer = ecrModel.configService.config.company.isVatPayer == true
                                    // Business client, domestic company and a company that is not
                                    // a VAT payer; together with a bank transfer that is not sent
                                    // on fiscalization, this blocks the receipt with a warning.
                                    val inPdvTransfer = it.clientType == ClientType.BUSINESS && it.companyType == CompanyType.DOMESTIC && !isVatPayer
                                    val sendBankTransferOnFiscalization = shouldSendBankTransferOnFiscalization()

                                    // A "Virman" payment always blocks fiscalization and shows the
                                    // warning snack.
                                    if (isVirman) {
                                        hasUnknowPaidOnReceipt = true
                                        Snack.build(alertContext).setBackgroundColor(Snack.COLOR_WARNING)
                                            .setText(getString(R.string.bank_transfer_receipt_message)).show()
                                    } else if (isBankTransfer && !sendBankTransferOnFiscalization && inPdvTransfer) {
                                        hasUnknowPaidOnReceipt = true
                                        Snack.build(alertContext).setBackgroundColor(Snack.COLOR_WARNING)
                                            .setText(getString(R.string.bank_transfer_receipt_message)).show()
                                    }
                                }
                                // Only RECEIPT-type receipts that passed the payment check are
                                // marked fiscalizable; other types do nothing and show no message.
                                if ((it.receiptType == ReceiptEntity.Companion.ReceiptType.RECEIPT) && !hasUnknowPaidOnReceipt) {
                                    val id = it._id
                                    id?.let { entityId ->
                                        ecrModel.receiptProvider.setFiscalizable(entityId, true)
                                        val fetchedReceipt = ecrModel.receiptProvider.get(entityId)
                                        // Copies the stored fisc_meta and sets fiscOff to 0,
                                        // keeping the other keys; without a stored map a new one
                                        // holding only fiscOff is used.
                                        val fiscMeta = fetchedReceipt?.fisc_meta?.toMutableMap()?.apply { this["fiscOff"] = 0 } ?: mutableMapOf("fiscOff" to 0)
                                        // fiscalizeReceipt runs from the save callback so the
                                        // flags are written before the send starts; it receives
                                        // the row's receiptEntity, not the reloaded receipt.
                                        ecrModel.receiptProvider.setFiscMeta(entityId, fiscMeta as Map<String, Any>) {
                                            fiscalizeReceipt(receiptEntity)
                                        }
                                    }
                                }
                            }
                        } else {
                            // No network connection, show warning
                            Snack.build(alertContext).setBackgroundColor(Snack.COLOR_ERROR)
                                .setText(getString(R.string.device_offline)).show()
                        }
                    }
                }
            }
        }


        (closedReceiptsDataTable as ClosedElectronicReceiptsDataTableCro).fiscalizeTipAction = { _, receiptEntity ->
            receiptEntity._id?.let { receiptId ->
                newTipInstance(receiptId, "tipRequest").show(parentFragmentManager, "tipRequest")
            }
        }
    }

    /**
     * The receipt id and the request key go in the arguments so the dialog can return them in its
     * result bundle.
     */
    private fun newTipInstance(receiptId: EntityId, requestKey: String): TipDialogFragment {
        val arguments = Bundle()
        arguments.putSerializable("receiptId", receiptId)
        arguments.putString("tipRequest", requestKey)
        val fragment = TipDialogFragment()
        fragment.arguments = arguments

        return fragment
    }

    /**
     * Nothing happens, not even the progress dialog, unless the receipt has both a closed number
     * and a close time. The send is posted to the fiscalization thread, and its callback hides the
     * progress dialog whether or not an error came back.
     */
    fun fiscalizeReceipt(receipt: ReceiptEntity, showSnack: Boolean = true) {
        receipt.closedReceiptNumber?.let { closedReceiptNumber ->
            receipt.closedAt?.let { closedAt ->

                if (showSnack) MainThreadExecutor().execute {
                    showProgressDialog()
                }

                handler?.post {
                    ecrModel.fiscalizationService.fiscalize(receipt, closedReceiptNumber, closedAt) { _, _ ->
                        hideProgressDialog()
                    }
                }
            }
        }
    }

    /**
     * The positive button gets no listener in the builder and one after showing, so a click runs
     * the bulk fiscalization without closing the dialog; the run closes it when it finishes.
     */
    private fun showFiscalizatonDialog() {
        val unfiscalizedCount = ecrModel.receiptProvider.getUnfiscalizedReceiptsCount(false).toInt()
        val dialog = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setMessage(getString(R.string.unfiscalized_receipts_existing, unfiscalizedCount.toString()))
            .setTitle(getString(R.string.warning_label))
            .setIcon(context?.getDrawable(R.drawable.ic_warning))
            .setPositiveButton(R.string.fiscalize, null)
            .setNegativeButton(context?.getString(R.string.button_cancel)) { dialogInterface, _ -> dialogInterface.dismiss() }
            .create()

        val shownDialog = dialog.showWithFlags() as? AlertDialog
        shownDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { fiscalizeUnfiscalizedReceipts(shownDialog) }
    }

    /**
     * Applies the same eligibility rules as the single fiscalize action but without snacks: a
     * "Virman" payment, or a bank transfer that is not sent for a domestic business client of a
     * company that is not a VAT payer, leaves the receipt untouched. Eligible RECEIPT-type
     * receipts are flagged fiscalizable with fiscOff set to 0.
     */
    private fun prepareReceiptForFiscalization(receiptId: EntityId) {
        val receipt = ecrModel.receiptProvider.get(receiptId)
        var hasUnknownPaidOnReceipt = false
        val payments: List<PaymentJournalEntryEntity> = ecrModel.receiptProvider.getPayments(receiptId)
        if (payments.isNotEmpty() && payments.size == 1) {
            val paymentMethodId = payments[0].paymentMethodId
            val paymentMethod = paymentMethodId?.let {
                ecrModel.configService.config.paymentMethods.getPaymentMethod(it)
            }
            val isVirman = paymentMethod?.type == "Virman"
            val isBankTransfer = paymentMethod?.type == "Bank transfer"
            val isVatPayer = ecrModel.configService.config.company.isVatPayer == true
            val inPdvTransfer = receipt?.clientType == ClientType.BUSINESS && receipt.companyType == CompanyType.DOMESTIC && !isVatPayer
            val sendBankTransferOnFiscalization = shouldSendBankTransferOnFiscalization()
            if (isVirman) {
                hasUnknownPaidOnReceipt = true
            } else if (isBankTransfer && !sendBankTransferOnFiscalization && inPdvTransfer) {
                hasUnknownPaidOnReceipt = true
            }
        }
        receipt?.let {
            if (it.receiptType == ReceiptEntity.Companion.ReceiptType.RECEIPT && !hasUnknownPaidOnReceipt) {
                ecrModel.receiptProvider.setFiscalizable(receiptId, true)
                val fiscMeta = ecrModel.receiptProvider.get(receiptId)
                    ?.fisc_meta
                    ?.toMutableMap()
                    ?.apply { this["fiscOff"] = 0 } ?: mutableMapOf("fiscOff" to 0)
                ecrModel.receiptProvider.setFiscMeta(receiptId, fiscMeta as Map<String, Any>) {}
            }
        }
    }

    /**
     * The fiscalize button is disabled so a second click cannot start another run, while cancel
     * stays enabled.
     */
    private fun fiscalizeUnfiscalizedReceipts(dialog: DialogInterface) {
        (dialog as? AlertDialog)?.let { alertDialog ->

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = true

            // Mutated from fiscalization callbacks; the run finishes when the attempt count
            // reaches receipts.size. Example: three receipts with one error end at three attempts
            // and a success count of two.
            var fiscalizedReceiptsCount = 0
            var fiscalizedReceiptAttempt = 0
            // The first pass marks eligible receipts. The second query then picks up only those
            // now flagged fiscalizable that have a number and a close time to send.
            ecrModel.receiptProvider.findNonFiscalizedReceipts()
                .toList()
                .forEach { eligibleReceipt ->
                    eligibleReceipt._id?.let { receiptId ->
                        prepareReceiptForFiscalization(receiptId)
                    }
                }
            // The second query returns only receipts that are now fiscalizable and have a number
            // and a close time, so the attempt count can reach receipts.size.
            val receipts = ecrModel.receiptProvider.findNonFiscalizedReceipts()
                .toList()
                .filter { it.fiscalizable == true && it.closedReceiptNumber != null && it.closedAt != null }

            if (receipts.isNotEmpty()) {
                // The background service is stopped for the whole run; fiscalizingAll lets
                // onDestroy hide the progress and restart the service if the run never reaches its
                // last receipt.
                ecrModel.fiscalizationService.stop()
                fiscalizingAll = true
                showProgressDialog()

                for (rec in receipts) {
                    // Each receipt is a separate post, so the receipts are sent one after another
                    // on the fiscalization thread in list order.
                    handler?.post {
                        val closedReceiptNumber = rec.closedReceiptNumber
                        val closedAt = rec.closedAt
                        // Receipts missing their number or close time are left out of the list
                        // above, so every receipt sent here counts towards receipts.size.
                        if (closedReceiptNumber != null && closedAt != null) {
                            // Bulk fiscalization passes closedAt, as the single-receipt path does.
                            ecrModel.fiscalizationService.fiscalize(rec, closedReceiptNumber, closedAt) { _, error ->
                                fiscalizedReceiptAttempt++
                                if (error == null) fiscalizedReceiptsCount++
                                // Finish once every receipt has been attempted
                                if (fiscalizedReceiptAttempt == receipts.size) {
                                    // The UI steps are posted to the main thread because this
                                    // callback does not run there; applyFilter reloads the list to
                                    // show the new states.
                                    MainThreadExecutor().execute {
                                        hideProgressDialog()
                                        applyFilter()
                                        dialog.dismiss()
                                    }
                                    // The flag is cleared and the service restarted on the
                                    // callback's thread, right after the last attempt.
                                    fiscalizingAll = false
                                    ecrModel.fiscalizationService.start()
                                }
                            }
                        }
                    }
                }
            } else {
                // With nothing to send, the list is refreshed and the dialog closed; the service
                // is started even though this path never stopped it.
                MainThreadExecutor().execute {
                    applyFilter()
                    dialog.dismiss()
                }
                ecrModel.fiscalizationService.start()
            }


        }
    }

    /**
     * The return-goods dialog receives this fragment as its target fragment and the receipt id
     * under "receiptId".
     */
    override fun openReturnGoods(id: EntityId) {
        val returnGoodsFragment = ReturnGoodsCro()
        returnGoodsFragment.setTargetFragment(this, 0)
        returnGoodsFragment.arguments = Bundle().apply { putSerializable("receiptId", id) }
        returnGoodsFragment.show(parentFragmentManager, "ClosedElectronicReceiptsReturnGoods")
    }

    /**
     * Receipts already cancelled are ignored. A receipt whose meta marks vat_payer true can only
     * be cancelled while the company itself is a VAT payer; otherwise an error snack is shown.
     */
    override fun cancelReceiptActionEvent(): (view: View?, item: ReceiptEntity) -> Unit {
        return { _, receiptEntity ->
            if (receiptEntity.cancelled != true) {
                val isVatPayer = ecrModel.configService.config.company.isVatPayer == true

                if (receiptEntity.meta?.get("vat_payer") == true && !isVatPayer) {
                    showSnackMessage(getString(R.string.only_vat_payer_can_cancel_this_receipt), Snack.COLOR_ERROR)
                } else receiptEntity._id?.let {
                    openCancelReceiptConfirmation(receiptEntity)
                }
            }
        }
    }

    /**
     * Returns without calling callback when the receipt is missing, and calls callback(false) when
     * it has no payment response. Created-today receipts get callback(true) before the network
     * check, so the caller proceeds even when the payment app cannot be launched; other dates only
     * show a warning.
     */
    override fun tryToSendVoidRequest(entityId: EntityId, callback: (Boolean) -> Unit) {
        val receiptModel: ReceiptEntity? = ecrModel.receiptProvider.get(entityId)

        if (receiptModel == null) return

        val paymentResponseData = receiptModel.paymentResponseData
        if (paymentResponseData == null) {
            callback(false)
            return
        }

        val receiptCreatedAt = receiptModel.createdAt
        val dateFormatString = "yyyy-MM-dd"
        // Both dates are formatted as yyyy-MM-dd in the device time zone, so a receipt created one
        // minute before midnight counts as a different day one minute later.
        val dateFormat = SimpleDateFormat(dateFormatString, Locale.getDefault())
        val currentDate = dateFormat.format(Date())
        val transactionDate = receiptCreatedAt?.let { dateFormat.format(it) }

        when (currentDate == transactionDate) {
            true -> {
                callback(true)
                val isNetworkAvailable = context?.let { NetworkConnection.isConnectedToNetwork(it) }
                when (isNetworkAvailable) {
                    true -> {
                        val requestData = createVoidPaymentRequestJson(timestamp, receiptModel)
                        sendVoidPaymentRequestTo7Pay(requestData)
                    }

                    else -> {
                        context?.getString(R.string.softpos_no_internet)?.let {
                            showMessageWithColor(it, Snack.COLOR_ERROR)
                        }
                    }
                }
            }

            else -> {
                context?.getString(R.string.receipt_void_dates_not_supported)?.let {
                    showMessageWithColor(it, Snack.COLOR_WARNING)
                }
            }
        }
    }

    override fun checkVoidHashValue(paymentMethod: PaymentMethod, receipt: ReceiptEntity?, softPosSplitAmount: BigDecimal?, callback: (Boolean) -> Unit) {
        // The token callback runs on OkHttp's background thread, which is why the error snack is
        // posted through runOnUiThread.
        getFirebaseToken { token ->
            if (token != null) {
                firebaseToken = token
            }

            // Checks the cached field, not the fresh value, so a failed fetch still passes if an
            // earlier fetch stored a token.
            if (firebaseToken.isEmpty()) {
                Log.e("ClosedElectronicReceipts", "Token is null or empty, cannot proceed")
                requireActivity().runOnUiThread {
                    val tokenErrorMessage = getString(R.string.token_error)
                    showMessageWithColor(tokenErrorMessage, Snack.COLOR_ERROR)
                }
                callback(false)
                return@getFirebaseToken
            }

            val sendHashValue = APIEndpoints.sendHashValue()
            val currentToken: String = firebaseToken
            val timeFormatFull = "yyyy-MM-dd HH:mm:ss,SSS"
            val fullFormat = SimpleDateFormat(timeFormatFull, Locale.getDefault())
            // Stored in the field because tryToSendVoidRequest must rebuild the same body with the
            // same timestamp that was hashed here.
            timestamp = fullFormat.format(Date())

            val body = createVoidPaymentRequestJson(timestamp, receipt)
            val timeStampXTransactionID = generateVoidTransactionID(timestamp, receipt)
            // The header value is the SHA-256 of the exact body string, so any later change to the
            // JSON would no longer match this hash.
            val xUserAuthToken = generateVoidHashFromRequest(body)
            val requestDataObject = BodyCheckHash(timeStampXTransactionID, xUserAuthToken)
            val baseUrl: String =
                (context?.applicationContext as? Application)?.softPOSBaseUrlCheckHash
                    ?: ""

            // Without a context the request is never sent and callback is not called.
            context?.let { context ->
                VolleyRequestManager.getInstance(context).post(
                    baseUrl,
                    sendHashValue,
                    requestDataObject,
                    currentToken
                ) { success, _, _ ->
                    callback(success)
                }
            }
        }
    }

    /**
     * Concatenates the receipt's open sequence number and the timestamp without a separator, e.g.
     * 42 and timestamp T give "42T".
     */
    private fun generateVoidTransactionID(timestamp: String, receipt: ReceiptEntity?): String {
        val sequenceNumber = receipt?.openReceiptSequenceNumber
        return "$sequenceNumber$timestamp"
    }

    /**
     * Lowercase hex of the SHA-256 digest, always 64 characters; the body bytes use Kotlin's
     * default UTF-8 encoding.
     */
    private fun generateVoidHashFromRequest(body: String): String {
        val signatureMd = MessageDigest.getInstance("SHA-256")
        return signatureMd.digest(body.toByteArray()).joinToString(separator = "") { "%02x".format(it) }
    }


    /**
     * Launches the configured payment app, or the fallback package, with the request JSON in the
     * "softpos_ecr" extra; when the package has no launch intent, a warning snack is shown
     * instead.
     */
    private fun sendVoidPaymentRequestTo7Pay(paymentRequestData: String) {
        val softPosAppPackageName =
            (context?.applicationContext as? Application)?.softPOSIntentPackageName
                ?: "com.sevenpay.a1.tnp"  // default to softpos
        val launchIntent = requireContext().packageManager.getLaunchIntentForPackage(softPosAppPackageName)

        if (launchIntent != null) {
            // NEW_TASK together with CLEAR_TOP starts the payment app in its own task and clears
            // activities above an existing instance.
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            launchIntent.putExtra("activity_for_result", 1)
            launchIntent.putExtra("softpos_ecr", paymentRequestData)

            startActivity(launchIntent)
        } else {
            context?.getString(R.string.pocket_pos_not_installed)?.let {
                showMessageWithColor(it, Snack.COLOR_WARNING)
            }
        }
    }

    /**
     * The view model is scoped to the activity, so a payment response stored there by other
     * screens reaches this fragment; collection stops when the view's lifecycle ends.
     */
    override fun executeVoidTransaction7Pay(callback: (PaymentResponseData?) -> Unit) {
        Log.d("ClosedElectronicReceipts", "Executing custom logic for A1 PocketPOS in MainActivityCro")

        val viewModel = ViewModelProvider(requireActivity()).get(PaymentResponseViewModel::class.java)

        viewLifecycleOwner.lifecycleScope.launch {
            collectVoidPaymentResponse(viewModel) { paymentResponseData ->
                callback(paymentResponseData)
            }
        }
    }

    /**
     * Returns the request JSON only when the package name, the timestamp and the cached token are
     * all non-empty; in every other case, or on any exception, it returns an empty string. Passing
     * null to JSONObject.put removes the key, so a missing sequence number, amount, currency or
     * guid leaves that field out of the JSON.
     */
    private fun createVoidPaymentRequestJson(timestamp: String, receipt: ReceiptEntity?): String {
        try {
            val jsonObject = JSONObject()
            // Manually build the JSON object with required fields
            jsonObject.put("partnerID", SOFT_POS_PARTNER_ID)
            val merchantTaxId = ecrModel.configService.config.company.vatId ?: ""
            jsonObject.put("merchantTaxID", merchantTaxId)

            val packageName = requireContext().packageName
            val senderAppID = packageName + ":" + MainActivityCro::class.java.name
            // ecrID falls back to 0 when the receipt or its sequence number is missing, while
            // sequenceNumber is then left out.
            val ecrID = receipt?.openReceiptSequenceNumber ?: 0
            if (packageName.isNotEmpty()) {
                jsonObject.put("senderAppID", senderAppID)
                jsonObject.put("version", SOFT_POS_APP_VERSION)
                jsonObject.put("ecrID", ecrID)
                jsonObject.put("sequenceNumber", receipt?.openReceiptSequenceNumber)
                jsonObject.put("transactionType", A1_POCKET_POS_VOID_TYPE)
                val transactionAmount = receipt?.paymentResponseData?.transactionAmount
                jsonObject.put("transactionAmount", transactionAmount)
                val amountCurrency = receipt?.paymentResponseData?.amountCurrency
                jsonObject.put("amountCurrency", amountCurrency)
                if (timestamp.isNotEmpty()) {
                    jsonObject.put("timestamp", timestamp)

                    // Firebase token
                    if (firebaseToken.isNotEmpty()) {
                        jsonObject.put("idToken", firebaseToken)
                        val additionalDataObject = JSONObject()
                        val guid = receipt?.paymentResponseData?.additionalData?.guid
                        additionalDataObject.put("guid", guid)
                        jsonObject.put("additionalData", additionalDataObject)

                        return jsonObject.toString()
                    }

                }
            }
        } catch (e: Exception) {
            // ignore
        }
        return ""
    }

    /**
     * The URL is the application's base URL followed by the token endpoint. onResponse passes the
     * raw body text as the token; onFailure and an uninitialized API manager pass null.
     */
    private fun getFirebaseToken(callback: (String?) -> Unit) {

        val application = requireContext().applicationContext as Application
        val baseUrlForFireBase = application.softPOSBaseUrlFirebase

        if (ecrModel.isApiManagerInitialized()) {
            ecrModel.apiManager.getFirebaseToken(baseUrlForFireBase + APIEndpoints.fetchFirebaseToken(), "", object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val token = response.body?.string()
                    callback(token)
                }
            })
        } else {
            Log.e("ChargeDialogFragmentCro", "API Manager not initialized")
            callback(null)
        }

    }

    /**
     * Only "tipRequest" is handled; a tip is fiscalized only when the receipt id, the amount and
     * the payment method are all present and the receipt still exists.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        when (requestKey) {
            "tipRequest" -> {
                val amount = TipDialogFragment.getSelectedAmount(result)
                val payment = TipDialogFragment.getSelectedPaymentMethod(result)
                TipDialogFragment.getReceiptId(result)?.let { receiptId ->
                    val receiptEntity = ecrModel.receiptProvider.get(receiptId)
                    Log.d("ClosedElectronicReceipts", "received result for $result amount: $amount")
                    Log.d("ClosedElectronicReceipts", "received result for $result payment: $payment")
                    receiptEntity?.let {
                        amount?.let { tipAmount ->
                            payment?.let { paymentMethod ->
                                fiscalizeTip(it, tipAmount, paymentMethod)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses a dotted path into fisc_meta; $exists together with $nin excludes missing, null and
     * empty ids, although a numeric 0 still matches here and is only rejected later by
     * hasMerElectronicId.
     */
    private fun appendOnlyMerReceiptsFilter(filter: Document) {
        filter.append(
            "fisc_meta.merElectronicId",
            Document("\$exists", true).append("\$nin", listOf(null, ""))
        )
    }

    private fun fiscalizeTip(
        receiptEntity: ReceiptEntity,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod
    ) {
        // A receipt without a number or close time sends no tip and shows no progress dialog.
        receiptEntity.closedReceiptNumber?.let { fiscalizedNumber ->
            receiptEntity.closedAt?.let { timestamp ->
                showProgressDialog()
                // The callback hides the progress dialog first. A FiscalizationWarning saves the
                // tip journal as not fiscalized, a FiscalizationError records an error entity, and
                // both show the error text. Without an error the journal is saved as fiscalized
                // and a success snack follows.
                ecrModel.fiscalizationService.fiscalizeTip(
                    receiptEntity,
                    fiscalizedNumber,
                    timestamp,
                    tipAmount,
                    paymentMethod
                ) { _, error, reason ->
                    hideProgressDialog()
                    if (error != null) {
                        if (error is FiscalizationWarning) saveTipJournal(receiptEntity, tipAmount, paymentMethod, false)
                        if (error is FiscalizationError) saveFiscalizationError(receiptEntity, error)
                        // Falls back from the error's message to the reason text and then to the
                        // literal "error".
                        val errorMessage = error.message ?: reason ?: "error"
                        showMessageWithColor(errorMessage, Snack.COLOR_ERROR)
                    } else {
                        saveTipJournal(receiptEntity, tipAmount, paymentMethod, true)
                        context?.let {
                            showMessageWithColor(it.getString(R.string.tip_fiscalized), Snack.COLOR_SUCCESS)
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted to the main thread so fiscalization and network callbacks can call it; it does
     * nothing once the fragment has no context.
     */
    fun showMessageWithColor(message: String, color: Int) {
        MainThreadExecutor().execute {
            context?.let {
                Snack.build(it).setBackgroundColor(color).setText(message).show()
            }
        }
    }

    /**
     * Each failure gets a new id, the receipt id, the current time and the error's string form.
     */
    private fun saveFiscalizationError(receiptEntity: ReceiptEntity, error: FiscalizationError) {
        val errorEntity = FiscalizationErrorEntity(EntityId(), receiptEntity._id, Date(), error.toString())
        ecrModel.fiscalizationErrorProvider.saveFiscalizationError(errorEntity)
    }

    private fun saveTipJournal(
        receiptEntity: ReceiptEntity,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        fiscalized: Boolean
    ) {
        // The existing tips are read before the new one is saved, so the list cannot contain the
        // new journal. After saving, the older tips are removed, TipJournalCloser runs on the new
        // journal in a ledger transaction, and the list is filtered again.
        receiptEntity._id?.let { receiptId ->
            val allReceiptTips = ecrModel.receiptProvider.getTipsByReceiptId(receiptId)
            ecrModel.receiptProvider.saveTipJournalToReceipt(receiptEntity, tipAmount, paymentMethod, fiscalized) { currentTipJournalId ->
                removeAllPreviousTips(allReceiptTips, currentTipJournalId)
                ecrModel.ledgerSyncService.withTransaction {
                    it.run {
                        TipJournalCloser(currentTipJournalId).invoke(this)
                    }
                }
                applyFilter()
            }
        }
    }

    /**
     * Each earlier tip that is not the current journal and not already removed gets its own ledger
     * transaction running PreviousTipRemover, so one tip's transaction does not roll back the
     * others.
     */
    private fun removeAllPreviousTips(allReceiptTips: List<JournalEntryEntity>, currentTipJournalId: EntityId) {
        if (allReceiptTips.isNotEmpty()) {
            for (tip in allReceiptTips) {
                if (tip._id != currentTipJournalId && tip.removed != true) {
                    ecrModel.ledgerSyncService.withTransaction {
                        it.run {
                            PreviousTipRemover(tip).invoke(this)
                        }
                    }
                }
            }
        }
    }

    /**
     * True from FISCALIZATION_2_YEAR onward or when fiscalization2Enabled is true; a null flag
     * counts as false before that year.
     */
    private fun shouldSendBankTransferOnFiscalization(): Boolean {
        val fiscalization2Enabled = ecrModel.configService.config.fiscalization.fiscalization2Enabled
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return currentYear >= FISCALIZATION_2_YEAR || fiscalization2Enabled == true
    }
}
