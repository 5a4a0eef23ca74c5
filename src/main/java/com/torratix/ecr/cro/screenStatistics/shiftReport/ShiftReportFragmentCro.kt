/*
 * Shows the shift statistics screen for the CRO build: report tables for VAT, payment methods,
 * product groups, users, cash in hand, turnover, discounts, optional tips and deposits, filled for
 * a selected shift or for a date range. onViewCreated gives each table the shared ecrModel and
 * priceFormatter, restores saved selections and triggers the first report. generateShiftReport
 * clears the tables and runs the display steps one after another on an IO coroutine; each step
 * fetches its data there and posts its view updates to the main thread. The date range picker, the
 * selected shift and the selected report type are state that both loading and printing read.
 * Printing goes through a dialog that broadcasts either the full shift report or a per-VAT report,
 * and date ranges that cross from before 2023 into 2023 or later are refused with an error snack.
 */
package com.torratix.ecr.cro.screenStatistics.shiftReport

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.CroApplication
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.CashInHandDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.CashMovementsDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.DepositDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.DiscountsDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodsReportDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.TipsShiftReportPerPaymentDataTable
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.TipsShiftReportPerUserDataTable
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.UsersShiftReportDataTableCRO
import com.torratix.ecr.cro.screenStatistics.shiftReport.dataTablesAndViewModels.VatDataTableCRO
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.shiftReport.ShiftReportFragment
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.CashInHandViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DepositReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.DiscountsReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.PaymentMethodReportViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.TipShiftReportPaymentViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.TipShiftReportUserViewModel
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.UsersShiftReportViewModel
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.eventLog.Shift
import com.torratix.ecrmodel.reports.DiscountShiftReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.TipShiftReport
import com.torratix.ecrmodel.reports.VatShiftReport
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Extends ShiftReportFragment and overrides its view inflation, per-report display steps, table
 * clearing, printing, picker setup and filter checks so they use the CRO tables. ecrModel,
 * priceFormatter, dateFormatter, filterDateRangePicker, selectedShift and selectedReportType come
 * from the parent.
 */
class ShiftReportFragmentCro : ShiftReportFragment() {

    /**
     * Bundle keys that onViewCreated reads back for a saved shift, the two range bounds and the
     * report type.
     */
    companion object {
        const val TAG = "ShiftReportFragmentCro"

        private const val EXTRA_SHIFT = "com.torratix.ecr.extra.EXTRA_SHIFT"
        private const val EXTRA_START_RANGE = "com.torratix.ecr.extra.EXTRA_START_RANGE"
        private const val EXTRA_END_RANGE = "com.torratix.ecr.extra.EXTRA_END_RANGE"
        private const val EXTRA_REPORT_TYPE = "com.torratix.ecr.extra.EXTRA_REPORT_TYPE"
    }

    // from 2023
    private val yearFilter2023 = 2023

