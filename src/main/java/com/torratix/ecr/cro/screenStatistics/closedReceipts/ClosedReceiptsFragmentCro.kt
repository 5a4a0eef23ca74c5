/*
 * Runs the closed-receipts statistics screen. It builds a BSON filter document from the date
 * range, seller, receipt number, payment method and training mode, then passes it to the data
 * table's view model on a background coroutine and works out the shown total from the full
 * filtered result. Each row action on the table is set up only when the current user holds the
 * matching permission: details, printing, returns, publishing, cancellation, fiscalization and
 * tips. Fiscalization calls are posted to a Handler on the model's fiscalization thread looper,
 * and the outcome comes back through callback objects that receive this fragment. A card payment
 * void first fetches a token, then posts a SHA-256 hash of the void request for checking, and
 * later launches an external payment app with the request JSON. The timestamp and token fields
 * written in checkVoidHashValue feed the JSON built in tryToSendVoidRequest, so the two requests
 * can match only when that call came first for the same receipt.
 */
package com.torratix.ecr.cro.screenStatistics.closedReceipts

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

import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.VolleyRequestManager
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.BodyCheckHash
import com.torratix.ecr.cro.screenCashRegister.chargeDialog.PaymentResponseViewModel
import com.torratix.ecr.cro.screenStatistics.returnGoods.ReturnGoodsCro
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.payment.PublishReceiptDialog
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsDataTable
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragment
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsFragmentPresenter
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsViewModel
import com.torratix.ecr.screenStatistics.closedReceipts.tip.TipDialogFragment
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.entity.journalentry.JournalEntryEntity
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.ReceiptDataSourceFactory
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView

import java.math.BigDecimal
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Callback

import org.bson.BsonBinary
import org.bson.Document
import org.json.JSONObject

/**
 * Specialises the shared closed-receipts fragment by supplying its presenter, filters and row
 * actions. It also listens for fragment results so the tip dialog can report back under the
 * "tipRequest" key.
 */
class ClosedReceiptsFragmentCro : ClosedReceiptsFragment(), FragmentResultListener {

    /**
     * Year boundary read by checkValidFilterRange. A range that starts in a year before this one
     * and ends in this year or later is rejected.
     */
    private val yearFilter2023 = 2023

    /**
     * Created in onCreate on the fiscalization thread's looper and set to null in onDestroy. Every
     * post through it uses ?., so work requested after onDestroy is silently skipped.
     */
    var handler: Handler? = null

    companion object {
        /**
         * Calendar year from which shouldSendBankTransferOnFiscalization returns true, whatever
         * the config flag says.
         */
        const val FISCALIZATION_2_YEAR = 2026
        /**
         * These three constants are copied by createVoidPaymentRequestJson into the void request
         * as partnerID, version and transactionType.
         */
        const val SOFT_POS_PARTNER_ID: String = "02A1"
        const val SOFT_POS_APP_VERSION = "2.01"
        const val A1_POCKET_POS_VOID_TYPE = 2
    }

    /**
     * Written in checkVoidHashValue just before hashing. The same string feeds the transaction ID,
     * the hashed JSON and the JSON later sent in tryToSendVoidRequest. As a lateinit field, it
     * must be set by checkVoidHashValue before tryToSendVoidRequest reads it, or the read throws.
     */
    private lateinit var timestamp : String

    /**
     * Holds the last non-null token received in checkVoidHashValue and is empty before that. While
     * it is empty, createVoidPaymentRequestJson returns an empty string.
     */
    private var firebaseToken: String = ""

