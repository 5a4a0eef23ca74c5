/*
 * Shows and edits an inventory warehouse document in a full-screen dialog. It builds a working
 * list of document items, shows a filtered and sorted copy in a data table, and writes the
 * document either as a draft or as a finished inventory. onResume picks how
 * listWarehouseDocumentItems is filled: from restored state, from current stock, from stock
 * computed over a date range, or from the stored items of an existing document. configureDialog
 * then sets up the product group and warehouse pickers, the table and the buttons, and every
 * change to the list or to a picker ends in updateDataTable. Saving goes through saveDocument for
 * a finished inventory or saveDraft for a draft, and both end by notifying the target fragment
 * through showClosingDialog.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.inventory

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagedList
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenWarehouse.warehouse.WarehouseItemsStockRangeHelper
import com.torratix.ecr.screenWarehouse.warehouseDocument.AddWarehouseItemDialogFragment
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
import com.torratix.ecr.screenWarehouse.warehouseDocument.IWarehouseDocumentDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouseDocument.WarehouseDocumentItemsMemoryViewModel
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.WarehouseWhispererAdapter
import com.torratix.ecr.views.Whisperer
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecr.views.tabScreen.WhispererAdapter
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.entity.warehouse.WarehouseAdapter
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemAdapter
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.google.android.material.textfield.TextInputLayout
import kotlinx.android.synthetic.main.dialog_inventory.*
import java.math.BigDecimal
import java.util.Date
import kotlin.comparisons.compareBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * warehouseDocumentEntity is null for a new document, which makes onResume create a fresh id and
 * fill the list from stock. isEditable false hides the save and draft buttons and leaves table
 * rows without a primary action. The class is open, and saveInventory and saveDraft are protected
 * open, so subclasses can replace what the two buttons do.
 */
