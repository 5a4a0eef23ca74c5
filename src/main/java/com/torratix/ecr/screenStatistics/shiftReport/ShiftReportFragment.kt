/*
 * Shows sales reports either for one cash-register shift or for a chosen date range, and starts
 * printing them. The user picks a mode from a popup. In BY_SHIFT mode the shifts inside the picker
 * range are listed, and tapping one builds reports from its open time to its close time. In
 * BY_DATE mode reports are built straight from the picker range. generateShiftReport clears the
 * tables, then runs each report query in turn on an IO coroutine and posts every result to its
 * table on the main thread. Between steps it checks a stop flag that the progress dialog's cancel
 * callback sets. The mode, shift and range are written to the instance-state bundle and read back
 * when the view is recreated.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import android.app.ProgressDialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.CashInHandDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.CashInHandViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.CashMovementsDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.CashMovementsReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DepositDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DepositReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DiscountsDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DiscountsReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodsReportDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.UsersShiftReportDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.UsersShiftReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.VatDataTable
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.VatShiftReportViewModel
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import com.torratix.ecrmodel.entity.eventLog.Shift
import com.torratix.ecrmodel.reports.CashMovementsReport
import com.torratix.ecrmodel.reports.DiscountShiftReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.VatShiftReport
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import java.io.Serializable
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Open so that subclasses can override the report steps, the picker setup and the shift list
 * loading, which are all declared open.
 */
open class ShiftReportFragment : BaseViewStubFragment(), ShiftReportFragmentView {

    /**
     * Set either by onCreate or earlier through setPresenter; onCreate only builds one when none
     * exists yet.
     */
    private lateinit var presenter: ShiftReportFragmentPresenter
    /**
     * Set to true by the progress dialog's cancel callback. The report coroutine reads it between
     * steps through isTaskStopped, which also resets it.
     */
    private var stopGenerateTask = false
    private var dialog: ProgressDialog? = null

    /**
     * Null means no shift is chosen, which hides the report body in BY_SHIFT mode.
     * onDateReportsSelected clears it.
     */
    var selectedShift: Shift? = null
    var selectedReportType: ReportType? = null
    /**
     * Index of the highlighted row in the shift list, used to redraw the previous row when another
     * is tapped. It is not saved in the instance state.
     */
    private var selectedRow: Int? = null

    /**
     * Shared by both modes: in BY_SHIFT it bounds which shifts are listed, in BY_DATE it is the
     * report range itself.
     */
    val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps a presenter supplied through setPresenter before onCreate instead of replacing it.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_statistics_shift

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Locks the main drawer while this screen is shown.
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // Each key is read back only if the stored value has the expected type. Missing keys, as
        // on a first open, leave the defaults in place.
        savedInstanceState?.getSerializable(EXTRA_SHIFT)?.also {
            if (it is Shift) selectedShift = it
        }
        savedInstanceState?.getSerializable(EXTRA_START_RANGE)?.also {
            if (it is Date) filterDateRangePicker.startDate = it
        }
        savedInstanceState?.getSerializable(EXTRA_END_RANGE)?.also {
            if (it is Date) filterDateRangePicker.endDate = it
        }
        savedInstanceState?.getSerializable(EXTRA_REPORT_TYPE)?.also {
            if (it is ReportType) selectedReportType = it
        }