    /**
     * Inflates a generic wrapper layout, replaces its ViewStub with the screen layout, and then
     * hands the wrapper to the parent's afterViewStubInflated hook before returning it as the
     * fragment's view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)

        val stub = view.findViewById(R.id.fragmentViewStub) as ViewStub

        // viewStubLayoutResource is the Kotlin property form of the getViewStubLayoutResource
        // override below, so this resolves to fragment_statistics_shift. It must be assigned
        // before inflate(), which throws on a stub that has no layout.
        stub.layoutResource = viewStubLayoutResource
        stub.inflate()
        afterViewStubInflated(view)

        return view
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_statistics_shift
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restores state only when a saved bundle exists. Each value is applied only if it has the
        // expected type, so a missing key or a value of another type leaves the parent's current
        // value as it is.
        savedInstanceState?.getSerializable(EXTRA_SHIFT)?.apply {
            if (this is Shift) {
                selectedShift = this
            }
        }

        savedInstanceState?.getSerializable(EXTRA_START_RANGE)?.apply {
            if (this is Date) {
                filterDateRangePicker.startDate = this
            }
        }

        savedInstanceState?.getSerializable(EXTRA_END_RANGE)?.apply {
            if (this is Date) {
                filterDateRangePicker.endDate = this
            }
        }

        // A restored report type decides which type the first onReportTypeSelected call below
        // uses.
        savedInstanceState?.getSerializable(EXTRA_REPORT_TYPE)?.apply {
            if (this is ReportType) {
                selectedReportType = this
            }
        }

        // The VAT and payment-method tables get the picker object itself. The tables below instead
        // copy its start and end dates as they are at this moment, and the display methods later
        // overwrite those copies with the range of each loaded report.
        requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro).apply {
            ecrModel = this@ShiftReportFragmentCro.ecrModel
            priceFormatter = this@ShiftReportFragmentCro.priceFormatter
            filterDateRangePicker = this@ShiftReportFragmentCro.filterDateRangePicker
        }

        requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro).apply {
            ecrModel = this@ShiftReportFragmentCro.ecrModel
            priceFormatter = this@ShiftReportFragmentCro.priceFormatter
            filterDateRangePicker = this@ShiftReportFragmentCro.filterDateRangePicker
        }

        requireView().findViewById<UsersShiftReportDataTableCRO>(R.id.dataTableUsersReportCro).apply {
            ecrModel = this@ShiftReportFragmentCro.ecrModel
            priceFormatter = this@ShiftReportFragmentCro.priceFormatter
            startDate = filterDateRangePicker.startDate
            endDate = filterDateRangePicker.endDate
        }

        requireView().findViewById<CashMovementsDataTableCRO>(R.id.dataTableCashMovementsReportCro)
            .apply {
                ecrModel = this@ShiftReportFragmentCro.ecrModel
                priceFormatter = this@ShiftReportFragmentCro.priceFormatter
                startDate = filterDateRangePicker.startDate
                endDate = filterDateRangePicker.endDate
        }

        requireView().findViewById<CashInHandDataTableCRO>(R.id.dataTableCashInHandCro)
            .apply {
                ecrModel = this@ShiftReportFragmentCro.ecrModel
                priceFormatter = this@ShiftReportFragmentCro.priceFormatter
                startDate = filterDateRangePicker.startDate
                endDate = filterDateRangePicker.endDate

            }

        requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro).apply {
            ecrModel = this@ShiftReportFragmentCro.ecrModel
            priceFormatter = this@ShiftReportFragmentCro.priceFormatter
            startDate = filterDateRangePicker.startDate
            endDate = filterDateRangePicker.endDate
        }

        // Only the deposit table also needs the date formatter.
        requireView().findViewById<DepositDataTableCRO>(R.id.dataTableDepositCro).apply {
            ecrModel = this@ShiftReportFragmentCro.ecrModel
            priceFormatter = this@ShiftReportFragmentCro.priceFormatter
            dateFormatter = this@ShiftReportFragmentCro.dateFormatter
            startDate = filterDateRangePicker.startDate
            endDate = filterDateRangePicker.endDate
        }

        // Tip tables and their titles are shown and wired only when the application is a
        // CroApplication whose shouldShowTipFeature returns true. Any other case, including a null
        // context, hides all four views. generateShiftReport checks the same flag, so hidden tip
        // tables are not loaded.
        if((context?.applicationContext as? CroApplication)?.shouldShowTipFeature() == true) {
            requireView().findViewById<MaterialTextView>(R.id.tipsPerUserTitle)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.tipsPerPaymentTitle)?.visibility = View.VISIBLE
            requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.visibility = View.VISIBLE
            requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.visibility = View.VISIBLE

            requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.apply {
                ecrModel = this@ShiftReportFragmentCro.ecrModel
                priceFormatter = this@ShiftReportFragmentCro.priceFormatter
                startDate = filterDateRangePicker.startDate
                endDate = filterDateRangePicker.endDate
            }

            requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.apply {
                ecrModel = this@ShiftReportFragmentCro.ecrModel
                priceFormatter = this@ShiftReportFragmentCro.priceFormatter
                startDate = filterDateRangePicker.startDate
                endDate = filterDateRangePicker.endDate
            }
        } else {
            requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.visibility = View.GONE
            requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.tipsPerUserTitle)?.visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.tipsPerPaymentTitle)?.visibility = View.GONE
        }

        clearView()

        // Runs after all tables are wired. initDateRangePicker attaches the range callback and
        // picker buttons before the first onReportTypeSelected call, which uses the restored
        // report type or falls back to BY_SHIFT.
        initDateRangePicker()
        when {
            selectedReportType != null -> onReportTypeSelected(selectedReportType!!)
            else -> onReportTypeSelected(ReportType.BY_SHIFT)
        }

        // The print button opens the choice dialog built by prepareForPrint.
        requireView().findViewById<FloatingActionButton>(R.id.btnPrint)?.setOnClickListener {
            prepareForPrint()
        }

        val mainScrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)

        // Scrolling up or staying in place shows the print button, and scrolling down hides it.
        // For example, oldScrollY 300 with scrollY 280 shows it, and 300 to 320 hides it.
        mainScrollView.setOnScrollChangeListener(View.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            if(scrollY <= oldScrollY)
                showFloatingButton()
            else
                hideFloatingButton()
        })

        // Each tap rebuilds the report type choice through createReportTypeAdapter.
        requireView().findViewById<MaterialButton>(R.id.reportTypeDropDown).setOnClickListener {
            this.createReportTypeAdapter()
        }
    }

    /**
     * Called from generateShiftReport's IO coroutine, so the VAT totals are fetched on that thread
     * and only the view changes are posted to the main thread. If either date is null nothing
     * happens. If there is no context or no current view lifecycle owner, the fetched report is
     * dropped without touching the table.
     */
    override fun displayDataTableVatReport(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val vatReport = ecrModel.reportProvider.getVatShiftTotalsReport(startDate, endDate)

            context?.apply {
                // Launching in the view lifecycle's scope ties the update to the current view, so
                // it is cancelled along with that view.
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    // The footer gets the totals and the table gets the same range. A new
                    // VatShiftReportViewModelCro for that range is then attached, with this
                    // fragment passed along.
                    requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro)
                        ?.footerRowEntity = vatReport

                    requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro)?.startDate = startDate
                    requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro)?.endDate = endDate

                    requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro)?.setViewModel(
                        VatShiftReportViewModelCro(
                            startDate,
                            endDate,
                            ecrModel
                        ),
                        this@ShiftReportFragmentCro
                    );

                }
            }
        }
}

    /**
     * Clears all tables on the calling thread, and because that changes views it needs the main
     * thread. It then loads every report in a fixed order on an IO coroutine in the fragment's
     * lifecycleScope.
     */
    override fun generateShiftReport(start: Date?, end: Date?) {
        clearDataTables()

        // Reports are loaded off the main thread; each step stops early once the task is stopped.
        lifecycleScope.launch(Dispatchers.IO) {
            // Each display step fetches on this IO thread and queues its own main-thread update,
            // so the views are updated in the same order as the steps run.
            displayDataTableVatReport(start, end)
            if (isTaskStopped()) return@launch
            displayPaymentMethodsReport(start, end)
            if (isTaskStopped()) return@launch
            displayShiftReportPerGroupedProducts(start, end)
            if (isTaskStopped()) return@launch
            displayShiftReportPerUser(start, end)
            if (isTaskStopped()) return@launch
            displayCashBalanceReport(start, end)
            if (isTaskStopped()) return@launch
            displayTotalCashWithForeign(start, end)
            if (isTaskStopped()) return@launch
            displayTurnoverReport(start, end)
            if (isTaskStopped()) return@launch
            displayDiscountsReport(start, end)
            if (isTaskStopped()) return@launch

            // Uses the same tip flag as onViewCreated, so the tip tables are loaded only when they
            // are visible.
            if ((context?.applicationContext as? CroApplication)?.shouldShowTipFeature() == true) {
                displayTipsReportPerUser(start, end)
                if (isTaskStopped()) return@launch
                displayTipsReportPerPayment(start, end)
                if (isTaskStopped()) return@launch
            }

            displayDepositReport(start, end)
            if (isTaskStopped()) return@launch

            // Reached only when no check above stopped the run. It is called from the IO coroutine
            // after the steps have queued their main-thread updates, and those updates may not
            // have run yet.
            hideProgressDialog()
        }
    }

    /**
     * Follows the VAT step's pattern. Payment totals are fetched on the caller's thread, then the
     * footer, the range and a new PaymentMethodReportViewModel are set on the main thread.
     */
    override fun displayPaymentMethodsReport(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val paymentReport = ecrModel.reportProvider.getPaymentMethodTotalsReport(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)
                        ?.footerRowEntity = paymentReport

                    requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)?.startDate = startDate
                    requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)?.endDate = endDate

                    requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)?.setViewModel(
                        PaymentMethodReportViewModel(
                            startDate,
                            endDate,
                            ecrModel
                        ),
                        this@ShiftReportFragmentCro
                    )
                }
            }
        }
    }

    /**
     * Fetches the product group rows synchronously on the caller's thread and hands the whole list
     * to a new ProductsGroupReportAdapterCro, replacing the empty adapter that clearDataTables
     * set. Nothing changes when a date is null.
     */
    override fun displayShiftReportPerGroupedProducts(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val products =
                ecrModel.reportProvider.getShiftReportOfProductsSynchronous(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.apply {
                        adapter = ProductsGroupReportAdapterCro(
                            priceFormatter,
                            ecrModel,
                            products,
                            startDate,
                            endDate
                        )
                    }
                }
            }
        }
    }

    /**
     * User totals become the footer and a new UsersShiftReportViewModel is attached for the range,
     * replacing the dates that onViewCreated copied in.
     */
    override fun displayShiftReportPerUser(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val usersReport = ecrModel.reportProvider.getUsersTotalsReport(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<UsersShiftReportDataTableCRO>(R.id.dataTableUsersReportCro)
                        ?.footerRowEntity = usersReport

                    requireView().findViewById<UsersShiftReportDataTableCRO>(R.id.dataTableUsersReportCro)?.startDate = startDate
                    requireView().findViewById<UsersShiftReportDataTableCRO>(R.id.dataTableUsersReportCro)?.endDate = endDate

                    requireView().findViewById<UsersShiftReportDataTableCRO>(R.id.dataTableUsersReportCro)?.setViewModel(
                        UsersShiftReportViewModel(
                            startDate,
                            endDate,
                            ecrModel
                        ),
                        this@ShiftReportFragmentCro
                    )
                }
            }
        }
    }

    /**
     * generateShiftReport still calls this step and checks isTaskStopped after it, but no table is
     * updated here.
     */
    override fun displayCashBalanceReport(startDate: Date?, endDate: Date?) {
        // Intentionally empty.
    }

    /**
     * Fetches tip totals for the range and sets them as the footer of the per-user tip table. It
     * then attaches a new TipShiftReportUserViewModel and asks the table's adapter to redraw.
     */
    override fun displayTipsReportPerUser(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val tipReport = ecrModel.reportProvider.getTipTotalsReport(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.footerRowEntity = tipReport

                    requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.startDate = startDate
                    requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.endDate = endDate

                    requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.setViewModel(
                            TipShiftReportUserViewModel(
                                    startDate,
                                    endDate,
                                    ecrModel
                            ),
                            this@ShiftReportFragmentCro
                    )

                    // When the table has no adapter, the refresh is skipped.
                    requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Runs the same getTipTotalsReport query as the per-user step for the same range, so the same
     * totals are fetched again and become this table's footer. The table then gets a
     * TipShiftReportPaymentViewModel and an adapter refresh.
     */
    override fun displayTipsReportPerPayment(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val tipReport = ecrModel.reportProvider.getTipTotalsReport(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.footerRowEntity = tipReport

                    requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.startDate = startDate
                    requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.endDate = endDate

                    requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.setViewModel(
                            TipShiftReportPaymentViewModel(
                                    startDate,
                                    endDate,
                                    ecrModel
                            ),
                            this@ShiftReportFragmentCro
                    )

                    requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Nothing is fetched here and no footer is set. The cash-in-hand table gets only the range, a
     * new CashInHandViewModel and an adapter refresh, all on the main thread.
     */
    override fun displayTotalCashWithForeign(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<CashInHandDataTableCRO>(R.id.dataTableCashInHandCro)?.startDate = startDate
                    requireView().findViewById<CashInHandDataTableCRO>(R.id.dataTableCashInHandCro)?.endDate = endDate

                    requireView().findViewById<CashInHandDataTableCRO>(R.id.dataTableCashInHandCro)?.setViewModel(
                        CashInHandViewModel(
                            startDate,
                            endDate,
                            ecrModel
                        ),
                        this@ShiftReportFragmentCro
                    )

                    requireView().findViewById<CashInHandDataTableCRO>(R.id.dataTableCashInHandCro)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Discount totals become the footer, then a new DiscountsReportViewModel is attached and the
     * adapter refreshed, as in the tip steps.
     */
    override fun displayDiscountsReport(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val discountsReport = ecrModel.reportProvider.getDiscountsTotalReport(startDate, endDate)

            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)?.footerRowEntity = discountsReport

                    requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)?.startDate = startDate
                    requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)?.endDate = endDate

                    requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)?.setViewModel(
                            DiscountsReportViewModel(
                                    startDate,
                                    endDate,
                                    ecrModel
                            ),
                            this@ShiftReportFragmentCro
                    )

                    requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)?.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * As in the cash-in-hand step, the deposit table gets only its range and a new
     * DepositReportViewModel, with no footer and no adapter refresh.
     */
    override fun displayDepositReport(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            context?.apply {
                viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                    requireView().findViewById<DepositDataTableCRO>(R.id.dataTableDepositCro)?.startDate = startDate
                    requireView().findViewById<DepositDataTableCRO>(R.id.dataTableDepositCro)?.endDate = endDate

                    requireView().findViewById<DepositDataTableCRO>(R.id.dataTableDepositCro)?.setViewModel(
                        DepositReportViewModel(
                            startDate,
                            endDate,
                            ecrModel
                        ),
                        this@ShiftReportFragmentCro
                    )
                }
            }
        }
    }

    /**
     * Fetches the turnover report on the caller's thread and passes it, with the range, to the
     * three-argument displayTurnoverReport overload on the main thread. Unlike the other steps
     * there is no context check here; only a missing view lifecycle owner skips the launch.
     */
    override fun displayTurnoverReport(startDate: Date?, endDate: Date?) {
        if (startDate != null && endDate != null) {
            val turnoverShiftReport = ecrModel.reportProvider.getTurnoverShiftReport(startDate, endDate)

            viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch(Dispatchers.Main) {
                displayTurnoverReport(turnoverShiftReport, startDate, endDate)
            }
        }
    }

    /**
     * Resets each footer to an empty report object and redraws, so old totals do not stay on
     * screen while new ones load. The VAT, payment and discount tables are looked up without a
     * null check, so they must exist in the inflated layout. The tip tables go through a null-safe
     * call and are reset even when hidden. This changes views, so it needs the main thread.
     */
    override fun clearDataTables() {
        requireView().findViewById<VatDataTableCRO>(R.id.dataTableVatCro).apply {
            footerRowEntity = VatShiftReport(null, null, null)
            notifyDataSetChanged()
        }

        requireView().findViewById<PaymentMethodsReportDataTableCRO>(R.id.dataTablePaymentMethodsReportCro)
            .apply {
                footerRowEntity = ShiftPaymentMethodReport(null, null, null)
                notifyDataSetChanged()
            }

        // The product list gets a fresh adapter over an empty list, using the picker's current
        // dates, rather than having its old adapter's data cleared.
        requireView().findViewById<RecyclerView>(R.id.productGroupReportRecycler)?.apply {
            adapter = ProductsGroupReportAdapterCro(
                priceFormatter,
                ecrModel,
                emptyList(),
                filterDateRangePicker.startDate,
                filterDateRangePicker.endDate
            )
            adapter?.notifyDataSetChanged()
        }

        requireView().findViewById<DiscountsDataTableCRO>(R.id.dataTableDiscountsCro)
                .apply {
                    footerRowEntity = DiscountShiftReport(null, null)
                    notifyDataSetChanged()
                }

        requireView().findViewById<TipsShiftReportPerUserDataTable>(R.id.dataTableTipsCro)
                ?.apply {
                    footerRowEntity = TipShiftReport()
                    notifyDataSetChanged()
                }

        requireView().findViewById<TipsShiftReportPerPaymentDataTable>(R.id.dataTableTipsPerPaymentCro)
                ?.apply {
                    footerRowEntity = TipShiftReport()
                    notifyDataSetChanged()
                }
    }

    /**
     * checkValidFilterRange returns true when the range must be rejected. True shows the
     * invalid_date_filter error and skips the parent's loading; false hands over to the parent
     * unchanged.
     */
    override fun displayReportByShift(shift: Shift?) {
        if (checkValidFilterRange()) {
            showErrorSnack(getString(R.string.invalid_date_filter))
        } else {
            super.displayReportByShift(shift)
        }
    }

    /**
     * Applies the same range check before the parent loads reports by dates.
     */
    override fun displayReportsByDates() {
        if (checkValidFilterRange()) {
            showErrorSnack(getString(R.string.invalid_date_filter))
        } else {
            super.displayReportsByDates()
        }
    }

    /**
     * Logs both bounds at debug level, then applies the same range check before the parent builds
     * the shift list. limit is passed through as given, including null.
     */
    override fun createShiftListAdapter(startDate: Date?, endDate: Date?, limit: Int?) {
        Log.d("## createShiftListAdapter startDate", startDate.toString())
        Log.d("## createShiftListAdapter endDate", endDate.toString())
        if (checkValidFilterRange()) {
            showErrorSnack(getString(R.string.invalid_date_filter))
        } else {
            super.createShiftListAdapter(startDate, endDate, limit)
        }
    }

    /**
     * Builds a two-choice dialog with null button listeners and attaches the real ones only after
     * showing it, because getButton returns the buttons only once the dialog is shown. Listeners
     * set this way replace the default auto-dismiss, so each one dismisses the dialog itself. If
     * showWithFlags does not return an AlertDialog, the buttons get no listeners.
     */
    override fun prepareForPrint() {
        val dialog = AlertDialog.Builder(context, com.torratix.ecr.R.style.ECRAlertDialogs)
            .setMessage(getString(R.string.msg_choose_printout))
            .setTitle(getString(com.torratix.ecr.R.string.lbl_report_print_title))
            .setPositiveButton(getString(R.string.print_full_report), null)
            .setNeutralButton(getString(R.string.print_per_vat_group), null)
            .create()
        val shownDialog = dialog.showWithFlags(true)
        (shownDialog as? AlertDialog)?.apply {
            // The positive choice prints the full report, with simplified false.
            getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                printReport(false)
                shownDialog.dismiss()
            }
            // The neutral choice prints the per-VAT report.
            getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                printVatReport()
                shownDialog.dismiss()
            }
        }
    }


    /**
     * Takes the print range from the selected shift or from the picker, then broadcasts a shift
     * report print. With BY_SHIFT and no selected shift, it shows an info snack and logs instead
     * of printing. The shift range ends at now when there is no close event or when isShiftOpen
     * reports the close event as open. For example, a shift opened at 08:00 with no close event
     * and printed at 14:30 covers 08:00 to 14:30.
     */
    override fun printReport(simplified: Boolean) {
        var reportStartDate: Date? = null
        var reportEndDate: Date? = null
        if (selectedReportType == ReportType.BY_SHIFT) {
            if (selectedShift == null) {
                context?.apply {
                    Snack.build(this)
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .setText(getString(com.torratix.ecr.R.string.choose_a_shift_to_display_reports))
                        .show()
                }

                Log.e("ShiftReportFragment", "selectedShift is null while selectedReportType is BY_SHIFT")
                return
            }
            reportStartDate = selectedShift?.shiftOpenEvent?.eventTime
            reportEndDate = selectedShift?.shiftCloseEvent?.eventTime ?: Date()
            selectedShift?.shiftCloseEvent?.apply {
                if (isShiftOpen(this)) {
                    reportEndDate = Date()
                }
            }
        } else {
            reportStartDate = filterDateRangePicker.startDate
            reportEndDate = filterDateRangePicker.endDate
        }
        // If the start is still null, for instance for a shift with no open event, only an error
        // is logged.
        if (reportStartDate != null && reportEndDate != null) {
            context?.apply {
                // reportEndDate needs !! because it is reassigned inside the apply lambda above,
                // which stops Kotlin from smart-casting it after the null check. Skip and limit
                // come from the cash movements table's current data source factory, and fall back
                // to 0 and 10 when the table, view model or factory is missing.
                PrintingBroadcasts.printShiftReport(
                    this,
                    reportStartDate,
                    reportEndDate!!,
                    simplified,
                    requireView().findViewById<CashMovementsDataTableCRO>(R.id.dataTableCashMovementsReportCro)?.viewModel?.dataSourceFactory?.skip ?: 0,
                    requireView().findViewById<CashMovementsDataTableCRO>(R.id.dataTableCashMovementsReportCro)?.viewModel?.dataSourceFactory?.limit ?: 10,
                    false)
            }

        } else {
            Log.e("ShiftReportFragment", "dates for printing returned null. printFromDate = '$reportStartDate', printToDate = '$reportEndDate'")
        }
    }

    /**
     * As in printReport, a shift without a close event prints up to now.
     */
    override fun printVatReport() {
        // Resolves the range as printReport does, but without the isShiftOpen check, so a shift
        // that has a close event always ends at that event's time.
        var reportStartDate: Date? = null
        var reportEndDate: Date? = null
        if (selectedReportType == ReportType.BY_SHIFT) {
            if (selectedShift == null) {
                context?.apply {
                    Snack.build(this)
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .setText(getString(com.torratix.ecr.R.string.choose_a_shift_to_display_reports))
                        .show()
                }

                Log.e("ShiftReportFragment", "selectedShift is null while selectedReportType is BY_SHIFT")
                return
            }
            reportStartDate = selectedShift?.shiftOpenEvent?.eventTime
            reportEndDate = selectedShift?.shiftCloseEvent?.eventTime ?: Date()
        } else {
            reportStartDate = filterDateRangePicker.startDate
            reportEndDate = filterDateRangePicker.endDate
        }

        if (reportStartDate != null && reportEndDate != null) {
            context?.apply {
                // Both dates smart-cast here because neither is reassigned inside a lambda. Skip
                // and limit come from the cash movements table with the same fallbacks of 0 and
                // 10.
                PrintingBroadcasts.printVatReport(
                    this,
                    reportStartDate,
                    reportEndDate,
                    requireView().findViewById<CashMovementsDataTableCRO>(R.id.dataTableCashMovementsReportCro)?.viewModel?.dataSourceFactory?.skip ?: 0,
                    requireView().findViewById<CashMovementsDataTableCRO>(R.id.dataTableCashMovementsReportCro)?.viewModel?.dataSourceFactory?.limit ?: 10)
            }
        } else {
            Log.e("ShiftReportFragment", "dates for printing returned null. printFromDate = '$reportStartDate', printToDate = '$reportEndDate'")
        }
    }

    /**
     * Every completed range selection reloads through onReportTypeSelected with the current type,
     * or with BY_SHIFT when none is set. The picker buttons are looked up through the nullable
     * view, so calling this before a view exists attaches no click handlers. Each picker also
     * needs an attached activity.
     */
    override fun initDateRangePicker() {
        filterDateRangePicker.setOnDateRangeSet {
            when {
                selectedReportType != null -> onReportTypeSelected(selectedReportType!!)
                else -> onReportTypeSelected(ReportType.BY_SHIFT)
            }
        }

        view?.findViewById<Button>(R.id.startDateRangePicker)?.setOnClickListener {
            activity?.apply {
                filterDateRangePicker.pickStartDate(this)
            }
        }

        view?.findViewById<Button>(R.id.endDateRangePicker)?.setOnClickListener {
            activity?.apply {
                filterDateRangePicker.pickEndDate(this)
            }
        }
    }

    /**
     * Returns true, meaning the range is rejected, only when the start and end fall in different
     * years and the range crosses from a year before 2023 into 2023 or later. For example,
     * 2022-12-20 to 2023-01-05 returns true. 2023-03-01 to 2024-02-01 returns false because the
     * start is already in 2023, and 2021 to 2022 returns false because neither side reaches 2023.
     */
    private fun checkValidFilterRange(): Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy", Locale.getDefault())

        val startFilterYear = simpleDateFormat.format(filterDateRangePicker.startDate)
        val endFilterYear = simpleDateFormat.format(filterDateRangePicker.endDate)

        // A range inside a single year is accepted here without looking at the 2023 boundary.
        if (startFilterYear != endFilterYear) {
            if(startFilterYear.toInt() < yearFilter2023 && endFilterYear.toInt() >= yearFilter2023)
                return true
        }
        return false
    }
}
