/*
 * Shows a form for creating or editing a catalog product, seeded from an optional stored product
 * and an optional group. onCreate copies the product's ingredients, variation types and icon into
 * fields that the sub-dialogs replace. configureDialog fills the views and price builders while
 * the price watchers are detached, and onViewCreated attaches the watchers afterwards. confirm
 * validates the form and passes the values to createNewProduct or updateProduct. A create result
 * goes through onProductCreated, which saves variations and a stock row. onDismiss then reports to
 * the target fragment and broadcasts if anything was saved or changed.
 */
package com.torratix.ecr.screenWarehouse.products.productDialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.core.view.doOnAttach
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenWarehouse.productgroups.ProductGroupDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.products.CompoundProductDialogFragment
import com.torratix.ecr.screenWarehouse.products.ProductIconGalleryDialogFragment
import com.torratix.ecr.screenWarehouse.products.ProductIconGalleryDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.products.productvariations.ProductVariationDialogFragment
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingDialogFragmentDelegate
import com.torratix.ecr.utils.CommonPriceTextWatchers
import com.torratix.ecr.views.GroupSpinnerDelegate
import com.torratix.ecr.views.GroupsSpinner
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.ReturnablePackagingSpinner
import com.torratix.ecr.views.ReturnablePackagingSpinnerDelegate
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecr.views.WeightProductsSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.product.IconEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.product.ProductProvider
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import java.math.BigDecimal
import java.util.Date

/**
 * Dialog that creates a new product or edits an existing one: name, prices, VAT, group, measuring
 * unit, stock tracking, returnable packaging, compound ingredients and variations. The target
 * fragment is told through ProductDialogFragmentDelegate when the dialog closes.
 */
