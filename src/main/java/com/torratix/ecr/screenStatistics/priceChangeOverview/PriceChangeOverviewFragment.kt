/*
 * Shows price changes for a chosen date range, optionally narrowed to one product, in a paged data
 * table. onViewCreated sets default dates, wires the date and product pickers, and loads the
 * table. Every filter change goes through applyFilter, which builds a new view model from
 * getByDatesFilter and reloads the lookup lists the row factory reads. The filter state lives in
 * the date range picker and in the whisperer's selected item, and getByDatesFilter reads both each
 * time it is called. Dates and product are kept across recreation through the saved instance
 * bundle.
 */
package com.torratix.ecr.screenStatistics.priceChangeOverview

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.utils.DateRangePicker
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import kotlinx.android.synthetic.main.fragment_price_change.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.bson.Document
import java.util.Date

open class PriceChangeOverviewFragment : BaseViewStubFragment() {

    /**
     * Replaced as a whole when the product provider answers, and shared with the whisperer and its
     * adapter.
     */
    private var productList = mutableListOf<ProductCatalogItemEntity>()
    /**
     * Stays null until the products load asynchronously, so filters built before then cover dates
     * only.
     */
    private var productWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    val filterDateRangePicker = DateRangePicker(R.style.ECRDesign_datepicker)
    /**
     * Set once in onViewCreated; applyFilter and refreshDataTableItems build fresh documents
     * instead of reading it.
     */
    lateinit var filter: Document

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_price_change

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initFilters calls applyFilter before the whisperer exists, so the first query has no
        // product condition.
        initFilters()
        filter = getByDatesFilter()
        initDateRangePicker()
        initProductFilter()
        initDataTable()
        initHideFloatingButtonOnScrollDown()

