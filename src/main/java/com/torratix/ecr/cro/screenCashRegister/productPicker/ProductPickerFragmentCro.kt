/*
 * Hosts the cash register's product picker. It lists catalog groups and products from
 * ProductAndGroupViewModelCro, lets the user step into groups and search by text or by product
 * code, and turns a tapped product into an order Line for the host activity's order listener.
 * initialize builds one of two layouts: a single mixed grid on phones and portrait tablets, or
 * separate group and product lists on landscape tablets. It wires click handlers and LiveData
 * observers, and it runs again after catalog edits. The group path lives in groupList with the
 * newest group at index 0; back, top-level, most-selling and search each update it together with
 * the view model's selected group and the title label. Search text arrives by local broadcast only
 * between onResume and onPause, and the path, search text and search mode are kept across
 * recreation in the saved-state bundle.
 */
package com.torratix.ecr.cro.screenCashRegister.productPicker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.Navigator
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.screenCashRegister.adapter.PickerAdapterCro
import com.torratix.ecr.cro.screenCashRegister.adapter.PickerAdapterTabletCro
import com.torratix.ecr.cro.screenCashRegister.adapter.ProductsAdapterPickerCro
import com.torratix.ecr.cro.screenCashRegister.inputVolatileProductDialog.InputVolatileProductDialogFragmentCro
import com.torratix.ecr.cro.screenCashRegister.viewModel.ProductAndGroupViewModelCro
import com.torratix.ecr.cro.screenSettings.screenSettingsGeneral.FeesDialogFragment
import com.torratix.ecr.cro.screenWarehouse.products.productDialog.ProductDialogFragmentCro
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.listeners.ProductPickerListener
import com.torratix.ecr.screenCashRegister.VariationsPickerDialog
import com.torratix.ecr.screenCashRegister.helper.LineValidator
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.screenCashRegister.productPicker.ProductPickerPresenter
import com.torratix.ecr.screenCashRegister.productPicker.ProductPickerView
import com.torratix.ecr.screenCashRegister.viewModel.SearchViewModel
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingDialogFragmentDelegate
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.MainThreadExecutor
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.IconProvider
import com.torratix.ecrmodel.transform.PagedListTransform
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal

class ProductPickerFragmentCro : BaseFragment(),
    ProductDialogFragmentDelegate,
    ReturnablePackagingDialogFragmentDelegate,
    VariationsPickerDialog.VariationPickerDelegate,
    ProductPickerView,
    ProductPickerListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the search text, the product-code search
     * flag and the group path, read back in onViewStateRestored.
     */
    companion object {
        const val TAG = "ProductPickerFragmentCro"
        const val BUNDLE_SEARCH_TEXT = "com.torratix.ecr.extra.PRODUCT_PICKER_SEARCH_TEXT"
        const val BUNDLE_SEARCH_TEXT_BY_PRODUCT_CODE =
            "com.torratix.ecr.extra.PRODUCT_PICKER_SEARCH_TEXT_PLU"
        const val BUNDLE_GROUP = "com.torratix.ecr.extra.PRODUCT_PICKER_GROUP"
    }

    private lateinit var presenter: ProductPickerPresenter
    private var pickerAdapter: PickerAdapterCro? = null
    private var productPickerAdapter: PickerAdapterCro? = null
    private var searchViewModel: SearchViewModel? = null
    /**
     * Replaced by a fresh instance in every onViewCreated, so each view's observers attach to a
     * new view model.
     */
    private var productAndGroupViewModel: ProductAndGroupViewModelCro =
        ProductAndGroupViewModelCro()
    /**
     * Snapshot taken when the most-selling button is pressed; the next list emission submits this
     * instead of the emitted list.
     */
    private var mostSellingGroup: PagedList<CatalogItemEntity>? = null
    /**
     * Read from the presenter in initialize; VAT lines are attached to a product only when this is
     * exactly true, so null counts as not a VAT payer.
     */
    private var isVatPayer: Boolean? = null
    /**
     * lateinit and only set in onResume, so selectProductItem relies on onResume having run before
     * any product tap.
     */
    private lateinit var vats: List<VAT>
    private var defaultGroup: CatalogItemEntity? = null
    /**
     * Stack of the groups the user has entered, newest at index 0; an empty list means the default
     * group is shown. Back pops index 0, and onSaveInstanceState stores it in this order.
     */
    private var groupList: MutableList<CatalogItemEntity> = ArrayList()
    private var searchText = ""
    /**
     * True only while showSelectedGroup waits for the group's children to load.
     */
    var isGroupLoading = false
    /**
     * Guards the body of search against reentry while the flag is set.
     */
    private var searchInProgress = false
    /**
     * One-shot flag: set by the most-selling button, and cleared by the first list observer
     * emission that sees it.
     */
    private var showMostSellingGroup = false
    /**
     * Product handed over by onAddVolatileLineOnScan, held until the next onResume opens its price
     * dialog.
     */
    private var volatileItemToShowAfterScan: ProductCatalogItemEntity? = null
    /**
     * Toggled by the product-code button; search sends queries to searchByProductCode when true
     * and to the text search otherwise.
     */
    private var searchByProductCode: Boolean = false
    /**
     * The group used as the target when the product dialog is opened for a new item, and the group
     * refreshed after a product is saved.
     */
    private var currentProductGroup: CatalogItemEntity? = null

    override fun createPresenter(): ProductPickerPresenter =
        ProductPickerCroPresenterImpl(this)

    /**
     * Opens the product editor for a product and group, with this fragment as target so the dialog
     * can report back through onProductDialogClosed; nothing opens without a fragment manager.
     */
    override fun openProductDialog(
        product: ProductCatalogItemEntity?,
        group: GroupCatalogItemEntity?
    ) {
        val mFragmentManager: FragmentManager = fragmentManager ?: return
        // create the dialog
        val dialog = ProductDialogFragmentCro(product, group)
        dialog.setTargetFragment(this, 0)
        dialog.show(mFragmentManager, "ProductPickerFragmentCroProductDialogFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The presenter may already have been set through setPresenter or by an earlier view, so a
        // new one is made only if none exists.
        if (!::presenter.isInitialized) presenter = createPresenter()
        return inflater.inflate(R.layout.fragment_product_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before initialize because initialize and its observers read this field.
        productAndGroupViewModel = ProductAndGroupViewModelCro()
        initialize()

        // The search value is removed from arguments after use so that recreating the view does
        // not repeat the same search. It runs after initialize, which selects the starting group.
        arguments?.getString("com.torratix.ecr.SEARCH_VALUE")?.let {
            if (it.isNotEmpty()) {
                search(it)
            }
            arguments?.remove("com.torratix.ecr.SEARCH_VALUE")
        }
    }

    override fun onResume() {
        super.onResume()

        // Loaded on every resume so price lines use the current VAT configuration.
        vats = ecrModel.configService.config.vats.getAllVats()

        // start listening for search box changes
        context?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                searchReceiver,
                IntentFilter("com.torratix.ecr.ACTION_SEARCH_CHANGED").apply {
                    addCategory("com.torratix.ecr.CATEGORY_CASH_REGISTER")
                }
            )
        }

        searchViewModel?.resume()
        // clear focus from the search view
        requireView().findViewById<SearchView>(R.id.searchView)?.clearFocus()

        // A product scanned while the fragment was not resumed gets its price dialog here;
        // clearing it afterwards keeps the dialog from opening again on later resumes.
        volatileItemToShowAfterScan?.let {
            presenter.showInputVolatilePriceDialog(it)
            volatileItemToShowAfterScan = null
        }
    }

    override fun onPause() {
        super.onPause()
        // stop listening for search box changes
        context?.let {
            // Mirrors the registration in onResume, so search broadcasts are ignored while paused.
            LocalBroadcastManager.getInstance(it).unregisterReceiver(searchReceiver)
        }
        searchViewModel?.suspend()

        hostActivity().hideKeyboard()
    }

    override fun onDestroyView() {
        searchViewModel?.destroy()

        // The product-code mode does not survive the view, and setSearchHint also broadcasts the
        // reset so other listeners fall back to text search.
        searchByProductCode = false
        setSearchHint(byProductCode = false)

        productAndGroupViewModel.activeLiveDataProducts.removeObservers(viewLifecycleOwner)
        // Both adapters belong to this view and are dropped with it; initialize creates new ones
        // for the next view.
        productPickerAdapter = null;
        pickerAdapter = null
        super.onDestroyView()
    }

    /**
     * Adds product to Order
     */
    private fun addProductToOrder(line: Line) {
        hostActivity().orderFragmentListener?.onAddLine(line)
    }

    /**
     * Handle a product tap
     */
    private fun selectProductItem(item: ProductCatalogItemEntity) {
        val name = item.name
        val price = item.price
        // VAT ids are resolved against the VATs loaded in onResume; ids with no match are dropped,
        // and non-payers get a null VAT list.
        val vats = if (item.vatIds != null && isVatPayer == true) {
            item.vatIds?.mapNotNull { vatId -> this.vats.find { it.id == vatId } }
                ?.toMutableList()
        } else {
            null
        }
        val isVolatilePrice = item.isVolatilePrice == true
        // A decimal count of 99 is handled like having no count, so such an item still gets a
        // normal line; any other count routes to the price-input dialog.
        val hasFixedDecimals = item.weightProductDecimalCount != null && item.weightProductDecimalCount!!.toInt() != 99

        if (name != null && price != null) {
            if (!isVolatilePrice && !hasFixedDecimals) {
                context?.let { ctx ->
                    val returnablePackagingIds = item.returnablePackaging
                    // Each packaging id is looked up separately, and a lookup that throws is
                    // skipped, so one bad id does not stop the sale.
                    val returnablePackaging = returnablePackagingIds
                        ?.mapNotNull {
                            try {
                                ecrModel.productProvider.getProductById(it)
                            } catch (e: Throwable) {
                                null
                            }
                        }
                        ?: emptyList()

                    val missingFeeVatEntity = returnablePackaging.firstOrNull {
                        it.feeVatCategory.isNullOrBlank()
                    }

                    // The warning's confirm action opens the fees dialog for the first packaging
                    // entry without a fee VAT category; the product itself is not added in this
                    // call either way.
                    if (missingFeeVatEntity != null) {
                        warnMissingFeeVatCategory(name) {
                            val fm = fragmentManager ?: return@warnMissingFeeVatCategory
                            val dialog = FeesDialogFragment(
                                missingFeeVatEntity,
                                CatalogItemAdapter().findReturnablePackagingDefaultGroup()
                            )
                            dialog.setTargetFragment(this, 0)
                            dialog.show(fm, "ProductDialogFragment ReturnablePackagingDialog")
                        }
                        return
                    }

                    // Example: price 10.00 with packaging priced 0.50 and null gives feesSum 0.50
                    // (null counts as zero) and totalPrice 10.50.
                    val feesSum = returnablePackaging
                        .fold(BigDecimal.ZERO) { acc, product ->
                            acc.add(product.price ?: BigDecimal.ZERO)
                        }

                    val totalPrice = price.add(feesSum)

                    // bought == false yields a quantity of -1; true and null both yield +1.
                    val line = when {
                        item.bought == true -> {
                            Line(name, BigDecimal.ONE, totalPrice, vats, item)
                        }
                        item.bought == false -> {
                            Line(name, BigDecimal.ONE.negate(), totalPrice, vats, item)
                        }
                        else -> {
                            Line(name, BigDecimal.ONE, totalPrice, vats, item)
                        }
                    }

                    // validateCatalogItemPrice signals a zero price by throwing ZeroPriceError; in
                    // that case the line is added only if the user confirms the warning.
                    val validator = LineValidator(ctx, line)
                    try {
                        validator.validateCatalogItemPrice()
                        addProductToOrder(line)
                    } catch (e: LineValidator.ZeroPriceError) {
                        warnZeroProductPrice(line) { addProductToOrder(line) }
                    }
                }
            } else {
                presenter.showInputVolatilePriceDialog(item)
            }
        }
    }


    /**
     * Presenter callback that opens the price-input dialog for a volatile-price or fixed-decimal
     * item, targeted at this fragment.
     */
    override fun showInputVolatilePriceDialog(item: ProductCatalogItemEntity?) {
        // show the volatile product price dialog
        val mFragmentManager: FragmentManager = parentFragmentManager ?: return
        val dialog = InputVolatileProductDialogFragmentCro().also {
            it.item = item
        }
        dialog.show(mFragmentManager, "ProductPickerFragmentCroInputVolatileDialogFragmentCro")
        dialog.setTargetFragment(this, 0)
    }

    /**
     * Resets the group path and rebuilds the picker for the current view: it reads the VAT-payer
     * flag, registers as the host's product picker listener, titles the default group and picks
     * the layout. It also runs again after catalog changes through updateListAfterAddProduct.
     */
    private fun initialize() {
        isVatPayer = presenter.isVatPayer()
        groupList.clear()
        hostActivity().setProductPickerListener(this)
        defaultGroup = productAndGroupViewModel.getDefaultGroup()
        if (defaultGroup != null) {
            setGroupPickerTitle(defaultGroup)
        }
        productPickerAdapter = PickerAdapterCro(numberFormatter, ecrModel.userService.currentUser)
        // On a tablet, initializeTabletViews itself falls back to the phone layout in portrait.
        val isPhone = Device.isPhone()

        if (isPhone) {
            initializePhoneViews()
        } else {
            initializeTabletViews()
        }
    }

    /**
     * Tablet layout with separate group and product lists; portrait falls back to the phone layout.
     */
    private fun initializeTabletViews() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            initializePhoneViews()
            return
        }
        val productPickerAdapter = PickerAdapterTabletCro(
            ecrModel.userService.currentUser,
            productAndGroupViewModel,
            viewLifecycleOwner,
            ecrModel
        )

        val productPickerAdapterNested = ProductsAdapterPickerCro(numberFormatter, ecrModel.userService.currentUser,)
        val isPhone = Device.isPhone()
        // Reached from initialize only when Device.isPhone() is false, so the groups list gets 1
        // column and the products grid 4.
        val spanCount = if (isPhone) 3 else 1
        val spanCountProductList = if (isPhone) spanCount else 4

        productPickerAdapter.placeholderView = requireView().findViewById(R.id.productPickerPlaceholder)
        productPickerAdapterNested.placeholderView = requireView().findViewById(R.id.productPickerPlaceholder)

        requireView().findViewById<MaterialButton>(R.id.openWarehouseButton)?.setOnClickListener {
            hostActivity().navigator.open(Navigator.Section.WAREHOUSE)
        }
        var layoutManager = GridLayoutManager(activity, spanCount)
        requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView)?.layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.groupsRecyclerView)?.adapter =
            productPickerAdapter

        layoutManager = GridLayoutManager(activity, spanCountProductList)
        requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.adapter =
            productPickerAdapterNested

        // Without a fragment manager, everything below is skipped: click handlers, search setup
        // and both observers.
        val mFragmentManager: FragmentManager = fragmentManager ?: return

        // A group tap opens that group. Any other item does something only when the group on top
        // of the stack is the returnable-packaging group, and then opens the fees dialog for that
        // group.
        productPickerAdapter.onItemClick = setOnItemClick@{ catalogItem ->
            if (catalogItem is GroupCatalogItemEntity) {
                showSelectedGroup(catalogItem)
                return@setOnItemClick
            }

            if ((groupList.firstOrNull() as? GroupCatalogItemEntity)?.isReturnable == true) {
                groupList.firstOrNull()?.let {
                    // create the dialog
                    val dialog = FeesDialogFragment(returnablePackagingDefaultGroup = it as? GroupCatalogItemEntity)
                    dialog.setTargetFragment(this, 0)
                    dialog.show(
                        mFragmentManager,
                        "ProductPickerFragmentCroReturnablePackagingDialog"
                    )
                }
                return@setOnItemClick
            } else {
                return@setOnItemClick
            }
        }

        // Products with variations enabled load their variations asynchronously; a non-empty
        // result opens the variation picker, whose choice returns through onVariationAdded, and an
        // empty result sells the base product. A null item opens the product dialog for the
        // current group.
        productPickerAdapterNested.onItemClick = { catalogItem ->
            if (catalogItem is ProductCatalogItemEntity) {
                if (catalogItem.variationsEnabled == true) {
                    catalogItem._id?.let { id ->
                        ecrModel.productProvider.getAllVariations(id) { variations ->
                            if (!variations.isNullOrEmpty()) {
                                VariationsPickerDialog(
                                    catalogItem,
                                    variations
                                ).apply { setTargetFragment(this@ProductPickerFragmentCro, 0) }.show(mFragmentManager, VariationsPickerDialog.TAG)
                            } else {
                                selectProductItem(catalogItem)
                            }
                        }
                    }
                } else {
                    selectProductItem(catalogItem)
                }
            } else if (catalogItem == null) {
                presenter.openProductDialog(group = currentProductGroup as? GroupCatalogItemEntity)
            }
        }

        // setup SearchView
        setupSearchView()

        // barcode search button is hidden
        requireView().findViewById<MaterialButton>(R.id.barcodeSearchButton)?.visibility = View.GONE

        // Pops the newest group, then shows the next one on the stack, or the default group when
        // the stack is empty.
        requireView().findViewById<MaterialButton>(R.id.productPickerBackButton).setOnClickListener {
            if (groupList.isNotEmpty()) {
                groupList.remove(groupList.first())
                selectPreviousGroup(groupList)
            }
        }

        // The result is held until the next products emission, which the selectGroup(null) call is
        // expected to trigger; with no result, the current view stays and a warning is shown.
        requireView().findViewById<MaterialButton>(R.id.mostSellingGroupButton).setOnClickListener {
            mostSellingGroup = productAndGroupViewModel.getMostSellingProducts()
            if (mostSellingGroup != null && mostSellingGroup!!.isNotEmpty()) {
                Log.d("PickerAdapter", "mostSellingProducts size: ${mostSellingGroup?.size}")
                showMostSellingGroup = true
                groupList.clear()
                setGroupPickerTitle(null)
                productAndGroupViewModel.selectGroup(null)
                currentProductGroup = null
            } else {
                showEmptyGroupWarning()
            }
        }

        // Returns to the default group and clears the whole path.
        requireView().findViewById<MaterialButton>(R.id.topLevelGroupButton)
            .setOnClickListener {
                productAndGroupViewModel.selectGroup(defaultGroup)
                groupList.clear()
                setGroupPickerTitle(defaultGroup)
                currentProductGroup = defaultGroup
            }

        // Toggles between text and product-code search, updates the hint and icon tint, and
        // confirms the new mode with a snack carrying its hint text.
        requireView().findViewById<MaterialButton>(
            R.id.pluButton
        ).also {
            it?.setOnClickListener {
                context?.let { c ->
                    searchByProductCode = !searchByProductCode
                    setSearchHint(byProductCode = searchByProductCode)
                    var message = c.getString(com.torratix.ecr.R.string.input_search_hint)
                    if (searchByProductCode) message =
                        c.getString(com.torratix.ecr.R.string.input_search_hint_plu)
                    Snack.build(c).setText(message).setBackgroundColor(Snack.COLOR_INFO)
                        .show()
                }
            }
        }

        // Invalidates the cached paged list so its data is loaded again when observed.
        val cachedList = productAndGroupViewModel.activeLiveData.value
        cachedList?.dataSource?.invalidate()

        // An existing group filter is kept; only when no group id is filtered does the picker
        // start at the default group.
        if (productAndGroupViewModel.filterProducts["_id"] == null) {
            productAndGroupViewModel.selectGroup(defaultGroup)
        }

        // without products in the default group, start with the first non-root group that is not the returnable packaging group
        val children = defaultGroup?._id?.let { CatalogItemAdapter().findAllProductsByGroupId(it)?.toList() }
        // If no qualifying group exists, neither selectGroups nor selectGroup runs, and the view
        // model keeps its current selection.
        if (children.isNullOrEmpty()) {
            val deepestGroup: GroupCatalogItemEntity? = CatalogItemAdapter().findAllGroups().find {
                it.isRoot != true && it.name != "default_returnable_packaging_group"
            }
            if (deepestGroup != null) {
                productAndGroupViewModel.selectGroups(ecrModel)
                productAndGroupViewModel.selectGroup(deepestGroup)
            }
        } else{
            productAndGroupViewModel.selectGroups(ecrModel)
        }

        // Removing earlier observers keeps a rerun of initialize on the same view from adding a
        // second observer.
        productAndGroupViewModel.activeLiveDataProducts.removeObservers(viewLifecycleOwner)
        productAndGroupViewModel.activeLiveDataProducts.observe(
            viewLifecycleOwner,
            Observer {
                Log.d("tag", "groupList " + groupList.toString())
                // When the returnable-packaging group is on top, its products go through
                // submitReturnablePackagingList and the icon and layout handling below is skipped.
                if (groupList.firstOrNull()?.isReturnable == true) {
                    Log.d("tag", "groupList " + groupList.toString())
                    submitReturnablePackagingList(it,productPickerAdapterNested)
                    return@Observer
                } else{
                    Log.d("tag", "products ---> " + it);
                    context?.applicationContext?.let { applicationContext ->
                        (applicationContext as? Application)?.let {
                            val iconsChecksumUrl = it.iconsChecksumUrl
                            val iconsDownloadUrl = it.iconsDownloadUrl
                            // Icons are fetched again on every emission, using the checksum and
                            // download URLs held by the Application.
                            val fileFetcher = IconProvider(
                                applicationContext.filesDir.absolutePath,
                                iconsChecksumUrl, iconsDownloadUrl
                            )
                            productPickerAdapterNested.listOfIconFiles = fileFetcher.fetchSvgFiles(applicationContext)
                        }
                    }
                    if (showMostSellingGroup) {
                        showMostSellingGroup = false
                        productPickerAdapterNested.submitList(mostSellingGroup)
                    } else {
                        // A missing searchProductCodeListView option is written back into the
                        // config as true. Example: searchText "12" with the option null becomes
                        // true, giving the list layout; an empty searchText always keeps the grid.
                        if (ecrModel.configService.config.businessOptions.searchProductCodeListView == null){
                            ecrModel.configService.config.businessOptions.searchProductCodeListView = true
                        }
                        val changedLayout = (searchText.length > 0 && ecrModel.configService.config.businessOptions.searchProductCodeListView == true)

                        productPickerAdapterNested.setSearchMode(changedLayout)

                        requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.let { rv ->
                            rv.layoutManager = if (changedLayout) {
                                LinearLayoutManager(requireContext())
                            } else {
                                GridLayoutManager(requireContext(), spanCountProductList)
                            }
                        }

                        productPickerAdapterNested.submitList(it)

                    }
                }
            })

        // Group emissions refill the upper list through submitGroupList.
        productAndGroupViewModel.parentGroupsArrayListLiveData.observe(
            viewLifecycleOwner,
            Observer {
                submitGroupList(it, productPickerAdapter)
            }
        )
    }

    /**
     * Single list layout with groups and products together.
     */
    private fun initializePhoneViews() {
        val productPickerAdapter = PickerAdapterCro(numberFormatter, ecrModel.userService.currentUser)
        val isPhone = Device.isPhone()
        val spanCount = if (isPhone) 3 else 4

        productPickerAdapter.placeholderView = requireView().findViewById(R.id.productPickerPlaceholder)

        requireView().findViewById<MaterialButton>(R.id.openWarehouseButton)?.setOnClickListener {
            hostActivity().navigator.open(Navigator.Section.WAREHOUSE)
        }
        val layoutManager = GridLayoutManager(activity, spanCount)
        requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.adapter =
            productPickerAdapter

        // Without a fragment manager, the click handlers, search setup and list observer below are
        // all skipped.
        val mFragmentManager: FragmentManager = fragmentManager ?: return

        // Products behave as in the tablet product list, and a group tap opens the group. Any
        // other item opens the fees dialog when the returnable-packaging group is on top, and the
        // product dialog for the current group otherwise.
        productPickerAdapter.onItemClick = { catalogItem ->
            if (catalogItem is ProductCatalogItemEntity) {
                if (catalogItem.variationsEnabled == true) {
                    catalogItem._id?.let { id ->
                        ecrModel.productProvider.getAllVariations(id) { variations ->
                            if (!variations.isNullOrEmpty()) {
                                VariationsPickerDialog(
                                    catalogItem,
                                    variations
                                ).apply { setTargetFragment(this@ProductPickerFragmentCro, 0) }.show(mFragmentManager, VariationsPickerDialog.TAG)
                            } else {
                                selectProductItem(catalogItem)
                            }
                        }
                    }
                } else {
                    selectProductItem(catalogItem)
                }
            } else if (catalogItem is GroupCatalogItemEntity) {
                showSelectedGroup(catalogItem)
            } else {
                if ((groupList.firstOrNull() as? GroupCatalogItemEntity)?.isReturnable == true) {
                    groupList.firstOrNull()?.let {
                        // create the dialog
                        val dialog = FeesDialogFragment(returnablePackagingDefaultGroup = it as? GroupCatalogItemEntity)
                        dialog.setTargetFragment(this, 0)
                        dialog.show(
                            mFragmentManager,
                            "ProductPickerFragmentCroReturnablePackagingDialog"
                        )
                    }
                } else {
                    presenter.openProductDialog(group = currentProductGroup as? GroupCatalogItemEntity)
                }
            }
        }

        // setup SearchView
        setupSearchView()

        // barcode search button is hidden
        requireView().findViewById<MaterialButton>(R.id.barcodeSearchButton)?.visibility = View.GONE

        // Reapplies the current product-code mode to the new view's hint and button tint.
        setSearchHint(byProductCode = searchByProductCode)

        requireView().findViewById<MaterialButton>(R.id.productPickerBackButton)?.setOnClickListener {
            if (groupList.isNotEmpty()) {
                groupList.remove(groupList.first())
                selectPreviousGroup(groupList)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.mostSellingGroupButton).setOnClickListener {
            mostSellingGroup = productAndGroupViewModel.getMostSellingProducts()
            if (mostSellingGroup != null && mostSellingGroup!!.isNotEmpty()) {
                Log.d("PickerAdapter", "mostSellingProducts size: ${mostSellingGroup?.size}")
                showMostSellingGroup = true
                groupList.clear()
                setGroupPickerTitle(null)
                productAndGroupViewModel.selectGroup(null)
                currentProductGroup = null
            } else {
                showEmptyGroupWarning()
            }
        }

        requireView().findViewById<MaterialButton>(R.id.topLevelGroupButton)
            ?.setOnClickListener {
                productAndGroupViewModel.selectGroup(defaultGroup)
                groupList.clear()
                setGroupPickerTitle(defaultGroup)
                currentProductGroup = defaultGroup
            }

        requireView().findViewById<MaterialButton>(
            R.id.pluButton
        ).also {
            it?.setOnClickListener {
                context?.let { c ->
                    searchByProductCode = !searchByProductCode
                    setSearchHint(byProductCode = searchByProductCode)
                    var message = c.getString(R.string.input_search_hint)
                    if (searchByProductCode) message = c.getString(R.string.input_search_hint_plu)
                    Snack.build(c).setText(message).setBackgroundColor(Snack.COLOR_INFO)
                        .show()
                }
            }
        }

        // Invalidates the cached paged list so its data is loaded again for the new observer.
        val cachedList = productAndGroupViewModel.activeLiveData.value
        cachedList?.dataSource?.invalidate()

        // Unlike the tablet path, this checks filter rather than filterProducts before falling
        // back to the default group.
        if (productAndGroupViewModel.filter["_id"] == null) {
            productAndGroupViewModel.selectGroup(defaultGroup)
        }

        // Kept so onViewStateRestored can refresh the grid after rebuilding the group path.
        pickerAdapter = productPickerAdapter

        productAndGroupViewModel.activeLiveData.removeObservers(viewLifecycleOwner)
        productAndGroupViewModel.activeLiveData.observe(
            viewLifecycleOwner,
            Observer {
                Log.d("tag", "products ---> " + it);
                context?.applicationContext?.let { applicationContext ->
                    (applicationContext as? Application)?.let {
                        val iconsChecksumUrl = it.iconsChecksumUrl
                        val iconsDownloadUrl = it.iconsDownloadUrl
                        val fileFetcher = IconProvider(
                            applicationContext.filesDir.absolutePath,
                            iconsChecksumUrl, iconsDownloadUrl
                        )
                        productPickerAdapter.listOfIconFiles = fileFetcher.fetchSvgFiles(applicationContext)
                    }
                }
                // Same one-shot most-selling swap and search-layout switch as the tablet products
                // observer, but with a single adapter and the phone column count.
                if (showMostSellingGroup) {
                    showMostSellingGroup = false
                    productPickerAdapter.submitList(mostSellingGroup)
                } else {
                    if (ecrModel.configService.config.businessOptions.searchProductCodeListView == null){
                        ecrModel.configService.config.businessOptions.searchProductCodeListView = true
                    }
                    val changedLayout = (searchText.length > 0 && ecrModel.configService.config.businessOptions.searchProductCodeListView == true)

                    productPickerAdapter.setSearchMode(changedLayout)

                    requireView().findViewById<RecyclerView>(R.id.productsRecyclerView)?.let { rv ->
                        rv.layoutManager = if (changedLayout) {
                            LinearLayoutManager(requireContext())
                        } else {
                            GridLayoutManager(requireContext(), spanCount)
                        }
                    }

                    productPickerAdapter.submitList(it)
                }
            })
    }

    /**
     * Sets the search hint and the product-code button tint for the mode, then broadcasts the mode
     * locally in the cash-register category. All of this is skipped when the fragment has no
     * context.
     */
    private fun setSearchHint(byProductCode: Boolean) {
        context?.let {
            if (byProductCode) {
                requireView().findViewById<SearchView>(R.id.searchView)
                    ?.setQueryHint(it.getString(R.string.input_search_hint_plu))
                requireView().findViewById<MaterialButton>(R.id.pluButton)?.iconTint =
                    ContextCompat.getColorStateList(it, R.color.color_plu_confirmation)
            } else {
                requireView().findViewById<SearchView>(R.id.searchView)
                    ?.setQueryHint(it.getString(R.string.input_search_hint))
                requireView().findViewById<MaterialButton>(R.id.pluButton)?.iconTint =
                    ContextCompat.getColorStateList(it, R.color.colorAction)
            }
            val intent = Intent("com.torratix.ecr.ACTION_SEARCH_BY_PRODUCT_CODE")
            intent.addCategory("com.torratix.ecr.CATEGORY_CASH_REGISTER")
            intent.putExtra("com.torratix.ecr.EXTRA_SEARCH_BY_PRODUCT_CODE", byProductCode)
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * Keeps only groups from the emitted list and wraps them in a PagedList whose size matches the
     * list. With no groups, the adapter keeps its previous list and is only asked to redraw.
     */
    private fun submitGroupList(
        pagedList: List<CatalogItemEntity>?,
        productPickerAdapter: PickerAdapterTabletCro
    ) {
        val list: MutableList<CatalogItemEntity> = ArrayList()
        pagedList?.forEach {
            if (it is GroupCatalogItemEntity) {
                list.add(it)
            }
        }

        if (list.size > 0) {
            val transform = PagedListTransform(list, list.size, list.size)
            productPickerAdapter.submitList(transform.pagedList)
        }

        productPickerAdapter.notifyDataSetChanged()
    }
    /**
     * Same filter-and-wrap as submitGroupList but for products on the phone adapter; with no
     * products, the previous list stays.
     */
    private fun submitProductList(
        pagedList: PagedList<CatalogItemEntity>?,
        productPickerAdapter: PickerAdapterCro
    ) {
        val list: MutableList<CatalogItemEntity> = ArrayList()
        pagedList?.forEach {
            if (it is ProductCatalogItemEntity) {
                list.add(it)
            }
        }

        if (list.size > 0) {
            val transform = PagedListTransform(list, list.size, list.size)
            productPickerAdapter.submitList(transform.pagedList)
        }

        productPickerAdapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds each packaging product as a new entity with only the copied fields set, marked
     * bought and tagged with a fixed source, so selectProductItem later creates a +1 line for it.
     * Fields that are not copied keep a fresh entity's values. An empty result shows the
     * empty-group warning and leaves the old list in place.
     */
    private fun submitReturnablePackagingList(
        pagedList: PagedList<CatalogItemEntity>?,
        productPickerAdapter: ProductsAdapterPickerCro
    ) {
        val list: MutableList<CatalogItemEntity> = ArrayList()
        pagedList?.forEach {
            if (it is ProductCatalogItemEntity) {
                val tempProduct = ProductCatalogItemEntity().also { temp ->
                    temp._id = it._id
                    temp.deleted = it.deleted
                    temp.name = it.name
                    temp.price = it.price
                    temp.vatIds = it.vatIds
                    temp.isReturnable = it.isReturnable
                    temp.type = it.type
                    temp.bought = true // Packaging is always purchased
                    temp.source = "android-product-returnable packaging"
                    temp.feeVatCategory = it.feeVatCategory
                }
                list.add(tempProduct)
            }
        }

        if (list.size > 0) {
            val transform = PagedListTransform(list, list.size, list.size)
            productPickerAdapter.submitList(transform.pagedList)
        } else {
            showEmptyGroupWarning()
        }

        productPickerAdapter.notifyDataSetChanged()
    }



    /**
     * The line is added only through the confirm callback; without a context, no dialog appears
     * and the line is not added.
     */
    private fun warnZeroProductPrice(line: Line, completion: () -> Unit) {
        context?.let {
            val dialog = ConfirmDialog(it)
            dialog.setMessage(
                it.getString(
                    R.string.order_zero_price_warning_message,
                    line.description
                ).orEmpty()
            )
            dialog.onConfirm = completion
            dialog.show()
        }
    }

    /**
     * The completion runs only on confirm; selectProductItem passes one that opens the fees
     * dialog.
     */
    private fun warnMissingFeeVatCategory(productName: String, completion: () -> Unit) {
        context?.let {
            val dialog = ConfirmDialog(it)
            val message = it.getString(
                R.string.fee_vat_category_missing_warning_message,
                productName
            )
            dialog.setMessage(message)
            dialog.onConfirm = completion
            dialog.show()
        }
    }

    /**
     * Posts to the main thread so it can be called from data-loading callbacks.
     */
    fun showProductProgressBar() {
        MainThreadExecutor().execute {
            requireView().findViewById<ProgressBar>(
                R.id.productsProgressBar
            )?.visibility = View.VISIBLE
        }
    }

    fun hideProgressBar() {
        MainThreadExecutor().execute {
            requireView().findViewById<ProgressBar>(
                R.id.productsProgressBar
            )?.visibility = View.GONE
        }
    }


    /**
     * Enters a group from a tap. The group is pushed onto the stack, selected and titled only if
     * it has first-level children; an empty group shows a warning and leaves the current view as
     * it is. On error, only the progress bar is hidden.
     */
    private fun showSelectedGroup(item: CatalogItemEntity?) {
        if (item != null) {
            isGroupLoading = true
            showProductProgressBar()
            productAndGroupViewModel.getAllGroupFirstLevelChildren(
                item,
                ecrModel
            ) { groupList, error ->

                isGroupLoading = false
                if (error == null) {
                    hideProgressBar()
                    if (groupList != null && groupList.isNotEmpty()) {
                        productAndGroupViewModel.selectGroup(item)
                        this.groupList.add(0, item)
                        setGroupPickerTitle(item)
                        currentProductGroup = item
                    } else {
                        showEmptyGroupWarning()
                    }
                } else {
                    hideProgressBar()
                }
            }
        }
    }

    /**
     * Jumps straight to a group after an edit. Like showSelectedGroup, it first requires
     * first-level children, but it then replaces the whole stack with the group's parent path from
     * addWholeGroupPath.
     */
    private fun showSpecificGroup(item: CatalogItemEntity?) {
        if (item != null) {
            showProductProgressBar()

            productAndGroupViewModel.getAllGroupFirstLevelChildren(
                item,
                ecrModel
            ) { groupList, error ->
                if (error == null) {
                    hideProgressBar()
                    if (groupList != null && groupList.isNotEmpty()) {
                        productAndGroupViewModel.selectGroup(item)
                        this.groupList.clear()
                        addWholeGroupPath(item)
                        setGroupPickerTitle(item)
                        currentProductGroup = item
                    } else {
                        showEmptyGroupWarning()
                    }
                } else {
                    hideProgressBar()
                }
            }
        }
    }


    /**
     * Pushes the item onto the stack right away, then asks the group provider for its parent and
     * recurses through each parent the provider returns, stopping at the default group. Items
     * without a groupId are not added.
     */
    private fun addWholeGroupPath(item: CatalogItemEntity?) {
        if (item != null) {
            item.groupId?.let { groupId ->
                ecrModel
                    .productGroupProvider.getGroupByGroupId(groupId) { group ->
                        if (group != null) {
                            if (group._id != defaultGroup?._id) {
                                if (group._id != null) {
                                    productAndGroupViewModel.getGroupByEntityId(group._id!!)
                                }
                                addWholeGroupPath(group)
                            }
                        }
                    }
                groupList.add(0, item)
            }
        }
    }

    /**
     * Shown whenever a group or list has nothing to display; needs a context.
     */
    private fun showEmptyGroupWarning() {
        context?.let {
            Snack.build(it).setText(getString(R.string.msg_empty_group))
                .setBackgroundColor(Snack.COLOR_WARNING).show()
        }
    }

    /**
     * Root groups and null show the empty-string resource, the returnable group shows the
     * returnable-packaging label, and any other group shows its own name.
     */
    private fun setGroupPickerTitle(item: CatalogItemEntity?) {
        if (item != null && item.isRoot == true) {
            requireView().findViewById<MaterialTextView>(R.id.groupTitleLabel).also {
                it?.text = context?.getString(R.string.empty_string)
            }
        } else if (item != null && item.isReturnable == true) {
            requireView().findViewById<MaterialTextView>(R.id.groupTitleLabel).also {
                it?.text = context?.getString(R.string.returnable_packaging)
            }
        } else if (item == null) {
            requireView().findViewById<MaterialTextView>(R.id.groupTitleLabel).also {
                it?.text = context?.getString(R.string.empty_string)
            }
        } else {
            requireView().findViewById<MaterialTextView>(R.id.groupTitleLabel)?.text = item.name
        }
    }

    /**
     * An empty list selects the default group. Otherwise the group at index 0 is selected; a null
     * list reaches that branch too and selects null.
     */
    private fun selectPreviousGroup(groupList: List<CatalogItemEntity>?) {
        if (groupList != null && groupList.size == 0) {
            productAndGroupViewModel.selectGroup(defaultGroup)
            setGroupPickerTitle(defaultGroup)
            currentProductGroup = defaultGroup
        } else {
            val item = groupList?.first()
            productAndGroupViewModel.selectGroup(item)
            setGroupPickerTitle(item)
            currentProductGroup = item
        }
    }

    /**
     * Group ids are stored as hex strings in stack order, and groups without an id are left out.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(BUNDLE_SEARCH_TEXT, searchText)
        outState.putBoolean(BUNDLE_SEARCH_TEXT_BY_PRODUCT_CODE, searchByProductCode)
        val groupIds = ArrayList<String>(groupList.mapNotNull { it._id?.toHexString() })
        outState.putStringArrayList(BUNDLE_GROUP, ArrayList(groupIds))
        super.onSaveInstanceState(outState)
    }

    /**
     * Rebuilds the group path from the saved ids, dropping any the view model no longer finds, and
     * then reselects the newest group. The saved search and search mode are applied after that.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.getStringArrayList(BUNDLE_GROUP)?.let {
            groupList.clear()
            it.forEach {
                var group = productAndGroupViewModel.getGroupByEntityId(EntityId(it))
                if (group != null) {
                    groupList.add(group)
                }
            }
            groupList.firstOrNull()?.let {
                setGroupPickerTitle(it)
                productAndGroupViewModel.selectGroup(it)
                pickerAdapter?.notifyDataSetChanged()
            }
        }
        savedInstanceState?.getString(BUNDLE_SEARCH_TEXT)?.let {
            if (it.isNotEmpty()) {
                search(it)
            }
        }
        // Bundle.getBoolean gives false for a missing key, so any restored bundle sets the mode,
        // falling back to text search.
        savedInstanceState?.getBoolean(BUNDLE_SEARCH_TEXT_BY_PRODUCT_CODE)?.let {
            searchByProductCode = it
            setSearchHint(byProductCode = searchByProductCode)
        }
    }

    /**
     * Non-empty text removes the default group's id filter so the search covers the whole catalog,
     * then runs either a product-code or a text search. Empty text returns to the default group;
     * on tablets it uses the same fallback as initializeTabletViews when the default group holds
     * no products.
     */
    private fun search(s: String) {
        Log.d(TAG, "Search " + s)

        if (!searchInProgress) {
            searchInProgress = true
            searchText = s
            if (s.isNotEmpty()) {
                productAndGroupViewModel.removeGroupIdFilter((defaultGroup ?: productAndGroupViewModel.getDefaultGroup())?._id)
                if (searchByProductCode) productAndGroupViewModel.searchByProductCode(s)
                else productAndGroupViewModel.search(s)
            } else {
                setGroupPickerTitle(defaultGroup)
                if (Device.isPhone()) {
                    productAndGroupViewModel.selectGroup(defaultGroup)
                } else {
                    val children = defaultGroup?._id?.let { CatalogItemAdapter().findAllProductsByGroupId(it)?.toList() }
                    if (children.isNullOrEmpty()) {
                        val deepestGroup: GroupCatalogItemEntity? = CatalogItemAdapter().findAllGroups().find {
                            it.isRoot != true && it.name != "default_returnable_packaging_group"
                        }
                        productAndGroupViewModel.selectGroup(deepestGroup)
                    } else{
                        productAndGroupViewModel.selectGroup(defaultGroup)
                    }
                }
            }

            searchInProgress = false
        }
        // Scheduled on every call, including one skipped by the searchInProgress guard, so the
        // active list reloads two seconds after each search request.
        handler.postDelayed(
            {
                val cachedList = productAndGroupViewModel.activeLiveData.value
                cachedList?.dataSource?.invalidate()
            },
            2000
        )
    }

    /**
     * Created when the fragment is constructed; it is used only to post the delayed list reload in
     * search.
     */
    val handler = Handler()

    /**
     * Focuses and then clears focus on the search box, then binds a SearchViewModel to it, the
     * host activity and the barcode button. The lifecycle methods resume, suspend and destroy that
     * model.
     */
    private fun setupSearchView() {
        context?.let { ctx ->
            requireView().findViewById<SearchView>(R.id.searchView)?.also {
                it.requestFocus()
                it.clearFocus()
                searchViewModel =
                    SearchViewModel(
                        ctx,
                        it,
                        hostActivity(),
                        requireView().findViewById<MaterialButton>(R.id.barcodeSearchButton)
                    )
            }
        }
    }

    /**
     * Runs initialize again when its action reports a warehouse update.
     */
    private val addProductReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.torratix.ecr.WAREHOUSE_UPDATED" -> {
                    initialize()
                }
            }
        }
    }

    /**
     * Forwards each SEARCH_VALUE extra to search; intents without the extra are ignored.
     */
    private val searchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                intent.getStringExtra("com.torratix.ecr.SEARCH_VALUE")?.let { search(it) }
            }
        }

    }

    override fun onProductGroupDialogClosed(
        dialog: Fragment,
        snackMessage: String?,
        entity: GroupCatalogItemEntity?
    ) {
    }

    /**
     * Refreshes the picker and shows the dialog's message only when data changed; a null message
     * means the refresh happens without a snack.
     */
    override fun onProductDialogClosed(
        dialog: Fragment,
        dataChanged: Boolean,
        snackMessage: String?,
        productGroup: CatalogItemEntity?
    ) {
        if (dataChanged) {
            updateListAfterAddProduct(productGroup)
            // show snack message
            context?.let {
                snackMessage?.let { message ->
                    Snack.build(it).setText(message).setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
                }
            }
        }
    }

    /**
     * A non-null entity means a product was saved, so the current group is refreshed and the
     * message shown.
     */
    override fun onDialogClosed(snackMessage: String, entity: ProductCatalogItemEntity?) {
        if (entity != null) {
            updateListAfterAddProduct(currentProductGroup)
            // show snack message
            context?.let {
                Snack.build(it).setText(snackMessage).setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
            }
        }
    }

    /**
     * Reloads the group by id before comparing it with the default group. A non-default group is
     * shown again with its full path after the default group is re-read; otherwise the whole
     * picker is rebuilt. A group without an id leaves currentProductGroup null, which also leads
     * to a rebuild.
     */
    private fun updateListAfterAddProduct(productGroup: CatalogItemEntity?) {
        if (productGroup != null) {
            currentProductGroup = productGroup._id?.let {
                productAndGroupViewModel.getGroupByEntityId(
                    it
                )
            }
        }
        if (currentProductGroup != null && currentProductGroup != defaultGroup) {
            // update list if active page is not default group
            defaultGroup = productAndGroupViewModel.getDefaultGroup()
            showSpecificGroup(currentProductGroup)
        } else {
            initialize()
        }
    }

    /**
     * A variation chosen in the picker dialog goes through the same pricing and validation as a
     * directly tapped product.
     */
    override fun onVariationAdded(variation: ProductCatalogItemEntity) {
        selectProductItem(variation)
    }

    override fun getModel(): Model {
        return ecrModel
    }

    override fun setPresenter(presenter: ProductPickerPresenter) {
        this.presenter = presenter
    }

    /**
     * Only records the product; its price dialog opens at the next onResume.
     */
    override fun onAddVolatileLineOnScan(line: Line) {
        volatileItemToShowAfterScan = line.product
    }
}