    override fun createPresenter(): ClosedReceiptsFragmentPresenter {
        // The base fragment gets its presenter from here, so the Cro presenter drives this screen.
        return ClosedReceiptsFragmentPresenterCroImpl(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding the handler to the fiscalization looper means posted fiscalize calls run on that
        // thread and not on the main thread.
        handler = Handler(ecrModel.fiscThread.looper)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any queued fiscalization posts so they cannot run after the fragment is destroyed.
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = view.findViewById<ViewStub>(R.id.fragmentViewStub)
        // The generic wrapper is inflated first and the real layout is swapped into its stub.
        // afterViewStubInflated runs only after inflate() so that it sees the real layout.
        viewStub.layoutResource = getViewStubLayoutResource()
        viewStub.inflate()
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_closed_receipts

    override fun getClosedReceiptsDataTable(): ClosedReceiptsDataTable {
        // The table is looked up on every call instead of being cached, so this only works while
        // the fragment has a view; requireView throws otherwise.
        return requireView().findViewById<ClosedReceiptsDataTableCro>(R.id.dataTableClosedReceiptsCro)
    }

    override fun setupPrintReceipts() {
        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.run { show() }
        // The hide-on-scroll callbacks are registered once here, together with the button itself.
        initHideFloatingButtonOnScrollDown()
        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).setOnClickListener { v ->
            val popup = PopupMenu(requireContext(), v )
            popup.menuInflater.inflate(R.menu.print_option_menu_layout, popup.menu)
            popup.setOnMenuItemClickListener { menuItem ->
                when {
                    menuItem.itemId == R.id.option_print_receipts -> {
                        // Both dates default to now, so any filter other than FILTER_BY_DATES
                        // prints the summary for a single instant. Only the date filter uses the
                        // picker's range.
                        var startDate = DateUtils.now()
                        var endDate = startDate
                        if (selectedFilter == Filters.FILTER_BY_DATES) {
                            startDate = filterDateRangePicker.startDate
                            endDate = filterDateRangePicker.endDate
                        }

                        val receiptsSummary = ArrayList<ReceiptEntity>()
                        val currentReceipts = getCurrentReceipts() ?: emptyList()
                        // When the current filter returns no receipts nothing is printed, but the
                        // menu click is still reported as handled.
                        if (currentReceipts.isNotEmpty()) {
                            receiptsSummary.addAll(currentReceipts)
                            context?.let {
                                PrintingBroadcasts.printAllReceiptsSummary(
                                    it,
                                    receiptsSummary,
                                    startDate,
                                    endDate,
                                    seller,
                                    paymentMethod
                                )
                            }
                        }
                        return@setOnMenuItemClickListener true
                    }
                    menuItem.itemId == R.id.option_print_financial_turnover -> {
                        // The turnover report uses the picker's range only for a date filter.
                        // Otherwise the range comes from the last shift log, which is delivered to
                        // PrintReceiptsCallback.
                        if (selectedFilter == Filters.FILTER_BY_DATES) {
                            val printFromDate = filterDateRangePicker.startDate
                            val printToDate = filterDateRangePicker.endDate
                            // milliseconds in one day
                            val dayDifference =
                                (printToDate.time - printFromDate.time) / 86400000
                            // The integer division truncates. A range of 30 days and 12 hours
                            // gives 30 and prints day by day without asking, while exactly 31 days
                            // gives 31 and opens the choice dialog.
                            if (dayDifference > 30) {
                                showPrintOptionDialog(printFromDate, printToDate, seller, paymentMethod)
                            } else {
                                handlePrinting(printFromDate, printToDate, seller, paymentMethod, true)
                            }
                        } else {
                            ecrModel.cashRegisterService.getLastShiftLogData(
                                PrintReceiptsCallback(this)
                            )
                        }

                        return@setOnMenuItemClickListener true
                    }
                    else -> return@setOnMenuItemClickListener false
                }
            }
            popup.show()
        }
    }

    /**
     * The monthly choice passes printDayByDay=false and the day-by-day choice passes true. Closing
     * the dialog without pressing a button prints nothing.
     */
    private fun showPrintOptionDialog(printFromDate: Date, printToDate: Date, seller: User?, paymentMethod: PaymentMethod?) {
        val alertDialog = AlertDialog.Builder(context)
                .setMessage(R.string.financial_report_dialog)
                .setPositiveButton(R.string.financial_report_monthly) { dialog, _ ->
                    dialog.dismiss()
                    handlePrinting(printFromDate, printToDate, seller, paymentMethod, false)
                }
                .setNeutralButton(R.string.financial_report_day_by_day) { dialog, _ ->
                    dialog.dismiss()
                    handlePrinting(printFromDate, printToDate, seller, paymentMethod, true)
                }
                .show()
    }

    /**
     * Re-runs the current filter and, for each receipt that has an id, fetches its lines from
     * receiptLineProvider. The lines are flattened into one list and passed with the receipts to
     * the turnover broadcast. This costs one line query per receipt. Nothing is printed when no
     * receipts match or the fragment has no context.
     */
    internal fun handlePrinting(printFromDate: Date, printToDate: Date, seller: User?, paymentMethod: PaymentMethod?,
                       printDayByDay: Boolean) {

        val receiptsSummary = ArrayList<ReceiptEntity>()
        val currentReceipts = getCurrentReceipts()
        // A receipt with a null _id adds no lines, but it still stays in receiptsSummary.
        val currentReceiptLines = currentReceipts
                ?.flatMap { receiptEntity ->
                    receiptEntity._id?.let { receiptId ->
                        ecrModel.receiptLineProvider.find(receiptId)
                    } ?: emptyList()
                }
                ?: emptyList()
        if (currentReceipts != null && currentReceipts.isNotEmpty()) {
            receiptsSummary.addAll(currentReceipts)
            context?.let {
                PrintingBroadcasts.printFinancialTurnoverSummary(
                    it,
                    receiptsSummary,
                    printFromDate,
                    printToDate,
                    seller,
                    paymentMethod,
                    currentReceiptLines
                    ,
                    printDayByDay
                )
            }
        }
    }

    private fun getCurrentReceipts(): List<ReceiptEntity>? {
        // Loads the whole filtered result through the table's data source factory, outside paging,
        // and sorts it with ReceiptClosedAtComparator. It returns null when the table has no view
        // model or its factory is not a ReceiptDataSourceFactory, and every caller treats null as
        // no receipts.
        return (getClosedReceiptsDataTable().viewModel?.dataSourceFactory as? ReceiptDataSourceFactory)
                ?.fetchAllFilteredData(filter)
                ?.toList()
                ?.sortedWith(ReceiptClosedAtComparator())
    }

    override fun initDateRangePicker() {
        // Once a range is picked, both date dialogs are closed, the filter labels refresh and
        // applyFilter queries again. The context check skips all of this when the fragment is
        // detached.
        filterDateRangePicker.onDateRangeSet = {
            context?.let {
                filterDateRangePicker?.startDateDialog?.dismiss()
                filterDateRangePicker?.endDateDialog?.dismiss()
                updateDateFilterView()
                applyFilter()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.filterFrom)?.setOnClickListener {
            activity?.let { filterDateRangePicker.pickStartDate(it)  }
        }

        requireView().findViewById<MaterialButton>(R.id.filterTo)?.setOnClickListener {
            activity?.let { filterDateRangePicker.pickEndDate(it) }
        }
    }

    /**
     * Returns true for a range that must be rejected. For a start year before 2023 and an end year
     * of 2023 or later, the years differ, the start is below 2023 and the end is at least 2023, so
     * the result is true. A range entirely before 2023, or entirely in 2023 or later, gives false.
     */
    private fun checkValidFilterRange(): Boolean {
        // The year is formatted as text and parsed back with toInt, so it follows the default
        // locale and time zone.
        val formatter = SimpleDateFormat("yyyy", Locale.getDefault())
        val startDateReadable = formatter.format(filterDateRangePicker.startDate)
        val endDateReadable = formatter.format(filterDateRangePicker.endDate)
        val startYear = startDateReadable.toInt()
        val endYear = endDateReadable.toInt()
        return (startYear != endYear) && (startYear < yearFilter2023) && endYear >= yearFilter2023
    }

    override fun applyFilter() {

        // The overlay is shown before the coroutine starts. On the rejected path it is removed
        // again right here.
        showLoading()
        lifecycleScope.launch(Dispatchers.Main) {
            // Reject ranges that span across the start of 2023
            if (checkValidFilterRange()) {
                removeLoading()
                context?.let { context ->
                    val msg = context.getString(R.string.invalid_date_filter)
                    showMessageWithColor(
                        msg,
                        Snack.COLOR_ERROR
                    )
                }
            } else {
                val inTrainingMode = ecrModel.settingsProvider.trainingMode

                // The filter is rebuilt from scratch on each call, so earlier conditions never
                // carry over. closedAt uses $gte start and $lt end, so the end instant itself is
                // excluded. discarded uses $ne true, so under MongoDB query rules a receipt with
                // no discarded field still matches.
                filter = Document()
                    .append("closed", true)
                    .append("discarded", Document().append("\$ne", true))
                    .append(
                        "closedAt",
                        Document().append("\$gte", filterDateRangePicker.startDate)
                            .append("\$lt", filterDateRangePicker.endDate)
                    )

                // The seller is matched by the user's name against the receipt's name field. A
                // selected item that is not a User appends a null value.
                sellerWhisperer?.let { whisperer ->
                    if (whisperer.selectedItem != null) {
                        filter.append("name", (whisperer.selectedItem as? User)?.name)
                    }
                }

                val closedReceiptNumberTextField = requireView().findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)
                val closedReceiptNumber = closedReceiptNumberTextField?.text.toString()
                if (closedReceiptNumber.isNotEmpty()) {
                    // Pattern.quote makes the typed text a literal substring match. Input such as
                    // 12.3 matches only that exact text somewhere in the number, and the dot does
                    // not stand for any character.
                    filter.append("closedReceiptNumber", Document("\$regex", Pattern.quote(closedReceiptNumber)))
                }

                // The payment method is not written into the document. It is stored on the table,
                // and setViewModelToDataTable reads it back from there.
                val selectedPM = paymentMethodWhisperer?.selectedItem as? PaymentMethod
                if (selectedPM != null) {
                    getClosedReceiptsDataTable().paymentMethodFilter = selectedPM.id
                } else {
                    getClosedReceiptsDataTable().paymentMethodFilter = null
                }

                // Both receiptType conditions go under $and because a Document cannot hold the
                // receiptType key twice; a second append would overwrite the first. Training mode
                // shows only TRAINING receipts, otherwise everything except TRAINING is shown, and
                // PROFORMA is excluded in both cases.
                if (inTrainingMode) {
                    filter.append("\$and",
                        arrayListOf(
                            Document("receiptType", ReceiptEntity.Companion.ReceiptType.TRAINING.name),
                            Document("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
                        )
                    )
                } else {
                    filter.append("\$and",
                        arrayListOf(
                            Document("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name)),
                            Document("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.PROFORMA.name))
                        )
                    )
                }
                setViewModelToDataTable(filter)
            }
        }
    }

    /**
     * Searches by receipt number without the date range, because unlike applyFilter it adds no
     * closedAt condition. It only requires or excludes TRAINING, with no PROFORMA rule. An empty
     * number field quotes to a pattern that matches any stored number.
     */
    override fun applyClosedReceiptFilter() {
        showLoading()

        val inTrainingMode = ecrModel.settingsProvider.trainingMode

        val closedReceiptNumberTextField = requireView().findViewById<TextInputEditText>(R.id.filterClosedReceiptNumber)
        val closedReceiptNumber = closedReceiptNumberTextField.text.toString()
        filter = Document()
                .append("closed", true)
                .append("discarded", Document().append("\$ne", true))
                .append("closedReceiptNumber", Document("\$regex", Pattern.quote(closedReceiptNumber)))

        sellerWhisperer?.let { whisperer ->
            if (whisperer.selectedItem != null) {
                filter.append("name", (whisperer.selectedItem as? User)?.name)
            }
        }

        val selectedPM = paymentMethodWhisperer?.selectedItem as? PaymentMethod
        if (selectedPM != null) {
            getClosedReceiptsDataTable().paymentMethodFilter = selectedPM.id
        } else {
            getClosedReceiptsDataTable().paymentMethodFilter = null
        }

        if (inTrainingMode) {
            filter.append("receiptType", ReceiptEntity.Companion.ReceiptType.TRAINING.name)
        } else {
            filter.append("receiptType", Document("\$ne", ReceiptEntity.Companion.ReceiptType.TRAINING.name))
        }
        setViewModelToDataTable(filter)

        // Clears the handlerHasCallback flag from the base class under this fragment's lock, after
        // the new filter has been handed to the table.
        synchronized(this) {
            handlerHasCallback = false
        }

        // The print button is shown again, since a scroll to the bottom may have hidden it.
        requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.run { show() }
    }

    private fun initHideFloatingButtonOnScrollDown() {
        // The print button hides when the table reports it reached the bottom and comes back on
        // any upward scroll. The isOrWillBe checks skip the call when the button is already in
        // that state or heading to it.
        getClosedReceiptsDataTable().addOnScrolledToBottomCallback { isBottom, _ ->
            if (isBottom && requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).isOrWillBeShown) {
                requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.hide()
            }
        }
        getClosedReceiptsDataTable().addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.btnPrintReceipts)?.show()
            }
        }
    }