        // The tables get the model and formatters here, before any report step gives them a view
        // model or footer.
        requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.also {
            it.ecrModel = ecrModel
        }
        requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.also {
            it.priceFormatter = priceFormatter
        }
        requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)
            ?.also {
                it.ecrModel = ecrModel
            }
        requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)
            ?.also {
                it.priceFormatter = priceFormatter
            }
        requireView().findViewById<UsersShiftReportDataTable?>(R.id.dataTableUsersReport)?.also {
            it.ecrModel = ecrModel
        }
        requireView().findViewById<UsersShiftReportDataTable?>(R.id.dataTableUsersReport)?.also {
            it.priceFormatter = priceFormatter
        }
        requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)
            ?.also {
                it.ecrModel = ecrModel
            }
        requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)
            ?.also {
                it.priceFormatter = priceFormatter
            }
        requireView().findViewById<CashInHandDataTable?>(R.id.dataTableCashInHand)?.also {
            it.ecrModel = ecrModel
        }
        requireView().findViewById<CashInHandDataTable?>(R.id.dataTableCashInHand)?.also {
            it.priceFormatter = priceFormatter
        }
        requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.also {
            it.ecrModel = ecrModel
        }
        requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.also {
            it.priceFormatter = priceFormatter
        }
        requireView().findViewById<DepositDataTable?>(R.id.dataTableDeposit)?.also {
            it.ecrModel = ecrModel
        }
        requireView().findViewById<DepositDataTable?>(R.id.dataTableDeposit)?.also {
            it.priceFormatter = priceFormatter
        }
        requireView().findViewById<DepositDataTable?>(R.id.dataTableDeposit)?.also {
            it.dateFormatter = dateFormatter
        }

        // Hides the report body, shift list and print button so nothing stale shows until a mode
        // has loaded its data.
        clearView()
        initDateRangePicker()

        // A restored mode is reapplied. On a first open BY_SHIFT is used, which loads the shift
        // list.
        selectedReportType?.also {
            onReportTypeSelected(it)
        } ?: onReportTypeSelected(ReportType.BY_SHIFT)

        // The tap goes to the presenter, which decides whether printReport or printVatReport runs.
        requireView().findViewById<FloatingActionButton?>(R.id.btnPrint)?.also {
            it.setOnClickListener {
                presenter.prepareForPrint()
            }
        }
        // Scrolling down hides the print button and scrolling up or holding still shows it again.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).setOnScrollChangeListener(
            View.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                if (scrollY > oldScrollY) hideFloatingButton() else showFloatingButton()
            })
        // The popup is rebuilt on every tap.
        requireView().findViewById<MaterialButton?>(R.id.reportTypeDropDown)?.also {
            it.setOnClickListener { createReportTypeAdapter() }
        }
    }

    /**
     * Resolves a from/to pair, then sends the print request with the cash-movements paging window.
     * Any missing piece aborts without printing.
     */
    override fun printReport(simplified: Boolean) {
        var printFromDate: Date? = null
        var printToDate: Date? = null

        // In BY_SHIFT mode the print range comes from the selected shift's open and close events,
        // ending at the current time while the shift is still open.
        // With no shift selected, the user is prompted to pick one and nothing prints. In BY_DATE
        // mode the picker's range is used as it is.
        if (selectedReportType == ReportType.BY_SHIFT) {
            if (selectedShift != null) {
                printFromDate = selectedShift?.shiftOpenEvent?.eventTime
                // The close-event slot is tested with isShiftOpen. If the shift has no close event
                // at all, the let yields null, printToDate stays null and the null check below
                // returns.
                printToDate = selectedShift?.shiftCloseEvent?.let { if (isShiftOpen(it)) Date() else it.eventTime }
            } else {
                context?.also {
                    Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .setText(getString(R.string.choose_a_shift_to_display_reports))
                        .show()
                }
                Log.e(TAG, "selectedShift is null while selectedReportType is BY_SHIFT")
                return
            }
        } else {
            printFromDate = filterDateRangePicker.startDate
            printToDate = filterDateRangePicker.endDate
        }

        // Also catches a shift without an open event, or a picker with no dates set.
        if (printFromDate == null || printToDate == null) {
            Log.e(TAG, "dates for printing returned null. printFromDate = '$printFromDate', printToDate = '$printToDate'")
            return
        }
        context?.also { c ->
            val skip = requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)?.viewModel?.dataSourceFactory?.skip ?: 0
            val limit = requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)?.viewModel?.dataSourceFactory?.limit ?: 10

            PrintingBroadcasts.printShiftReport(c, printFromDate, printToDate, simplified, skip, limit, false)
        }
    }

    /**
     * Resolves the date range exactly like printReport: shift open time to close time or now, or
     * the picker range. It sends only the VAT print request, with the same cash-movements paging
     * window.
     */
    override fun printVatReport() {
        var printFromDate: Date? = null
        var printToDate: Date? = null

        if (selectedReportType == ReportType.BY_SHIFT) {
            if (selectedShift != null) {
                printFromDate = selectedShift?.shiftOpenEvent?.eventTime
                printToDate = selectedShift?.shiftCloseEvent?.let { if (isShiftOpen(it)) Date() else it.eventTime }
            } else {
                context?.also {
                    Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .setText(getString(R.string.choose_a_shift_to_display_reports))
                        .show()
                }
                Log.e(TAG, "selectedShift is null while selectedReportType is BY_SHIFT")
                return
            }
        } else {
            printFromDate = filterDateRangePicker.startDate
            printToDate = filterDateRangePicker.endDate
        }

        if (printFromDate == null || printToDate == null) {
            Log.e(TAG, "dates for printing returned null. printFromDate = '$printFromDate', printToDate = '$printToDate'")
            return
        }
        context?.also { c ->
            val skip = requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)?.viewModel?.dataSourceFactory?.skip ?: 0
            val limit = requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)?.viewModel?.dataSourceFactory?.limit ?: 10

            PrintingBroadcasts.printVatReport(c, printFromDate, printToDate, skip, limit)
        }
    }

    /**
     * The presenter's prepareForPrint calls this, and control goes back to the presenter's
     * printReport.
     */
    override fun prepareForPrint() {
        presenter.printReport()
    }

    override fun setPresenter(presenter: ShiftReportFragmentPresenter) {
        this.presenter = presenter
    }

    /**
     * Default presenter bound to this view. onCreate uses it when none was supplied.
     */
    override fun createPresenter(): ShiftReportFragmentPresenter = ShiftReportFragmentPresenterImpl(this)

    /**
     * The dialog exists only when the host is a MainActivity. Cancelling it does not stop the
     * running step; it sets the flag that stops the chain at the next check.
     */
    fun showProgressDialog() {
        (activity as? MainActivity)?.also { mainActivity ->
            mainActivity.showProgressDialog(getString(R.string.please_wait)) {
                stopGenerateTask = true
            }
        }
    }

    fun hideProgressDialog() {
        (activity as? MainActivity)?.also { mainActivity ->
            mainActivity.dismissProgressDialog()
        }
    }

    /**
     * Hides the report body, the shift list and the print button. The mode handlers show them
     * again.
     */
    fun clearView() {
        requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.also {
            it.visibility = View.GONE
        }
        requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.visibility =
            View.GONE
        hideFloatingButton()
    }

    /**
     * Labels are added in ReportType.position order, so a tapped index maps straight back to its
     * enum. For example, position 1 gives BY_DATE.
     */
    fun createReportTypeAdapter() {
        val items = ArrayList<String>()
        items.add(getString(ReportType.BY_SHIFT.type))
        items.add(getString(ReportType.BY_DATE.type))

        context?.also { c ->
            val adapter = Spinner.SpinnerAdapter(c, R.layout.holder_spinner_item, items)
            adapter.setDropDownViewResource(R.layout.holder_spinner_item)
            val dropDownBoxWindow = ListPopupWindow(c)
            dropDownBoxWindow.apply {
                setAnchorView(requireView().findViewById<MaterialButton>(R.id.reportTypeDropDown))
                setAdapter(adapter)
                setOnItemClickListener { _: AdapterView<*>, _: View, position: Int, _: Long ->
                    val selectedReportType = ReportType.fromPosition(position)
                    // An index with no matching ReportType leaves the popup open and changes
                    // nothing.
                    if (selectedReportType != null) {
                        onReportTypeSelected(selectedReportType)
                        requireView().findViewById<MaterialButton?>(R.id.reportTypeDropDown)?.text =
                            items[position]
                        dismiss()
                    }
                }
                show()
            }
        }
    }

    /**
     * Used by the popup, by the restore in onViewCreated and by the picker's onDateRangeSet
     * callback. Each call reloads the whole mode: the shift list or the date reports.
     */
    fun onReportTypeSelected(reportType: ReportType) {
        selectedReportType = reportType
        requireView().findViewById<MaterialButton?>(R.id.reportTypeDropDown)?.text =
            getString(reportType.type)
        if (reportType == ReportType.BY_SHIFT) {
            onShiftReportsSelected()
        } else if (reportType == ReportType.BY_DATE) {
            onDateReportsSelected()
        }
    }

    /**
     * In portrait the report body is anchored below the delimiter so it sits under the shift list.
     * The shift list is reloaded from the picker range. A shift that is already chosen, for
     * example after a restore, has its report built right away. Otherwise the body stays hidden
     * and the list takes the larger height.
     */
    private fun onShiftReportsSelected() {
        requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.visibility =
            View.VISIBLE
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val params = requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.layoutParams
                    as? ConstraintLayout.LayoutParams
            params?.topToBottom = R.id.delimiter
            requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.layoutParams = params
        }
        updateTextOnButtons(filterDateRangePicker.startDate, filterDateRangePicker.endDate)
        createShiftListAdapter(filterDateRangePicker.startDate, filterDateRangePicker.endDate)
        if (selectedShift == null) {
            requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.visibility = View.GONE
            setPortraitShiftListSizeLarge()
        }
        selectedShift?.also { shift ->
            displayReportByShift(shift)
        }
    }

    /**
     * Only in portrait and only while a shift is chosen. The list's bottom is pinned to the
     * delimiter to make room for the report body below it.
     */
    private fun setPortraitShiftListSizeSmall() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            selectedShift?.also {
                val params = requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.layoutParams
                        as? ConstraintLayout.LayoutParams
                params?.bottomToTop = R.id.delimiter
                requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.layoutParams =
                        params
            }
        }
    }

    /**
     * Only in portrait and only while no shift is chosen. The list stretches down to the
     * alternative delimiter because no report body is shown.
     */
    private fun setPortraitShiftListSizeLarge() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (selectedShift == null) {
                val params = requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.layoutParams
                        as? ConstraintLayout.LayoutParams
                params?.bottomToTop = R.id.alternativeDelimiter
                requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.layoutParams =
                        params
            }
        }
    }

    /**
     * Clearing the shift means that going back to BY_SHIFT starts with no selection and the report
     * body hidden. In portrait the body is anchored under the header, since the shift list is
     * gone.
     */
    private fun onDateReportsSelected() {
        selectedShift = null
        requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.visibility =
            View.GONE

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val params = requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.layoutParams
                    as? ConstraintLayout.LayoutParams
            params?.topToBottom = R.id.header
            requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.layoutParams = params
        }

        // Only the start is moved to midnight. The end keeps whatever time the picker holds.
        filterDateRangePicker.startDate =
                DateUtils.getStartOfDay(filterDateRangePicker.startDate)
        updateTextOnButtons(filterDateRangePicker.startDate, filterDateRangePicker.endDate)
        displayReportsByDates()
    }

    /**
     * The latest date that can be picked is the end of today. Any new range reruns the current
     * mode, so the list or the reports follow the picker.
     */
    open fun initDateRangePicker() {
        filterDateRangePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now())
        filterDateRangePicker.onDateRangeSet = {
            selectedReportType?.also {
                onReportTypeSelected(it)
            } ?: onReportTypeSelected(ReportType.BY_SHIFT)
        }

        requireView().findViewById<Button?>(R.id.startDateRangePicker)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickStartDate(it)
            }
        }
        requireView().findViewById<Button?>(R.id.endDateRangePicker)?.setOnClickListener {
            activity?.let {
                filterDateRangePicker.pickEndDate(it)
            }
        }
    }

    /**
     * Does nothing outside BY_SHIFT mode. A null start falls back to the first day of the current
     * month and a null end to now. A given start is moved to the start of its day and a given end
     * to the end of its day, so a start of 14:30 becomes 00:00 that day.
     */
    open fun createShiftListAdapter(
        startDate: Date? = null,
        endDate: Date? = null,
        limit: Int? = null
    ) {
        if (selectedReportType != ReportType.BY_SHIFT) {
            return
        }
        val validStartDate =
            startDate?.let { DateUtils.getStartOfDay(startDate) } ?: DateUtils.getFirstDayOfCurrentMonth()
        val validEndDate = endDate?.let { DateUtils.getEndOfDay(endDate) } ?: DateUtils.now()
        // The buttons show the dates actually queried, including the defaults, but the picker's
        // own dates are left unchanged.
        updateTextOnButtons(validStartDate, validEndDate)
        ecrModel.cashRegisterService.getShiftCyclesWithTimeRange(
            validStartDate,
            validEndDate,
            limit
        ) { shifts, error ->
            if (error == null && shifts != null) {
                requireView().findViewById<MaterialTextView>(R.id.datePlaceholder)?.visibility = View.GONE
                requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.visibility =
                        View.VISIBLE
                val adapter = ShiftListAdapter(shifts, DateFormatter())
                // The new adapter is told to redraw the remembered row index.
                selectedRow?.also { adapter.notifyItemChanged(it) }
                // A tap stores the shift, moves the highlight and builds that shift's reports.
                adapter.onItemClicked = { shift, position ->
                    selectedShift = shift
                    setSelectedRow(adapter, position)
                    displayReportByShift(shift)
                }
                // The adapter and layout manager are only attached while the fragment still has a
                // context.
                context?.also {
                    requireView().findViewById<RecyclerView>(R.id.shiftDatePickerRecyclerView)!!.adapter =
                            adapter
                    requireView().findViewById<RecyclerView>(R.id.shiftDatePickerRecyclerView)!!.layoutManager =
                            LinearLayoutManager(it)
                }
            } else {
                Log.e(TAG, error?.message.toString())
                requireView().findViewById<MaterialTextView>(R.id.datePlaceholder)?.visibility =
                        View.VISIBLE
                requireView().findViewById<RecyclerView?>(R.id.shiftDatePickerRecyclerView)?.visibility =
                        View.GONE
                requireView().findViewById<MaterialTextView>(R.id.datePlaceholder)
                    ?.text = getString(R.string.no_shift_to_display)
            }
        }
    }

    /**
     * Redraws both the old and the new row so the highlight moves. For example, going from row 2
     * to row 5 notifies 2 and then 5. A first selection notifies only the new row.
     */
    fun setSelectedRow(adapter: ShiftListAdapter, position: Int) {
        selectedRow?.also {
            selectedRow = position
            adapter.notifyItemChanged(it)
            adapter.notifyItemChanged(position)
        } ?: run {
            selectedRow = position
            adapter.notifyItemChanged(position)
        }
    }

    /**
     * Both buttons show short dates formatted with the current context. Nothing happens when the
     * fragment is detached.
     */
    private fun updateTextOnButtons(startDate: Date, endDate: Date) {
        context?.also { c ->
            val formatShort = dateFormatter
            requireView().findViewById<Button?>(R.id.startDateRangePicker)?.text =
                    formatShort.formatShortDate(c, startDate)
            requireView().findViewById<Button?>(R.id.endDateRangePicker)?.text =
                    formatShort.formatShortDate(c, endDate)
        }
    }

    /**
     * Does nothing outside BY_SHIFT mode. The title line shows the open and close times, with an
     * empty string for a missing event. Reports run from the open time to the close time, or to
     * now while the shift is open.
     */
    open fun displayReportByShift(shift: Shift?) {
        if (selectedReportType != ReportType.BY_SHIFT) {
            return
        }
        showProgressDialog()
        val c = context
        if (c != null && shift != null) {
            setPortraitShiftListSizeSmall()
            requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.visibility =
                View.VISIBLE
            showFloatingButton()
            val formatShort = dateFormatter
            val from = shift.shiftOpenEvent?.eventTime?.let { formatShort.formatShortDateTime(c, it) } ?: ""
            val to = shift.shiftCloseEvent?.eventTime?.let { formatShort.formatShortDateTime(c, it) } ?: ""
            requireView().findViewById<MaterialTextView?>(R.id.reportTitleLine)?.text =
                c.getString(R.string.date_range_delimiter, from, to)
            val openTime = shift.shiftOpenEvent?.eventTime
            // If the close-event slot reports an open shift, the range ends at the current moment.
            // Otherwise it ends at that event's time, or at null when there is no close event,
            // which makes every report step skip.
            val closeTime = if (shift.shiftCloseEvent?.run { isShiftOpen(this) } == true) Date() else shift.shiftCloseEvent?.eventTime
            generateShiftReport(openTime, closeTime)
        }
    }

    /**
     * True only for an event of type "shift" whose bundle holds "open" under "state". Any other
     * type, a missing bundle or another state gives false.
     */
    fun isShiftOpen(shiftEvent: EventLogEntity): Boolean {
        if (shiftEvent.eventType == "shift") {
            return shiftEvent.eventBundle?.get("state") == "open"
        }
        return false
    }

    /**
     * The steps run in a fixed order on one IO coroutine. Each step queries on that thread and
     * posts its UI update to the main thread. After every step the stop flag is checked; a stop
     * skips all later steps, and the dialog is hidden inside isTaskStopped. Otherwise the dialog
     * is hidden only after the deposit step.
     */
    open fun generateShiftReport(start: Date?, end: Date?) {
        // reset the tables
        clearDataTables()
        // The coroutine uses the fragment's lifecycle scope. Each step's UI update uses the view
        // lifecycle scope instead, so updates are dropped once the view is gone.
        lifecycleScope.launch(Dispatchers.IO) {
            // The VAT step goes through the presenter, while every later step is called on this
            // class directly.
            presenter.displayDataTableVatReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayPaymentMethodsReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayShiftReportPerGroupedProducts(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayShiftReportPerUser(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayCashBalanceReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayTotalCashWithForeign(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayTurnoverReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayDiscountsReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            displayDepositReport(start, end)
            if (isTaskStopped()) {
                return@launch
            }
            hideProgressDialog()
        }
    }

    /**
     * Only the VAT, payment-method and discount footers and the product-group list are reset here,
     * to entities with all-null values and an empty list. The other tables keep their content
     * until their own step gives them a new view model.
     */
    open fun clearDataTables() {
        requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.footerRowEntity =
            VatShiftReport(null, null, null)
        requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.notifyDataSetChanged()
        requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)?.footerRowEntity =
            ShiftPaymentMethodReport(null, null, null)
        requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)
            ?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView?>(R.id.productGroupReportRecycler)?.adapter =
            ProductsGroupReportAdapter(priceFormatter, ecrModel, emptyList())
        requireView().findViewById<RecyclerView?>(R.id.productGroupReportRecycler)?.adapter?.notifyDataSetChanged()
        requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.footerRowEntity =
            DiscountShiftReport(null, null)
        requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.notifyDataSetChanged()
    }

    /**
     * Does nothing outside BY_DATE mode. The picker's dates are used exactly as they are, for both
     * the title line and the report range.
     */
    open fun displayReportsByDates() {
        if (selectedReportType != ReportType.BY_DATE) {
            return
        }
        requireView().findViewById<LinearLayout?>(R.id.reportsBody)?.also {
            it.visibility = View.VISIBLE
        }
        showFloatingButton()
        showProgressDialog()
        context?.also { c ->
            val formatShort = dateFormatter
            val from = formatShort.formatShortDateTime(c, filterDateRangePicker.startDate)
            val to = formatShort.formatShortDateTime(c, filterDateRangePicker.endDate)
            requireView().findViewById<MaterialTextView?>(R.id.reportTitleLine)?.text =
                c.getString(R.string.date_range_delimiter, from, to)

            generateShiftReport(filterDateRangePicker.startDate, filterDateRangePicker.endDate)
        }
    }

    /**
     * Reading the flag consumes it, so the next generateShiftReport starts without a pending stop.
     * The progress dialog is hidden as part of the stop.
     */
    fun isTaskStopped(): Boolean {
        if (stopGenerateTask) {
            stopGenerateTask = false
            hideProgressDialog()
            return true
        }
        return false
    }

    /**
     * Runs on the caller's thread, which is the IO coroutine, for the totals query. The table
     * update is then posted to the main thread. The totals become the footer, and the view model
     * gives the table its rows for the same range.
     */
    override fun displayDataTableVatReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val item = ecrModel.reportProvider.getVatShiftTotalsReport(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.footerRowEntity = item
                requireView().findViewById<VatDataTable?>(R.id.dataTableVat)?.setViewModel(
                    VatShiftReportViewModel(
                        startDate, endDate, ecrModel
                    ), this@ShiftReportFragment
                )
            }
        }
    }

    /**
     * Same pattern as the VAT step: the totals are queried on the calling thread, then the footer
     * and a range-bound view model are set on the main thread.
     */
    open fun displayPaymentMethodsReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val item = ecrModel.reportProvider.getPaymentMethodTotalsReport(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)?.footerRowEntity =
                    item
                requireView().findViewById<PaymentMethodsReportDataTable?>(R.id.dataTablePaymentMethodsReport)
                    ?.setViewModel(
                        PaymentMethodReportViewModel(startDate, endDate, ecrModel),
                        this@ShiftReportFragment
                    )
            }
        }
    }

    /**
     * Does nothing in this class. Subclasses may override it.
     */
    open fun displayTipsReportPerPayment(startDate: Date?, endDate: Date?) {
    }

    /**
     * Does nothing in this class. Subclasses may override it.
     */
    open fun displayTipsReportPerUser(startDate: Date?, endDate: Date?) {
    }

    /**
     * This table's view model also supplies the skip and limit that printReport and printVatReport
     * send.
     */
    open fun displayCashBalanceReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val totalCashBalance: CashMovementsReport = ecrModel.reportProvider.getTotalCashBalance(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)?.footerRowEntity =
                    totalCashBalance
                requireView().findViewById<CashMovementsDataTable?>(R.id.dataTableCashMovementsReport)
                    ?.setViewModel(
                        CashMovementsReportViewModel(startDate, endDate, ecrModel),
                        this@ShiftReportFragment
                    )
            }
        }
    }

    /**
     * The users' totals become the footer, and the view model lists the rows for the same range.
     */
    open fun displayShiftReportPerUser(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val item = ecrModel.reportProvider.getUsersTotalsReport(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<UsersShiftReportDataTable?>(R.id.dataTableUsersReport)?.footerRowEntity =
                    item
                requireView().findViewById<UsersShiftReportDataTable?>(R.id.dataTableUsersReport)
                    ?.setViewModel(
                        UsersShiftReportViewModel(startDate, endDate, ecrModel),
                        this@ShiftReportFragment
                    )
            }
        }
    }

    /**
     * The product report is built with a blocking call on the IO coroutine, then handed on the
     * main thread to the overload that takes the built report.
     */
    open fun displayShiftReportPerGroupedProducts(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val report = ecrModel.reportProvider.getShiftReportOfProductsSynchronous(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                displayShiftReportPerGroupedProducts(report)
            }
        }
    }

    /**
     * Nothing is queried here and no footer is set. The view model alone loads the cash-in-hand
     * rows for the range.
     */
    open fun displayTotalCashWithForeign(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<CashInHandDataTable?>(R.id.dataTableCashInHand)?.setViewModel(
                    CashInHandViewModel(startDate, endDate, ecrModel),
                    this@ShiftReportFragment
                )
            }
        }
    }

    /**
     * Unlike the other steps, the main-thread post does not wait for a context; it only needs the
     * view lifecycle scope.
     */
    open fun displayTurnoverReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val turnover = ecrModel.reportProvider.getTurnoverShiftReport(startDate, endDate)
        viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
            displayTurnoverReport(turnover)
        }
    }

    /**
     * The discount totals become the footer, which clearDataTables resets to an empty entity at
     * the start of each run.
     */
    open fun displayDiscountsReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        val item = ecrModel.reportProvider.getDiscountsTotalReport(startDate, endDate)
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.footerRowEntity =
                    item
                requireView().findViewById<DiscountsDataTable?>(R.id.dataTableDiscounts)?.setViewModel(
                    DiscountsReportViewModel(
                        startDate, endDate, ecrModel
                    ), this@ShiftReportFragment
                )
            }
        }
    }

    /**
     * Like the cash-in-hand step, this only sets a range-bound view model and no footer.
     */
    open fun displayDepositReport(startDate: Date?, endDate: Date?) {
        if (startDate == null || endDate == null) {
            return
        }
        context?.also { c ->
            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                requireView().findViewById<DepositDataTable?>(R.id.dataTableDeposit)?.setViewModel(
                    DepositReportViewModel(startDate, endDate, ecrModel),
                    this@ShiftReportFragment
                )
            }
        }
    }

    /**
     * The shift is written only when one is chosen. On restore, a missing key simply leaves the
     * shift null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(EXTRA_REPORT_TYPE, selectedReportType)
        selectedShift?.also {
            outState.putSerializable(EXTRA_SHIFT, it)
        }
        outState.putSerializable(EXTRA_START_RANGE, filterDateRangePicker.startDate)
        outState.putSerializable(EXTRA_END_RANGE, filterDateRangePicker.endDate)
    }

    /**
     * show is called only when the button is hidden or hiding, so repeated scroll events act only
     * when the state changes.
     */
    fun showFloatingButton() {
        if (requireView().findViewById<FloatingActionButton>(R.id.btnPrint)?.isOrWillBeHidden == true) {
            requireView().findViewById<FloatingActionButton>(R.id.btnPrint)?.show()
        }
    }

    /**
     * hide is called only when the button is shown or showing, so repeated scroll events act only
     * when the state changes.
     */
    fun hideFloatingButton() {
        if (requireView().findViewById<FloatingActionButton>(R.id.btnPrint)?.isOrWillBeShown == true) {
            requireView().findViewById<FloatingActionButton>(R.id.btnPrint)?.hide()
        }
    }

    /**
     * position is the index in the report-type popup and type is its label resource. Serializable
     * lets the value go into the instance-state bundle.
     */
    enum class ReportType(val position: Int, @StringRes val type: Int) : Serializable {

        BY_SHIFT(0, R.string.display_reports_by_shift),
        BY_DATE(1, R.string.display_reports_by_date);

        companion object {
            /**
             * Maps each position to its type. fromPosition returns null for an index with no
             * entry, such as 2.
             */
            private val map = values().associateBy(ReportType::position)
            fun fromPosition(type: Int) = map[type]
        }
    }

    companion object {
        /**
         * Log tag plus the bundle keys used by onSaveInstanceState and onViewCreated.
         */
        const val TAG = "ShiftReportFragment"
        private const val EXTRA_REPORT_TYPE = "com.torratix.ecr.extra.EXTRA_REPORT_TYPE"
        private const val EXTRA_SHIFT = "com.torratix.ecr.extra.EXTRA_SHIFT"
        private const val EXTRA_START_RANGE = "com.torratix.ecr.extra.EXTRA_START_RANGE"
        private const val EXTRA_END_RANGE = "com.torratix.ecr.extra.EXTRA_END_RANGE"
    }
}
