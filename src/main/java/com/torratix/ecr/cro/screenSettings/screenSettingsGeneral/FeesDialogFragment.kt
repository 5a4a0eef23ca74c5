/*
 * Shows a dialog that creates or edits a returnable packaging fee product: its name, price and fee
 * VAT category, plus barcode, warehouse and stock fields. A non-null returnablePackage puts the
 * dialog in edit mode; otherwise a new product is created in returnablePackagingDefaultGroup. The
 * price lives in priceInputBuilder, which a NumericTextWatcher keeps in step with the price field
 * while the fragment is resumed; the builder's value is what gets saved to the providers and to
 * the instance state. confirm validates every field in one pass, then calls the create or update
 * path on ecrModel's returnable packaging provider, whose callback reports to the target fragment,
 * handles stock and dismisses. An update also recomputes priceWithFees for each product that
 * references the package and re-saves those products.
 */
package com.torratix.ecr.cro.screenSettings.screenSettingsGeneral

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.cro.views.FeeVatCategorySpinner
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenWarehouse.returnablepackaging.ReturnablePackagingDialogFragmentDelegate
import com.torratix.ecr.screenWarehouse.warehouse.WarehousesDialogFragmentDelegate
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.WarehouseSpinnerDelegate
import com.torratix.ecr.views.WarehousesSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.entities.VatCategoryFeeType
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import com.torratix.ecr.cro.R
import com.torratix.ecr.R as AppR

/**
 * Both constructor properties default to null, so the fragment can be built without arguments;
 * onViewStateRestored writes them back from the saved bundle.
 */