    private fun showLoading() {
        // Posted to the main thread so coroutines and callbacks on other threads can call it.
        // requireView inside the posted task throws if the view is gone by the time the task runs.
        MainThreadExecutor().execute {
            requireView().findViewById<View>(R.id.progressBarOverlay)?.run {
                visibility = View.VISIBLE
            }
        }
    }

    internal fun removeLoading() {
        // This is the main-thread counterpart of showLoading and carries the same requirement that
        // the view still exists when the task runs.
        MainThreadExecutor().execute {
            requireView().findViewById<View>(R.id.progressBarOverlay)?.run {
                visibility = View.GONE
            }
        }
    }



    override fun setViewModelToDataTable(filter: Document) {
        // Reads the payment method stored by applyFilter or applyClosedReceiptFilter on the
        // calling thread. It then runs the base overload on the IO dispatcher in lifecycleScope,
        // so that work is cancelled when the fragment is destroyed.
        val paymentMethodFilter = getClosedReceiptsDataTable().paymentMethodFilter

        showLoading()
        lifecycleScope.launch(Dispatchers.IO) {
            setViewModelToDataTable(paymentMethodFilter, filter, this@ClosedReceiptsFragmentCro)
        }
    }

    /**
     * Turns a payment-method choice into a list of _id values. It queries receipts whose
     * paymentMethodFilter text contains the id, keeps those with a net amount above zero for that
     * exact id, and returns the base filter plus _id $in those ids. The regex is only a substring
     * prefilter, so id 1 also finds 12; the exact match happens in
     * extractNetAmountForPaymentMethod. A string holding 1=50 and 1=-50 nets to 0 and is dropped.
     * An empty list gives $in [], which matches nothing.
     */
    internal fun buildNetPaymentMethodFilter(baseFilter: Document, paymentMethodId: String): Document {
        val paymentMethodFilter = Document(baseFilter).append("paymentMethodFilter", Document("\$regex", Pattern.quote(paymentMethodId)))
        // A new view model is built only to reach its data source factory, and the whole matching
        // result is loaded into memory.
        val annotatedReceipts = (ClosedReceiptsViewModel(paymentMethodFilter).dataSourceFactory as? ReceiptDataSourceFactory)
            ?.fetchAllFilteredData(paymentMethodFilter)
            ?.toList()
            .orEmpty()
        val netReceiptIds = annotatedReceipts
            .mapNotNull { receipt ->
                val netAmount = extractNetAmountForPaymentMethod(receipt.paymentMethodFilter, paymentMethodId)
                if (netAmount > BigDecimal.ZERO) {
                    // Each kept id is wrapped as BsonBinary from its byte form for the $in list.
                    receipt._id?.let { BsonBinary(it.toByteArray()) }
                } else {
                    null
                }
            }
        // The base filter is copied again, so neither the caller's document nor the
        // regex-augmented copy is changed.
        return Document(baseFilter).append("_id", Document("\$in", netReceiptIds))
    }


