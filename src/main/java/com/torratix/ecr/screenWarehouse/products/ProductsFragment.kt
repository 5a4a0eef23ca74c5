/*
 * Shows the warehouse product list in a ProductRowsDataTable and lets the user narrow it with
 * toggleable filters, open product and group dialogs, delete products and print stock reports.
 * Filter choices live in selectedFilters and the filter input views. getFilter turns them into a
 * BSON $and query, and refreshDataTableItems hands that query to the table's
 * ProductRowsDataSourceFactory and, when asked, reloads the groups, VATs and stocks held in that
 * factory's companion. Refreshes come from filter toggles, text edits, the warehouse spinner,
 * closed dialogs, StockUpdateService callbacks and a local broadcast registered in onResume and
 * removed in onPause. Product dialogs go through a ProductsPresenter created in onCreate.
 */
package com.torratix.ecr.screenWarehouse.products

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageButton
import android.widget.ListPopupWindow
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupDialogFragment
import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupRowEntity
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragment
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragmentDelegate
import com.torratix.ecr.searchWithDiacritics
import com.torratix.ecr.views.CheckMarkListFilter
import com.torratix.ecr.views.ConfirmDeleteDialog
import com.torratix.ecr.views.PopupListFilterAdapter
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockAdapter
import com.torratix.ecrmodel.entity.stock.StockProvider
import com.torratix.ecrmodel.entity.stock.StockUpdateService
import com.torratix.ecrmodel.user.AppPermission
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import java.io.Serializable
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.bson.Document