class FeesDialogFragment(var returnablePackage: ProductCatalogItemEntity? = null,
                         var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null) : BaseDialogFragment(),  WarehouseSpinnerDelegate, WarehousesDialogFragmentDelegate {

    /**
     * Exists only between onResume and onPause; it is null at any other time.
     */
    private var numericTextWatcher: NumericTextWatcher? = null
    /**
     * Holds the price being edited and is the only source of the price on save. It is assigned in
     * onViewCreated, so it must not be read before the view exists.
     */
    lateinit var priceInputBuilder: RateBuilder

    /**
     * Keys under which onSaveInstanceState stores the form and onViewStateRestored reads it back.
     */
    companion object {
        const val TAG = "ReturnablePackagingDialog"
        const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
        const val EXTRA_RP_DEFAULT_GROUP = "EXTRA_RP_DEFAULT_GROUP"
        const val EXTRA_PRICE = "EXTRA_PRICE"
        const val EXTRA_PRODUCT_WAREHOUSE = "EXTRA_PRODUCT_WAREHOUSE"
        const val EXTRA_PRODUCT_MINIMUM_STOCK = "EXTRA_PRODUCT_MINIMUM_STOCK"
        const val EXTRA_PRODUCT_TRACK_STOCK = "EXTRA_PRODUCT_TRACK_STOCK"
        const val EXTRA_PRODUCT_BARCODE = "EXTRA_PRODUCT_BARCODE"
        const val EXTRA_FEE_CATEGORY = "EXTRA_FEE_CATEGORY"
    }

    /**
     * Set to true only when the warehouse spinner reports a newly added warehouse.
     */
    private var hasChanges: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_fees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts at zero when there is no package or the package has no price.
        priceInputBuilder = returnablePackage?.price.run { RateBuilder(this ?: BigDecimal.ZERO) }
        // The spinner is wired before configureDialog, because the add and edit setup select or
        // clear warehouses on it.
        configureWarehousesSpinner()
        configureDialog()
    }

    override fun onResume() {
        super.onResume()
        // A new watcher is created on every resume and binds the price field to the same
        // priceInputBuilder, so typed text updates the builder.
        numericTextWatcher = NumericTextWatcher(priceInputBuilder, requireView().findViewById(R.id.productPrice))
        numericTextWatcher?.let { requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.addTextChangedListener(it) }
    }

    override fun onPause() {
        super.onPause()
        // The watcher is detached on pause. Otherwise each resume would stack one more watcher on
        // the same field.
        numericTextWatcher?.let { requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.removeTextChangedListener(it) }
        numericTextWatcher = null
    }

    private fun configureDialog() {
        // Closes the soft keyboard when the barcode field loses focus.
        requireView().findViewById<TextInputEditText>(R.id.barcode)?.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                v.hideKeyboard()
            }
        }

        // The barcode length limit comes from resources and falls back to 40 characters when there
        // is no context.
        requireView().findViewById<TextInputEditText>(R.id.barcode).filters = arrayOf(
                InputFilter.LengthFilter(context?.resources?.getInteger(AppR.integer.product_barcode_max_length)
                        ?: 40))
        requireView().findViewById<TextInputEditText>(R.id.productName).filters = arrayOf(InputFilter.LengthFilter(255))

        // configureEditProduct returns Unit, which is non-null, so configureAddProduct runs only
        // when returnablePackage is null.
        returnablePackage?.run {
            configureEditProduct()
        } ?: configureAddProduct()

        // Runs after the add or edit setup, so the field shows the stored price when editing, zero
        // for a new product, or the restored value after recreation.
        requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.setText(priceInputBuilder.output())

        requireView().findViewById<MaterialButton>(R.id.confirmProductButton).setOnClickListener {
            confirm()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelProductButton).setOnClickListener {
            dismiss()
        }

        // Each toggle of stock tracking re-evaluates whether the minimum-stock field is shown.
        requireView().findViewById<CheckBox>(R.id.isStockTracked).setOnCheckedChangeListener { _, _ ->
            setMinimumStockFieldVisibility()
        }

        // This hiding runs last, so it overrides any visibility the add or edit setup assigned
        // synchronously. The checkbox listener or the asynchronous stock callback can still change
        // the minimum-stock field afterwards.
        requireView().findViewById<TextInputLayout>(R.id.barcodeInputLayout).visibility = View.GONE
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).visibility = View.GONE
        requireView().findViewById<CheckBox>(R.id.isStockTracked).visibility = View.GONE
        requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).visibility = View.GONE
    }

    private fun setMinimumStockFieldVisibility() {
        // An unchecked box gives INVISIBLE rather than GONE, so the field keeps its space. The
        // layout copies the field's visibility, and its error is cleared so a stale message does
        // not stay attached.
        requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).visibility = when {
            requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked -> View.VISIBLE
            else -> View.INVISIBLE
        }
        requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout).visibility = requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).visibility
        requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout).error = null
    }

    private fun configureEditProduct() {
        returnablePackage?.run {
            this._id?.run {
                // The stock lookup answers asynchronously and may fill the form after the rest of
                // this method has run. A null tracking flag unchecks the box, and a null minimum
                // leaves the field empty.
                ecrModel.stockProvider.getStockByProductId(this) {
                    it?.run {
                        requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked = this.isStockTracked ?: false
                        setMinimumStockFieldVisibility()
                        requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).setText(this.minimum?.toString()
                                ?: "")
                    }
                }
            }

            // A null or empty warehouse list clears the spinner. A non-empty list is left to the
            // first onReload, which preselects its first entry.
            this.warehouses?.let {
                if (it.size == 0) {
                    requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).clearWarehouseSelection()
                }
            } ?: let {
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).clearWarehouseSelection()
            }

            requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = resources.getText(AppR.string.edit_returnable_packaging_title)
            requireView().findViewById<MaterialButton>(R.id.confirmProductButton).text = resources.getText(AppR.string.button_save)

            requireView().findViewById<TextInputEditText>(R.id.productName).setText(name)

            requireView().findViewById<TextInputEditText>(R.id.barcode).setText(barcode)

            // The fee category is stored as an enum name string. valueOf throws for unknown names;
            // runCatching turns that into null, and the spinner is then left unchanged.
            this._id?.let {
                val feeVatCategory = ecrModel.productProvider.getProductById(it)?.feeVatCategory
                val vatCategoryFee = feeVatCategory?.let { runCatching { VatCategoryFeeType.valueOf(it) }.getOrNull() }
                vatCategoryFee?.let{
                    requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).selectItem(it)
                }
            }
        }
    }

    private fun configureAddProduct() {
        setMinimumStockFieldVisibility()
        // The default warehouse is selected only if one exists. The minimum-stock field is forced
        // visible only when a warehouse actually ended up selected.
        ecrModel.warehouseProvider.getDefaultWarehouseOrNull().apply {
            this?.let {
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).selectWarehouse(it)
            }
        }
        if (requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).selectedWarehouse != null) {
            requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).visibility = View.VISIBLE
        }
    }

    private fun confirm() {
        // The button is disabled to block repeated taps. Every failure path below enables it
        // again.
        requireView().findViewById<MaterialButton>(R.id.confirmProductButton).isEnabled = false

        // For example, "  Crate\n" becomes "Crate", and "Box\nSmall" becomes "BoxSmall".
        val productName = requireView().findViewById<TextInputEditText>(R.id.productName).text.toString().trim().replace("\n", "")
        var success = true
        var minimumStock: BigDecimal? = null
        // Warehouse and minimum-stock checks apply only when the application has warehouses
        // enabled; otherwise minimumStock stays null.
        if ((context?.applicationContext as? Application)?.warehouseEnabled == true) {
            if (requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).selectedWarehouse == null && requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked) {
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).setError(getString(AppR.string.product_error_warehouse))
                // An empty error string marks the checkbox as invalid without showing a message.
                requireView().findViewById<CheckBox>(R.id.isStockTracked).error = ""
                success = false
            } else {
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).setError(null)
                requireView().findViewById<CheckBox>(R.id.isStockTracked).error = null
            }
            // An empty minimum-stock field means no minimum (null), not zero. A comma is accepted as
            // the decimal separator, and text that still does not parse as a number is rejected.
            minimumStock = if (requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).text.toString().isNotEmpty()) {
                // For example, "2,5" becomes 2.5, while "2,5,0" becomes "2.5.0", fails to parse,
                // sets the layout error and clears success.
                requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).text.toString().replace(',', '.').toBigDecimalOrNull().also {
                    requireView().findViewById<TextInputLayout>(R.id.productMinimumStockLayout).error = if (it == null) getString(AppR.string.product_error_non_numeric_price) else null
                    if (it == null) success = false
                }
            } else {
                null
            }
        }

        // The checks do not return early, so every invalid field shows its error in the same pass.
        if (productName.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout).error = getString(AppR.string.error_field_empty)
            success = false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productNameInputLayout).error = null
        }

        // Only emptiness is checked here; the numeric value comes from priceInputBuilder.
        if (requireView().findViewById<NumericTextInputEditText>(R.id.productPrice)?.text.toString().isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.productPriceInputLayout).error = getString(AppR.string.product_error_non_numeric_price)
            success = false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.productPriceInputLayout).error = null
        }

        // Both a missing selection and a selection with a blank name count as not selected.
        if (requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).selected?.name.isNullOrEmpty()) {
            requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).error = getString(R.string.lbl_vat_fee_category_not_selected)
            success = false
        } else {
            requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).error = null
        }

        if (!success) {
            requireView().findViewById<MaterialButton>(R.id.confirmProductButton).isEnabled = true
        } else {
            // A new package is created only when a default group is present.
            if (returnablePackage == null) {
                returnablePackagingDefaultGroup?.let {
                    createReturnablePackage(
                        name = productName,
                        group = it,
                        warehouse = null,
                        minimumStock = minimumStock,
                        vatFeeCategory =  requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).selected?.name ?: ""
                    )
                }
            } else {
                updateReturnablePackage(
                    name = productName,
                    warehouse = null,
                    minimumStock = minimumStock,
                    vatFeeCategory =  requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).selected?.name ?: ""
                )

            }
        }
    }

    private fun createReturnablePackage(name: String,
                                        group: GroupCatalogItemEntity,
                                        warehouse: WarehouseEntity?,
                                        minimumStock: BigDecimal?, vatFeeCategory: String) {
        val groupId = group._id
        val warehouseId: EntityId? = warehouse?._id
        // A group without an id cannot be saved, so the button is re-enabled and no provider call
        // is made.
        if(groupId == null) {
            requireView().findViewById<MaterialButton>(R.id.confirmProductButton).isEnabled = true
            return
        }
        // The warehouse goes as a one-element list, or null when there is no warehouse id. The
        // price comes from priceInputBuilder, not from the field text.
        ecrModel.returnablePackagingProvider.createProduct(name, priceInputBuilder.toBigDecimal(), requireView().findViewById<TextInputEditText>(R.id.barcode).text.toString(), warehouseId?.run { arrayListOf(this) }, returnablePackagingDefaultGroup, vatFeeCategory) { product, error ->
            if (error != null) {
                // The error snack is drawn above the dialog footer, and the button is re-enabled
                // so the user can retry.
                context?.let {
                    Snack.build(it, this.dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()
                    requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.isEnabled = true
                }
                return@createProduct
            }

            // The success message and the new product reach the target fragment only if it
            // implements ReturnablePackagingDialogFragmentDelegate.
            context?.let {
                val snackMessage = getString(AppR.string.returnable_packaging_saved, product?.name)
                (targetFragment as? ReturnablePackagingDialogFragmentDelegate)?.onDialogClosed(snackMessage, product)
            }

            // With a warehouse id, a stock record is created at zero quantity, using the current
            // tracking flag and the parsed minimum.
            warehouseId?.run {
                product?._id?.let { productId ->
                    ecrModel.stockProvider.add(productId, warehouseId, BigDecimal.ZERO, requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked, minimumStock) { _, _ -> }
                }
            }
            // Reached only on success; the error path returned earlier.
            dismiss()
        }
    }

    private fun updateReturnablePackage(name: String,
                                        warehouse: WarehouseEntity?,
                                        minimumStock: BigDecimal?, vatFeeCategory: String) {
        // A local copy of the property allows the smart cast, and the callbacks below see this
        // same reference.
        val returnablePackage = returnablePackage
        val warehouseId: EntityId? = warehouse?._id
        if(returnablePackage == null) {
            requireView().findViewById<MaterialButton>(R.id.confirmProductButton).isEnabled = true
            return
        }
        // The call is keyed by the existing id and passes no group, unlike the create path.
        ecrModel.returnablePackagingProvider.updateProduct(returnablePackage._id, name, priceInputBuilder.toBigDecimal(), requireView().findViewById<TextInputEditText>(R.id.barcode).text.toString(), warehouseId?.run { arrayListOf(this) }, vatFeeCategory) { product, error ->
            if (error != null) {
                context?.let {
                    Snack.build(it, this.dialog?.window)
                            .setText(error.message.toString())
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()

                    requireView().findViewById<MaterialButton>(R.id.confirmProductButton)?.isEnabled = true
                }
                return@updateProduct
            }

            context?.let {
                val snackMessage = getString(AppR.string.returnable_packaging_edited, product?.name)
                (targetFragment as? ReturnablePackagingDialogFragmentDelegate)?.onDialogClosed(snackMessage, product)
            }

            // Refresh the prices of all products that use this returnable package
            ecrModel.productProvider.getAll { products ->
                for (data in products) {
                    // A product is skipped when the package has no id or the product provider
                    // cannot find the package by that id.
                    val returnablePackageId = returnablePackage._id ?: continue
                    ecrModel.productProvider.getProductById(returnablePackageId) ?: continue
                    val returnablePackaging = data.returnablePackaging
                    // A product matches when its returnablePackaging ids contain this package's
                    // id.
                    if (returnablePackaging?.any { it == returnablePackageId } == true) {
                        // Assigns the list the product already holds, so the ids themselves do not
                        // change.
                        data.returnablePackaging = returnablePackaging
                        // A volatile-price product has its price set to zero. Otherwise
                        // priceWithFees becomes the fee plus the base price: a fee of 0.50 and a
                        // price of 2.00 give 2.50, and a null price counts as zero.
                        if (data.isVolatilePrice) {
                            data.price = BigDecimal.ZERO
                        } else {
                            data.priceWithFees = priceInputBuilder.toBigDecimal() + (data.price ?: BigDecimal.ZERO)
                        }
                        updateProduct(data)
                    }
                }
            }

            returnablePackage._id?.run {
                    // Read before the asynchronous lookup, so the callback does not need the view.
                    val stockTracked = requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked
                    // With no stock record and a known warehouse, a zero-quantity record is added.
                    // An existing record is updated, and with neither, nothing is written.
                    ecrModel.stockProvider.getStockByProductId(this) { stock ->
                        if (stock == null && warehouseId != null) {
                            ecrModel.stockProvider.add(this, warehouseId, BigDecimal.ZERO, stockTracked, minimumStock) { _, _ -> }
                        } else stock?.apply {
                            ecrModel.stockProvider.update(this, returnablePackage._id, warehouseId, stockTracked, minimumStock) { _, _ -> }
                        }
                    }
            }
            // Called right after the product and stock requests start; it does not wait for their
            // callbacks.
            dismiss()
        }
    }

    internal fun updateProduct(data: ProductCatalogItemEntity) {
        // Re-saves the product with every field it already holds, so only the values changed by
        // the caller differ. The group is resolved from groupId and is null when absent; a null
        // isProductForSale counts as false.
        ecrModel.productProvider.update(
                entity = data,
                name = data.name,
                price = data.price,
                buyingPrice = data.buyingPrice,
                priceWithFees = data.priceWithFees,
                margin = data.margin,
                vatIds = data.vatIds,
                group = data.groupId?.let { ecrModel.productGroupProvider.getGroupById(it) },
                measuringUnitId = data.measuringUnitId,
                warehouses = data.warehouses,
                barcode = data.barcode,
                productCode = data.productCode,
                printerId = data.printerId,
                iconId = data.iconId,
                isVolatilePrice = data.isVolatilePrice,
                weightProductDecimalCount = data.weightProductDecimalCount,
                isCompound = data.isCompound,
                ingredients = data.ingredients,
                returnablePackaging = data.returnablePackaging,
                variationsEnabled = data.variationsEnabled,
                productForSale = data.isProductForSale == true,
                variationTypes = data.variationTypes,
                isVariation = data.isVariation,
                parentId = data.variationParentId,
                variationValues = data.variationValues,
                variationAvailable = data.variationAvailable,
                lastChangePrice = data.lastPriceChangeDate,
                isService = data.isService,
        ) { _, _ -> }
    }

    private fun configureWarehousesSpinner() {
        // The spinner uses the model and the fragment manager for its own loading and dialogs.
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).ecrModel = ecrModel
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).fragmentManager = fragmentManager
        // The package's own warehouse is preselected only on the first reload
        var isFirstReload = true
        // The closure shares isFirstReload with this method and sets it to false after every call.
        // Only the first warehouse id of the package is looked up, and a lookup error or a missing
        // warehouse leaves the selection unchanged.
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).onReload = {
            if (isFirstReload) {
                returnablePackage?.run {
                    this.warehouses?.takeIf { it.isNotEmpty() }?.let {
                        ecrModel.warehouseProvider.getWarehouseById(it[0]) { warehouse, error ->
                            if (error != null || warehouse == null) return@getWarehouseById
                            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).selectWarehouse(warehouse)
                        }
                    }
                }
            }
            isFirstReload = false
        }
        // Records that a warehouse was added through the spinner.
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).onWarehouseAdded = {
            hasChanges = true
        }
        // This fragment receives the spinner's delegate callbacks.
        requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).delegate = this
    }

    /**
     * Stores the dialog's own properties and the form values so onViewStateRestored can rebuild
     * the form after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        returnablePackagingDefaultGroup?.run {
            outState.putSerializable(EXTRA_RP_DEFAULT_GROUP, this)
        }
        // The price is saved from the builder, so the restored value matches what confirm would
        // save.
        outState.putSerializable(EXTRA_PRICE, priceInputBuilder.toBigDecimal())
        outState.putSerializable(EXTRA_PRODUCT, returnablePackage)
        outState.putString(EXTRA_FEE_CATEGORY, requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner)?.selected?.name)
        outState.putString(EXTRA_PRODUCT_BARCODE, requireView().findViewById<TextInputEditText>(R.id.barcode)?.text.toString())
        outState.putSerializable(EXTRA_PRODUCT_WAREHOUSE, requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.selectedWarehouse)
        outState.putString(EXTRA_PRODUCT_MINIMUM_STOCK, requireView().findViewById<TextInputEditText>(R.id.productMinimumStock)?.text.toString())
        outState.putBoolean(EXTRA_PRODUCT_TRACK_STOCK, requireView().findViewById<CheckBox>(R.id.isStockTracked)?.isChecked ?: false)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs after onViewCreated, so priceInputBuilder already exists for reset. configureDialog
     * runs again at the end: it writes the restored price to the field, and in edit mode it also
     * refills the name, barcode and fee category from returnablePackage.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            (savedInstanceState.getSerializable(EXTRA_RP_DEFAULT_GROUP) as? GroupCatalogItemEntity)?.let {
                returnablePackagingDefaultGroup = it
            }
            savedInstanceState.getSerializable(EXTRA_PRICE)?.let {
                (it as? BigDecimal)?.let { priceInputBuilder.reset(it) }
            }
            (savedInstanceState.getSerializable(EXTRA_PRODUCT) as? ProductCatalogItemEntity)?.let {
                returnablePackage = it
            }
            (savedInstanceState.getSerializable(EXTRA_PRODUCT_WAREHOUSE) as? WarehouseEntity)?.let {
                // The warehouse is restored with selectItem, which is not the selectWarehouse call
                // used elsewhere.
                requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner).selectItem(it)
            }
            savedInstanceState.getString(EXTRA_PRODUCT_MINIMUM_STOCK)?.let {
                requireView().findViewById<TextInputEditText>(R.id.productMinimumStock).setText(it)
            }
            savedInstanceState.getString(EXTRA_FEE_CATEGORY)?.let {
                val parsedFeeCategory = runCatching { VatCategoryFeeType.valueOf(it) }.getOrNull()
                parsedFeeCategory?.let{
                    requireView().findViewById<FeeVatCategorySpinner>(R.id.feeVatCategorySpinner).selectItem(it)
                }
            }
            // A missing key reads as false, which unchecks the box.
            requireView().findViewById<CheckBox>(R.id.isStockTracked).isChecked = savedInstanceState.getBoolean(EXTRA_PRODUCT_TRACK_STOCK)
            configureDialog()
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Only a returned warehouse triggers anything; a null warehouse is ignored.
     */
    override fun onDialogClosed(snackMessage: String?, warehouse: WarehouseEntity?) {
        warehouse?.let {
            context?.let { ctx ->
                val refreshIntent = Intent()
                // A local broadcast with this action and category notifies other warehouse
                // listeners in the app to refresh.
                refreshIntent.action = "com.torratix.ecr.WAREHOUSE_UPDATED"
                refreshIntent.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
                LocalBroadcastManager
                        .getInstance(ctx)
                        .sendBroadcast(refreshIntent)
            }
            // The spinner reloads its list and selects the warehouse that was just returned.
            requireView().findViewById<WarehousesSpinner>(R.id.warehousesSpinner)?.reloadAndSelectWarehouse(it)
        }
    }

    override fun didPressCreateWarehouse() {
    }
}