    override fun updateData() {
        // The table is invalidated and scrolled to the top before the total is recalculated, and a
        // placeholder text is shown meanwhile.
        accessView {
            getClosedReceiptsDataTable().invalidate()
            getClosedReceiptsDataTable().scrollToStart()
        }

        val totalSumText = requireView().findViewById<MaterialTextView>(R.id.totalSum)
        totalSumText?.setText(context?.getString(R.string.calculating_total_msg))

        // Works out the total on an IO coroutine from the full filtered result. With a payment
        // method selected, each receipt adds only its net amount for that method. Otherwise it
        // adds its paid amount, with null counted as zero, so receipts paid 10.00 and null sum to
        // 10.00. With no result at all the total is zero.
        CoroutineScope(Dispatchers.IO).launch {
            val selectedPaymentMethodId = getClosedReceiptsDataTable().paymentMethodFilter
            val currentReceipts = getCurrentReceipts()
            val totalSum = currentReceipts
                ?.map { receipt ->
                    if (selectedPaymentMethodId.isNullOrBlank().not()) {
                        extractNetAmountForPaymentMethod(receipt.paymentMethodFilter, selectedPaymentMethodId)
                    } else {
                        receipt.paid ?: BigDecimal.ZERO
                    }
                }
                ?.fold(BigDecimal.ZERO) { acc, value -> acc.add(value) } ?: BigDecimal.ZERO

            // The total is shown on the main thread because the calculation ran on IO.
            withContext(Dispatchers.Main) {
                showTotalSum(totalSum)
            }
        }
    }

    /**
     * Parses a colon-separated list of id=amount pairs and sums the amounts whose trimmed id
     * equals methodId exactly. A segment is skipped when it has no '=', when the '=' is first or
     * last, or when the amount is not a number. For "a=10:b=5:a=-3" and id a the result is 7. Null
     * or blank input gives 0.
     */
    private fun extractNetAmountForPaymentMethod(paymentData: String?, methodId: String?): BigDecimal {
        if (paymentData.isNullOrBlank() || methodId.isNullOrBlank()) {
            return BigDecimal.ZERO
        }
        return paymentData
            .split(":")
            .mapNotNull { segment ->
                val equalIndex = segment.indexOf("=")
                // A segment such as "=5" or "a=" is rejected here. "a= " passes this check, but
                // its trimmed amount is empty and toBigDecimalOrNull then drops it.
                if (equalIndex <= 0 || equalIndex >= segment.length - 1) {
                    null
                } else {
                    val id = segment.substring(0, equalIndex).trim()
                    if (id != methodId) {
                        null
                    } else {
                        segment.substring(equalIndex + 1).trim().toBigDecimalOrNull()
                    }
                }
            }
            .fold(BigDecimal.ZERO) { acc, value -> acc.add(value) }
    }