open class ProductsFragment : BaseViewStubFragment(),
    StockUpdateService.StockUpdateListener,
    ProductDialogFragmentDelegate,
    ProductsView {
    /**
     * EXTRA_FILTER and EXTRA_FILTER_GROUP_ITEM are the Bundle keys shared by onSaveInstanceState
     * and onViewStateRestored. POPUP_WIDTH is in dp and is converted with Device.convertDpToPx
     * before it is given to each ListPopupWindow.
     */
    companion object {
        const val EXTRA_FILTER = "com.torratix.ecr.extra.EXTRA_FILTER"
        const val EXTRA_FILTER_GROUP_ITEM = "com.torratix.ecr.extra.EXTRA_FILTER_GROUP_ITEM"
        const val TAG = "ProductsFragment"
        const val POPUP_WIDTH = 240F

        /**
         * Lives in the companion, so it is shared by every ProductsFragment instance, including
         * subclasses. refreshDataTableItems stamps it with the current time after each reload, and
         * onResume passes it to StockProvider.checkIsStockUpdated to decide on an extra full
         * reload.
         */
        var lastDataReloadTime: Long = Long.MAX_VALUE
    }

    /**
     * lateinit, so it must be set before any table or FAB action runs. onCreate fills it only when
     * setPresenter has not already done so.
     */
    private lateinit var presenter: ProductsPresenter

    /**
     * Guards against opening two product dialogs from quick repeated taps on a row or the FAB. It
     * is set before the presenter is asked to open the dialog, and cleared again in onResume and
     * in onProductDialogClosed.
     */
    private var productDialogShown = false
    private var productGroup : ProductGroupRowEntity? = null
    private var productGroupWhisperer: Whisperer<ProductGroupRowEntity>? = null
    /**
     * Holds the filters the user switched on, and is saved and restored as a Serializable. Every
     * check uses ?., so a null set turns off all optional conditions in getFilter and the
     * low-stock flag.
     */
    var selectedFilters: HashSet<Filters>? = HashSet()
    /**
     * The same list instance is passed to the WhispererAdapter and the Whisperer in
     * initializeProductGroupPicker, so reloadProductGroup clears and refills it in place instead
     * of replacing it.
     */
    private val productGroupList = mutableListOf<ProductGroupRowEntity>()

    /**
     * The action and category here match those sent by notifyChanges, so that broadcast reaches
     * this receiver. No registration happens while the fragment has no context.
     */
    fun registerDataRefreshReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
        intentFilter.addAction("com.torratix.ecr.WAREHOUSE_UPDATED")
        this.context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(updateProductDataTableReceiver, intentFilter) }
    }

    /**
     * Registration and the stock subscription happen here and are undone in onPause, so updates
     * arrive only while the fragment is resumed. onStockUpdated already starts a full reload, and
     * the timestamp check can start another.
     */
    override fun onResume() {
        super.onResume()
        registerDataRefreshReceiver()
        ecrModel.stockUpdateService.subscribe(this)
        reloadProductGroup()
        productDialogShown = false
        onStockUpdated()
        // Compares the stored reload time with the stock state through StockProvider. Because
        // lastDataReloadTime is shared, a reload done by another instance also counts.
        if (StockProvider.checkIsStockUpdated(lastDataReloadTime)) {
            refreshDataTableItems(true)
        }
    }

    /**
     * Unregisters before super.onPause, mirroring the order used in onResume.
     */
    override fun onPause() {
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(updateProductDataTableReceiver) }
        ecrModel.stockUpdateService.unsubscribe(this)
        super.onPause()
    }

    /**
     * The presenter is created before super.onCreate, so it exists before any later lifecycle step
     * uses it. A presenter injected earlier through setPresenter is kept.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (!::presenter.isInitialized) presenter = createPresenter()
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_warehouse_products

    /**
     * The formatters and action flags are assigned before setViewModel, so the table has them when
     * the view model is attached. The first load passes true so the shared groups, VATs and stock
     * map are filled.
     */
    private fun initDataTable() {
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).priceFormatter = priceFormatter
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).numberFormatter = numberFormatter
        // The edit and delete flags come from the current user's permissions when the view is
        // built. A permission change later in the session is not reflected until the view is
        // created again.
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).hasEditAddAction = ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).hasDeleteAction = ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT)
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).setViewModel(ProductRowsViewModel(), this)
        refreshDataTableItems(true)
    }

    /**
     * Locks the drawer, fills the table and then wires the filter, actions, group picker,
     * warehouse spinner, FAB and row actions. Permissions decide which of the create, edit and
     * delete handlers are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity(this).mainDrawer.configure(MainDrawer.Behavior.LOCKED)
        initDataTable()

        // Without a fragment manager, everything after the table setup is skipped, including the
        // filter button, group picker and row actions.
        fragmentManager?: return

        requireView().findViewById<MaterialButton>(R.id.filterDropDown).setOnClickListener { showFilterPopup() }

        val application = context?.applicationContext as? Application
        // The actions menu, which holds only print actions in this class, is offered only when the
        // Application reports warehouses as enabled. Otherwise the button is removed from the
        // layout.
        if (application?.warehouseEnabled == true) {
            requireView().findViewById<MaterialButton>(R.id.actionsButton).setOnClickListener { showActionsPopup() }
        } else {
            requireView().findViewById<MaterialButton>(R.id.actionsButton).visibility = View.GONE
        }

        reloadProductGroup()
        initializeProductGroupPicker()
        configureWarehousesSpinner()

        if (ecrModel.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT)) {
            initHideFloatingButtonOnScrollDown()

            // A tap on a row opens that product in the dialog through the presenter. The cast
            // assumes every row entity is a ProductCatalogItemEntity.
            requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).primaryAction = { _, entity ->
                if (!productDialogShown) {
                    productDialogShown = true
                    presenter.openProductDialog(entity as ProductCatalogItemEntity)
                }
            }

            requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab).setOnClickListener {
                if (!productDialogShown) {
                    productDialogShown = true
                    presenter.openProductDialog()
                }
            }

            // With edit permission, the FAB is GONE when the host MainActivity reports it cannot
            // use the ECR, and VISIBLE otherwise. A host that is not a MainActivity gives a null
            // result, so the FAB stays visible.
            val activity = context as? MainActivity
            if (activity?.canUseEcr() == false) {
                requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.visibility = View.GONE
            } else {
                requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.visibility = View.VISIBLE
            }
        } else {
            // Without edit permission the FAB is INVISIBLE, so it keeps its layout space, unlike
            // the GONE case above.
            requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.visibility = View.INVISIBLE
        }
        if (ecrModel.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT)) {
            // Checks run in a fixed order. Example: a product with variationsEnabled true and a
            // non-empty variationTypes list shows the variation warning even if it also appears in
            // an action. Only a product with no variations and no related action reaches the
            // ingredient check and the confirmation dialog.
            requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).deleteAction = { _, entity ->
                val hasFreeProductsInvolved =  entity._id?.let { productId -> ecrModel.actionProvider.findActionByProductFreeId(productId) != null } == true
                val hasProductInvolved= entity._id?.let { productId -> ecrModel.actionProvider.findActionByProductId(productId) != null } == true
                val allProductGroupsWithActions = ecrModel.productGroupProvider.findAllGroupsWithAction()
                var groupWithAction : GroupCatalogItemEntity? = null
                if (allProductGroupsWithActions?.isNotEmpty() == true) {
                    // Finds the product's own group among the groups that have actions. If several
                    // entries share that _id, the last one wins.
                    allProductGroupsWithActions.forEach { group ->
                        if (group._id == entity.groupId) {
                            groupWithAction = group
                        }
                    }
                }
                val hasProductGroupInvolved  = groupWithAction?._id?.let { groupId -> ecrModel.actionProvider.findActionByProductGroupId(groupId) != null } == true

                if ((entity.variationsEnabled == true) && (entity.variationTypes?.isNotEmpty() == true)) {
                    context?.let {
                        Snack.build(it).setText(it.getString(R.string.msg_product_has_related_variation)).setBackgroundColor(Snack.COLOR_WARNING).show()
                    }
                } else if (hasFreeProductsInvolved || hasProductInvolved || hasProductGroupInvolved) {
                    context?.let { context ->
                        Snack.build(context)
                                .setText(context.getString(R.string.msg_product_has_related_action))
                                .setBackgroundColor(Snack.COLOR_WARNING)
                                .show()
                    }
                } else {
                    // The dialog is built before the ingredient check. With no context it stays
                    // null, and the ?. calls below skip the confirmation entirely.
                    val deleteDialog = context?.let { context -> ConfirmDeleteDialog(context) }
                    // The completion runs synchronously, and only when the product has an _id. The
                    // dialog is shown from the completion only when the product is not an ingredient.
                    isProductIngredient(entity as ProductCatalogItemEntity) { isIngredient ->
                        if (isIngredient) {
                            context?.let {
                                Snack.build(it)
                                        .setText(it.getString(R.string.msg_product_can_not_be_deleted_because_it_is_an_ingredient))
                                        .setBackgroundColor(Snack.COLOR_WARNING)
                                        .show()
                            }
                        } else {
                            deleteDialog?.setMessage(getString(R.string.msg_are_you_sure_that_you_want_to_delete_this_product, entity.name))
                            // The actual deletion runs in ProductDeleteAction with this fragment
                            // passed along, and only after the user confirms.
                            deleteDialog?.onConfirm = ProductDeleteAction(entity, this)
                            deleteDialog?.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the active filters and the chosen group so onViewStateRestored can show the same
     * inputs again. The typed filter texts are not written here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_FILTER, selectedFilters)
        outState.putSerializable(EXTRA_FILTER_GROUP_ITEM, productGroup)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onViewCreated, so it overrides the group picker text and selection set there. For
     * each saved filter it shows the matching input, and for code, barcode and name also the clear
     * button.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val groupSerialized = savedInstanceState?.getSerializable(EXTRA_FILTER_GROUP_ITEM)
        if (groupSerialized is ProductGroupRowEntity) {
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText(groupSerialized.name)
            productGroup = groupSerialized
            productGroupWhisperer?.selectedItem = (groupSerialized)
        }

        val filterSerialized = savedInstanceState?.getSerializable(EXTRA_FILTER)
        if (filterSerialized is HashSet<*>) {
            // The cast is unchecked and relies on onSaveInstanceState having stored
            // selectedFilters under this key.
            val restoredFilters = filterSerialized as HashSet<Filters>
            selectedFilters = restoredFilters
            restoredFilters.forEach {
                when (it) {
                    Filters.FILTER_PRODUCT_NAME -> {
                        requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout)?.visibility = View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.btnClearProductName)?.visibility = View.VISIBLE
                    }
                    Filters.FILTER_PRODUCT_GROUP -> {
                        // Only the layout is shown for the group filter. btnClearGroup keeps its
                        // layout visibility here.
                        requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.visibility = View.VISIBLE
                    }
                    Filters.FILTER_PRODUCT_CODE -> {
                        requireView().findViewById<TextInputLayout>(R.id.productCodeInputLayout)?.visibility = View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.btnClearProductCode)?.visibility = View.VISIBLE
                    }
                    Filters.FILTER_PRODUCT_BARCODE -> {
                        requireView().findViewById<TextInputLayout>(R.id.productBarcodeInputLayout)?.visibility = View.VISIBLE
                        requireView().findViewById<ImageButton>(R.id.btnClearProductBarcode)?.visibility = View.VISIBLE
                    }
                    Filters.FILTER_WAREHOUSE -> {
                        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.visibility = View.VISIBLE
                    }
                    Filters.FILTER_LOW_STOCK -> {
                        requireView().findViewById<MaterialButton>(R.id.filterLowStock)?.visibility = View.VISIBLE
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Lists the entries from addPrintActions in a popup anchored to the actions button. The popup
     * is not shown when the fragment has no context.
     */
    private fun showActionsPopup() {
        val actions = addPrintActions()
        context?.let { context ->
            val popupWindow = ListPopupWindow(context)
            popupWindow.setAnchorView(requireView().findViewById(R.id.actionsButton))
            popupWindow.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))

            val adapter = Spinner.SpinnerAdapter(context, R.layout.holder_spinner_item, actions)
            adapter.setDropDownViewResource(R.layout.holder_spinner_item)
            popupWindow.setAdapter(adapter)

            // The row index is mapped straight to an Actions value. This works because
            // addPrintActions adds the entries in Actions.position order. A row with no matching
            // position gives null, and the popup stays open.
            popupWindow.setOnItemClickListener { _, _, position, _ ->
                val action = Actions.fromPosition(position)
                if (action != null) {
                    this.onActionSelected(action)
                    popupWindow.dismiss()
                }
            }
            popupWindow.show()
        }
    }

    /**
     * Open so subclasses can change the list. Any entry must keep its index equal to an Actions
     * position, or showActionsPopup ignores the click.
     */
    open fun addPrintActions() : ArrayList<String> {
        val actions = ArrayList<String>()
        actions.add(getString(Actions.ACTION_PRINT_LOW_STOCK.type))
        actions.add(getString(Actions.ACTION_PRINT_ALL_STOCK.type))
        return actions
    }

    private fun onActionSelected(action: Actions) {
        when (action) {
            Actions.ACTION_PRINT_LOW_STOCK -> onPrintLowStockActionSelected()
            Actions.ACTION_PRINT_ALL_STOCK -> onPrintAllStockActionSelected()
        }
    }

    /**
     * Prints the products that match the current filter and whose stock is at or below the
     * minimum. Nothing is sent when the list is empty, the data source is not a
     * ProductRowsDataSourceFactory, or there is no context.
     */
    private fun onPrintLowStockActionSelected() {
        val context = this.context
        val viewModel = requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).viewModel
        val dataSourceFactory  = viewModel?.dataSourceFactory as? ProductRowsDataSourceFactory
        val data = dataSourceFactory?.fetchAllFilteredData(getFilter())?.toList()
        // Example: stock 3 with minimum 5 is printed, stock 5 with minimum 5 is printed because of
        // <=, and stock 6 is skipped. Rows that are not stock-tracked, or that lack either value,
        // are always skipped.
        val everProductQuantities = data?.filter {
            (it.isStockTracked() == true )
                    && it.getStockAmount() != null
                    && it.getMinimumStock() != null
                    && it.getStockAmount()!! <= it.getMinimumStock()!!
        }
        context?.let { ctx ->
            if (everProductQuantities!= null && everProductQuantities.isNotEmpty()) {
                PrintingBroadcasts.printLowStock(ctx, everProductQuantities, true)
            }
        }
    }

    /**
     * Same flow as the low-stock print, but it keeps every stock-tracked row that has a stock
     * amount, with no comparison to the minimum.
     */
    private fun onPrintAllStockActionSelected() {
        val context = this.context
        val viewModel = requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).viewModel
        val dataSourceFactory  = viewModel?.dataSourceFactory as? ProductRowsDataSourceFactory
        val data = dataSourceFactory?.fetchAllFilteredData(getFilter())?.toList()
        val everProductQuantities = data?.filter {
            (it.isStockTracked() == true )
                    && it.getStockAmount() != null
        }
        context?.let { ctx ->
            if (everProductQuantities!= null && everProductQuantities.isNotEmpty()) {
                // Uses the same broadcast as the low-stock report. The false flag is the only
                // difference between the two print calls.
                PrintingBroadcasts.printLowStock(ctx, everProductQuantities, false)
            }
        }
    }

    /**
     * Builds the checkable filter list. Warehouse and low-stock entries are added only when
     * warehouses are enabled. The adapter receives selectedFilters so the rows already switched on
     * show a check mark.
     */
    open fun showFilterPopup() {
        val filters = ArrayList<PopupListFilterAdapter.FilterItem>()
        filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_PRODUCT_GROUP.position,getString(Filters.FILTER_PRODUCT_GROUP.type)))
        filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_PRODUCT_CODE.position, getString(Filters.FILTER_PRODUCT_CODE.type)))
        filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_PRODUCT_BARCODE.position, getString(Filters.FILTER_PRODUCT_BARCODE.type)))
        filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_PRODUCT_NAME.position,getString(Filters.FILTER_PRODUCT_NAME.type)))

        val application = context?.applicationContext as? Application
        if (application?.warehouseEnabled == true) {
            filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_WAREHOUSE.position, getString(Filters.FILTER_WAREHOUSE.type)))
        }

        if (application?.warehouseEnabled == true) {
            filters.add(PopupListFilterAdapter.FilterItem(Filters.FILTER_LOW_STOCK.position, getString(Filters.FILTER_LOW_STOCK.type)))
        }

        context?.let { context ->
            val popupWindow = ListPopupWindow(context)
            popupWindow.setAnchorView(requireView().findViewById(R.id.filterDropDown))
            popupWindow.setContentWidth(Device.convertDpToPx(POPUP_WIDTH))

            // The adapter gets the live selectedFilters set, not a copy made here.
            val adapter = PopupListFilterAdapter(context, R.layout.holder_spinner_item_with_check, filters, selectedFilters)
            adapter.setDropDownViewResource(R.layout.holder_spinner_item_with_check)
            popupWindow.setAdapter(adapter)

            // The list index differs from Filters.position, so the position stored in the
            // FilterItem is used. Example: the second row, index 1, holds position 2, which maps
            // to FILTER_PRODUCT_CODE.
            popupWindow.setOnItemClickListener { parent, view, position, id ->
                adapter.toggleFilterCheckMark(view)
                val filterItem = filters[position]
                val filter = Filters.fromPosition(filterItem.position)
                filter?.let { filter ->
                    onFilterSelected(filter)
                    popupWindow.dismiss()
                }
            }
            popupWindow.show()
        }
    }

    /**
     * Reloads with fresh groups, VATs and stocks whenever a warehouse-updated broadcast arrives,
     * for example one sent by notifyChanges.
     */
    private val updateProductDataTableReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action.equals("com.torratix.ecr.WAREHOUSE_UPDATED")) {
                refreshDataTableItems(true)
            }
        }
    }

    /**
     * Reads the filter inputs on the main thread, loads data on the IO dispatcher, then refreshes
     * the table on the main thread while the view still exists. The low-stock
     * flag, groups, VATs and stock map live in the ProductRowsDataSourceFactory companion, so they
     * are shared by every table using that factory. Pass true only when groups, VATs or stock may
     * have changed. Filter-only changes pass false and reuse the cached data.
     */
    open fun refreshDataTableItems(refreshExternalDataProviders: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            // Bails out when the view is already destroyed, because the filter inputs and the
            // table are read from it below.
            val root = view ?: return@launch
            // The low-stock switch is a companion field, so setting it here affects every table
            // that uses ProductRowsDataSourceFactory.
            ProductRowsDataSourceFactory.isLowStockFilterEnabled = (selectedFilters?.contains(Filters.FILTER_LOW_STOCK)) == true
            val viewModel = root.findViewById<ProductRowsDataTable>(R.id.dataTableProducts).viewModel
            val dataSourceFactory = (viewModel?.dataSourceFactory as? ProductRowsDataSourceFactory)
            // getFilter reads views, so it is built here on the main thread before the switch to
            // IO.
            dataSourceFactory?.filter = getFilter()
            withContext(Dispatchers.IO) {
            if (refreshExternalDataProviders) {
                ProductRowsDataSourceFactory.groups = CatalogItemAdapter().findAllGroups().toList()
                ProductRowsDataSourceFactory.vats = ecrModel.configService.config.vats.getAllVats()
                // The map is cleared and then refilled, so stocks removed from the database do not
                // stay behind. Stocks without a productId are skipped.
                ProductRowsDataSourceFactory.stocks.clear()
                StockAdapter().allStocks.toList().forEach { stock ->
                    stock.productId?.let {
                        ProductRowsDataSourceFactory.stocks[it] = stock
                    }
                }
            }
            // Stamped on every run, even when only filters changed and no external data was
            // reloaded.
            lastDataReloadTime = System.currentTimeMillis()
            }
            // Checked again because the view can be destroyed while the IO block is running.
            if (view != null) {
                invalidateProductsTable()
            }
        }
    }

    /**
     * The filter is always added first, and the handler then removes it when its input was already
     * showing. This makes each popup tap act as a toggle. Unknown values are added to the set but
     * change nothing else.
     */
    open fun onFilterSelected(filter: Filters) {
        selectedFilters?.add(filter)

        when (filter) {
            Filters.FILTER_PRODUCT_GROUP -> onFilterProductGroupSelected()
            Filters.FILTER_PRODUCT_CODE -> onFilterProductCodeSelected()
            Filters.FILTER_PRODUCT_BARCODE -> onFilterProductBarcodeSelected()
            Filters.FILTER_PRODUCT_NAME -> onFilterProductNameSelected()
            Filters.FILTER_WAREHOUSE -> onFilterWarehouseSelected()
            Filters.FILTER_LOW_STOCK -> onFilterLowStockSelected()
            else -> {}
        }
    }

    /**
     * Example: first tap, the button is hidden, so the filter stays in the set and the button is
     * shown. Second tap, the button is visible, so the filter is removed and the button hidden.
     * Either way only the filter changes, so cached data is reused.
     */
    open fun onFilterLowStockSelected() {
        if (requireView().findViewById<MaterialButton>(R.id.filterLowStock)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_LOW_STOCK)
            requireView().findViewById<MaterialButton>(R.id.filterLowStock)?.visibility = View.GONE
        } else {
            requireView().findViewById<MaterialButton>(R.id.filterLowStock)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    open fun onFilterProductGroupSelected() {
        if (requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_PRODUCT_GROUP)
            requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnClearGroup)?.visibility = View.GONE
            // Clearing the picker text also fires its TextWatcher, which resets the whisperer
            // selection and starts another refresh.
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText("")
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    open fun onFilterWarehouseSelected() {
        if (requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_WAREHOUSE)
            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.visibility = View.GONE
            // Turning the filter off also drops the chosen warehouse, so a later reopen starts
            // with no selection.
            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.clearWarehouseSelection()
        } else {
            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    open fun onFilterProductCodeSelected() {
        if (requireView().findViewById<TextInputLayout>(R.id.productCodeInputLayout)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_PRODUCT_CODE)
            requireView().findViewById<TextInputLayout>(R.id.productCodeInputLayout)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnClearProductCode)?.visibility = View.GONE
            // The text is cleared after the filter is removed, so the search watcher's refresh
            // already runs without the code condition.
            requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.setText("")
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productCodeInputLayout)?.visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.btnClearProductCode)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    open fun onFilterProductBarcodeSelected() {
        if (requireView().findViewById<TextInputLayout>(R.id.productBarcodeInputLayout)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_PRODUCT_BARCODE)
            requireView().findViewById<TextInputLayout>(R.id.productBarcodeInputLayout)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnClearProductBarcode)?.visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.productBarcodeEditText)?.setText("")
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productBarcodeInputLayout)?.visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.btnClearProductBarcode)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    open fun onFilterProductNameSelected() {
        if (requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout)?.visibility == View.VISIBLE) {
            selectedFilters?.remove(Filters.FILTER_PRODUCT_NAME)
            requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.btnClearProductName)?.visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.productNameEditText)?.setText("")
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout)?.visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.btnClearProductName)?.visibility = View.VISIBLE
        }
        refreshDataTableItems(false)
    }

    /**
     * When the dialog returns a group, it becomes productGroup and a success snack is shown above
     * dialog footers. The group list is reloaded in every case, so a new or renamed group appears
     * in the picker.
     */
    override fun onProductGroupDialogClosed(dialog: Fragment, snackMessage: String?, entity: GroupCatalogItemEntity?) {
        entity?.let {
            productGroup = ProductGroupRowEntity(it)
            context?.let {
                Snack.build(it).setText(snackMessage.orEmpty()).setBackgroundColor(Snack.COLOR_SUCCESS).setAboveDialogFooterElements().show()
            }
        }

        reloadProductGroup()
    }

    /**
     * The double-open guard is always released. The list is reloaded with fresh external data and
     * the snack shown only when the dialog reports a change.
     */
    override fun onProductDialogClosed(dialog: Fragment, dataChanged: Boolean, snackMessage: String?, productGroup: CatalogItemEntity?) {
        productDialogShown = false
        if (dataChanged) {
            refreshDataTableItems(true)
            snackMessage?.let {
                context?.let {
                    Snack.build(it)
                            .setText(snackMessage)
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()
                }
            }
        }
    }

    /**
     * Sends the local broadcast that every registered ProductsFragment receiver turns into a full
     * refresh.
     */
    fun notifyChanges() {
        context?.let {
            val intent = Intent()
            intent.action = "com.torratix.ecr.WAREHOUSE_UPDATED"
            intent.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Stock changes can alter stock amounts and low-stock rows, so the shared stock map is
     * rebuilt.
     */
    override fun onStockUpdated() {
        refreshDataTableItems(true)
    }

    /**
     * Refills the picker's group list from the database, leaving out the group named
     * default_returnable_packaging_group.
     */
    private fun reloadProductGroup() {
        productGroupList.clear()
        // Sorted by upper-cased name, then by _id text to order groups with the same name. A null
        // name or _id gives a null key, which compareBy puts first.
        CatalogItemAdapter().findAllGroups().sortedWith(compareBy<GroupCatalogItemEntity>({ it.name?.toUpperCase() }, { it._id?.toString() })).forEach {
            if(it.name != "default_returnable_packaging_group"){
                productGroupList.add(ProductGroupRowEntity(it))
            }
        }
        // Root groups are listed with the name "-". This renames the row entities in the list, not
        // the stored groups.
        productGroupList.filter { it.isRoot == true }.forEach { rootGroup ->  rootGroup.name = "-" }
    }

    /**
     * Gives the spinner the model and fragment manager it uses. Choosing a warehouse only reruns
     * the filter, with no reload of groups, VATs or stock.
     */
    private fun configureWarehousesSpinner() {
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.ecrModel = ecrModel
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.fragmentManager = this.fragmentManager
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.onClick = { refreshDataTableItems(false) }
    }

    /**
     * Wires the group whisperer and its adapter to productGroupList, restores any chosen group,
     * and attaches the clear buttons and the text watchers that drive filter refreshes.
     */
    private fun initializeProductGroupPicker() {
        val adapter = WhispererAdapter<ProductGroupRowEntity>(hostActivity(this), R.layout.holder_spinner_item, productGroupList)
        productGroupWhisperer = Whisperer<ProductGroupRowEntity>(hostActivity(this), requireView().findViewById(R.id.productGroupPicker), requireView().findViewById(R.id.productGroupInputLayout))

        // On selection, the picker shows the group name, hides the keyboard and switches the end
        // icon to a clear icon. The cast assumes the whisperer always holds a
        // ProductGroupRowEntity.
        productGroupWhisperer?.onSelectItem = {
            productGroup = productGroupWhisperer?.selectedItem as ProductGroupRowEntity
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText(productGroup?.name)
            hostActivity(this).hideKeyboard(requireView().findViewById((R.id.productGroupPicker)))
            requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.endIconMode = TextInputLayout.END_ICON_CUSTOM
            requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.setEndIconOnClickListener {
                // Clearing the text fires the afterTextChanged watcher below, which drops the
                // selection and refreshes the table. This handler then only puts back the dropdown
                // icon.
                requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.editText?.text?.clear()
                requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
            }
            refreshDataTableItems(false)
        }

        // Emptying the picker also resets the current selection through the watcher before the
        // group dialog opens.
        productGroupWhisperer?.onAddItem = {
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText("")
            openProductGroupDialog()
        }

        // productGroup can already be set here, from a group dialog result or an earlier view, so
        // the whisperer starts with that group selected.
        if (productGroup != null) {
            productGroupWhisperer?.selectedItem = (productGroup)
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText(productGroup.toString())
        } else {
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText("")
        }
        productGroupWhisperer?.list = productGroupList
        productGroupWhisperer?.initializeWhisperer(adapter)

        requireView().findViewById<ImageButton>(R.id.btnClearGroup)?.setOnClickListener { resetProductGroupFilter() }
        requireView().findViewById<ImageButton>(R.id.btnClearProductCode)?.setOnClickListener { resetProductCodeFilter() }
        requireView().findViewById<ImageButton>(R.id.btnClearProductBarcode)?.setOnClickListener { resetProductBarcodeFilter() }
        requireView().findViewById<ImageButton>(R.id.btnClearProductName)?.setOnClickListener { resetProductNameFilter() }
        // Acts only when the text becomes empty: it reloads the groups, clears the selection and
        // refreshes. Partial edits do not change the selected group.
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty()) {
                    reloadProductGroup()
                    productGroupWhisperer?.selectedItem = (null)
                    requireView().findViewById<TextInputLayout>(R.id.productGroupInputLayout)?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                    refreshDataTableItems(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // One watcher is shared by the code, barcode and name fields, and refreshes the table on
        // every edit with the cached external data.
        val productSearchTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                refreshDataTableItems(false)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.addTextChangedListener(productSearchTextWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.productBarcodeEditText)?.addTextChangedListener(productSearchTextWatcher)
        requireView().findViewById<AppCompatEditText>(R.id.productNameEditText)?.addTextChangedListener(productSearchTextWatcher)
    }

    /**
     * The dialog's target is this fragment, with request code 0.
     */
    open fun openProductGroupDialog() {
        val dialog = ProductGroupDialogFragment()
        dialog.show(parentFragmentManager, "ProductGroupsFragmentEditProductGroupDialog")
        dialog.setTargetFragment(this@ProductsFragment, 0)
    }

    /**
     * Reloads the groups and empties the picker, which also fires the picker watcher, so the table
     * can be refreshed twice.
     */
    private fun resetProductGroupFilter() {
        reloadProductGroup()
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.productGroupPicker)?.setText("")
        productGroupWhisperer?.selectedItem = (null)
        refreshDataTableItems(false)
    }

    private fun resetProductCodeFilter() {
        requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.setText("")
        refreshDataTableItems(false)
    }

    private fun resetProductBarcodeFilter() {
        requireView().findViewById<AppCompatEditText>(R.id.productBarcodeEditText)?.setText("")
        refreshDataTableItems(false)
    }

    private fun resetProductNameFilter() {
        requireView().findViewById<AppCompatEditText>(R.id.productNameEditText)?.setText("")
        refreshDataTableItems(false)
    }

    /**
     * Returns an $and of the three base conditions plus one condition for each active filter whose
     * input is not blank after trimming. Example: code filter on with text " ab " adds an $or of
     * productCode and supplierCode regex "ab", case-insensitive. The trimmed text is used directly
     * as the regex pattern.
     */
    open fun getFilter(): Document {
        // Base conditions: not deleted, not returnable, product type only
        val filterForDeleted = arrayListOf(Document("deleted", false), Document("deleted", Document("\$exists",false)))
        val filterNotDeleted = Document("\$or", filterForDeleted)
        val filterNotReturnable = Document("isReturnable", Document("\$ne", true));
        val filterNotGroup = Document("type", CatalogItemType.PRODUCT.value);
        val arrayList = mutableListOf<Document>(filterNotDeleted, filterNotReturnable, filterNotGroup)
        if (selectedFilters?.contains(Filters.FILTER_PRODUCT_CODE) == true) {
            if (requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.text.toString().trim().length > 0 )  {
                arrayList.add(Document("\$or",
                        arrayListOf(
                                Document("productCode", Document("\$regex", requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.text.toString().trim()).append("\$options", "i")),
                                Document("supplierCode", Document("\$regex", requireView().findViewById<AppCompatEditText>(R.id.productCodeEditText)?.text.toString().trim()).append("\$options", "i"))
                        )
                ))
            }
        }
        if (selectedFilters?.contains(Filters.FILTER_WAREHOUSE) == true) {
            // The chosen warehouse is turned into an $or of _id equalities, one per product found
            // for that warehouse, each id given as a byte array.
            if (requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.selectedWarehouse.toString().trim().length > 0 ) {
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.warehousesNames?.remove("+")
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.selectedWarehouse?._id?.let {
                    val productQuery = CatalogItemAdapter().findAllByWarehouseId(it).toList()
                    val filterListIds = ArrayList<Document>()
                    if (productQuery.isNotEmpty()){
                        productQuery.forEach { product ->
                                        val byteArray = product._id?.toByteArray()
                                        filterListIds.add(Document("_id", byteArray))
                        }
                    }
                    // When no ids were found, a single _id equality on -1 is added instead of an
                    // $or with an empty list.
                    val productFilter: Document = if (filterListIds.size > 0) {
                        Document("\$or", filterListIds)
                    } else {
                        Document("_id", -1)
                    }
                    arrayList.add(productFilter)
                }
            }
        }
        if (selectedFilters?.contains(Filters.FILTER_PRODUCT_BARCODE) == true) {
            if (requireView().findViewById<AppCompatEditText>(R.id.productBarcodeEditText)?.text.toString().trim().length > 0 ) { arrayList.add(Document("barcode", Document("\$regex", requireView().findViewById<AppCompatEditText>(R.id.productBarcodeEditText)?.text.toString().trim()).append("\$options", "i"))) }
        }
        if (selectedFilters?.contains(Filters.FILTER_PRODUCT_NAME) == true) {
               if (requireView().findViewById<AppCompatEditText>(R.id.productNameEditText)?.text.toString().trim().length > 0)  {
                   // Name search goes through searchWithDiacritics before being used as a
                   // case-insensitive regex, unlike code and barcode.
                   arrayList.add(Document("name", Document("\$regex", requireView().findViewById<AppCompatEditText>(R.id.productNameEditText)?.text.toString().trim().searchWithDiacritics()).append("\$options", "i")))
               }
        }
        if (selectedFilters?.contains(Filters.FILTER_PRODUCT_GROUP) == true) {
            // Builds an $or of _id equalities from the first-level children of the selected group,
            // with the same -1 fallback when the list is empty. The group condition is added last,
            // so the early return gives the same query as the final return.
            if (productGroupWhisperer?.selectedItem != null) {
                val productGroupFilterSerialized = productGroupWhisperer?.selectedItem
                var productGroupId = (productGroupFilterSerialized as ProductGroupRowEntity)._id
                productGroupId?.let {
                    var productGroup=  CatalogItemAdapter().findGroupById(it)
                    val groupFilterChildren = productGroup?.let { ecrModel.productGroupProvider.getAllGroupFirstLevelChildren(it) }
                    val filterListIds = ArrayList<Document>()
                    if (groupFilterChildren?.isNotEmpty() == true){
                        groupFilterChildren.forEach { group ->
                            val byteArray = group._id?.toByteArray()
                            filterListIds.add(Document("_id", byteArray)) }
                    }
                    val groupFilter: Document = if (filterListIds.size > 0) {
                        Document("\$or", filterListIds)
                    } else {
                        Document("_id", -1)
                    }
                    arrayList.add(groupFilter)
                    return Document("\$and", arrayList)
                }
            }
        }

        return Document("\$and", arrayList)
    }

    /**
     * The result comes from ingredientIn alone: null or empty gives false, and any entry gives
     * true.
     */
    private fun isProductIngredient(product: ProductCatalogItemEntity, completion: (isIngredient: Boolean) -> Unit) {
        product._id?.let {
            completion(if(product.ingredientIn.isNullOrEmpty()) false else true)
        }
    }

    /**
     * position is both the FilterItem position in the popup and the key for fromPosition. type is
     * the string resource used as the label.
     */
    enum class Filters(override val position: Int, override val type: Int): Serializable, CheckMarkListFilter {
        FILTER_PRODUCT_GROUP(0, R.string.input_group_label),
        FILTER_FOR_SALE(1, R.string.filter_for_sale),
        FILTER_PRODUCT_CODE(2, R.string.filter_product_code),
        FILTER_PRODUCT_BARCODE(3, R.string.product_barcode),
        FILTER_PRODUCT_NAME(4, R.string.product_name),
        FILTER_WAREHOUSE(5, R.string.input_warehouse_label),
        FILTER_LOW_STOCK(6, R.string.filter_low_stock);

        companion object {
            /**
             * fromPosition returns null for a position that no constant has.
             */
            private val map = values().associateBy(Filters::position)
            fun fromPosition(type: Int) : Filters? = map[type] }
    }

    /**
     * position must match the row order from addPrintActions. type is the label's string resource.
     */
    enum class Actions(val position: Int, val type: Int): Serializable {
        ACTION_PRINT_LOW_STOCK(0, R.string.action_print_low_stock),
        ACTION_PRINT_ALL_STOCK(1, R.string.action_print_stock_status);

        companion object {
            private val map = values().associateBy(Actions::position)
            fun fromPosition(type: Int) : Actions? = map[type]
        }
    }

    /**
     * Hides the FAB when the table reports a downward scroll to the bottom, and shows it again on
     * any upward scroll. Each call only acts when the FAB is not already in the target state.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).addOnScrolledToBottomCallback { direction, scrolled ->
            if (direction && requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.isOrWillBeShown == true)
                requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.hide()
        }
        requireView().findViewById<ProductRowsDataTable>(R.id.dataTableProducts).addOnScrollUpCallback { direction, scrolled ->
            if (requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.isOrWillBeHidden == true)
                requireView().findViewById<FloatingActionButton>(R.id.createNewProductFab)?.show()
        }
    }

    /**
     * When this runs before onCreate, onCreate keeps this presenter instead of creating a new one.
     */
    override fun setPresenter(presenter: ProductsPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ProductsPresenter = ProductsPresenterImpl(this)

    /**
     * Shows the product dialog with optional product and group, with this fragment as its target.
     * Without a fragment manager nothing opens, and productDialogShown stays true until onResume
     * or onProductDialogClosed resets it.
     */
    override fun openProductDialog(product: ProductCatalogItemEntity?, group: GroupCatalogItemEntity?) {
        val fm = this.fragmentManager?: return
        val dialog = ProductDialogFragment(product, group)
        dialog.setTargetFragment(this@ProductsFragment, 0)
        dialog.show(fm, "ProductsFragmentProductDialogFragment")
    }
}