open class ProductDialogFragment(
    var product: ProductCatalogItemEntity? = null,
    var group: GroupCatalogItemEntity? = null
) : BaseDialogFragment(),
    ProductDialogView,
    GroupSpinnerDelegate,
    ReturnablePackagingSpinnerDelegate,
    ProductGroupDialogFragmentDelegate,
    ReturnablePackagingDialogFragmentDelegate,
    ProductIconGalleryDialogFragmentDelegate {

    /**
     * onCreate builds a presenter only when none was set, so one passed through setPresenter
     * beforehand is kept; confirm relies on it for the barcode check.
     */
    private lateinit var presenter: ProductDialogPresenter

    /**
     * Stays null in this class because getCommonTextWatchers does nothing, so every safe call on
     * it is skipped and confirm reads the selling price as zero unless a subclass assigns the
     * watchers.
     */
    var commonPriceTextWatchers: CommonPriceTextWatchers? = null

    /** Variations and variation types as edited in the variations dialog; null until opened. */
    var productVariations: ArrayList<ProductCatalogItemEntity>? = null
    /**
     * Keyed by String with a list of String values; onCreate fills it with a shallow copy of the
     * stored product's map, so the inner lists are still shared with the product.
     */
    var productVariationTypes: HashMap<String, ArrayList<String>>? = null

    /** Ingredients of a compound product, ingredient id to quantity. */
    var ingredients: HashMap<EntityId, BigDecimal>? = null

    /**
     * Starts as the stored product's icon and is replaced when an icon is picked in the gallery
     * dialog; both create and update read it.
     */
    var iconId: String? = null

    /**
     * saved is set only through setProductSaved and changed only through setHasChanges; onDismiss
     * sends the warehouse broadcast when either one is true.
     */
    private var saved = false
    private var changed = false
    private var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null
    /**
     * Stays null unless a new product was created, so a cancelled dialog passes null to the
     * delegate.
     */
    private var closingMessage: String? = null

    /** True once the product has been written to the database in this dialog. */
    val productSaved: Boolean
        get() = saved

    fun setProductSaved(isSaved: Boolean) {
        saved = isSaved
    }

    fun setHasChanges(hasChanges: Boolean) {
        changed = hasChanges
    }

    fun setReturnablePackagingDefaultGroup(defaultGroup: GroupCatalogItemEntity?) {
        returnablePackagingDefaultGroup = defaultGroup
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because of the isInitialized check, a presenter injected before onCreate is not
        // replaced.
        if (!::presenter.isInitialized) presenter = createPresenter()
        product?.let { existing ->
            ingredients = existing.ingredients?.let { HashMap(it) }
            productVariationTypes = existing.variationTypes?.let { HashMap(it) }
            iconId = existing.iconId
        }
    }

    /**
     * The view is not attached to the container here; attaching it is left to the dialog.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_product, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // configureDialog runs while the watchers are still detached, so the values it writes into
        // the price fields do not set off recalculation.
        configureDialog()
        // the watchers come on once the dialog (and a subclass after it) has written the stored prices
        commonPriceTextWatchers?.addTextWatchers()
    }

    override fun setPresenter(presenter: ProductDialogPresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): ProductDialogPresenter = ProductDialogPresenterImpl(this)

    override fun configureDialog() {
        val existing = product
        // A new product (no stored name) gets the generic new-product title.
        requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.text =
            existing?.name ?: getString(R.string.product_new_title)
        requireView().findViewById<TextInputEditText>(R.id.productName)?.setText(existing?.name)
        requireView().findViewById<TextInputEditText>(R.id.barcode)?.setText(existing?.barcode)
        requireView().findViewById<TextInputEditText>(R.id.productCode)?.setText(existing?.productCode)
        requireView().findViewById<TextInputEditText>(R.id.supplierCode)?.setText(existing?.supplierCode)
        requireView().findViewById<CheckBox>(R.id.isVolatilePrice)?.isChecked = existing?.isVolatilePrice == true
        // Comparing with != false makes a null flag count as for sale, so a new product starts
        // with the box checked; the other flags count null as unchecked.
        requireView().findViewById<CheckBox>(R.id.isProductForSale)?.isChecked = existing?.isProductForSale != false
        requireView().findViewById<CheckBox>(R.id.isCompound)?.isChecked = existing?.isCompound == true
        requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isChecked = existing?.variationsEnabled == true

        // Hook where a subclass supplies the watchers; it must run before the builders below are
        // assigned, or those safe calls do nothing.
        getCommonTextWatchers()
        // The watchers come without builders: the dialog gives them theirs, as the other price dialogs do.
        commonPriceTextWatchers?.sellingPriceInputBuilder = RateBuilder(existing?.price ?: BigDecimal.ZERO, writingSymbol = true)
        commonPriceTextWatchers?.buyingPriceInputBuilder = RateBuilder(existing?.buyingPrice ?: BigDecimal.ZERO)
        commonPriceTextWatchers?.marginInputBuilder = PercentBuilder(existing?.margin ?: BigDecimal.ZERO)
        commonPriceTextWatchers?.priceWithFeesInputBuilder =
            RateBuilder(existing?.priceWithFees ?: existing?.price ?: BigDecimal.ZERO, writingSymbol = true)
        // Detaching here stops the setText calls below, and those inside the price hooks, from
        // recalculating the other price fields; onViewCreated attaches the watchers again.
        commonPriceTextWatchers?.removeTextWatchers()
        requireView().findViewById<NumericTextInputEditText>(R.id.productBuyingPrice)?.setText(commonPriceTextWatchers?.buyingPriceInputBuilder?.output())
        requireView().findViewById<NumericTextInputEditText>(R.id.productMargin)?.setText(commonPriceTextWatchers?.marginInputBuilder?.output())
        // The two hooks do nothing here; a subclass writes the selling and final price fields from
        // the builders while the watchers are off.
        configureProductPrice()
        configureFinalPrice()

        // once the view is attached: the Cro VAT adapter works in accessView, after the tax exempt setup has run
        requireView().doOnAttach { initVatAndMeasuringUnitAdapters() }
        initProductClassificationAdapters()
        // Spinner setup comes after the text fields, so the warehouse and stock callbacks that
        // come back later find the form already filled.
        configureGroupsSpinner()
        configureWarehousesSpinner()
        configureWeightSpinner()
        configureReturnablePackaging()
        configureIsCompound()
        configureStockTracking()

        // Checking volatile price turns the price and price-with-fees fields off through the
        // hooks; the listener fires only on a change, so the stored state is not applied here.
        requireView().findViewById<CheckBox>(R.id.isVolatilePrice)?.setOnCheckedChangeListener { _, isChecked ->
            refreshPriceEnability(isChecked)
            setPriceTextViewEnabled(!isChecked)
            setPriceWithFeesTextViewEnabled(!isChecked)
        }
        // The starting enabled state is copied from the checkbox because the listener below fires
        // only on later changes.
        requireView().findViewById<MaterialButton>(R.id.variationsButton)?.isEnabled =
            requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isChecked == true
        requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<MaterialButton>(R.id.variationsButton)?.isEnabled = isChecked
        }
        requireView().findViewById<MaterialButton>(R.id.variationsButton)?.setOnClickListener { openVariationsDialog() }
        requireView().findViewById<MaterialButton>(R.id.compoundButton)?.setOnClickListener { openCompoundDialog() }
        requireView().findViewById<MaterialButton>(R.id.iconButton)?.setOnClickListener { openIconGallery() }
        // Cancelling only dismisses, so onDismiss reports saved as false unless a create had
        // already succeeded.
        requireView().findViewById<MaterialButton>(R.id.cancelProductButton)?.setOnClickListener { dismiss() }
        requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.setOnClickListener { confirm() }
    }

    open fun getCommonTextWatchers() = Unit

    /**
     * Reads the active VATs straight from the loaded config on each call.
     */
    fun getActiveVats(): List<VAT>? = ecrModel.configService.config.vats.getActiveVats()

    override fun createVatAdapter() = Unit

    /**
     * Only active units are offered; the product's own unit is selected if it is still active,
     * else the first one, so an edited product whose unit became inactive is saved with that first
     * unit.
     */
    fun createMeasuringUnitAdapter() {
        val units = ArrayList(ecrModel.configService.config.measuringUnit.getActiveMeasuringUnits())
        requireView().findViewById<Spinner>(R.id.measuringUnitSpinner)?.setList(units)
        val productUnit = units.find { it.id == product?.measuringUnitId }
        (productUnit ?: units.firstOrNull())?.let { requireView().findViewById<Spinner>(R.id.measuringUnitSpinner)?.selectItem(it) }
    }

    /** The classification choices are the classification codes already given to other products. */
    fun createProductClassificationAdapter() {
        // Loads every product and builds choices that start with "-", dropping blank codes,
        // repeats and nulls; for example, codes B, A, blank and B give "-", A, B.
        ecrModel.productProvider.getAll { products ->
            val codes = arrayListOf("-")
            products.mapNotNull { it.productClassification }.filter { it.isNotBlank() }.distinct().sorted()
                .forEach { codes.add(it) }
            accessView {
                requireView().findViewById<Spinner>(R.id.productClassificationSpinner)?.setList(codes)
                // The selection is applied after setList so it picks from the list that was just
                // loaded.
                initProductClassificationSpinner()
            }
        }
    }

    fun initProductClassificationSpinner() {
        // A product without a classification selects the "-" entry.
        requireView().findViewById<Spinner>(R.id.productClassificationSpinner)
            ?.selectItem(product?.productClassification ?: "-")
    }

    /**
     * Maps "-" back to null so the placeholder is never stored as a classification.
     */
    private fun selectedProductClassification(): String? =
        requireView().findViewById<Spinner>(R.id.productClassificationSpinner)
            ?.getSelectedItem<String>()?.takeIf { it != "-" }

    private fun configureGroupsSpinner() {
        // A group passed into the dialog wins over the stored product's group id, which is looked
        // up only when no group was given.
        val productGroup = group ?: product?.groupId?.let { ecrModel.productGroupProvider.getProductGroupById(it) }
        requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)?.apply {
            // the reload shows the first name when it is done, so the group is shown after it
            onReload = { GroupSpinnerSelection(this@ProductDialogFragment)(productGroup) }
            ecrModel = this@ProductDialogFragment.ecrModel
            fragmentManager = this@ProductDialogFragment.parentFragmentManager
            delegate = this@ProductDialogFragment
            // A group created from the spinner marks the dialog changed, so onDismiss broadcasts
            // even if the product itself is never saved.
            onGroupAdded = { setHasChanges(true) }
        }
    }

    private fun configureWarehousesSpinner() {
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.apply {
            ecrModel = this@ProductDialogFragment.ecrModel
            fragmentManager = this@ProductDialogFragment.parentFragmentManager
        }
        val existing = product
        // A new product preselects the default warehouse if one exists; an edited product looks up
        // the first of its warehouses and loads its stock rows separately.
        if (existing == null) {
            ecrModel.warehouseProvider.getDefaultWarehouseOrNull()?.let { ConfigureAddProductWarehouse(this, it)() }
        } else {
            existing.warehouses?.firstOrNull()?.let { ecrModel.warehouseProvider.getWarehouseById(it, WarehouseSelectionHandler(this)) }
            existing._id?.let { id ->
                ecrModel.stockProvider.getStocksByProductsIds(listOf(id)) { stocks ->
                    accessView { EditProductStocksHandler(this)(stocks) }
                }
            }
        }
    }

    private fun configureWeightSpinner() {
        requireView().findViewById<WeightProductsSpinner>(R.id.weightSpinner)?.apply {
            ecrModel = this@ProductDialogFragment.ecrModel
            fragmentManager = this@ProductDialogFragment.parentFragmentManager
            // A product with no decimal count uses WEIGHT_DECIMAL_BLANK for the weight type.
            selectWeightType(WeightProductsSpinner.getWeightDecimalCount(context, product?.weightProductDecimalCount ?: ProductProvider.WEIGHT_DECIMAL_BLANK))
        }
    }

    private fun configureStockTracking() {
        // Only changes to the checkbox show or hide the minimum stock layout and reach
        // isTrackStockChecked; the starting visibility is not set here.
        requireView().findViewById<CheckBox>(R.id.isStockTracked)?.setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout)?.visibility =
                if (isChecked) View.VISIBLE else View.GONE
            isTrackStockChecked(isChecked)
        }
    }

    /**
     * This hook and the price, compound and returnable packaging hooks below do nothing in this
     * class; a subclass overrides them.
     */
    open fun isTrackStockChecked(isChecked: Boolean) = Unit

    open fun configureIsCompound() = Unit

    /** The ingredients button is shown only while the product is marked compound. */
    fun setCompoundProduct() {
        // Reads the checkbox at call time, so a caller must set the compound state before calling
        // this.
        val isCompound = requireView().findViewById<CheckBox>(R.id.isCompound)?.isChecked == true
        requireView().findViewById<MaterialButton>(R.id.compoundButton)?.visibility = if (isCompound) View.VISIBLE else View.GONE
    }

    open fun configureProductPrice() = Unit

    open fun configureFinalPrice() = Unit

    open fun refreshPriceEnability(isVolatile: Boolean) = Unit

    open fun setPriceTextViewEnabled(enable: Boolean) = Unit

    open fun setPriceWithFeesTextViewEnabled(enable: Boolean) = Unit

    open fun configureReturnablePackaging() = Unit

    fun applyReturnablePackagingDefaultGroup(defaultGroup: GroupCatalogItemEntity) {
        // Builds the handler with this dialog and runs it straight away.
        ReturnablePackagingDefaultGroup(defaultGroup, this)()
    }

    open fun configureReturnablePackagingSpinner() = Unit

    /**
     * Both create callbacks do nothing here.
     */
    override fun didPressCreateGroup() = Unit

    override fun didPressCreateReturnablePackaging() = Unit

    /**
     * Closing the group dialog with a group reloads the group spinner and selects that group; a
     * null entity leaves the spinner as it is.
     */
    override fun onDialogClosed(snackMessage: String, entity: GroupCatalogItemEntity?) {
        entity?.let { requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)?.reloadAndSelectGroup(it) }
    }

    /**
     * This overload is told apart by the entity type: a returnable packaging item comes back as a
     * ProductCatalogItemEntity and is selected after the reload.
     */
    override fun onDialogClosed(snackMessage: String, entity: ProductCatalogItemEntity?) {
        entity?.let {
            requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)?.reloadAndSelectReturnablePackaging(it)
        }
    }

    override fun onProductGalleryDialogClosed(value: IconEntity) {
        // Selecting an icon counts as a change even when the product is not saved afterwards.
        iconId = value.id
        setHasChanges(true)
    }

    private fun openIconGallery() {
        val dialogFragment = ProductIconGalleryDialogFragment()
        // The target fragment is how the gallery reaches onProductGalleryDialogClosed; the
        // compound and variations dialogs are wired the same way.
        dialogFragment.setTargetFragment(this, 0)
        dialogFragment.show(parentFragmentManager, "ProductDialogFragment IconGallery")
    }

    private fun openCompoundDialog() {
        // A product without ingredients opens the compound dialog with a new empty map.
        val dialogFragment = CompoundProductDialogFragment(product, ingredients ?: HashMap())
        dialogFragment.setTargetFragment(this, 0)
        dialogFragment.show(parentFragmentManager, CompoundProductDialogFragment.TAG)
    }

    private fun openVariationsDialog() {
        // an edited product's stored variations are loaded before its variations dialog opens
        val id = product?._id
        // On the first open of a stored product the variations are fetched, and the method runs
        // again inside accessView; the list is now non-null, even if empty, so the second run
        // opens the dialog instead of fetching again.
        if (productVariations == null && id != null) return ecrModel.productProvider.getAllVariations(id) {
            productVariations = ArrayList(it)
            accessView { openVariationsDialog() }
        }
        val dialogFragment = ProductVariationDialogFragment()
        dialogFragment.arguments = Bundle().apply {
            // A fresh entity carries only the name and selling price currently in the form, so the
            // variations dialog works from unsaved edits rather than the stored product.
            putSerializable(ProductVariationDialogFragment.EXTRA_PRODUCT, ProductCatalogItemEntity().also {
                it.name = requireView().findViewById<TextInputEditText>(R.id.productName)?.text?.toString()
                it.price = commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal()
            })
            putSerializable(ProductVariationDialogFragment.EXTRA_VARIATION_TYPES, productVariationTypes)
            putSerializable(ProductVariationDialogFragment.EXTRA_VARIATIONS, productVariations)
        }
        dialogFragment.setTargetFragment(this, 0)
        dialogFragment.show(parentFragmentManager, "ProductDialogFragment ProductVariationDialog")
    }

    /** Called by the compound dialog on confirm with the chosen ingredients. */
    fun onCompoundDialogClosed(ingredients: HashMap<EntityId, BigDecimal>) {
        // The compound dialog's map replaces the dialog's ingredients entirely.
        this.ingredients = ingredients
        setHasChanges(true)
    }

    /** Called by the variations dialog on confirm with the variation types and variations. */
    fun onVariationsDialogClosed(variationTypes: HashMap<String, ArrayList<String>>, variations: ArrayList<ProductCatalogItemEntity>) {
        // Both are replaced wholesale; confirm sends the types, and onProductCreated saves the
        // variations list.
        productVariationTypes = variationTypes
        productVariations = variations
        setHasChanges(true)
    }

    override fun getStringFromResourceId(id: Int): String = getString(id)

    /**
     * Always true here, so confirm never stops at this step unless a subclass overrides the check.
     */
    override fun isTaxExemptReasonValid(): Boolean = true

    override fun setBarcodeError(errorText: String) {
        requireView().findViewById<TextInputLayout>(R.id.barcodeInputLayout)?.error = errorText
    }

    /**
     * With the null default, updates pass no date for the last price change.
     */
    open fun getLastPriceChange(): Date? = null

    /**
     * Returning null means confirm treats the fee check as zero (not negative) and passes no price
     * with fees.
     */
    open fun getPriceWithFees(priceWithoutFees: BigDecimal?): BigDecimal? = null

    /** Checks the form and saves the product; an invalid field shows its error and nothing is saved. */
    open fun confirm() {
        // Checks run in order: name, barcode through the presenter, tax exempt reason, the three
        // spinners, then the price; the first failure returns before any field below is read.
        val nameLayout = requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout)
        // The name is trimmed, so a name made only of spaces counts as empty.
        val name = requireView().findViewById<TextInputEditText>(R.id.productName)?.text?.toString()?.trim().orEmpty()
        if (name.isEmpty()) {
            nameLayout?.error = getString(R.string.error_field_empty)
            return
        }
        nameLayout?.error = null
        val barcode = requireView().findViewById<TextInputEditText>(R.id.barcode)?.text?.toString()?.trim().orEmpty()
        if (!presenter.isBarcodeValid(barcode)) return
        if (!isTaxExemptReasonValid()) return

        val vat = requireView().findViewById<Spinner>(R.id.vatSpinner)?.getSelectedItem<VAT>()
        val measuringUnit = requireView().findViewById<Spinner>(R.id.measuringUnitSpinner)?.getSelectedItem<MeasuringUnit>()
        val selectedGroup = requireView().findViewById<GroupsSpinner>(R.id.groupsSpinner)?.selectedGroup
        // Any one of VAT, unit or group missing gives the same empty-field snack.
        if (vat == null || measuringUnit == null || selectedGroup == null) {
            showError(getString(R.string.error_field_empty))
            return
        }

        val price = commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal() ?: BigDecimal.ZERO
        // A price below zero (typed with a minus, or under the packaging's deposit) is refused on the final price field.
        if (price.signum() < 0 || (getPriceWithFees(price)?.signum() ?: 0) < 0) {
            requireView().findViewById<TextInputLayout>(R.id.priceWithFeesInputLayout)?.error = getString(R.string.product_error_negative_price)
            return
        }
        val buyingPrice = commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal()
        val margin = commonPriceTextWatchers?.marginInputBuilder?.toBigDecimal()
        val priceWithFees = getPriceWithFees(price)
        val warehouse = requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.selectedWarehouse
        // Only the selected warehouse is stored, as a one-item list; no selection gives null.
        val warehouses = warehouse?._id?.let { arrayListOf(it) }
        val productCode = requireView().findViewById<TextInputEditText>(R.id.productCode)?.text?.toString()?.trim()
        val supplierCode = requireView().findViewById<TextInputEditText>(R.id.supplierCode)?.text?.toString()?.trim()
        val isVolatilePrice = requireView().findViewById<CheckBox>(R.id.isVolatilePrice)?.isChecked == true
        val isCompound = requireView().findViewById<CheckBox>(R.id.isCompound)?.isChecked == true
        val productForSale = requireView().findViewById<CheckBox>(R.id.isProductForSale)?.isChecked != false
        val variationsEnabled = requireView().findViewById<CheckBox>(R.id.areVariationsEnabled)?.isChecked == true
        // A comma is read as a decimal point, so "1,5" becomes 1.5; text that does not parse
        // becomes null rather than stopping the save.
        val minimumStock = requireView().findViewById<TextInputEditText>(R.id.productMinimumStock)?.text?.toString()
            ?.trim()?.replace(',', '.')?.toBigDecimalOrNull()
        val weightDecimals = requireView().findViewById<WeightProductsSpinner>(R.id.weightSpinner)
            ?.selectedWeighDecimalCount?.decimalDigit
        val returnablePackaging = requireView().findViewById<ReturnablePackagingSpinner>(R.id.returnablePackagingSpinner)
            ?.selectedReturnablePackaging?._id?.let { arrayListOf(it) }

        // The button is turned off to block a second submit; in the code shown, only the error
        // path of onProductCreated turns it back on.
        requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.isEnabled = false
        val existing = product
        if (existing == null) {
            // A new product takes its printer from the selected group, while an update keeps the
            // stored product's printer and variation fields.
            createNewProduct(
                name, price, buyingPrice, priceWithFees, margin, vat, selectedGroup, measuringUnit,
                selectedProductClassification(), warehouses, barcode, productCode, selectedGroup.printerId, iconId,
                isVolatilePrice, minimumStock, weightDecimals, isCompound, ingredients, returnablePackaging,
                productForSale, variationsEnabled, productVariationTypes, supplierCode
            )
        } else {
            updateProduct(
                existing, name, price, buyingPrice, priceWithFees, margin, vat.id, selectedGroup, measuringUnit.id,
                selectedProductClassification(), warehouses, barcode, productCode, existing.printerId, iconId,
                isVolatilePrice, weightDecimals, isCompound, ingredients, returnablePackaging, productForSale,
                variationsEnabled, productVariationTypes, existing.isVariation, existing.variationParentId,
                existing.variationValues, existing.variationAvailable, getLastPriceChange(), existing.isService,
                minimumStock, supplierCode
            )
        }
    }

    override fun createNewProduct(
        name: String, price: BigDecimal, buyingPrice: BigDecimal?, priceWithFees: BigDecimal?, margin: BigDecimal?,
        vat: VAT, group: GroupCatalogItemEntity, measuringUnit: MeasuringUnit, productClassification: String?,
        warehouses: ArrayList<EntityId>?, barcode: String, productCode: String?, printerId: EntityId?, iconId: String?,
        isVolatilePrice: Boolean, minimumStock: BigDecimal?, weightProductDecimalCount: Int?, isCompound: Boolean,
        ingredients: HashMap<EntityId, BigDecimal>?, returnablePackaging: ArrayList<EntityId>?, productForSale: Boolean,
        variationsEnabled: Boolean, variationTypes: HashMap<String, ArrayList<String>>?, supplierCode: String?
    ) = Unit

    /**
     * Wraps NewProductCreatedHandler as the completion function that the create call expects.
     */
    fun createNewProductCallback(
        group: GroupCatalogItemEntity,
        minimumStock: BigDecimal?,
        warehouses: ArrayList<EntityId>?
    ): (ProductCatalogItemEntity?, ECRError?) -> Unit = NewProductCreatedHandler(group, this, minimumStock, warehouses)

    /** Result of creating the product: the variations and the stock row follow before the dialog closes. */
    fun onProductCreated(
        newProduct: ProductCatalogItemEntity?,
        error: ECRError?,
        groupId: EntityId,
        minimumStock: BigDecimal?,
        warehouseId: EntityId?
    ) {
        // A failure or a missing product shows the error (or the empty-field text if there is no
        // message) and turns the button back on so the user can try again.
        if (error != null || newProduct == null) {
            accessView {
                showError(error?.message ?: getString(R.string.error_field_empty))
                requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.isEnabled = true
            }
            return
        }
        // The product is marked saved before the variations and stock are written, so the dialog
        // reports it as saved even if those later writes fail.
        setProductSaved(true)
        closingMessage = getString(R.string.product_saved)
        // Variations are written only when the new product has them enabled and the list is
        // non-empty; the stock lookup below starts without waiting for their completion callbacks.
        if (newProduct.variationsEnabled == true && !productVariations.isNullOrEmpty()) {
            saveVariations(newProduct, groupId, minimumStock)
        }
        // Without an id there is no stock to update, so the dialog closes at once.
        newProduct._id?.let { id ->
            ecrModel.stockProvider.getStockByProductId(id, stockLoadedCallback(warehouseId, newProduct, id, minimumStock))
        } ?: accessView { dismiss() }
    }

    override fun updateProduct(
        product: ProductCatalogItemEntity, name: String, sellingPrice: BigDecimal?, buyingPrice: BigDecimal?,
        priceWithFees: BigDecimal?, margin: BigDecimal?, vatId: String?, group: GroupCatalogItemEntity?,
        measuringUnitId: String?, productClassification: String?, warehouses: ArrayList<EntityId>?, barcode: String?,
        productCode: String?, printerId: EntityId?, iconId: String?, isVolatilePrice: Boolean,
        weightProductDecimalCount: Int?, isCompound: Boolean, ingredients: HashMap<EntityId, BigDecimal>?,
        returnablePackaging: ArrayList<EntityId>?, productForSale: Boolean, variationsEnabled: Boolean?,
        variationTypes: HashMap<String, ArrayList<String>>?, isVariation: Boolean?, parentId: EntityId?,
        variationValues: HashMap<String, String>?, variationAvailable: Boolean?, lastChangePrice: Date?,
        isService: Boolean?, minimumStock: BigDecimal?, supplierCode: String?
    ) = Unit

    /**
     * Does nothing in this class; a subclass overrides it to handle an update result.
     */
    open fun onProductUpdated(
        oldProduct: ProductCatalogItemEntity, newProduct: ProductCatalogItemEntity?, error: ECRError?, name: String,
        groupId: EntityId?, minimumStock: BigDecimal?, warehouseId: EntityId?
    ) = Unit

    /**
     * Wraps ProductStockUpdateHandler as the callback that receives the loaded stock row.
     */
    fun stockLoadedCallback(
        warehouseId: EntityId?,
        newProduct: ProductCatalogItemEntity?,
        productId: EntityId,
        minimumStock: BigDecimal?
    ): (com.torratix.ecrmodel.entity.stock.StockEntity?) -> Unit =
        ProductStockUpdateHandler(warehouseId, newProduct, this, productId, minimumStock)

    /**
     * Returns an AddPriceChangeMessage bound to this dialog as a function of a Context.
     */
    fun priceChangeErrorCallback(error: ECRError?): (android.content.Context) -> Unit = AddPriceChangeMessage(error, this)

    /**
     * Writes each variation of the saved product as its own catalog item under the same group,
     * then adds or updates its stock row in the selected warehouse.
     */
    fun saveVariations(parentProduct: ProductCatalogItemEntity, groupId: EntityId, minimumStock: BigDecimal?) {
        // If the group or the parent's unit cannot be found, no variation is written at all and
        // nothing reports it.
        val variationGroup = ecrModel.productGroupProvider.getProductGroupById(groupId) ?: return
        val measuringUnit = ecrModel.configService.config.measuringUnit.getActiveMeasuringUnits()
            .find { it.id == parentProduct.measuringUnitId } ?: return
        val warehouseId = parentProduct.warehouses?.firstOrNull()
        // view is read with a safe call, so if the view is gone the variations are treated as not
        // stock tracked.
        val stockTracked = view?.findViewById<CheckBox>(R.id.isStockTracked)?.isChecked == true
        // a variation's price with fees is its own price with the parent's fees (none where fees are products)
        val fees = parentProduct.priceWithFees?.subtract(parentProduct.price ?: BigDecimal.ZERO)
        productVariations?.forEach { variation ->
            val stockHandler: (ProductCatalogItemEntity?, ECRError?) -> Unit = { saved, error ->
                val savedId = saved?._id
                if (error == null && savedId != null) {
                    // The stock step runs only for a variation that saved without error and has an
                    // id.
                    ecrModel.stockProvider.getStockByProductId(
                        savedId,
                        VariationStockUpdateHandler(warehouseId, this, savedId, stockTracked, minimumStock, saved)
                    )
                }
            }
            // the variations dialog gives a new variation an id of its own; only a stored one has its creation date
            if (variation.createdAt == null) {
                // A variation without a creation date is added as a new item; besides its name,
                // price, barcode, values and availability, every field comes from the parent, and
                // a missing name or price falls back to the parent's.
                ecrModel.productProvider.add(
                    name = variation.name ?: parentProduct.name.orEmpty(),
                    price = variation.price ?: parentProduct.price ?: BigDecimal.ZERO,
                    buyingPrice = parentProduct.buyingPrice,
                    priceWithFees = fees?.add(variation.price ?: parentProduct.price ?: BigDecimal.ZERO),
                    margin = parentProduct.margin,
                    vatIds = parentProduct.vatIds,
                    group = variationGroup,
                    measuringUnit = measuringUnit,
                    productClassification = parentProduct.productClassification,
                    warehouses = parentProduct.warehouses,
                    barcode = variation.barcode.orEmpty(),
                    productCode = parentProduct.productCode,
                    printerId = parentProduct.printerId,
                    iconId = parentProduct.iconId,
                    isVolatilePrice = parentProduct.isVolatilePrice,
                    isProductForSale = parentProduct.isProductForSale != false,
                    isVariation = true,
                    parentId = parentProduct._id,
                    variationValues = variation.variationValues,
                    variationAvailable = variation.variationAvailable,
                    completion = stockHandler
                )
            } else {
                // A stored variation is updated in place; when it has no price, it keeps its own
                // price with fees, and variationsEnabled is passed as null.
                ecrModel.productProvider.update(
                    entity = variation,
                    price = variation.price,
                    priceWithFees = variation.price?.let { fees?.add(it) } ?: variation.priceWithFees,
                    isVolatilePrice = parentProduct.isVolatilePrice,
                    productForSale = parentProduct.isProductForSale != false,
                    variationsEnabled = null,
                    isVariation = true,
                    parentId = parentProduct._id,
                    variationValues = variation.variationValues,
                    variationAvailable = variation.variationAvailable,
                    completion = stockHandler
                )
            }
        }
    }

    /**
     * Nothing is shown when the fragment has no context; the snack is built on the dialog's window
     * so it shows over the dialog.
     */
    private fun showError(message: String) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(message)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    /**
     * super.onDismiss runs first; the delegate then gets the group passed to the dialog, not the
     * group selected in the spinner.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (targetFragment as? ProductDialogFragmentDelegate)?.onProductDialogClosed(this, productSaved, closingMessage, group)
        // A broadcast goes out for a saved product or any marked change, and only while a context
        // is still available.
        if (productSaved || changed) context?.let { SendWarehouseUpdatedBroadcast(it) }
    }
}