    override fun setUpDataTable() {
        // The formatters and the model are copied onto the table first, because the row actions
        // and the rendering both rely on them.
        getClosedReceiptsDataTable().priceFormatter = priceFormatter
        getClosedReceiptsDataTable().dateFormatter = dateFormatter
        getClosedReceiptsDataTable().ecrModel = ecrModel

        // Tapping a row opens the receipt details only for users with WRITE_RECEIPT. Without it,
        // primaryAction is not assigned here.
        if (ecrModel.userService.currentUserHasPermission("WRITE_RECEIPT")) {
            getClosedReceiptsDataTable().primaryAction = ({ _, receipt ->
                receipt._id?.let { receiptId -> openReceiptDetails(receiptId) }})
        }

        // Printing is enabled only when both the base currency code and its symbol resolve.
        // Otherwise an error snack is shown once during setup and printAction stays unassigned.
        val currency = ecrModel.configService.config.currency.baseCurrencyCode
        val currencySymbol = currency?.let { ecrModel.currenciesManager.getFromCode(it)?.symbol }

        if (ecrModel.userService.currentUserHasPermission("READ_PRINTERS")) {
            if (currency == null) {
                Log.e("ClosedReceipts", "baseCurrencyCode was empty")
                context?.let { context ->
                    Snack.build(context)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(getString(R.string.error_no_currency))
                        .show()
                }
            } else if (currencySymbol.isNullOrBlank()) {
                Log.e("ClosedReceipts", "Currency symbol was empty")
                context?.let { context ->
                    Snack.build(context)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(getString(R.string.error_no_currency))
                        .show()
                }
            } else {
                getClosedReceiptsDataTable().printAction = { _, receiptEntity ->
                    printReceiptAction(receiptEntity)
                }
            }
        }

        // The return-goods action needs the RETURN_GOODS permission and a receipt that has an id.
        if (ecrModel.userService.currentUserHasPermission(AppPermission.RETURN_GOODS)) {
            getClosedReceiptsDataTable().returnGoodsAction = { _, receiptEntity ->
                receiptEntity._id?.let { receiptId -> openReturnGoods(receiptId) }
            }
        }

        activity?.let {
            if (ecrModel.userService.currentUserHasPermission("READ_RECEIPT")) {
                // The publish action needs READ_RECEIPT and the application's
                // receiptPublisherEnabled flag. Its dialog opens as a copy with email enabled.
                val publishingEnabled = (it.application as com.torratix.ecr.Application).receiptPublisherEnabled
                if (publishingEnabled) {
                    getClosedReceiptsDataTable().showSendEmailDialogAction = { _, receipt ->
                        context?.let {
                            receipt._id?.let { receiptId ->
                                val publishReceiptDialog =  PublishReceiptDialog(receiptId)
                                publishReceiptDialog.emailEnabled = true
                                publishReceiptDialog.isCopy = true
                                publishReceiptDialog.show(parentFragmentManager, "ClosedReceiptsPublishReceiptDialog")
                            }
                        }
                    }
                }
            }
        }

        if (ecrModel.userService.currentUserHasPermission(AppPermission.CANCEL_RECEIPT)) {
            // The cancellation handler comes from cancelReceiptActionEvent, so its VAT-payer rule
            // applies to every row.
            getClosedReceiptsDataTable().cancelReceiptAction = cancelReceiptActionEvent()
        }
        activity?.let {
            // Fiscalizes a single receipt. It needs a network connection, then reloads the receipt
            // and its payments. A receipt held back for a bank-transfer issue only gets a warning
            // snack. Only RECEIPT-type receipts are marked fiscalizable with fiscOff set to 0 in
            // fisc_meta, and ReceiptFiscalizeCallback handles the save result.
            if (ecrModel.userService.currentUserHasPermission("WRITE_FISCALIZATION")) {
                (getClosedReceiptsDataTable() as ClosedReceiptsDataTableCro).fiscalizeAction = {_, receiptEntity  ->
                    context?.let { context ->
                        if (NetworkConnection.isConnectedToNetwork(context)) {
                            receiptEntity._id?.let { receiptId ->
                                val receipt = ecrModel.receiptProvider.get(receiptId)
                                receipt?._id?.let { id ->
                                    var prepareReceiptForBankTransferIssue =
                                        false
                                    val payments = ecrModel.receiptProvider.getPayments(id)
                                    // The bank-transfer check runs only when the receipt has
                                    // exactly one payment, so split payments are never held back
                                    // here.
                                    if (payments.isNotEmpty() && payments.size == 1) {
                                        val paymentMethodId = payments[0].paymentMethodId
                                        val pm = paymentMethodId?.let { ecrModel.configService.config.paymentMethods.getPaymentMethod(it) }
                                        val pmIsVirman =
                                            pm?.type == "Virman"
                                        val pmIsBankTransfer =
                                            pm?.type == "Bank transfer"
                                        val isVatPayer =
                                            ecrModel.configService.config.company.isVatPayer ?: false
                                        val isBusinessClientDomestic =
                                            receipt?.clientType == ClientType.BUSINESS
                                                    && receipt?.companyType == CompanyType.DOMESTIC
                                                    && !isVatPayer

                                        // The Virman type holds the receipt back in every case.
                                        // Bank transfer holds it back only when
                                        // shouldSendBankTransferOnFiscalization is false and the
                                        // client is a domestic business while the company is not a
                                        // VAT payer.
                                        if (pmIsVirman) {
                                            prepareReceiptForBankTransferIssue = true
                                            context?.let { c ->
                                                Snack.build(c)
                                                    .setBackgroundColor(Snack.COLOR_WARNING)
                                                    .setText(getString(R.string.bank_transfer_receipt_message))
                                                    .show()
                                            }
                                        } else if (pmIsBankTransfer && !shouldSendBankTransferOnFiscalization() && isBusinessClientDomestic){
                                            prepareReceiptForBankTransferIssue = true
                                            context?.let { c ->
                                                Snack.build(c)
                                                    .setBackgroundColor(Snack.COLOR_WARNING)
                                                    .setText(getString(R.string.bank_transfer_receipt_message))
                                                    .show()
                                            }
                                        }
                                    }

                                    // A held-back receipt, or one that is not RECEIPT type, is
                                    // left untouched and no callback runs.
                                    if (receipt?.receiptType == ReceiptEntity.Companion.ReceiptType.RECEIPT && !prepareReceiptForBankTransferIssue) {
                                        ecrModel.receiptProvider.setFiscalizable(id, true)
                                        // fisc_meta is copied into a new mutable map, or an empty
                                        // one, so fiscOff can be set to 0 without touching the
                                        // loaded map. The whole map is then written back.
                                        ecrModel.receiptProvider.get(id)?.fisc_meta?.toMutableMap().let { fm ->
                                            val meta = fm ?: mutableMapOf()
                                            meta["fiscOff"] = 0
                                            ecrModel.receiptProvider.setFiscMeta(
                                                id,
                                                meta as Map<String, Any>,
                                                ReceiptFiscalizeCallback(receiptEntity, this@ClosedReceiptsFragmentCro)
                                            )
                                        }
                                    }
                                }
                            }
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

        (getClosedReceiptsDataTable() as ClosedReceiptsDataTableCro).fiscalizeTipAction = {_, receiptEntity  ->
            receiptEntity._id?.let { receiptId ->
                newTipInstance(receiptId, "tipRequest").show(parentFragmentManager, "tipRequest")
            }
        }

    }

    // Attach our fragment result listener
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is tied to viewLifecycleOwner, so it is removed when the view is destroyed,
        // and a result set while the fragment is stopped is delivered once it is started again.
        parentFragmentManager.setFragmentResultListener("tipRequest", viewLifecycleOwner, this)

        val fiscalizeButton = requireView().findViewById<MaterialButton>(R.id.fiscalizeAll)
        // The fiscalize-all button only opens the confirmation dialog; the work starts from that
        // dialog's positive button.
        fiscalizeButton?.setOnClickListener {
            showFiscalizatonDialog()
        }
    }

    /**
     * Packs the receipt id and the request key into the dialog arguments. The argument name and
     * the value passed from the tip action are both "tipRequest", which matches the listener key
     * set in onViewCreated.
     */
    private fun newTipInstance(receiptId: EntityId, requestKey: String): TipDialogFragment {
        val args = Bundle()
        val dialog = TipDialogFragment()
        args.putSerializable("receiptId", receiptId)
        args.putString("tipRequest", requestKey)
        dialog.arguments = args
        return dialog
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // A tip is fiscalized only when the result carries an amount, a payment method and a
        // receipt id that still loads. Any other result is ignored without a message to the user.
        if (requestKey == "tipRequest") {
            val amount = TipDialogFragment.getSelectedAmount(result)
            val paymentMethod = TipDialogFragment.getSelectedPaymentMethod(result)
            val receiptId = TipDialogFragment.getReceiptId(result)
            if (receiptId != null) {
                val receipt = ecrModel.receiptProvider.get(receiptId)
                Log.d("ClosedReceipts", "received result for $result amount: $amount")
                Log.d("ClosedReceipts", "received result for $result payment: $paymentMethod")
                if (receipt != null && amount != null && paymentMethod != null) {
                    fiscalizeTip(receipt, amount, paymentMethod)
                }
            }

        }
    }

    fun fiscalizeReceipt(receipt: ReceiptEntity, showSnack: Boolean = true) {
        // Returns silently when the receipt has no closed number or no close time.
        val receiptNumber = receipt.closedReceiptNumber ?: return
        val closedAt = receipt.closedAt ?: return

        // When showSnack is false, no progress dialog is shown from here. The flag is also passed
        // on to FiscalizeReceiptResultCallback.
        if (showSnack) {
            MainThreadExecutor().execute {
                showProgressDialog()
            }
        }

        // The progress dialog opens on the main thread, while the fiscalize call itself runs on
        // the fiscalization thread.
        handler?.post {
            ecrModel.fiscalizationService.fiscalize(
                receipt,
                receiptNumber,
                closedAt,
                FiscalizeReceiptResultCallback(receipt, showSnack, this)
            )
        }
    }

    private fun showFiscalizatonDialog() {
        // The count shown in the message is taken once, when the dialog opens.
        val unfiscalizedCount = ecrModel.receiptProvider.getUnfiscalizedReceiptsCount(false).toInt()
        val dialog = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
            .setMessage(getString(R.string.unfiscalized_receipts_existing, unfiscalizedCount.toString()))
            .setTitle(getString(R.string.warning_label))
            .setIcon(context?.getDrawable(R.drawable.ic_warning))
            .setPositiveButton(R.string.fiscalize, null)
            .setNegativeButton(context?.getString(R.string.button_cancel)) { dialog, _ -> dialog.dismiss() }
            .create()
            .showWithFlags()

        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // The positive button was given a null listener and is rewired after showing, so a
            // click does not close the dialog automatically. The open dialog is handed to
            // fiscalizeUnfiscalizedReceipts. This rewiring happens only if showWithFlags returns
            // the AlertDialog.
            fiscalizeUnfiscalizedReceipts(dialog)
        }
    }

    /**
     * Batch version of the per-row fiscalize action. It uses the same exactly-one-payment
     * bank-transfer check, but it shows no snack, skips the network check and reports setFiscMeta
     * results to PrepareReceiptErrorHandler.
     */
    private fun prepareReceiptForFiscalization(receiptId: EntityId) {
        val receipt = ecrModel.receiptProvider.get(receiptId)
        var prepareReceiptForBankTransferIssue = false
        val payments = ecrModel.receiptProvider.getPayments(receiptId)
        if (payments.isNotEmpty() && payments.size == 1) {
            val paymentMethodId = payments[0].paymentMethodId
            val pm = paymentMethodId?.let {
                ecrModel.configService.config.paymentMethods.getPaymentMethod(
                    it
                )
            }
            val pmIsVirman = pm?.type == "Virman"
            val pmIsBankTransfer =
                pm?.type == "Bank transfer"
            val isVatPayer = ecrModel.configService.config.company.isVatPayer ?: false
            val isBusinessClientDomestic =
                receipt?.clientType == ClientType.BUSINESS
                        && receipt?.companyType == CompanyType.DOMESTIC
                        && !isVatPayer

            // For example, a single Bank transfer payment, fiscalization 2 off, a domestic
            // business client and a company that is not a VAT payer give true, so the receipt is
            // left unprepared.
            prepareReceiptForBankTransferIssue = pmIsVirman
                    || (pmIsBankTransfer && !shouldSendBankTransferOnFiscalization() && isBusinessClientDomestic)
        }

        // A receipt that fails to load, is not RECEIPT type or is held back keeps its current
        // fiscalizable flag.
        if (receipt != null && receipt.receiptType == ReceiptEntity.Companion.ReceiptType.RECEIPT && !prepareReceiptForBankTransferIssue) {
            ecrModel.receiptProvider.setFiscalizable(receiptId, true)
            ecrModel.receiptProvider.get(receiptId)?.fisc_meta?.toMutableMap().let { fm ->
                val meta = fm ?: mutableMapOf()
                meta["fiscOff"] = 0
                ecrModel.receiptProvider.setFiscMeta(
                    receiptId,
                    meta as Map<String, Any>,
                    PrepareReceiptErrorHandler
                )
            }
        }

    }

    private fun fiscalizeUnfiscalizedReceipts(dialog: DialogInterface) {
        val alertDialog = dialog as? AlertDialog ?: return
        alertDialog.run {
            // Fiscalize and neutral are disabled while the batch runs, so it cannot start twice.
            // Cancel stays enabled.
            getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false)
            getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false)
            getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true)
        }
        // Each IntRef gives the callbacks a shared mutable counter. Both are created fresh for
        // each batch and start at 0.
        val fiscalizedReceiptsCount = Ref.IntRef()
        val fiscalizedReceiptAttempt = Ref.IntRef()
        // Prepares every non-fiscalized receipt first, then reloads them and keeps only those now
        // flagged fiscalizable that have a number and a close time to send.
        ecrModel.receiptProvider.findNonFiscalizedReceipts().toList().forEach{ receiptEntity->
            receiptEntity._id?.let { prepareReceiptForFiscalization(it) }
        }
        val unfiscalizedReceipts = ecrModel.receiptProvider.findNonFiscalizedReceipts().toList().filter {
            it.fiscalizable == true && it.closedReceiptNumber != null && it.closedAt != null
        }
        if (unfiscalizedReceipts.isNotEmpty()) {
            // When receipts remain, the fiscalization service is stopped and a progress dialog is
            // shown. Then one fiscalize call per receipt is posted to the fiscalization thread.
            // Each UnfiscalizedReceiptCallback gets the shared counters, the full list and the
            // dialog.
            ecrModel.fiscalizationService.stop()
            showProgressDialog()

            unfiscalizedReceipts.forEach { receiptToFiscalize ->
                handler?.post {
                    // Receipts without a number or close time are left out of the list above, so
                    // every receipt sent here counts towards its size.
                    val receiptNumber = receiptToFiscalize.closedReceiptNumber ?: return@post
                    val closedAt = receiptToFiscalize.closedAt ?: return@post
                    ecrModel.fiscalizationService.fiscalize(
                        receiptToFiscalize,
                        receiptNumber,
                        closedAt,
                        UnfiscalizedReceiptCallback(fiscalizedReceiptAttempt, receiptToFiscalize, fiscalizedReceiptsCount, unfiscalizedReceipts, this, dialog)
                    )
                }
            }

        } else {
            // When nothing qualifies, the filter is reapplied and the dialog closed on the main
            // thread. start() runs right away on the calling thread, not inside the posted task.
            MainThreadExecutor().execute {
                applyFilter()
                dialog.dismiss()
            }
            ecrModel.fiscalizationService.start()
        }
    }


