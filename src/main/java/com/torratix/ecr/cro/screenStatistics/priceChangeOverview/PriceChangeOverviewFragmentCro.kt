/*
 * Shows a price-change table for incoming-receipt warehouse documents inside a fragment whose
 * layout is inflated into a view stub. Each refresh loads data on an IO coroutine and cancels any
 * earlier refresh. The loaded products, documents and document IDs go into static fields of
 * PriceChangeRowsDataSourceFactory on the main thread, and then a new PriceChangeViewModel is
 * bound to the table. Applying a filter passes a year check before reloading. onDestroyView
 * cancels the job and empties those shared fields.
 */
package com.torratix.ecr.cro.screenStatistics.priceChangeOverview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.cro.R
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeOverviewFragment
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeRowsDataSourceFactory
import com.torratix.ecr.screenStatistics.priceChangeOverview.PriceChangeViewModel
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PriceChangeOverviewFragmentCro : PriceChangeOverviewFragment() {

    /**
     * Holds the latest refresh so that a newer refresh or onDestroyView can cancel it before it
     * publishes data.
     */
    private var refreshJob: Job? = null
    /**
     * Year boundary that checkValidFilterRange tests the picked date range against.
     */
    private val YEAR_FILTER_2023 = 2023

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        //This is for inflating the layout file provided in getViewStubLayoutResource() function parameter.
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = view.findViewById<ViewStub>(R.id.fragmentViewStub)
        // The stub's layout resource must be set before inflate(), and a ViewStub can be inflated
        // only once.
        viewStub.layoutResource = viewStubLayoutResource
        viewStub.inflate()
        // Runs after inflation so that views from the stub's layout can be found under the
        // returned root.
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_price_change_cro
    }

    override fun initDataTable() {
        // Formatters are assigned before the first refresh binds a view model to the table.
        requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).priceFormatter = priceFormatter
        requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).dateFormatter = dateFormatter

        refreshDataTableItems()
        initializeProductPicker()
    }

    override fun refreshDataTableItems() {
        // Cancelling here stops an older refresh with a previous filter from overwriting the
        // shared factory data after this one.
        refreshJob?.cancel()

        refreshJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // The filter and picker dates are read once, so every query in this run uses the same
            // range.
            val filter = getByDatesFilter()
            val startDate = filterDateRangePicker.startDate
            val endDate = filterDateRangePicker.endDate

            val productsAll = CatalogItemAdapter().findAllProductsIncludingDeleted().toList()
            val docsAll = WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.INCOMING_RECEIPT, filter).toList()
            // Keeps only the non-null document IDs of items in the range, with duplicates
            // collapsed by the set.
            val docIdsWithItems = WarehouseDocumentItemAdapter().findAllWarehouseItemsInRange(startDate, endDate)
                .mapNotNull { it.warehouseDocumentId }.toSet()

            // Check if job was cancelled (e.g. new filter applied) before updating UI
            if (!isActive) return@launch

            withContext(Dispatchers.Main) {
                // Records with a null _id are left out of the lookup maps but stay in the full
                // lists below. If two records share an ID, associateBy keeps the last one.
                PriceChangeRowsDataSourceFactory.productsById = productsAll.filter { it._id != null }.associateBy { it._id!! }
                PriceChangeRowsDataSourceFactory.docsById = docsAll.filter { it._id != null }.associateBy { it._id!! }
                PriceChangeRowsDataSourceFactory.products = productsAll
                PriceChangeRowsDataSourceFactory.warehouseDocuments = docsAll
                PriceChangeRowsDataSourceFactory.warehouseDocumentItems = emptyList()
                PriceChangeRowsDataSourceFactory.warehouseDocumentIdsWithItems = docIdsWithItems

                // The view model is built from the same filter the document query used, and
                // invalidate then redraws the table.
                requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).setViewModel(
                    PriceChangeViewModel(filter), this@PriceChangeOverviewFragmentCro
                )
                requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).invalidate()
            }
        }
    }

    override fun printPriceChange() {
        // Copies the table's current rows. A null anywhere in the chain gives null, and then
        // nothing is printed.
        val list = requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).viewModel?.liveData?.value?.toMutableList()
        context?.let {
            // Prints only while a context is available and there is at least one row.
            if (!list.isNullOrEmpty()) {
                PrintingBroadcasts.printPriceChange(it, list)
            }
        }
    }

    override fun initHideFloatingButtonOnScrollDown() {
        // Reaching the bottom hides the print button and scrolling up shows it again. The state
        // checks skip the call when the button is already in that state or moving toward it.
        requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).addOnScrolledToBottomCallback { isBottom, _ ->
            if (isBottom && requireView().findViewById<FloatingActionButton>(R.id.printPriceChange).isOrWillBeShown) {
                requireView().findViewById<FloatingActionButton>(R.id.printPriceChange)?.hide()
            }
        }

        requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).addOnScrollUpCallback { _, _ ->
            if (requireView().findViewById<FloatingActionButton>(R.id.printPriceChange).isOrWillBeHidden) {
                requireView().findViewById<FloatingActionButton>(R.id.printPriceChange)?.show()
            }
        }
    }

    override fun applyFilter() {
        // Despite its name, checkValidFilterRange returns true for a rejected range. For example,
        // 2022-12-01 to 2023-01-15 gives "2022" and "2023", with 2022 < 2023 and 2023 >= 2023, so
        // an error is shown instead of a reload.
        if (checkValidFilterRange()) {
            showErrorSnack(getString(R.string.invalid_date_filter))
        } else {
            refreshDataTableItems()
        }
    }

    override fun updateData() {
        accessView {
            // Redraws with the current view model and scrolls back to the first row.
            requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).invalidate()
            requireView().findViewById<PriceChangeDataTableCro>(R.id.dataTablePriceChangeCro).scrollToStart()
        }
    }

    /**
     * Returns true when the filter range starts before 2023 and ends in 2023 or later,
     * i.e. when it spans over the start of 2023.
     */
    private fun checkValidFilterRange(): Boolean {
        val simpleDateFormat = SimpleDateFormat("yyyy", Locale.getDefault())
        val startDateInString = simpleDateFormat.format(filterDateRangePicker.startDate)
        val endDateInString = simpleDateFormat.format(filterDateRangePicker.endDate)
        // Only the years are compared. A range from 2021 to 2022 gives false, and so does one
        // inside a single year such as 2023 to 2023.
        return startDateInString != endDateInString && startDateInString.toInt() < YEAR_FILTER_2023 && endDateInString.toInt() >= YEAR_FILTER_2023
    }

    override fun onDestroyView() {
        // The job is cancelled before the reset so that a pending refresh cannot refill the shared
        // fields afterward.
        refreshJob?.cancel()
        refreshJob = null
        // These static fields outlive the fragment, so they are emptied to release the loaded
        // lists and maps when the view goes away.
        PriceChangeRowsDataSourceFactory.warehouseDocumentIdsWithItems = emptySet()
        PriceChangeRowsDataSourceFactory.products = emptyList()
        PriceChangeRowsDataSourceFactory.warehouseDocuments = emptyList()
        PriceChangeRowsDataSourceFactory.warehouseDocumentItems = emptyList()
        PriceChangeRowsDataSourceFactory.productsById = emptyMap()
        PriceChangeRowsDataSourceFactory.docsById = emptyMap()
        super.onDestroyView()
    }
}
