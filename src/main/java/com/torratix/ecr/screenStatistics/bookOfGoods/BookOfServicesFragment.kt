/*
 * Shows the services variant of the book report: a data table bound to a report view model for a
 * date range, with debit and discharge totals and a print button. Totals are fetched on the IO
 * dispatcher from the book-of-goods provider and written to text views on the main thread, with a
 * progress dialog shown meanwhile. Applying a filter rebuilds the table's view model from the date
 * range picker, reloads the totals, then invalidates the table and scrolls it to the start.
 * Printing takes the rows currently held in the table's live data and sends them only when there
 * are between one and 100.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.BookOfServicesDataSourceFactory
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.BookOfServicesReportViewModel
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date

class BookOfServicesFragment : BookOfGoodsFragment() {

    override fun getContentLayout(): Int {
        return R.layout.fragment_book_of_services
    }

    private var viewModel: BookOfServicesReportViewModel? = null


    /**
     * Gives the table its formatters and model first, then applies the current date filter through
     * refreshDataTableItems.
     */
    override fun initDataTable() {
        requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)?.priceFormatter =
            priceFormatter
        requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)?.dateFormatter =
            dateFormatter
        requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)?.model =
            ecrModel
        refreshDataTableItems()
    }

    override fun displayDataTableBook(startDate: Date?, endDate: Date?) {
        // Does nothing when either date is null or the fragment has no context.
        if (startDate != null && endDate != null && context != null) {
            lifecycleScope.launch(Dispatchers.Main) {
                // Totals read the picker's dates rather than these arguments, so they match the
                // table only when the picker already holds the same range.
                setTotalDebitAndDischarge()
                requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)
                    ?.setViewModel(
                        BookOfServicesReportViewModel(startDate, endDate, ecrModel),
                        this@BookOfServicesFragment
                    )
            }
        }
    }

    override fun setTotalDebitAndDischarge() {
        // Shown on the calling thread; it is hidden in the main-thread block below once the totals
        // arrive.
        showProgressDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            // The query runs on the IO dispatcher and returns a pair with debit first and
            // discharge second.
            val totals = ecrModel.bookOfGoodsProvider.getBookOfGoodsReportTotals(
                filterDateRangePicker.startDate,
                filterDateRangePicker.endDate,
                true
            )
            // Checked after the query returns, so no UI update is posted once the fragment has
            // lost its context.
            if (context != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    val totalDebit = totals.first
                    val totalDischarge = totals.second
                    hideProgressDialog()
                    // Here view is the fragment's root view, which is null once it is destroyed,
                    // hence the safe calls.
                    view?.findViewById<MaterialTextView?>(R.id.totalDebit)?.text =
                        priceFormatter.defaultCurrencyFormattedText(
                            totalDebit,
                            ecrModel,
                            filterDateRangePicker.startDate,
                            filterDateRangePicker.endDate,
                            priceFormatter
                        )
                    view?.findViewById<MaterialTextView?>(R.id.totalDischarge)?.text =
                        priceFormatter.defaultCurrencyFormattedText(
                            totalDischarge,
                            ecrModel,
                            filterDateRangePicker.startDate,
                            filterDateRangePicker.endDate,
                            priceFormatter
                        )
                }
            }
        }
    }

    override fun refreshDataTableItems() {
        // The filter is set only when the table's current factory is a
        // BookOfServicesDataSourceFactory; a missing table or another factory type leaves
        // everything untouched.
        lifecycleScope.launch(Dispatchers.IO) {
            (requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)?.viewModel?.dataSourceFactory as? BookOfServicesDataSourceFactory)?.filter = getByDatesFilter()
            // Invalidation touches the view, so it is posted back to the main thread after the
            // filter is set.
            launch(Dispatchers.Main) {
                requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfServices).invalidate()
            }
        }
    }

    override fun initHideFloatingButtonOnScrollDown() {

        // Hides the print button when the callback reports controls hidden, unless the button is
        // already hidden or hiding.
        requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)
            ?.addOnScrolledToBottomCallback { controlsHidden, triggeredByUser ->
                if (controlsHidden) {
                    if (requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods).isOrWillBeShown) {
                        requireView().findViewById<FloatingActionButton?>(R.id.printBookOfGoods)
                            ?.hide()
                    }
                }
            }

        requireView().findViewById<BookOfGoodsDataTable?>(R.id.dataTableBookOfServices)
            ?.addOnScrollUpCallback { _, _ ->
                if (requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods).isOrWillBeHidden) {
                    requireView().findViewById<FloatingActionButton?>(R.id.printBookOfGoods)
                        ?.show()
                }
            }
    }


    override fun applyFilter() {
        val dataTable =
            requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfServices)

        // The new view model takes its range from the picker, so the rows, the totals and the
        // printed data all use the same dates.
        dataTable?.setViewModel(
            BookOfServicesReportViewModel(
                filterDateRangePicker.startDate,
                filterDateRangePicker.endDate,
                ecrModel
            ), this
        )
        setTotalDebitAndDischarge()

        // Runs last, invalidating the table and scrolling back to its first row.
        updateData()
    }

    override fun printBookOfGoods() {
        val dataTable =
            requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfServices)
        val data: List<BookOfGoodsProvider.BookOfGoodsReport> =
            (dataTable?.viewModel?.liveData?.value ?: listOf()).toList()

        when {
            // For example 101 rows shows the warning snack and prints nothing, while exactly 100
            // rows goes on to print.
            data.size > 100 -> {
                context?.let {
                    Snack.build(it)
                        .setText(it.getString(R.string.msg_print_too_big))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .setAboveDialogFooterElements()
                        .show()
                }
            }

            else -> {
                context?.let {
                    // An empty list prints nothing and shows no message.
                    if (data.isNotEmpty()) {
                        PrintingBroadcasts.printBookReport(
                            it,
                            data,
                            filterDateRangePicker.startDate,
                            filterDateRangePicker.endDate,
                            true
                        )
                    }
                }
            }
        }
    }

    /**
     * Both steps run through accessView, which the base fragment supplies.
     */
    override fun updateData() {
        accessView {
            requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfServices)?.invalidate()
            requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfServices)
                ?.scrollToStart()
        }
    }
}