    override fun openReturnGoods(id: EntityId) {
        // This fragment is set as the target so the return dialog can reach it. The receipt id is
        // passed as a Serializable argument.
        ReturnGoodsCro()
            .apply {
                setTargetFragment(this@ClosedReceiptsFragmentCro, 0)
                arguments = Bundle().apply {
                    putSerializable("receiptId", id)
                }
            }
            .show(parentFragmentManager, "ClosedReceiptsReturnGoods")
    }

    override fun cancelReceiptActionEvent(): (view: View, transaction: ReceiptEntity) -> Unit {
        // Receipts that are already cancelled are ignored without a message. A receipt whose meta
        // has vat_payer == true can be cancelled only when the company config marks the company as
        // a VAT payer. A missing meta or a missing vat_payer key means no such requirement.
        return { _, receiptEntity ->
            if (receiptEntity.cancelled != true) {
                val loggedInUserIsVatPayer = ecrModel.configService.config.company.isVatPayer ?: false
                val mustBeVatPayerForCancellation = receiptEntity.meta?.get("vat_payer") == true
                if (mustBeVatPayerForCancellation && !loggedInUserIsVatPayer) {
                    showSnackMessage(getString(R.string.only_vat_payer_can_cancel_this_receipt), Snack.COLOR_ERROR)
                } else {
                    receiptEntity._id?.let { openCancelReceiptConfirmation(receiptEntity) }
                }
            }
        }
    }