open class InventoryDialogFragment(
    private var warehouseDocumentEntity: WarehouseDocumentEntity? = null,
    private var isEditable: Boolean = true
) : BaseDialogFragment(),
    InventoryView.InventoryDialog,
    IAddItemToWarehouseDocument,
    WarehouseItemsStockRangeHelper.OnAddProductToInventory {

    /**
     * Keys under which onSaveInstanceState stores the dialog's state and onViewStateRestored reads
     * it back; TAG is the log tag.
     */
    companion object {
        const val TAG = "InventoryDialogFragment"
        const val EXTRA_WAREHOUSE_DOCUMENT_ID = "EXTRA_WAREHOUSE_DOCUMENT_ID"
        const val EXTRA_WAREHOUSE_DOCUMENT = "EXTRA_WAREHOUSE_DOCUMENT"
        const val EXTRA_LIST_OF_ITEMS = "EXTRA_LIST_OF_ITEMS"
        const val EXTRA_WAREHOUSE_DOCUMENT_DATE = "EXTRA_WAREHOUSE_DOCUMENT_DATE"
        const val EXTRA_WAREHOUSE_DOCUMENT_NAME = "EXTRA_WAREHOUSE_DOCUMENT_NAME"
        const val EXTRA_WAREHOUSE_DOCUMENT_NOTE = "EXTRA_WAREHOUSE_DOCUMENT_NOTE"
        const val EXTRA_IS_EDITABLE = "EXTRA_IS_EDITABLE"
    }

    /**
     * Set either through setPresenter or, if nothing set it before onCreateView, by
     * createPresenter; the save paths that call the presenter rely on it being set by then.
     */
    private lateinit var presenter: InventoryPresenter.InventoryDialog

    /**
     * Action, extra and category strings for a stock update broadcast.
     */
    object Broadcasts {
        const val ACTION_STOCK_UPDATE: String = "com.torratix.ecr.STOCK_UPDATE"
        const val EXTRA_BUNDLE: String = "com.torratix.ecr.BUNDLE"
        const val EXTRA_RECEIPT_ITEMS_LIST: String = "com.torratix.ecr.RECEIPT_ITEMS_LIST"
        const val CATEGORY_STOCK_UPDATE: String = "com.torratix.ecr.CATEGORY_STOCK_UPDATE"
    }

    /**
     * Id shared by the document header and every item this dialog creates. onResume sets it from
     * the entity, or to a new EntityId for a new document, and setDataTable binds the table only
     * when it is non-null.
     */
    private var warehouseDocumentId: EntityId? = null
    /**
     * Current picker selections. A non-null value narrows what updateDataTable shows, and null
     * shows everything; each is cleared when its picker text becomes empty.
     */
    private var productGroupSelected: GroupCatalogItemEntity? = null
    private var warehouseSelected: WarehouseEntity? = null
    /**
     * Together with initialDate, this decides in onResume whether a new inventory starts from
     * current stock (date after initialDate) or from stock over a range (on or before it). It is
     * also the saved document date, is checked against the last inventory and the current time in
     * saveDocument, and is the cut-off for stock changes in deleteStockAmount.
     */
    var dateOnWarehouseDocument = Date()
    var initialDate = Date()
    /**
     * The full working list that is saved, restored and written to storage. The table shows only a
     * filtered, sorted copy, so items hidden by a picker are still written.
     */
    internal var listWarehouseDocumentItems: ArrayList<WarehouseDocumentItemEntity> = arrayListOf()

    private var productGroupList = mutableListOf<GroupCatalogItemEntity>()
    private var productGroupWhisperer: Whisperer<GroupCatalogItemEntity>? = null

    private var warehouseList = mutableListOf<WarehouseEntity>()
    private var warehouseWhisperer: Whisperer<WarehouseEntity>? = null

    /**
     * Warehouse-usable products, loaded once by reloadProducts; getFilteredProducts reads their
     * warehouses to build the warehouse filter.
     */
    private var productList: MutableList<ProductCatalogItemEntity> = mutableListOf()
    /**
     * Id lists rebuilt by getFilteredProducts on each updateDataTable; an item passes a filter
     * when its productId is in the matching list.
     */
    private var filteredProductsByProductGroup: MutableList<EntityId> = mutableListOf()
    private var filteredProductsByWarehouse: MutableList<EntityId> = mutableListOf()

    /**
     * Document name and note, used in the title, in the saved header and by the presenter getters,
     * which turn null into an empty string.
     */
    var inventoryName: String? = ""
    var inventoryNote: String? = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A presenter given through setPresenter before the view is created is kept.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        setWindowAppearance()

        return inflater.inflate(R.layout.dialog_inventory, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because only by then does the dialog window exist; it makes the dialog
        // fill the screen.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()

        // A new helper is built on each resume, with this fragment as its OnAddProductToInventory,
        // whose addProductInRange appends lines to the list.
        val warehouseItemsStockRangeHelper: WarehouseItemsStockRangeHelper = WarehouseItemsStockRangeHelper(ecrModel, this)

        // The title is the name, followed by " - note" when a note is present; for example, name
        // "Inv 4" and note "shelf" give "Inv 4 - shelf". A null name shows as the text "null"
        // because of toString.
        var inventoryDocumentTitle = inventoryName.toString()
        if (!inventoryNote.isNullOrEmpty()) {
            inventoryDocumentTitle += " - $inventoryNote"
        }
        titleDetailTextView?.text = inventoryDocumentTitle

        // Runs on every resume; for a new document a fresh EntityId is created here each time.
        warehouseDocumentId = if (warehouseDocumentEntity != null) warehouseDocumentEntity?._id else EntityId()
        // Branches are tried in order. A non-empty list, such as one restored by
        // onViewStateRestored or filled on an earlier resume, is shown as is, so a later resume
        // does not load the items again. Otherwise a new document is filled from current stock
        // when its date is after initialDate, or from range stock when it is on or before
        // initialDate, and an existing document loads its stored items.
        when {
            listWarehouseDocumentItems.isNotEmpty() -> {
                configureDialog()
            }
            (warehouseDocumentEntity == null && dateOnWarehouseDocument.after(initialDate)) -> {
                getTrackedProducts {
                    configureDialog()
                }
            }
            (warehouseDocumentEntity == null && (dateOnWarehouseDocument.before(initialDate) || dateOnWarehouseDocument == initialDate)) -> {
                Log.d("InventoryDialogFragment", "in range inventory")
                getTrackedProductsInRange(warehouseItemsStockRangeHelper) {
                    configureDialog()
                }
            }
            else -> {
                // Existing document: its stored items are read by document id and appended.
                listWarehouseDocumentItems.addAll(
                    WarehouseDocumentItemAdapter().findAll(warehouseDocumentId)
                )
                // For a draft, each item's stockQuantity and inventoryDifference are recomputed. A
                // date not before initialDate uses current stock. An earlier date sums stock over
                // a range ending at the document date, which starts at the last inventory date or,
                // when that inventory is later than the document date, at the last inventory
                // created before it. These updates run in callbacks and coroutines, and
                // configureDialog below does not wait for them.
                if (warehouseDocumentEntity != null && warehouseDocumentEntity!!.draft == true) {
                    for (warehouseDocumentItem: WarehouseDocumentItemEntity in listWarehouseDocumentItems) {
                        if (!dateOnWarehouseDocument.before(initialDate)) {
                            setDraftProductQuantity(warehouseDocumentItem)
                        } else {
                            val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryCreatedDate()
                            if (lastInventoryDate != null && lastInventoryDate.after(dateOnWarehouseDocument)) {
                                val secondLastInventoryDate =
                                    ecrModel.warehouseDocumentProvider.getLastInventoryCreatedDateBeforeSpecifiedDate(
                                        dateOnWarehouseDocument
                                    )
                                setDraftProductQuantityInRange(
                                    warehouseItemsStockRangeHelper,
                                    warehouseDocumentItem,
                                    secondLastInventoryDate,
                                    dateOnWarehouseDocument
                                )
                            } else {
                                setDraftProductQuantityInRange(
                                    warehouseItemsStockRangeHelper,
                                    warehouseDocumentItem,
                                    lastInventoryDate,
                                    dateOnWarehouseDocument
                                )
                            }
                        }
                    }
                } else {
                    // A stored document that is not a draft gets no draft button.
                    draftButton.visibility = View.GONE
                }
                configureDialog()
            }
        }

        // Hides the save and draft buttons for a read-only dialog, whichever branch ran above.
        applyIsEditableProperty()
        Log.d(TAG, "RUN onResume")
    }

    /**
     * Sets stockQuantity from the product's current stock, or zero when there is no stock record
     * or amount, and sets inventoryDifference to quantity minus that stock. Example: quantity 12
     * against stock 10 gives 2, and quantity 4 with no stock gives 4. An item with no productId is
     * left untouched, and a null quantity leaves the difference null.
     */
    private fun setDraftProductQuantity(warehouseDocumentItem: WarehouseDocumentItemEntity) {
        warehouseDocumentItem.productId?.let {
            ecrModel.stockProvider.getStockByProductId(it) { stock ->
                if (stock != null) {
                    warehouseDocumentItem.stockQuantity = stock.amount ?: BigDecimal.ZERO
                } else {
                    warehouseDocumentItem.stockQuantity = BigDecimal.ZERO
                }
                warehouseDocumentItem.inventoryDifference = warehouseDocumentItem.quantity?.minus(warehouseDocumentItem.stockQuantity ?: BigDecimal.ZERO)
            }
        }
    }

    /**
     * Like setDraftProductQuantity, but the stock is summed by WarehouseItemsStockRangeHelper from
     * fromDate to toDate. The product is read on the calling thread, the sum is computed on
     * Dispatchers.IO and the item is written on Dispatchers.Main. The sum is stored negated, as in
     * getTrackedProductsInRange: a sum of -7 gives stockQuantity 7, and with quantity 5 a
     * difference of -2. An unknown product gets stock zero.
     */
    private fun setDraftProductQuantityInRange(
        warehouseStockInRangeHelper: WarehouseItemsStockRangeHelper,
        warehouseDocumentItem: WarehouseDocumentItemEntity,
        fromDate: Date?,
        toDate: Date
    ) {
        warehouseDocumentItem.productId?.let {
            val product = ecrModel.productProvider.getProductById(it)
            lifecycleScope.launch(Dispatchers.IO) {
                if (product != null) {
                    warehouseStockInRangeHelper
                        .calculateStockQuantityFromThePast(product, fromDate, toDate).let { stockInRange: BigDecimal ->
                            lifecycleScope.launch(Dispatchers.Main) {
                                warehouseDocumentItem.stockQuantity = stockInRange.negate()
                                warehouseDocumentItem.inventoryDifference =
                                    warehouseDocumentItem.quantity?.minus(warehouseDocumentItem.stockQuantity ?: BigDecimal.ZERO)
                            }
                        }
                } else {
                    lifecycleScope.launch(Dispatchers.Main) {
                        warehouseDocumentItem.stockQuantity = BigDecimal.ZERO
                        warehouseDocumentItem.inventoryDifference =
                            warehouseDocumentItem.quantity?.minus(warehouseDocumentItem.stockQuantity ?: BigDecimal.ZERO)
                        Log.d("InventoryDialogFragment", "get product by id got end ")
                    }
                }
            }
        }
    }

    private fun applyIsEditableProperty() {
        if (!isEditable) {
            draftButton?.visibility = View.GONE
            saveButton?.visibility = View.GONE
        }
    }

    /**
     * Order matters here. The group and warehouse lists must be loaded before their pickers are
     * built from them, and setDataTable binds the table before updateDataTable submits to it.
     * productList is filled only in the callback of reloadProducts, and the warehouse filter reads
     * it.
     */
    private fun configureDialog() {
        reloadProducts()
        reloadProductGroups()
        initializeProductGroupSpinner()
        reloadWarehouses()
        initializeWarehouseSpinner()
        setDataTable()
        updateDataTable()
    }

    /**
     * Adds every warehouse-usable product that has an id, with its current stock. completion is
     * called once the last stock lookup has added its line (at once when there is none), so the
     * table is bound to the full list.
     */
    private fun getTrackedProducts(
        completion: () -> Unit = {}
    ) {
        // Only products with an id are counted, since the others never start a stock lookup and so
        // never decrement pending.
        ecrModel.productProvider.getWarehouseUsableProducts { products ->
            var pending = products.count { it._id != null }
            products.forEach { product ->
                product._id?.let { productId ->
                    ecrModel.stockProvider.getStockByProductId(productId) { stock ->
                        addProductToInventoryList(product, stock, null)
                        if (--pending == 0) completion()
                    }
                }
            }
            if (pending == 0) completion()
        }
    }

    /**
     * Adds a line for each warehouse-usable product whose stock over the range from the last
     * inventory date to dateOnWarehouseDocument is non-zero, then calls completion on the main
     * thread. Sums are computed one after another on Dispatchers.IO, and each line is added
     * through withContext(Dispatchers.Main), which suspends the loop, so all lines are in the list
     * before completion is launched. An empty or null product list still calls completion.
     */
    private fun getTrackedProductsInRange(
        warehouseItemsStockRangeHelper: WarehouseItemsStockRangeHelper,
        completion: () -> Unit = {}
    ) {
        val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryCreatedDate()
        ecrModel.productProvider.getWarehouseUsableProducts { products ->
            lifecycleScope.launch(Dispatchers.IO) {
                if (!products.isNullOrEmpty()) {
                    products.forEach { product ->
                        warehouseItemsStockRangeHelper.calculateStockQuantityFromThePast(product, lastInventoryDate, dateOnWarehouseDocument).let { quantity ->
                            if (quantity.toDouble() != 0.0) {
                                withContext(Dispatchers.Main) {
                                    addProductToInventoryList(product, null, quantity.negate())
                                }
                            }
                        }
                    }
                    lifecycleScope.launch(Dispatchers.Main) {
                        completion()
                    }
                } else {
                    lifecycleScope.launch(Dispatchers.Main) {
                        completion()
                    }
                }
            }
        }
    }

    /**
     * Callback from WarehouseItemsStockRangeHelper. The quantity is used as given, without
     * negation, and with stock null it goes to the stock-quantity branch of
     * addProductToInventoryList.
     */
    override fun addProductInRange(product: ProductCatalogItemEntity, quantity: BigDecimal) {
        addProductToInventoryList(product, null, quantity)
    }

    /**
     * Builds one document item from a product and appends it, refreshing the table after each
     * line. The selling price is the product's price, or priceWithFees when price is null. The
     * measuring unit name is looked up in the configuration when the product has a unit.
     */
    internal fun addProductToInventoryList(
        product: ProductCatalogItemEntity,
        stock: StockEntity?,
        stockQty: BigDecimal?
    ) {
        val warehouseDocumentItem = WarehouseDocumentItemEntity()

        warehouseDocumentItem.warehouseDocumentId = warehouseDocumentId
        warehouseDocumentItem.productId = product._id
        warehouseDocumentItem.productName = product.name
        warehouseDocumentItem.grossCostPrice = product.buyingPrice
        warehouseDocumentItem.grossSellingPrice = if  (product.price != null) product.price else product.priceWithFees

        // A given stockQty with no stock record sets both stock and counted quantity to it.
        // Otherwise the stock comes from the record, and the counted quantity starts at the stock
        // amount only when that amount is positive. For example, amount 4 gives quantity 4, while
        // -3, 0 or a missing record give quantity 0 with stockQuantity -3, 0 or null. When both
        // stock and stockQty are passed, the stock record wins.
        if (stockQty != null && stock == null) {
            warehouseDocumentItem.stockQuantity = stockQty
            warehouseDocumentItem.quantity = stockQty
        } else {
            warehouseDocumentItem.stockQuantity = stock?.amount
            when (stock?.amount?.compareTo(BigDecimal.ZERO) ?: null) {
                1 -> {
                    warehouseDocumentItem.quantity = stock?.amount
                }
                -1 -> {
                    warehouseDocumentItem.quantity = BigDecimal.ZERO
                }
                else -> {
                    warehouseDocumentItem.quantity = BigDecimal.ZERO
                }
            }
        }

        if (product.measuringUnitId != null) {
            warehouseDocumentItem.measuringUnitId = product.measuringUnitId
            warehouseDocumentItem.measuringUnitName = ecrModel.configService.config.measuringUnit.getMeasuringUnit(product.measuringUnitId!!)?.name
        }

        listWarehouseDocumentItems.add(warehouseDocumentItem)
        // Called once per added line, so loading n products resubmits the table n times.
        updateDataTable()
    }

    /**
     * Loads productList once, and later calls keep the first result. The list is assigned in the
     * callback, so the warehouse filter sees no products until that callback runs.
     */
    private fun reloadProducts() {
        if (productList.isEmpty()) {
            ecrModel.productProvider.getWarehouseUsableProducts { warehouseUsableProducts ->
                productList = warehouseUsableProducts.toMutableList()
            }
        }
    }

    /**
     * Rebuilds the group list from all stored groups, sorted by NonRootSortKey and then
     * GroupNameSortKey. Root groups then get the dash string as their name. This changes the name
     * on the entity objects themselves, and that name is what the picker shows.
     */
    private fun reloadProductGroups() {
        productGroupList.clear()
        CatalogItemAdapter().findAllGroups()
            .sortedWith(compareBy(NonRootSortKey, GroupNameSortKey))
            .forEach {
                productGroupList.add(it)
            }

        productGroupList
            .filter { it.isRoot == true }
            .forEach { it.name = context?.getString(R.string.dash) }
    }

    /**
     * Builds the product group picker over productGroupList. Picking a group stores it, shows its
     * name with the cursor at the end, hides the keyboard and turns the end icon into a clear
     * button. The clear button only empties the text; the TextWatcher below then drops the
     * selection, restores the dropdown icon and refreshes the table.
     */
    private fun initializeProductGroupSpinner() {
        val spinnerAdapter = WhispererAdapter(
            hostActivity(this), R.layout.holder_spinner_item, productGroupList
        )

        productGroupWhisperer = Whisperer<GroupCatalogItemEntity>(
            hostActivity(this),
            productGroupPicker,
            productGroupInputLayout
        )

        productGroupWhisperer?.onSelectItem = {
            val selectedProductGroup = productGroupWhisperer?.selectedItem as? GroupCatalogItemEntity
            productGroupPicker.setText(selectedProductGroup?.name)
            productGroupPicker.setSelection(productGroupPicker.text?.length ?: 0)
            hostActivity(this).hideKeyboard(productGroupPicker)

            productGroupSelected = selectedProductGroup

            productGroupInputLayout?.endIconMode = TextInputLayout.END_ICON_CUSTOM
            productGroupInputLayout?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            productGroupInputLayout?.setEndIconOnClickListener {
                productGroupInputLayout?.editText?.text?.clear()
                productGroupInputLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
            }

            updateDataTable()
        }

        // Puts back a selection kept from an earlier configureDialog, so rebuilding the picker
        // keeps the current filter.
        if (productGroupSelected != null) {
            productGroupWhisperer?.selectedItem = productGroupSelected
            productGroupPicker.setText(productGroupSelected.toString())
        } else {
            productGroupPicker.setText("")
        }

        productGroupWhisperer?.list = productGroupList
        productGroupWhisperer?.initializeWhisperer(spinnerAdapter)

        productGroupPicker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Only an empty text clears the filter; typing a partial name leaves the previous
            // selection active until a new item is picked.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    Log.d("InventoryDialogFragment", "product group picker is empty")
                    productGroupSelected = null

                    productGroupInputLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                    updateDataTable()
                }
            }
        })
    }

    /**
     * warehouseList is replaced by a new list from WarehouseAdapter rather than filled in place,
     * so the picker built afterwards gets that new list.
     */
    private fun reloadWarehouses() {
        warehouseList.clear()

        val warehouseAdapter = WarehouseAdapter()
        warehouseList = warehouseAdapter.findAllWarehouses().toMutableList()
    }

    /**
     * Same flow as the product group picker, but for warehouses. The default warehouse is shown
     * under the default_warehouse string instead of its own name.
     */
    private fun initializeWarehouseSpinner() {
        val spinnerAdapter = WarehouseWhispererAdapter(
            hostActivity(this), R.layout.holder_spinner_item, warehouseList
        )

        warehouseWhisperer = Whisperer<WarehouseEntity>(
            hostActivity(this),
            warehousePicker,
            warehouseInputLayout
        )
        warehouseInputLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU

        warehouseWhisperer?.onSelectItem = {
            val selectedWarehouse: WarehouseEntity? = warehouseWhisperer?.selectedItem as? WarehouseEntity
            val warehouseName: String? = if (selectedWarehouse?.default == true) context?.getString(R.string.default_warehouse) else selectedWarehouse?.name
            warehousePicker.setText(warehouseName)

            warehousePicker.setSelection(warehousePicker.text.length)
            hostActivity(this).hideKeyboard(productGroupPicker)
            warehouseSelected = selectedWarehouse

            warehouseInputLayout?.endIconMode = TextInputLayout.END_ICON_CUSTOM
            warehouseInputLayout?.setEndIconDrawable(R.drawable.ic_clear_with_click_effect)
            warehouseInputLayout?.setEndIconOnClickListener {
                warehouseInputLayout?.editText?.text?.clear()
                warehouseInputLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
            }

            updateDataTable()
        }

        if (warehouseSelected != null) {
            warehouseWhisperer?.selectedItem = warehouseSelected
            warehousePicker.setText(warehouseSelected.toString())
        } else {
            warehousePicker.setText("")
        }

        warehouseWhisperer?.list = warehouseList
        warehouseWhisperer?.initializeWhisperer(spinnerAdapter)

        warehousePicker.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // As with groups, only an empty text clears warehouseSelected and refreshes the
                // table.
                if (s.toString().isEmpty()) {
                    Log.d("InventoryDialogFragment", "warehouse picker is empty")
                    warehouseSelected = null

                    warehouseInputLayout?.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                    updateDataTable()
                }
            }
        })
    }

    /**
     * Binds the table, only when a document id exists, to a WarehouseDocumentItemsMemoryViewModel
     * over a sorted copy of the list, then gives it the formatters, ecrModel and isEditable.
     * Sorting is by lower-cased product name, case-insensitive, and a missing name sorts as an
     * empty string, so unnamed items come first.
     */
    private fun setDataTable() {
        warehouseDocumentId?.let {
            dataTableWarehouseDocumentItems.setViewModel(
                WarehouseDocumentItemsMemoryViewModel(
                    listWarehouseDocumentItems.sortedWith(
                        compareBy(String.CASE_INSENSITIVE_ORDER) { it.productName?.lowercase().orEmpty() }
                    )
                ),
                this@InventoryDialogFragment
            )
        }
        dataTableWarehouseDocumentItems?.numberFormatter = numberFormatter
        dataTableWarehouseDocumentItems?.priceFormatter = priceFormatter
        dataTableWarehouseDocumentItems?.dateFormatter = dateFormatter
        dataTableWarehouseDocumentItems?.ecrModel = ecrModel
        dataTableWarehouseDocumentItems?.isEditable = isEditable

        // Rows open the item editor only in editable mode; a read-only table gets no primary
        // action.
        if (isEditable) dataTableWarehouseDocumentItems
            ?.primaryAction = { _: View, warehouseDocumentItem: WarehouseDocumentItemEntity ->
                warehouseDocumentId?.let {
                    openAddWarehouseDocumentItemDialog(it, warehouseDocumentItem)
                }
            }

        // Wires the buttons; this is skipped when the fragment has no context.
        context?.let { configureDialog(it) }

        updateDataTable()
    }

    /**
     * Back dismisses without notifying the target fragment. Cancel goes through
     * showClosingDialogNoMessage, which does notify it, with no message. Save asks for
     * confirmation first, and draft saves at once.
     */
    private fun configureDialog(context: Context) {
        backButton?.setOnClickListener { dismiss() }
        cancelButton?.setOnClickListener { showClosingDialogNoMessage() }

        // When a stored document is being edited, the save button gets the button_save text.
        warehouseDocumentEntity?.let {
            setStringsForEditingDocument()
        }

        saveButton?.setOnClickListener {
            saveInventory(context)
        }

        draftButton?.setOnClickListener {
            saveDraft()
        }
    }

    private fun setStringsForEditingDocument() {
        saveButton?.text = context?.getString(R.string.button_save)
    }

    /**
     * Opens AddWarehouseItemDialogFragment for one item, passing the document id and the item in
     * its arguments under "warehouseDocumentId" and "warehouseDocumentItemEntity". This fragment
     * becomes the child's target, and it implements IAddItemToWarehouseDocument, whose onAddItem
     * and onEditItem are below.
     */
    private fun openAddWarehouseDocumentItemDialog(
        warehouseDocumentId: EntityId,
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity
    ) {
        val addWarehouseDocumentItemDialog = AddWarehouseItemDialogFragment()
        val bundle = Bundle().apply {
            putSerializable("warehouseDocumentId", warehouseDocumentId)
            putSerializable("warehouseDocumentItemEntity", warehouseDocumentItemEntity)
        }

        addWarehouseDocumentItemDialog.arguments = bundle
        addWarehouseDocumentItemDialog.setTargetFragment(this, 0)
        addWarehouseDocumentItemDialog.show(parentFragmentManager, "InventoryDialogFragmentAddWarehouseItemDialogFragment")
    }

    /**
     * Validates and saves the finished inventory. Both buttons are disabled first, so a second tap
     * cannot start another save. They are enabled again here only when validation fails; once a
     * save starts they stay disabled, and in updateWarehouseDocument an item error re-enables only
     * the save button.
     */
    private fun saveDocument() {
        draftButton.isEnabled = false
        saveButton.isEnabled = false
        var isValidData = true
        val itemsTable = dataTableWarehouseDocumentItems
        // The count is the adapter's, which is the filtered list shown, so a filter that hides
        // every item also counts as empty. If the table has no adapter, this check is skipped.
        if(itemsTable != null && itemsTable.adapter != null && itemsTable.adapter!!.itemCount == 0) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.inventory_empty_datatable_msg))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
            isValidData = false
        }
        // A date before the last inventory is refused with a warning. Each failed check shows its
        // own snack, so several may appear at once.
        val lastInventoryDate = ecrModel.warehouseDocumentProvider.getLastInventoryDate()

        if(lastInventoryDate != null) {
            if (dateOnWarehouseDocument.before(lastInventoryDate)) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(it.getString(R.string.document_before_last_inventory_warning))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .setAboveDialogFooterElements()
                        .show()
                }
                isValidData = false
            }
        }

        // A future date is checked last, on its own branch, and it also re-enables the buttons.
        // The earlier checks only set isValidData, which is read only when the date is not in the
        // future.
        val now = Date()
        if (dateOnWarehouseDocument.after(now)) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.inventory_in_future_error))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
        } else if (isValidData) {
            // A new document is created by the presenter, a stored draft is turned into an
            // inventory by the presenter, and a stored finished document is updated here. The
            // early return keeps both buttons disabled while that runs.
            if (warehouseDocumentEntity == null) {
                presenter.createWarehouseDocument(warehouseDocumentId, ecrModel)
            } else if (warehouseDocumentEntity!!.draft == true) {
                presenter.updateDraftToInventory(warehouseDocumentEntity, ecrModel)
            } else {
                updateWarehouseDocument()
            }
            return
        }
        saveButton.isEnabled = true
        draftButton.isEnabled = true
    }

    /**
     * Updates the header of a stored finished document with the current name, ordinal number,
     * date, current user and note, and then its items. A header error shows a snack and stops. An
     * item error re-enables the save button and shows the message, and success closes the dialog
     * with the saved message.
     */
    private fun updateWarehouseDocument() {
        val documentName = inventoryName
        val inventoryNote = inventoryNote

        warehouseDocumentEntity?.let {
            ecrModel.warehouseDocumentProvider.update(
                it,
                documentName,
                getOrdinalNumberForUpdate(),
                warehouseDocumentDate = dateOnWarehouseDocument,
                userId = ecrModel.userService.currentUser?._id,
                note = inventoryNote
            ) { _, error ->
                if (error != null) {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    updateItemsToWarehouseDocument { itemsError ->
                        if (itemsError != null) {
                            enableSaveButton()
                            showSnackMessage(itemsError.message.toString(), Snack.COLOR_ERROR)
                        } else {
                            showClosingDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores one new item under warehouseDocumentId, then has the presenter add its stock amount.
     * An add error is only shown as a snack, because _ecrError holds just the stock error.
     * completion receives whatever value _ecrError has when the provider call returns.
     */
    private fun addSingleItemToWarehouseDocument(
        warehouseDocumentItem: WarehouseDocumentItemEntity,
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null
        ecrModel.warehouseDocumentItemProvider.add(
            entity = warehouseDocumentItem,
            warehouseDocumentId = warehouseDocumentId,
            productId = warehouseDocumentItem.productId,
            productName = warehouseDocumentItem.productName,
            measuringUnitId = warehouseDocumentItem.measuringUnitId,
            measuringUnitName = warehouseDocumentItem.measuringUnitName,
            quantity = warehouseDocumentItem.quantity,
            stockQuantity = warehouseDocumentItem.stockQuantity,
            grossCostPrice = warehouseDocumentItem.grossCostPrice,
            grossSellingPrice = warehouseDocumentItem.grossSellingPrice
        ) { _addedItem, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
            } else {
                presenter.addStockAmount(ecrModel, _addedItem) {
                    _ecrError = it
                }
            }
        }
        completion(_ecrError)
    }

    /**
     * Writes every listed item of a stored finished document. Items with an _id are updated,
     * removed flag included, and their stock is adjusted through editStockAmount, using the
     * quantity the presenter reports for the stored item before the update call. Items without an
     * _id are new and go through addSingleItemToWarehouseDocument. completion gets the last
     * non-null error set by the time the loop ends, or null for an empty list.
     */
    private fun updateItemsToWarehouseDocument(
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null
        if (listWarehouseDocumentItems.size != 0) {
            for (whDocumentItemEntity: WarehouseDocumentItemEntity in listWarehouseDocumentItems) {
                if (whDocumentItemEntity._id != null) {
                    val oldItemQuantity: BigDecimal? = presenter.findOldWarehouseDocumentItemQuantity(ecrModel, whDocumentItemEntity)
                    ecrModel.warehouseDocumentItemProvider.update(
                        entity = whDocumentItemEntity,
                        productId = whDocumentItemEntity.productId,
                        productName = whDocumentItemEntity.productName,
                        measuringUnitId = whDocumentItemEntity.measuringUnitId,
                        measuringUnitName = whDocumentItemEntity.measuringUnitName,
                        quantity = whDocumentItemEntity.quantity,
                        stockQuantity = whDocumentItemEntity.stockQuantity,
                        grossCostPrice = whDocumentItemEntity.grossCostPrice,
                        grossSellingPrice = whDocumentItemEntity.grossSellingPrice,
                        removed = whDocumentItemEntity.removed
                    ) { _updatedItem, error ->
                        if (error == null) {
                            editStockAmount(_updatedItem, oldItemQuantity) {
                                if (it != null) _ecrError = it
                            }
                        } else {
                            _ecrError = error
                        }
                    }
                } else {
                    addSingleItemToWarehouseDocument(whDocumentItemEntity) {
                        if (it != null) _ecrError = it
                    }
                }
            }
        }
        completion(_ecrError)
    }

    /**
     * Adjusts stock for one updated item. A removed item goes through deleteStockAmount, and any
     * other item calls stockProvider.editStockAmount with the old quantity and the item's
     * inventoryDifference. A null item or productId changes nothing and completes with null.
     */
    private fun editStockAmount(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity?,
        oldItemQuantity: BigDecimal?,
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null
        warehouseDocumentItemEntity?.productId?.let { productId ->
            // removed items take their quantity back out of the stock
            if (warehouseDocumentItemEntity.removed == true) {
                deleteStockAmount(warehouseDocumentItemEntity) {
                    _ecrError = it
                }
            } else {
                ecrModel.stockProvider.editStockAmount(
                    productId,
                    oldItemQuantity,
                    warehouseDocumentItemEntity.inventoryDifference
                ) { _, error ->
                    _ecrError = error
                }
            }
        }
        completion(_ecrError)
    }

    /**
     * Subtracts the item's quantity from its product's stock, but only for a document dated now or
     * earlier; a future-dated document leaves stock as is and completes with null. Example:
     * quantity 5 calls updateStockAmount with -5, and a null quantity passes null.
     */
    private fun deleteStockAmount(
        warehouseDocumentItemEntity: WarehouseDocumentItemEntity,
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null
        if (dateOnWarehouseDocument <= DateUtils.now()) {
            warehouseDocumentItemEntity.productId?.let { productId ->
                val stockProvider = ecrModel.stockProvider
                stockProvider.updateStockAmount(productId, warehouseDocumentItemEntity.quantity?.negate()) { _, error ->
                    _ecrError = error
                }
            }
        }
        completion(_ecrError)
    }

    /**
     * Asks for confirmation before saveDocument; if the confirmation is not given, nothing is
     * saved. Subclasses may override this.
     */
    protected open fun saveInventory(context: Context) {
        val dialog = ConfirmDialog(context)
        dialog.setTitle(getString(R.string.inventory_button_finish_him))
        dialog.setMessage(getString(R.string.inventory_creation_warning))

        dialog.onConfirm = {
            saveDocument()
        }
        dialog.show()
    }

    /**
     * Saves the list as a draft, either as a new header through createWarehouseDocumentDraft or as
     * an update of the stored one. Unlike saveDocument, there is no date check, and stock is not
     * changed. An empty table re-enables both buttons. A missing adapter does not count as empty,
     * since null == 0 is false.
     */
    protected open fun saveDraft() {
        draftButton.isEnabled = false
        saveButton.isEnabled = false

        if(dataTableWarehouseDocumentItems != null && dataTableWarehouseDocumentItems.adapter?.itemCount == 0) {
            context?.let {
                Snack.build(it, dialog?.window)
                    .setText(it.getString(R.string.inventory_empty_datatable_msg))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .show()
            }
            saveButton.isEnabled = true
            draftButton.isEnabled = true
        } else {
            if (warehouseDocumentEntity == null) {
                createWarehouseDocumentDraft()
            } else {
                updateWarehouseDocumentDraft()
            }
        }
    }

    /**
     * Creates the draft header as an INVENTORY document with draft set, then adds all items and
     * closes without a message. Nothing happens when there is no document id, and after a header
     * error only a snack is shown.
     */
    private fun createWarehouseDocumentDraft() {
        val documentName = inventoryName

        warehouseDocumentId?.let {
            ecrModel.warehouseDocumentProvider.add(
                it, documentName, getOrdinalNumberForUpdate(), WarehouseDocumentType.INVENTORY,
                date = dateOnWarehouseDocument,
                userId = ecrModel.userService.currentUser?._id,
                note = inventoryNote,
                draft = true
            ) { _, error ->
                if (error != null) {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    // The dialog closes whatever the item writes report.
                    addItemsToWarehouseDocumentDraft {
                        showClosingDialogNoMessage()
                    }
                }
            }
        }
    }

    private fun addItemsToWarehouseDocumentDraft(
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null
        // Draft items are read from listWarehouseDocumentItems, so active picker filters do not
        // narrow what is written.
        val itemsPagedList: List<WarehouseDocumentItemEntity> = listWarehouseDocumentItems

        itemsPagedList.let { itemsList ->
            for (item: WarehouseDocumentItemEntity in itemsList) {
                // Items are stored with their current quantity and stock quantity; no stock amount
                // is changed for a draft.
                ecrModel.warehouseDocumentItemProvider.add(
                    entity = item,
                    warehouseDocumentId = warehouseDocumentId,
                    productId = item.productId,
                    productName = item.productName,
                    measuringUnitId = item.measuringUnitId,
                    measuringUnitName = item.measuringUnitName,
                    quantity = item.quantity,
                    stockQuantity = item.stockQuantity,
                    grossCostPrice = item.grossCostPrice,
                    grossSellingPrice = item.grossSellingPrice
                ) { _, error ->
                    if (error != null) {
                        context?.let {
                            Snack.build(it, dialog?.window)
                                .setText(error.message.toString())
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                        }
                    }
                    // Each callback overwrites _ecrError, null included, so it holds the error of
                    // the last callback run before completion.
                    _ecrError = error
                }
            }
        }

        completion(_ecrError)
    }

    /**
     * Ordinal number sent with each header write. When presenter.useCroOrdinalNumber() is true,
     * the result always equals inventoryName, because the second branch is taken only when the two
     * are equal; name "INV-7" with stored "INV-6" gives "INV-7". Otherwise the stored ordinal
     * number is kept, which is null for a new document.
     */
    private fun getOrdinalNumberForUpdate(): String? {
        return if (presenter.useCroOrdinalNumber()) {
            if (inventoryName != warehouseDocumentEntity?.warehouseDocumentOrdinalNumber) {
                inventoryName
            } else {
                warehouseDocumentEntity?.warehouseDocumentOrdinalNumber
            }
        } else warehouseDocumentEntity?.warehouseDocumentOrdinalNumber
    }

    /**
     * Updates the stored draft header, keeping draft set, then writes its items and closes without
     * a message, whatever the items report.
     */
    private fun updateWarehouseDocumentDraft() {
        val documentName = inventoryName
        val inventoryNote = inventoryNote

        warehouseDocumentEntity?.let {
            ecrModel.warehouseDocumentProvider.update(
                it,
                documentName,
                getOrdinalNumberForUpdate(),
                warehouseDocumentDate = dateOnWarehouseDocument,
                userId = ecrModel.userService.currentUser?._id,
                note = inventoryNote,
                draft = true
            ) { _, error ->
                if (error != null) {
                    context?.let {
                        Snack.build(it, dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    }
                } else {
                    updateItemsToWarehouseDocumentDraft {
                        showClosingDialogNoMessage()
                    }
                }
            }
        }
    }

    /**
     * Writes the list for a stored draft. Items with an _id are updated, removed flag included,
     * and items without one are added, all without any stock change. Only update errors reach
     * _ecrError; add errors are shown as snacks.
     */
    private fun updateItemsToWarehouseDocumentDraft(
        completion: (ecrError: ECRError?) -> Unit
    ) {
        var _ecrError: ECRError? = null

        if (listWarehouseDocumentItems.size != 0) {
            for (whDocumentItemEntity: WarehouseDocumentItemEntity in listWarehouseDocumentItems) {
                if (whDocumentItemEntity._id != null) {
                    ecrModel.warehouseDocumentItemProvider.update(
                        entity = whDocumentItemEntity,
                        productId = whDocumentItemEntity.productId,
                        productName = whDocumentItemEntity.productName,
                        measuringUnitId = whDocumentItemEntity.measuringUnitId,
                        measuringUnitName = whDocumentItemEntity.measuringUnitName,
                        quantity = whDocumentItemEntity.quantity,
                        stockQuantity = whDocumentItemEntity.stockQuantity,
                        grossCostPrice = whDocumentItemEntity.grossCostPrice,
                        grossSellingPrice = whDocumentItemEntity.grossSellingPrice,
                        removed = whDocumentItemEntity.removed
                    ) { _, error ->
                        if (error == null) {
                            // no func, not continuing stock updater
                        } else {
                            _ecrError = error
                        }
                    }
                } else {
                    ecrModel.warehouseDocumentItemProvider.add(
                        entity = whDocumentItemEntity,
                        warehouseDocumentId = warehouseDocumentId,
                        productId = whDocumentItemEntity.productId,
                        productName = whDocumentItemEntity.productName,
                        measuringUnitId = whDocumentItemEntity.measuringUnitId,
                        measuringUnitName = whDocumentItemEntity.measuringUnitName,
                        quantity = whDocumentItemEntity.quantity,
                        stockQuantity = whDocumentItemEntity.stockQuantity,
                        grossCostPrice = whDocumentItemEntity.grossCostPrice,
                        grossSellingPrice = whDocumentItemEntity.grossSellingPrice
                    ) { _, error ->
                        if (error != null) {
                            context?.let {
                                Snack.build(it, dialog?.window)
                                    .setText(error.message.toString())
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .setAboveDialogFooterElements()
                                    .show()
                            }
                        }
                    }
                }
            }
        }

        completion(_ecrError)
    }

    /**
     * Close used by the presenter; it passes the saved message to the target.
     */
    override fun showClosingDialog() {
        showClosingDialog(context?.getString(R.string.saved))
    }

    private fun showClosingDialogNoMessage() {
        showClosingDialog(null)
    }

    /**
     * Notifies the target fragment when it is an IWarehouseDocumentDialogFragmentDelegate and a
     * context exists, then always dismisses.
     */
    private fun showClosingDialog(message: String?) {
        context?.let {
            (targetFragment as? IWarehouseDocumentDialogFragmentDelegate)?.onDialogClosed(
                this, true, message
            )
        }
        dismiss()
    }

    /**
     * Merges an item from the item dialog into the list. An existing line for the same product, as
     * matched by areItemsTheSame, gets the new quantity added, so 3 plus 2 gives 5. Otherwise the
     * item is tagged with this document id and appended. The table is refreshed either way.
     */
    override fun onAddItem(entity: WarehouseDocumentItemEntity?) {
        var isItemAlreadyInList = false
        for (item: WarehouseDocumentItemEntity in listWarehouseDocumentItems) {
            if (areItemsTheSame(item, entity)) {
                item.quantity = item.quantity?.add(entity?.quantity)
                isItemAlreadyInList = true
                break
            }
        }

        if (!isItemAlreadyInList && entity != null) {
            entity.warehouseDocumentId = warehouseDocumentId
            listWarehouseDocumentItems.add(entity)
        }

        updateDataTable()
    }

    /**
     * Items match on the same product name and product id, and only when the existing line is not
     * removed. Re-adding a removed product therefore appends a new line instead of reviving the
     * old one.
     */
    private fun areItemsTheSame(existingItem: WarehouseDocumentItemEntity, itemToAdd: WarehouseDocumentItemEntity?) : Boolean {
        return existingItem.productName == itemToAdd?.productName && existingItem.productId == itemToAdd?.productId && existingItem.removed != true
    }

    /**
     * Only redraws the rows; the list is neither refiltered nor resorted.
     */
    override fun onEditItem(entity: WarehouseDocumentItemEntity?) {
        dataTableWarehouseDocumentItems.adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the shown list from listWarehouseDocumentItems. The filter id lists are recomputed,
     * then a copy is narrowed by the selected group and then by the selected warehouse, sorted
     * case-insensitively by product name and submitted. The full list itself is never filtered.
     */
    private fun updateDataTable() {
        getFilteredProducts()

        var filteredListOfWarehouseDocumentItems = mutableListOf<WarehouseDocumentItemEntity>()
        filteredListOfWarehouseDocumentItems.addAll(listWarehouseDocumentItems)

        if(productGroupSelected != null) {
            filteredListOfWarehouseDocumentItems = filteredListOfWarehouseDocumentItems
                .filter { entity ->
                    filteredProductsByProductGroup.any { it == entity.productId }
                }.toMutableList()
        }

        // If productList has not been loaded yet, the warehouse id list is empty, and a selected
        // warehouse shows no items.
        if(warehouseSelected != null) {
            filteredListOfWarehouseDocumentItems = filteredListOfWarehouseDocumentItems
                .filter { entity ->
                    filteredProductsByWarehouse.any { it == entity.productId }
                }.toMutableList()
        }

        val itemsInProductList = filteredListOfWarehouseDocumentItems
        dataTableWarehouseDocumentItems.adapter?.submitAnyList(itemsInProductList.sortedWith(
            compareBy(String.CASE_INSENSITIVE_ORDER) {
                (it as? WarehouseDocumentItemEntity)?.productName?.lowercase().orEmpty()
            }
        ))
        dataTableWarehouseDocumentItems.adapter?.notifyDataSetChanged()
    }

    /**
     * Saves the document id, entity, full item list, date, name, note and edit mode; initialDate
     * and the picker selections are not saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_ID, warehouseDocumentId)
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT, warehouseDocumentEntity)
        outState.putSerializable(EXTRA_LIST_OF_ITEMS, listWarehouseDocumentItems)
        outState.putSerializable(EXTRA_WAREHOUSE_DOCUMENT_DATE, dateOnWarehouseDocument)
        outState.putString(EXTRA_WAREHOUSE_DOCUMENT_NAME, inventoryName)
        outState.putString(EXTRA_WAREHOUSE_DOCUMENT_NOTE, inventoryNote)
        outState.putBoolean(EXTRA_IS_EDITABLE, isEditable)
        super.onSaveInstanceState(outState)
    }

    /**
     * Each value is restored only when it is in the bundle, so a missing key keeps the current
     * value. A restored item list makes the next onResume take its first branch and show those
     * items instead of reloading them. isEditable is read whenever a bundle exists, which gives
     * false when the key is absent.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        val warehouseInventoryId = savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT_ID) as? EntityId
        if (warehouseInventoryId != null) warehouseDocumentId = warehouseInventoryId

        val warehouseInventory = savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT) as? WarehouseDocumentEntity
        if (warehouseInventory != null) {
            warehouseDocumentEntity = warehouseInventory
            setStringsForEditingDocument()
        }

        val listOfWarehouseInventoryItems = savedInstanceState?.getSerializable(EXTRA_LIST_OF_ITEMS) as? ArrayList<WarehouseDocumentItemEntity>
        if (listOfWarehouseInventoryItems != null) listWarehouseDocumentItems = listOfWarehouseInventoryItems

        val warehouseInventoryDate = savedInstanceState?.getSerializable(EXTRA_WAREHOUSE_DOCUMENT_DATE) as? Date
        if (warehouseInventoryDate != null) dateOnWarehouseDocument = warehouseInventoryDate

        val warehouseInventoryName = savedInstanceState?.getString(EXTRA_WAREHOUSE_DOCUMENT_NAME)
        if (warehouseInventoryName != null) inventoryName = warehouseInventoryName

        val inventoryNote = savedInstanceState?.getString(EXTRA_WAREHOUSE_DOCUMENT_NOTE)
        if (inventoryNote != null) this.inventoryNote = inventoryNote

        savedInstanceState?.let {
            isEditable = it.getBoolean(EXTRA_IS_EDITABLE)
        }

        updateDataTable()
        Log.d(TAG, "RUN onViewStateRestored")
    }

    /**
     * Refills both filter id lists. For a selected group, the list holds the ids of the group's
     * first-level children from productGroupProvider. For a selected warehouse, it holds the ids
     * of products in productList whose warehouses contain that warehouse's id; a warehouse with no
     * id leaves this list empty.
     */
    private fun getFilteredProducts() {
        filteredProductsByProductGroup.clear()
        filteredProductsByWarehouse.clear()

        productGroupSelected?.let { selectedProductGroup ->
            val productGroupProvider = ecrModel.productGroupProvider
            val productGroupFirstLevelChildren = productGroupProvider.getAllGroupFirstLevelChildren(selectedProductGroup)

            productGroupFirstLevelChildren?.forEach {
                it._id?.let {
                        entityId -> filteredProductsByProductGroup.add(entityId)
                }
            }
        }

        warehouseSelected?.let { warehouseSelected ->
            val selectedWarehouseId = warehouseSelected._id
            if (selectedWarehouseId != null) {
                productList.forEach {
                    val isWarehouseContainedInProductWarehouses = it.warehouses?.contains(selectedWarehouseId) == true
                    if (isWarehouseContainedInProductWarehouses) {
                        it._id?.let { entityId ->
                            filteredProductsByWarehouse.add(entityId)
                        }
                    }
                }
            }
        }
    }

    /**
     * These presenter getters turn a null name or note into an empty string.
     */
    override fun getWarehouseInventoryName(): String? {
        return inventoryName ?: ""
    }

    override fun getWarehouseInventoryNote(): String? {
        return inventoryNote ?: ""
    }

    override fun getWarehouseDocumentDate(): Date {
        return dateOnWarehouseDocument
    }

    override fun showSnackMessage(message: String, color: Int) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(message)
                .setBackgroundColor(color)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    /**
     * Returns the live list, not a copy, so changes made through it change this dialog's items.
     */
    override fun getWarehouseInventoryItems(): ArrayList<WarehouseDocumentItemEntity> =  listWarehouseDocumentItems

    override fun setPresenter(presenter: InventoryPresenter.InventoryDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): InventoryPresenter.InventoryDialog =
        InventoryPresenterImpl.InventoryDialog(this)

    /**
     * Re-enables only the save button; the draft button stays disabled.
     */
    override fun enableSaveButton() {
        saveButton.isEnabled = true
    }

    override fun getWarehouseInventoryId(): EntityId? = warehouseDocumentId

    /**
     * The table adapter's currentList; with filters active, this need not match
     * listWarehouseDocumentItems.
     */
    override fun getCurrentList(): PagedList<WarehouseDocumentItemEntity>? =
        dataTableWarehouseDocumentItems.adapter?.currentList
}
