/*
 * Shows a goods report for a chosen date range as a paged table, with turnover and discount totals
 * and a print button. The range lives in filterDateRangePicker, and every query, total, filter and
 * print call reads its startDate and endDate. On view creation the range is set to the start of
 * today through now, and then the table, totals, picker buttons and print button are wired up.
 * Each later range change goes through applyFilter, which replaces the table's view model, reloads
 * the totals on an IO coroutine, and resets the table. The range survives recreation as
 * epoch-millisecond strings in the saved-state bundle.
 */
package com.torratix.ecr.screenStatistics.bookOfGoods

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.BookOfGoodsDataSourceFactory
import com.torratix.ecr.screenStatistics.shiftReport.dataTablesAndViewModels.BookOfGoodsReportViewModel
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.bson.Document

open class BookOfGoodsFragment : BaseViewStubFragment(), BookOfGoodsFragmentView {

	companion object {
		const val TAG = "BookOfGoodsFragment"

		const val EXTRA_FILTER_PRODUCT = "book-of-goods-extra-filter-product"
		/**
		 * Saved-state keys; the start and end entries hold the range bounds as epoch milliseconds
		 * in text.
		 */
		const val EXTRA_FILTER_START_DATE = "book-of-goods-extra-filter-start-date"
		const val EXTRA_FILTER_END_DATE = "book-of-goods-extra-filter-end-date"
	}

	private lateinit var presenter: BookOfGoodsFragmentPresenter

	var viewModelBooks: BookOfGoodsReportViewModel? = null

	/**
	 * Holds the range query built once in onViewCreated; later range changes do not update it,
	 * because refreshDataTableItems builds a fresh query instead.
	 */
	lateinit var filter: Document

	override fun getViewStubLayoutResource(): Int = getContentLayout()

	override fun onCreate(savedInstanceState: Bundle?) {
		// A presenter supplied through setPresenter before onCreate is kept rather than replaced.
		if (!::presenter.isInitialized) {
			createPresenter()
		}
		super.onCreate(savedInstanceState)
	}

	override fun getContentLayout(): Int = R.layout.fragment_book_of_goods

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// initFilters must run first, because getByDatesFilter and the totals query, which is
		// reached through applyFilter, read the picker dates and force them non-null.
		initFilters()
		filter = getByDatesFilter()
		initDateRangePicker()
		initDataTable()
		initHideFloatingButtonOnScrollDown()

		requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods).setOnClickListener {
			printBookOfGoods()
		}

        if (context != null) {
            presenter.displayDataTableBook(filterDateRangePicker.startDate, filterDateRangePicker.endDate)
        }
	}

	override fun displayDataTableBook(startDate: Date?, endDate: Date?) {
		// If either bound is missing, nothing is shown.
		if (startDate != null && endDate != null) {
			if (context != null) {
				// setTotalDebitAndDischarge starts its own IO job, so the new view model is set
				// without waiting for the totals.
				lifecycleScope.launch(Dispatchers.Main) {
                    setTotalDebitAndDischarge()
                    val table = requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)
                    table?.setViewModel(
                        BookOfGoodsReportViewModel(
                            startDate,
                            endDate,
                            ecrModel!!
                        ), this@BookOfGoodsFragment
                    )
				}
			}
		}
	}

	/**
	 * Holds the active range; the picker's set callback, wired in initDateRangePicker, pushes each
	 * new range into the view.
	 */
	val filterDateRangePicker: DateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)

	fun showProgressDialog() {
		showProcessingProgressBar()
	}

	/**
	 * Posting through MainThreadExecutor lets this be called from a background coroutine.
	 */
	fun hideProgressDialog() {
		MainThreadExecutor().execute {
			hideProcessingProgressBar()
		}
	}

	/**
	 * Shows progress, asks the goods provider on IO for a pair of turnover and discount over the
	 * current range, then formats both on the main thread into the totalDebit and totalDischarge
	 * views; the null assertion on the provider result turns a missing provider or result into an
	 * exception inside the coroutine.
	 */
	override fun setTotalDebitAndDischarge() {
		showProgressDialog()
        lifecycleScope.launch(Dispatchers.IO) {
            val totalPair = ecrModel!!.bookOfGoodsProvider?.getBookOfGoodsReportTotals(
				filterDateRangePicker.startDate!!,
				filterDateRangePicker.endDate!!,
				false
			)!!
			if (context != null) {
				lifecycleScope.launch(Dispatchers.Main) {
					val (turnover, discount) = totalPair
					hideProgressDialog()
					// The view can be destroyed while the query runs; progress is hidden before
					// this check so it never stays on screen.
					if (view == null) return@launch

					val totalDebitView = requireView().findViewById<MaterialTextView>(R.id.totalDebit)
					totalDebitView?.text = priceFormatter!!.defaultCurrencyFormattedText(
						turnover,
						ecrModel!!,
						filterDateRangePicker.startDate!!,
						filterDateRangePicker.endDate!!,
						priceFormatter!!
					)

					val totalDischargeView = requireView().findViewById<MaterialTextView>(R.id.totalDischarge)
					totalDischargeView?.text = priceFormatter!!.defaultCurrencyFormattedText(
						discount,
						ecrModel!!,
						filterDateRangePicker.startDate!!,
						filterDateRangePicker.endDate!!,
						priceFormatter!!
					)
				}
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Dates are stored as epoch milliseconds in text, and onViewStateRestored reads them back
		// with the Date(Long) constructor, so both sides must keep that format.
		outState.putString(EXTRA_FILTER_START_DATE, filterDateRangePicker.startDate?.time?.toString())
		outState.putString(EXTRA_FILTER_END_DATE, filterDateRangePicker.endDate?.time?.toString())
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		if (savedInstanceState != null) {
			// A non-null bundle must hold both keys as numeric strings, because the null assertion
			// and toLong() throw otherwise.
			filterDateRangePicker.startDate = Date(savedInstanceState.getString(EXTRA_FILTER_START_DATE)!!.toLong())
			filterDateRangePicker.endDate = Date(savedInstanceState.getString(EXTRA_FILTER_END_DATE)!!.toLong())

			// The restored range is pushed to the table and the totals before the button labels
			// are refreshed.
			applyFilter()
			updateDateFilterView()
		}

		super.onViewStateRestored(savedInstanceState)
	}

	private fun initDateRangePicker() {
		// Capping at the end of today keeps future days out of the picker.
		filterDateRangePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now())
		filterDateRangePicker.onDateRangeSet = {
			if (context != null) {
				updateDateFilterView()
				applyFilter()
			}
		}
        requireView().findViewById<MaterialButton>(R.id.filterFrom)?.setOnClickListener {
            activity?.let { activity -> filterDateRangePicker.pickStartDate(activity) }
        }
        requireView().findViewById<MaterialButton>(R.id.filterTo)?.setOnClickListener {
            activity?.let { activity -> filterDateRangePicker.pickEndDate(activity) }
        }
	}

	open fun initDataTable() {
		// The table needs its formatters and model set before items load.
		requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)?.priceFormatter = priceFormatter!!
		requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)?.dateFormatter = dateFormatter!!
		requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)?.model = ecrModel!!

		// Load Items
		refreshDataTableItems()
	}

	/**
	 * Takes the data source factory from the table's current view model and, only when it is a
	 * BookOfGoodsDataSourceFactory, gives it a fresh range query, then invalidates the table on
	 * the main thread so it reloads.
	 */
	override fun refreshDataTableItems() {
        lifecycleScope.launch(Dispatchers.IO) {
            val viewModel = requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods).viewModel
            val dataSourceFactory: BookOfGoodsDataSourceFactory? = viewModel?.dataSourceFactory as? BookOfGoodsDataSourceFactory
            dataSourceFactory?.filter = getByDatesFilter()
            launch(Dispatchers.Main) {
				requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods).invalidate()
			}
		}
	}

	/**
	 * For a range of today 00:00 to 14:30 this yields {createdAt: {$gte: 00:00, $lt: 14:30}}, a
	 * MongoDB-style filter in which the end bound is exclusive.
	 */
	fun getByDatesFilter(): Document {
		val filter = Document()
			.append(
				"createdAt", Document()
					.append("\$gte", filterDateRangePicker.startDate)
					.append("\$lt", filterDateRangePicker.endDate)
			)
		return filter
	}

	open fun printBookOfGoods() {
		val viewModel = requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods).viewModel
		// Only rows already loaded into the live data are printed; if nothing has loaded yet the
		// list is empty.
		val bookReport: List<BookOfGoodsProvider.BookOfGoodsReport> = viewModel?.liveData?.value?.toList() ?: listOf()
		// A range of 101 or more rows gets a warning snack instead of printing, while exactly 100
		// still prints; an empty list does nothing.
		if (bookReport.size > 100) {
			context?.let {
				Snack.build(it)
					.setText(it.getString(R.string.msg_print_too_big))
					.setBackgroundColor(Snack.COLOR_WARNING)
					.setAboveDialogFooterElements()
					.show()
			}
		} else {
			if (context != null && bookReport.isNotEmpty()) {
				PrintingBroadcasts.printBookReport(
					context!!,
					bookReport,
					filterDateRangePicker.startDate!!,
					filterDateRangePicker.endDate!!,
					false
				)
			}
		}
	}

	open fun initHideFloatingButtonOnScrollDown() {
		// The print button hides once the table is scrolled to the bottom and reappears on any
		// upward scroll, so it does not cover the last rows.
		requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)
			.addOnScrolledToBottomCallback { scrolled: Boolean, _: Boolean ->
				if (scrolled && requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods)
						.isOrWillBeShown()
				) {
					requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods)?.hide()
				}
			}
		requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)
			.addOnScrollUpCallback { _: Int, _: Int ->
				if (requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods)
						.isOrWillBeHidden()
				) {
					requireView().findViewById<FloatingActionButton>(R.id.printBookOfGoods)?.show()
				}
			}
	}

	/**
	 * A new view model is built on every range change rather than refiltering the old one; the
	 * table is then invalidated and scrolled back to the start so the old position does not carry
	 * over.
	 */
	open fun applyFilter() {
        val table = requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)
        table?.setViewModel(
            BookOfGoodsReportViewModel(
                filterDateRangePicker.startDate,
                filterDateRangePicker.endDate,
                ecrModel!!
            ), this
        )
		setTotalDebitAndDischarge()
		updateData()
	}

	open fun updateData() {
		accessView {
			requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)?.invalidate()
			requireView().findViewById<BookOfGoodsDataTable>(R.id.dataTableBookOfGoods)?.scrollToStart()
		}
	}

	private fun initFilters() {
		// The default range runs from midnight today to the current moment.
		filterDateRangePicker.startDate = DateUtils.getStartOfDay(DateUtils.now())
		filterDateRangePicker.endDate = DateUtils.now()

		applyFilter()
		updateDateFilterView()
	}

	private fun updateDateFilterView() {
		val context = context ?: return
		// Both labels use the short date format of the current context and are skipped when the
		// fragment is detached.
		val formattedStartDate = dateFormatter!!.formatShortDate(context, filterDateRangePicker.startDate)
		val formattedEndDate = dateFormatter!!.formatShortDate(context, filterDateRangePicker.endDate)
		requireView().findViewById<MaterialButton>(R.id.filterFrom)
			?.text = getString(R.string.filter_from_with_value, formattedStartDate)

		requireView().findViewById<MaterialButton>(R.id.filterTo)
			?.text = getString(R.string.filter_to_with_value, formattedEndDate)
	}

	override fun setPresenter(presenter: BookOfGoodsFragmentPresenter) {
		this.presenter = presenter
	}

	/**
	 * Stores the new presenter in the field as well as returning it, which is why onCreate can
	 * ignore the return value.
	 */
	override fun createPresenter(): BookOfGoodsFragmentPresenter = BookOfGoodsFragmentPresenterImpl(this).also {
		presenter = it
	}
}