    /**
     * Receipts without card payment data report false to the callback. Receipts with it report
     * true only when they were created on today's date, and then the void request is launched if
     * the device is online. A receipt from an earlier date gets a warning and the callback is
     * never called. An id that does not load calls nothing at all.
     */
    override fun tryToSendVoidRequest(entityId: EntityId, callback: (Boolean) -> Unit) {
        val receipt = ecrModel.receiptProvider.get(entityId)
        if (receipt != null) {
            if (receipt.paymentResponseData != null) {
                val createdAt = receipt.createdAt
                // Dates are compared as yyyy-MM-dd strings in the default time zone, so 23:59
                // yesterday and 00:01 today count as different days.
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val todayDate = sdf.format(Date())
                val createdAtDate = createdAt?.let { sdf.format(it) }
                if (todayDate == createdAtDate) {
                    // callback(true) runs before the connectivity check, so it is reported even
                    // when the app launch is then skipped because the device is offline.
                    callback(true)
                    val isConnected = context?.let { NetworkConnection.isConnectedToNetwork(it) }
                    if (isConnected == true) {
                        sendVoidPaymentRequestTo7Pay(createVoidPaymentRequestJson(timestamp, receipt))
                    } else {
                        context?.let { ctx ->
                            showMessageWithColor(
                                ctx.getString(R.string.softpos_no_internet),
                                Snack.COLOR_ERROR
                            )
                        }
                    }
                } else {
                    context?.let { ctx ->
                        showMessageWithColor(
                            ctx.getString(R.string.receipt_void_dates_not_supported),
                            Snack.COLOR_WARNING
                        )
                    }
                }
            } else {
                callback(false)
            }
        }
    }