        printPriceChange.setOnClickListener { printPriceChange() }
        btnClearProduct.setOnClickListener { resetProductFilter() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Dates are stored as Date.toString text and parsed back with the Date(String) constructor
        // in onViewStateRestored.
        outState.putString(EXTRA_FILTER_START_DATE, filterDateRangePicker.startDate.toString())
        outState.putString(EXTRA_FILTER_END_DATE, filterDateRangePicker.endDate.toString())
        // Null when nothing is selected or the whisperer is not yet created, and restore then
        // leaves the product unset.
        outState.putSerializable(EXTRA_FILTER_PRODUCT, productWhisperer?.selectedItem as? ProductCatalogItemEntity)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            filterDateRangePicker.startDate = Date(savedInstanceState.getString(EXTRA_FILTER_START_DATE))
            filterDateRangePicker.endDate = Date(savedInstanceState.getString(EXTRA_FILTER_END_DATE))
            (savedInstanceState.getSerializable(EXTRA_FILTER_PRODUCT) as? ProductCatalogItemEntity)?.let {
                // The safe call means the product is restored only if the whisperer has already
                // been created.
                productWhisperer?.selectedItem = it
            }

            // The view model is rebuilt from the restored dates before the From and To labels are
            // redrawn.
            applyFilter()
            updateDateFilterView()
        }
        super.onViewStateRestored(savedInstanceState)
    }

    private fun initDateRangePicker() {
        // Caps picking at the end of today, so no future date can be chosen.
        filterDateRangePicker.maxDate = DateUtils.getEndOfDay(DateUtils.now())
        filterDateRangePicker.setOnDateRangeSet {
            // The callback may fire after the fragment is detached, and then it does nothing.
            context ?: return@setOnDateRangeSet
            updateDateFilterView()
            applyFilter()
        }
        filterFrom?.setOnClickListener {
            activity?.let { activity ->
                filterDateRangePicker.pickStartDate(activity)
            }
        }
        filterTo?.setOnClickListener {
            activity?.let { activity ->
                filterDateRangePicker.pickEndDate(activity)
            }
        }
    }

    private fun initProductFilter() {
        productInputLayoutPriceChange.setEndIconOnClickListener {
            hostActivity().hideKeyboard()
            // Clearing the text also fires afterTextChanged, which calls resetProductFilter, so
            // applyFilter runs once there and again below.
            productPickerPriceChange?.text?.clear()
            productPickerPriceChange?.clearFocus()
            applyFilter()
        }

        productPickerPriceChange.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Only an empty field drops the product. Typing text alone does not filter until a
                // suggestion is picked.
                if (s.toString().isEmpty()) resetProductFilter()
            }
        })
    }

    open fun initDataTable() {
        // Formatters are set before the first refresh so the redrawn rows use them.
        dataTablePriceChange.priceFormatter = priceFormatter
        dataTablePriceChange.dateFormatter = dateFormatter
        refreshDataTableItems()
        initializeProductPicker()
    }

    open fun refreshDataTableItems() {
        // Load lookup data off the main thread, then redraw the table on the main thread
        lifecycleScope.launch(Dispatchers.IO) {
            (dataTablePriceChange.viewModel?.dataSourceFactory as? PriceChangeRowsDataSourceFactory)?.filter = getByDatesFilter()
            // These lists are companion fields on the factory, so every factory instance reads the
            // same copy. Deleted products are included so that older rows can still find their
            // product.
            PriceChangeRowsDataSourceFactory.products = CatalogItemAdapter().findAllProductsIncludingDeleted().toMutableList()
            // Uses only the date part of the current getByDatesFilter result, so the receipt list
            // follows the selected dates on every refresh.
            PriceChangeRowsDataSourceFactory.warehouseDocuments = WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(
                    WarehouseDocumentType.INCOMING_RECEIPT, Document("_m", getByDatesFilter().get("_m"))).toMutableList()
            // All warehouse items are loaded, with no date or product limit.
            PriceChangeRowsDataSourceFactory.warehouseDocumentItems = WarehouseDocumentItemAdapter().findAllWarehouseItems().toMutableList()

            // invalidate touches views, so it is switched back to the main thread.
            launch(Dispatchers.Main) { dataTablePriceChange.invalidate() }
        }
    }

    open fun printPriceChange() {
        // Prints only the rows currently held by the live data, and sends nothing when that list
        // is null or empty.
        val priceChangeList = dataTablePriceChange.viewModel?.liveData?.value?.toMutableList()
        context?.let {
            if (priceChangeList?.isNotEmpty() == true)
                PrintingBroadcasts.printPriceChange(it, priceChangeList)
        }
    }

    open fun initHideFloatingButtonOnScrollDown() {
        // Hides the print button at the bottom of the list, so it does not cover the last rows.
        dataTablePriceChange.addOnScrolledToBottomCallback { scrolledToBottom, _ ->
            if (scrolledToBottom && printPriceChange.isOrWillBeShown) {
                printPriceChange?.hide()
            }
        }
        // Any upward scroll brings the button back. The state check avoids restarting the show
        // animation.
        dataTablePriceChange.addOnScrollUpCallback { _, _ ->
            if(printPriceChange.isOrWillBeHidden) {
                printPriceChange?.show()
            }
        }
    }

    open fun applyFilter() {
        // A new view model replaces the old one on every change, bound to this fragment as
        // lifecycle owner.
        dataTablePriceChange.setViewModel(PriceChangeViewModel(getByDatesFilter()), this)
        updateData()
        // The receipts the rows are named from are reloaded for the new dates as well.
        refreshDataTableItems()
    }

    private fun resetProductFilter() {
        productPickerPriceChange?.text?.clear()
        productWhisperer?.selectedItem = null
        applyFilter()
    }

    open fun getByDatesFilter(): Document {
        val selectedProduct = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        val selectedProductId = selectedProduct?._id
        // Example: from the 1st of the month to now gives {_m: {$gte: start, $lt: now}}. $lt makes
        // the end time exclusive. With a product picked, productId is added as its byte array.
        return Document().append("_m", Document().append("\$gte", filterDateRangePicker.startDate).append("\$lt", filterDateRangePicker.endDate))
                .apply {
                    if (selectedProductId != null) {
                        append("productId", selectedProductId.toByteArray())
                    }
                }
    }

    open fun updateData() {
        // Redraws the table and jumps to the first row so new results start from the top.
        accessView {
            dataTablePriceChange.invalidate()
            dataTablePriceChange.scrollToStart()
        }
    }

    private fun initFilters() {
        // The default range runs from the start of the current month up to the current moment.
        filterDateRangePicker.startDate = DateUtils.getFirstDayOfCurrentMonth()
        filterDateRangePicker.endDate = DateUtils.now()
        applyFilter()
        updateDateFilterView()
    }

    private fun updateDateFilterView() {
        // Skipped while detached, because formatting and getString need a context.
        context?.let {
            val fromText = dateFormatter.formatShortDate(it, filterDateRangePicker.startDate)
            val toText = dateFormatter.formatShortDate(it, filterDateRangePicker.endDate)

            filterFrom?.text = getString(R.string.filter_from_with_value, fromText)
            filterTo?.text = getString(R.string.filter_to_with_value, toText)
        }
    }

    open fun initializeProductPicker() {
        // Applies the date-only filter while the product list is still loading.
        applyFilter()

        // Each answer creates a new whisperer, replacing the one from any earlier call.
        ecrModel.productProvider.getAllProductsIncludingDeleted {
            productList = it.toMutableList()

            val activity = hostActivity()
            val adapter = WhispererAdapter(activity, R.layout.holder_spinner_item, productList)

            productWhisperer = Whisperer<ProductCatalogItemEntity>(activity, productPickerPriceChange, productInputLayoutPriceChange).apply {
                // Setting the name keeps the field non-empty, so the text watcher does not reset
                // the filter before applyFilter uses the selection.
                onSelectItem = {
                    val selected = productWhisperer?.selectedItem as? ProductCatalogItemEntity
                    productPickerPriceChange.setText(selected?.name)
                    activity.hideKeyboard(productPickerPriceChange)
                    applyFilter()
                }
            }
            productWhisperer?.list = productList
            productWhisperer?.initializeWhisperer(adapter)
        }
    }

    companion object {
        const val TAG = "PriceChangeOverviewFragment"
        /**
         * Bundle keys used by onSaveInstanceState and onViewStateRestored.
         */
        const val EXTRA_FILTER_START_DATE = "price-change-extra-filter-start-date"
        const val EXTRA_FILTER_END_DATE = "price-change-extra-filter-end-date"
        const val EXTRA_FILTER_PRODUCT = "price-change-extra-filter-product"
    }
}