    /**
     * Fetches a token, then builds the void request with a fresh timestamp, hashes it and posts
     * the transaction ID and the hash to the check-hash endpoint. VoidHashCheckCallback receives
     * the reply along with the original callback.
     */
    override fun checkVoidHashValue(
        paymentMethod: PaymentMethod,
        receipt: ReceiptEntity,
        softPosSplitAmount: BigDecimal?,
        callback: (Boolean) -> Unit
    ) {
        getFirebaseToken { token ->
            token?.let { firebaseToken = it }
            // An empty token ends the chain with callback(false) and an error snack, and no
            // request is posted.
            if (firebaseToken.isEmpty()) {
                Log.e("ClosedReceipts", "Token is null or empty, cannot proceed")
                requireActivity().runOnUiThread {
                    showMessageWithColor(
                        getString(R.string.token_error),
                        Snack.COLOR_ERROR
                    )
                }
                callback(false) // 🛑 STOP CALLBACK CHAIN
                return@getFirebaseToken
            }

            val requestUrl = APIEndpoints.sendHashValue()
            val auth = firebaseToken

            // One timestamp string has to reach both the hashed request and the transaction ID. It
            // is also kept in the field for the request built later in tryToSendVoidRequest.
            timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault()).format(Date())
            val voidRequest = createVoidPaymentRequestJson(timestamp, receipt)
            val voidTransactionID = generateVoidTransactionID(timestamp, receipt)
            val hashValue = generateVoidHashFromRequest(voidRequest)
            val postData = BodyCheckHash(voidTransactionID, hashValue)
            // An empty base URL is passed when the application context is not
            // com.torratix.ecr.Application.
            val softPOSBaseUrlCheckHash = (context?.applicationContext as? com.torratix.ecr.Application)?.softPOSBaseUrlCheckHash ?: ""

            context?.let {
                VolleyRequestManager.getInstance(it).post(
                    softPOSBaseUrlCheckHash,
                    requestUrl,
                    postData,
                    auth,
                    VoidHashCheckCallback(this, callback)
                )
            }
        }
    }



    private fun generateVoidTransactionID(timestamp: String, receipt: ReceiptEntity?): String {
        // Joins the receipt's open sequence number and the timestamp with no separator, so a
        // sequence of 15 gives "15" followed by the timestamp. A null receipt or number puts the
        // text null in front.
        return "${receipt?.openReceiptSequenceNumber}$timestamp"
    }

    private fun generateVoidHashFromRequest(request: String): String {
        // Produces the SHA-256 of the UTF-8 bytes as lowercase hex, two digits per byte, 64
        // characters in all.
        return MessageDigest.getInstance("SHA-256").digest(request.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Launches the payment app under the package name configured on the application, or a fixed
     * fallback name when none is provided. The request JSON goes in the softpos_ecr extra. If that
     * package has no launch intent, only a warning snack is shown.
     */
    private fun sendVoidPaymentRequestTo7Pay(paymentRequestData: String) {
        val softPOSIntentPackageName = (context?.applicationContext as? com.torratix.ecr.Application)?.softPOSIntentPackageName ?: "com.sevenpay.a1.tnp"

        val pm = requireContext().packageManager
        val sevenPayLaunchIntent = pm.getLaunchIntentForPackage(softPOSIntentPackageName)
        if (sevenPayLaunchIntent != null) {
            // NEW_TASK starts the app in its own task, and CLEAR_TOP clears any activities above
            // an existing instance of the launched activity.
            sevenPayLaunchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            sevenPayLaunchIntent.putExtra("activity_for_result", 1)
            sevenPayLaunchIntent.putExtra("softpos_ecr", paymentRequestData)
            startActivity(sevenPayLaunchIntent)
        } else {
            context?.let { showMessageWithColor(it.getString(R.string.pocket_pos_not_installed), Snack.COLOR_WARNING) }
        }
    }

    override fun executeVoidTransaction7Pay(callback: (PaymentResponseData?) -> Unit) {
        Log.d("ClosedReceipts", "Executing custom logic for A1 PocketPOS in MainActivityCro")

        // The view model is scoped to the activity, so a response delivered to the activity
        // reaches this fragment. Collection runs in the view lifecycle scope and stops when the
        // view is destroyed.
        val paymentResponseViewModel = ViewModelProvider(requireActivity()).get(PaymentResponseViewModel::class.java)

        viewLifecycleOwner.lifecycleScope.launch {
            paymentResponseViewModel.collectVoidPaymentResponses(callback)
        }
    }


    /**
     * Builds the void request JSON. It returns an empty string, not partial JSON, when the package
     * name, the timestamp or the stored token is empty, or when any step throws. ecrID is the open
     * receipt sequence number or 0, while sequenceNumber uses the same number with no fallback.
     * Under org.json, putting a null value removes the key, so a null amount, currency or guid is
     * left out.
     */
    private fun createVoidPaymentRequestJson(timestamp: String, receipt: ReceiptEntity?): String {
        return try {
            val jsonObject = JSONObject()
            jsonObject.put("partnerID", SOFT_POS_PARTNER_ID)
            val companyVatId = ecrModel.configService.config.company.vatId
            jsonObject.put("merchantTaxID", companyVatId ?: "")
            val appPackageName = requireContext().packageName
            val senderAppID = "$appPackageName:${MainActivityCro::class.java.getName()}"
            val ecrID = receipt?.openReceiptSequenceNumber ?: 0
            if (appPackageName.isNotEmpty()) {
                jsonObject.put("senderAppID", senderAppID)
                jsonObject.put("version", SOFT_POS_APP_VERSION)
                jsonObject.put("ecrID", ecrID)
                jsonObject.put("sequenceNumber", receipt?.openReceiptSequenceNumber)
                jsonObject.put("transactionType", A1_POCKET_POS_VOID_TYPE)
                jsonObject.put("transactionAmount", receipt?.paymentResponseData?.transactionAmount)
                jsonObject.put("amountCurrency", receipt?.paymentResponseData?.amountCurrency)
                if (timestamp.isNotEmpty()) {
                    jsonObject.put("timestamp", timestamp)
                    // The token is read from the field, not passed in, so this JSON depends on
                    // checkVoidHashValue having stored a token first.
                    if (firebaseToken.isNotEmpty()) {
                        jsonObject.put("idToken", firebaseToken)

                        val additionalData = JSONObject()
                        additionalData.put("guid", receipt?.paymentResponseData?.additionalData?.guid)
                        jsonObject.put("additionalData", additionalData)

                        return jsonObject.toString()
                    }
                }
            }
            ""
        } catch (e: Exception) {
            ""
        }
    }

    private fun getFirebaseToken(callback: (String?) -> Unit) {
        val softPOSBaseUrlFirebase = (requireContext().applicationContext as com.torratix.ecr.Application).softPOSBaseUrlFirebase
        // When the API manager is not initialized, the callback gets null at once.
        // checkVoidHashValue then stops, unless an older token is still stored.
        if (ecrModel.isApiManagerInitialized()) {
            ecrModel.apiManager.getFirebaseToken(softPOSBaseUrlFirebase + APIEndpoints.fetchFirebaseToken(), "", FirebaseTokenCallback(callback) as Callback)
        } else {
            Log.e("ChargeDialogFragmentCro", "API Manager not initialized")
            callback(null)
        }
    }


    /**
     * Sends the tip through the fiscalization service. In the completion lambda it hides progress,
     * records the outcome and shows a snack.
     */
    private fun fiscalizeTip(receiptEntity: ReceiptEntity, tipAmount: BigDecimal, paymentMethod: PaymentMethod) {
        val receiptNumber = receiptEntity.closedReceiptNumber ?: return
        // A receipt without a close time sends no tip and shows no progress dialog.
        val closedAt = receiptEntity.closedAt ?: return
        showProgressDialog()
        ecrModel.fiscalizationService.fiscalizeTip(
            receiptEntity,
            receiptNumber,
            closedAt,
            tipAmount,
            paymentMethod
        ) { _: Document?, error: Error?, errorMessage: String? ->
            hideProgressDialog()
            // A FiscalizationWarning still saves the tip journal, but with isClosed=false. A
            // FiscalizationError is stored as an error record. Both show the error message in red,
            // falling back to errorMessage and then "error". On success the journal is saved with
            // isClosed=true.
            if (error != null) {
                // warning
                if (error is FiscalizationWarning) {
                    saveTipJournal(
                        receiptEntity,
                        tipAmount,
                        paymentMethod,
                        false,
                    )
                }
                if (error is FiscalizationError) {
                    saveFiscalizationError(receiptEntity, error)
                }

                showMessageWithColor(error.message ?: errorMessage ?: "error", Snack.COLOR_ERROR)
            } else {
                saveTipJournal(
                    receiptEntity,
                    tipAmount,
                    paymentMethod,
                    true,
                )
                context?.let { c ->
                    showMessageWithColor(
                        c.getString(R.string.tip_fiscalized),
                        Snack.COLOR_SUCCESS
                    )
                }
            }
        }
    }


    internal fun showMessageWithColor(message: String, color: Int) {
        // Posted to the main thread so callers on IO or fiscalization threads can use it. Nothing
        // is shown if the fragment has lost its context by then.
        MainThreadExecutor().execute {
            context?.let {
                Snack.build(it)
                    .setBackgroundColor(color)
                    .setText(message)
                    .show()
            }
        }
    }

    private fun saveFiscalizationError(receiptEntity: ReceiptEntity, error: FiscalizationError) {
        // Each error becomes a new record with a fresh id, the receipt id and the current time,
        // and the error text is error.toString().
        val errorEntity = FiscalizationErrorEntity(EntityId(), receiptEntity._id, Date(), error.toString())
        ecrModel.fiscalizationErrorProvider.saveFiscalizationError(errorEntity)
    }


    /**
     * Reads the receipt's existing tips before saving the new journal, so that list holds only
     * older entries. In the completion block, each older tip that is not already removed gets a
     * RemovePreviousTipTransaction, the new journal gets a MarkTipJournalTransaction, and the
     * filter is reapplied.
     */
    private fun saveTipJournal(
        receiptEntity: ReceiptEntity,
        tipAmount: BigDecimal,
        paymentMethod: PaymentMethod,
        isClosed: Boolean,
    ) {


        // A receipt without an id saves no journal and shows no refresh.
        val  receiptId = receiptEntity._id ?: return
        val allReceiptTips = ecrModel.receiptProvider.getTipsByReceiptId(receiptId)
        ecrModel.receiptProvider.saveTipJournalToReceipt(
            receiptEntity,
            tipAmount,
            paymentMethod,
            isClosed
        ) {
            currentTipJournalId ->
                removeAllPreviousTips(allReceiptTips, currentTipJournalId)
                ecrModel.ledgerSyncService.withTransaction(MarkTipJournalTransaction(currentTipJournalId))
                applyFilter()
        }
    }

    private fun removeAllPreviousTips(allReceiptTips: List<JournalEntryEntity>, currentTipJournalId: EntityId) {
        if (allReceiptTips.isNotEmpty()) {
            allReceiptTips.forEach {
                // The newly saved journal and entries already flagged removed are skipped.
                if (it._id != currentTipJournalId && it.removed != true) {
                    ecrModel.ledgerSyncService.withTransaction(RemovePreviousTipTransaction(it))
                }
            }
        }
    }

    /**
     * Returns true from FISCALIZATION_2_YEAR onward by the device clock, or earlier when the
     * config's fiscalization2Enabled is true; a null flag counts as false. In a year before
     * FISCALIZATION_2_YEAR with the flag null it returns false, which lets the bank-transfer
     * hold-back apply.
     */
    private fun shouldSendBankTransferOnFiscalization(): Boolean {
        val fiscalization2Enabled = ecrModel.configService.config.fiscalization.fiscalization2Enabled
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return currentYear >= FISCALIZATION_2_YEAR || fiscalization2Enabled == true
    }

}
