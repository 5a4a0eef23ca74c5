/*
 * Builds a dialog that creates or edits a returnable-packaging product with a name, barcode and
 * price, plus an optional warehouse, stock-tracking flag and minimum stock. onViewCreated seeds a
 * RateBuilder with the existing price and sets up the warehouse spinner and fields. onResume and
 * onPause attach and detach a NumericTextWatcher that feeds price keystrokes into that builder.
 * confirm validates the fields and then updates the given package or creates one in the default
 * group through the returnable packaging provider. On success it tells the target fragment, writes
 * a stock record for the chosen warehouse and dismisses; field values are carried across
 * recreation in the saved-state bundle.
 */
package com.torratix.ecr.screenWarehouse.returnablepackaging

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenWarehouse.warehouse.WarehouseDialogFragment
import com.torratix.ecr.screenWarehouse.warehouse.WarehousesDialogFragmentDelegate
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.WarehouseSpinnerDelegate
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.product.ProductProvider
import com.torratix.ecrmodel.entity.warehouse.WarehouseEntity
import kotlinx.android.synthetic.main.dialog_returnable_packaging.*
import kotlinx.android.synthetic.main.dialog_returnable_packaging.view.*
import java.math.BigDecimal

/**
 * A non-null returnablePackage puts the dialog in edit mode; when it is null, a package can only
 * be created if returnablePackagingDefaultGroup is set. The framework recreates fragments through
 * the no-argument constructor, so after recreation both are null until onViewStateRestored reads
 * them back from the bundle.
 */
class ReturnablePackagingDialogFragment(
    var returnablePackage: ProductCatalogItemEntity? = null,
    var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null
): BaseDialogFragment(), WarehouseSpinnerDelegate, WarehousesDialogFragmentDelegate {

    /**
     * Exists only between onResume and onPause, so the price field has at most one watcher
     * registered at a time.
     */
    private var numericTextWatcher: NumericTextWatcher? = null
    /**
     * Set to true when the spinner reports that a warehouse was added.
     */
    private var hasChanges = false

    /**
     * Holds the price as typed: output() gives the text shown in the field and toBigDecimal()
     * gives the value that is saved. Because it is assigned in onViewCreated, onResume, confirm
     * and state save and restore must all run after that.
     */
    private lateinit var priceInputBuilder: RateBuilder

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_returnable_packaging, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In add mode, or when the package has no price, the builder starts at zero.
        val price = returnablePackage?.price ?: BigDecimal.ZERO
        priceInputBuilder = RateBuilder(price)

        // The spinner is set up before configureDialog because add mode reads its selection and
        // edit mode may clear it.
        configureWarehousesSpinner()

        configureDialog()
    }

    override fun onResume() {
        super.onResume()

        // A new watcher is created on each resume and tied to both the builder and the price
        // field.
        numericTextWatcher = NumericTextWatcher(
            priceInputBuilder,
            requireView().productPrice
        )
        requireView().productPrice.addTextChangedListener(numericTextWatcher)
    }

    override fun onPause() {
        super.onPause()

        // The watcher is removed so that the next onResume does not register a second listener on
        // the same field.
        requireView().productPrice.removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
    }

    private fun configureDialog() {
        requireView().barcode?.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                v.hideKeyboard()
            }
        }
        // The maximum barcode length comes from resources, with ProductProvider's constant used
        // when there is no context.
        requireView().barcode.filters = arrayOf(
            InputFilter.LengthFilter(
                context?.resources?.getInteger(R.integer.product_barcode_max_length) ?: ProductProvider.BARCODE_MAX_LENGTH
            ),
        )

        requireView().productName.filters = arrayOf(
            InputFilter.LengthFilter(ProductProvider.PRODUCT_MAX_LENGTH)
        )

        // The package's presence decides the mode: edit fills the fields from the entity, while
        // add preselects the default warehouse.
        returnablePackage?.let {
            configureEditProduct()
        } ?: run {
            configureAddProduct()
        }

        // This runs before onResume attaches the watcher, so writing the builder's formatted
        // output here is not fed back into the builder.
        requireView().productPrice?.setText(priceInputBuilder.output())

        val app = context?.applicationContext as? Application

        requireView().confirmProductButton.setOnClickListener {
            confirm()
        }

        requireView().cancelProductButton.setOnClickListener {
            dismiss()
        }

        // Toggling tracking shows or hides the minimum-stock field through
        // setMinimumStockFieldVisibility.
        requireView().isStockTracked.setOnCheckedChangeListener { _, _ ->
            setMinimumStockFieldVisibility()
        }

        // With warehouses disabled, the warehouse, tracking and minimum controls are hidden, and
        // confirm then skips their checks entirely.
        if (app?.warehouseEnabled != true) {
            requireView().warehousesSpinner.visibility = View.GONE
            requireView().isStockTracked.visibility = View.GONE
            requireView().productMinimumStock.visibility = View.GONE
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout space, and any stale minimum-stock error is
     * cleared whenever visibility changes.
     */
    private fun setMinimumStockFieldVisibility() {
        requireView().productMinimumStock.visibility =
            if (requireView().isStockTracked.isChecked) View.VISIBLE
            else View.INVISIBLE
        requireView().productMinimumStockLayout.visibility =
            requireView().productMinimumStock.visibility
        requireView().productMinimumStockLayout.error = null
    }

    private fun configureEditProduct() {
        returnablePackage?.let { entity ->
            entity._id?.let { catalogItemId ->
                ecrModel.stockProvider.getStockByProductId(catalogItemId) {
                    if (it != null) {
                        requireView().isStockTracked.isChecked = it.isStockTracked ?: false
                        setMinimumStockFieldVisibility()

                        requireView().productMinimumStock.setText(it.minimum?.toString() ?: "")
                    }
                }
            }

            // A package with a null or empty warehouse list clears the spinner selection;
            // otherwise the spinner's first onReload selects the first warehouse.
            entity.warehouses?.let {
                if (it.size == 0) {
                    requireView().warehousesSpinner.clearWarehouseSelection()
                }
            } ?: run {
                requireView().warehousesSpinner.clearWarehouseSelection()
            }

            requireView().titleTextView.text = resources.getText(R.string.edit_returnable_packaging_title, null)
            requireView().confirmProductButton.text = resources.getText(R.string.button_save, null)
            requireView().productName.setText(entity.name)
            requireView().barcode.setText(entity.barcode)
        }
    }

    private fun configureAddProduct() {
        // This sets the initial visibility from the unchecked tracking box before any warehouse is
        // preselected.
        setMinimumStockFieldVisibility()

        ecrModel.warehouseProvider.getDefaultWarehouseOrNull()?.let {
            requireView().warehousesSpinner.selectWarehouse(it)
        }

        // Once a warehouse is preselected, the minimum field itself is shown regardless of the
        // tracking box.
        if (requireView().warehousesSpinner.selectedWarehouse != null) {
            requireView().productMinimumStock.visibility = View.VISIBLE
        }
    }

    private fun confirm() {
        // Disabling the button blocks double submission. It is enabled again at the end only when
        // validation fails, or by the save completion if saving reports an error.
        requireView().confirmProductButton.isEnabled = false
        var fieldsOK: Boolean

        val selectedWarehouse = requireView().warehousesSpinner.selectedWarehouse
        // The name is trimmed and then stripped of newlines, so "  Cr\nate " becomes "Crate".
        val productName = "${productName.text}".trim().replace("\n", "")
        var minimumStock: BigDecimal? = null

        val app = context?.applicationContext as? Application
        if (app?.warehouseEnabled == true) {
            // A warehouse is required only when tracking is checked. The empty-string error marks
            // the checkbox without adding text of its own.
            if (requireView().warehousesSpinner.selectedWarehouse == null &&
                requireView().isStockTracked.isChecked) {
                requireView().warehousesSpinner.error = getString(R.string.product_error_warehouse)
                requireView().isStockTracked.error = ""

                fieldsOK = false
            } else {
                requireView().warehousesSpinner.error = null
                requireView().isStockTracked.error = null

                fieldsOK = true
            }

            // An empty minimum field means no minimum (null). A comma is accepted as the decimal
            // separator, and text that still does not parse as a number is rejected.
            if ("${productMinimumStock.text}".isNotEmpty()) {
                // For example, "1,5" becomes 1.5, while "abc" yields null and sets an error.
                minimumStock = "${productMinimumStock.text}".replace(',', '.').toBigDecimalOrNull()
                if (minimumStock == null) {
                    requireView().productMinimumStockLayout.error = getString(R.string.product_error_non_numeric_price)
                    fieldsOK = false
                } else {
                    requireView().productMinimumStockLayout.error = null
                }
            }
        } else {
            fieldsOK = true // In case warehouse is not enabled.
        }

        // The name is checked in every mode, so all field errors are shown together in one pass.
        if (productName.isEmpty()) {
            requireView().productNameInputLayout.error = getString(R.string.error_field_empty)
            fieldsOK = false
        } else {
            requireView().productNameInputLayout.error = null
        }

        // An empty price only shows an error. It does not consult fieldsOK, so execution falls
        // through and the button is enabled again.
        if ("${productPrice.text}".isEmpty()) {
            requireView().productPriceInputLayout.error = getString(R.string.product_error_non_numeric_price)
        } else {
            requireView().productPriceInputLayout.error = null

            if (fieldsOK) {
                // Edit mode updates the given package. Create mode needs the default group and
                // does nothing without it.
                returnablePackage?.let {
                    updateReturnablePackage(productName, selectedWarehouse, minimumStock)
                } ?: run {
                    returnablePackagingDefaultGroup?.let {
                        createReturnablePackage(productName, it, selectedWarehouse, minimumStock)
                    }
                }

                // Returning skips re-enabling the button, because success dismisses the dialog and
                // failure is handled in the provider's completion.
                return
            }
        }

        requireView().confirmProductButton.isEnabled = true
    }

    /**
     * Creates the package in the given group and, on success, adds a zero-quantity stock record
     * for the selected warehouse.
     */
    private fun createReturnablePackage(
        productName: String,
        group: GroupCatalogItemEntity,
        selectedWarehouse: WarehouseEntity?,
        minimumStock: BigDecimal?
    ) {
        val groupId = group._id

        val warehouseId = selectedWarehouse?._id
        // This is a one-element list when a warehouse with an id is selected, and null otherwise.
        val warehouseIds: ArrayList<EntityId>? = warehouseId?.let { arrayListOf(it) }

        // Without a group id nothing can be created, so the button is enabled again for another
        // try.
        if (groupId == null) {
            requireView().confirmProductButton.isEnabled = true
            return
        }

        val returnablePackagingProvider = ecrModel.returnablePackagingProvider

        // The price comes from the builder, not the raw field text, and the barcode is sent
        // exactly as typed.
        returnablePackagingProvider.createProduct(
            productName,
            priceInputBuilder.toBigDecimal(),
            "${barcode.text}",
            warehouseIds,
            returnablePackagingDefaultGroup,
            "",
            completion = { product, ecrError ->
                ecrError?.let { error ->
                    context?.let {
                        // The snack is shown in the dialog's own window so that it appears above
                        // the dialog.
                        Snack.build(it, this.dialog?.window)
                            .setText("${error.message}")
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()

                        // The synthetic view may be null if the view is already gone, hence the
                        // safe call.
                        confirmProductButton?.isEnabled = true
                    }
                } ?: run {
                    // The target fragment is told about the saved product, along with a message
                    // naming it, only while this fragment still has a context.
                    context?.let { context ->
                        val snackText = getString(
                            R.string.returnable_packaging_saved,
                            product?.name
                        )
                        (targetFragment as? ReturnablePackagingDialogFragmentDelegate)?.onDialogClosed(
                            snackText,
                            product
                        )
                    }

                    // Stock is written only when a warehouse was chosen and the product came back
                    // with an id. Its result is ignored, and dismiss does not wait for it.
                    if (warehouseId != null) {
                        val productId = product?._id
                        if (productId != null) {
                            ecrModel.stockProvider.add(
                                productId, warehouseId, BigDecimal.ZERO,
                                isStockTracked = isStockTracked.isChecked,
                                minimum = minimumStock,
                                completion = { _, _ ->  }
                            )
                        }
                    }

                    dismiss()
                }
            }
        )
    }

    /**
     * Saves edits to the existing package and then creates or updates its stock record.
     */
    private fun updateReturnablePackage(
        productName: String,
        selectedWarehouse: WarehouseEntity?,
        minimumStock: BigDecimal?
    ) {
        val warehouseId = selectedWarehouse?._id

        val product = this.returnablePackage

        // This is a one-element list when a warehouse with an id is selected, and null otherwise.
        val warehouseIds: ArrayList<EntityId>? = warehouseId?.let { arrayListOf(it) }

        // With no package to edit, the button is enabled again and nothing is sent.
        if (product == null) {
            requireView().confirmProductButton.isEnabled = true
            return
        }

        val returnablePackagingProvider = ecrModel.returnablePackagingProvider

        returnablePackagingProvider.updateProduct(
            product._id,
            productName,
            priceInputBuilder.toBigDecimal(),
            "${barcode.text}",
            warehouseIds,
            completion = { editedProduct, ecrError ->
                ecrError?.let { error ->
                    context?.let {
                        Snack.build(it, this.dialog?.window)
                            .setText("${error.message}")
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setAboveDialogFooterElements()
                            .show()

                        confirmProductButton?.isEnabled = true
                    }
                } ?: run {
                    context?.let { context ->
                        val snackText = getString(
                            R.string.returnable_packaging_edited, editedProduct?.name
                        )
                        (targetFragment as? ReturnablePackagingDialogFragmentDelegate)?.onDialogClosed(snackText, editedProduct)
                    }

                    // Existing stock is updated, including the warehouse, tracking flag and
                    // minimum. Missing stock is added with zero quantity only if a warehouse was
                    // chosen; otherwise nothing is written.
                    product._id?.let { productId ->
                        ecrModel.stockProvider.getStockByProductId(productId) { stock ->
                            if (stock == null &&warehouseId != null) {
                                ecrModel.stockProvider.add(
                                    productId, warehouseId, BigDecimal.ZERO,
                                    isStockTracked = requireView().isStockTracked.isChecked,
                                    minimum = minimumStock,
                                    completion = { _, _ ->  }
                                )
                            } else if (stock != null) {
                                ecrModel.stockProvider.update(
                                    stock, product._id, warehouseId,
                                    isStockTracked = requireView().isStockTracked.isChecked,
                                    minimum = minimumStock,
                                ) { _, _ -> }
                            }
                        }
                    }

                    // The dialog is dismissed right away, without waiting for the asynchronous
                    // stock lookup or write.
                    dismiss()
                }
            }
        )
    }

    private fun configureWarehousesSpinner() {
        // The spinner needs the model and a fragment manager to load warehouses and show its own
        // dialogs.
        requireView().warehousesSpinner.ecrModel = ecrModel
        requireView().warehousesSpinner.fragmentManager = fragmentManager
        // The package's own warehouse is selected only on the first reload
        var isFirstReload = true
        // Only the first reload selects the package's first warehouse, looked up by id with errors
        // ignored. Later reloads, such as the one after a warehouse is added, keep whatever is
        // selected.
        requireView().warehousesSpinner.onReload = {
            if (isFirstReload) {
                returnablePackage?.warehouses?.let {
                    if (it.isNotEmpty()) {
                        ecrModel.warehouseProvider.getWarehouseById(it[0])
                        { warehouse, ecrError ->
                            if (ecrError == null && warehouse != null) {
                                requireView().warehousesSpinner.selectWarehouse(warehouse)
                            }
                        }
                    }
                }
            }
            isFirstReload = false
        }
        requireView().warehousesSpinner.onWarehouseAdded = {
            hasChanges = true
        }
        // As delegate, this fragment receives didPressCreateWarehouse from the spinner.
        requireView().warehousesSpinner.delegate = this
    }

    /**
     * Saves the group, price, package and current field values so that onViewStateRestored can
     * rebuild the dialog after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        returnablePackagingDefaultGroup?.let {
            outState.putSerializable(EXTRA_RP_DEFAULT_GROUP, it)
        }

        outState.putSerializable(EXTRA_PRICE, priceInputBuilder.toBigDecimal())
        outState.putSerializable(EXTRA_PRODUCT, returnablePackage)
        outState.putString(EXTRA_PRODUCT_BARCODE, "${requireView().barcode?.text}")
        outState.putSerializable(EXTRA_PRODUCT_WAREHOUSE, requireView().warehousesSpinner?.selectedWarehouse)
        outState.putString(EXTRA_PRODUCT_MINIMUM_STOCK, "${requireView().productMinimumStock?.text}")
        outState.putBoolean(EXTRA_PRODUCT_TRACK_STOCK, requireView().isStockTracked?.isChecked ?: false)
        super.onSaveInstanceState(outState)
    }

    /**
     * Restores the fields before calling super and then reruns configureDialog, so the title,
     * button text and price text reflect the restored package and builder.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            (bundle.getSerializable(EXTRA_RP_DEFAULT_GROUP) as? GroupCatalogItemEntity)?.let {
                returnablePackagingDefaultGroup = it
            }

            (bundle.getSerializable(EXTRA_PRICE) as? BigDecimal)?.let {
                // The builder is reset to the saved price, and configureDialog later writes that
                // price back into the field.
                priceInputBuilder.reset(it)
            }

            (bundle.getSerializable(EXTRA_PRODUCT) as? ProductCatalogItemEntity)?.let {
                returnablePackage = it
            }

            bundle.getString("productBarcode")?.let {
                requireView().barcode.setText(it)
            }

            (bundle.getSerializable(EXTRA_PRODUCT_WAREHOUSE) as? WarehouseEntity)?.let {
                requireView().warehousesSpinner.selectItem(it)
            }

            bundle.getString(EXTRA_PRODUCT_MINIMUM_STOCK)?.let {
                requireView().productMinimumStock.setText(it)
            }

            // A missing key reads as false, leaving tracking unchecked.
            requireView().isStockTracked.isChecked = bundle
                .getBoolean(EXTRA_PRODUCT_TRACK_STOCK)

            configureDialog()
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The warehouse dialog targets this fragment, so its result arrives in onDialogClosed.
     */
    override fun didPressCreateWarehouse() {
        fragmentManager?.let {
            val fragment = WarehouseDialogFragment()
            fragment.setTargetFragment(this, 0)
            fragment.show(it, "$TAG EditWarehousesDialog")
        }
    }

    /**
     * When a warehouse was created, a local broadcast lets other listeners refresh, and the
     * spinner reloads and selects the new warehouse; a null entity does nothing.
     */
    override fun onDialogClosed(snackMessage: String?, entity: WarehouseEntity?) {
        entity?.let {
            context?.let {
                val intent = Intent()
                intent.action = "com.torratix.ecr.WAREHOUSE_UPDATED"
                intent.addCategory("com.torratix.ecr.CATEGORY_WAREHOUSE")
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }

            requireView()?.warehousesSpinner?.reloadAndSelectWarehouse(it)
        }
    }

    companion object {
        /**
         * TAG is also used to build the fragment tag for the warehouse dialog.
         */
        const val TAG = "ReturnablePackagingDialog"

        /**
         * These are the bundle keys for the saved state written in onSaveInstanceState.
         */
        const val EXTRA_RP_DEFAULT_GROUP = "EXTRA_RP_DEFAULT_GROUP"
        const val EXTRA_PRICE = "EXTRA_PRICE"
        const val EXTRA_PRODUCT = "EXTRA_PRODUCT"
        const val EXTRA_PRODUCT_BARCODE = "EXTRA_PRODUCT_BARCODE"
        const val EXTRA_PRODUCT_WAREHOUSE = "EXTRA_PRODUCT_WAREHOUSE"
        const val EXTRA_PRODUCT_MINIMUM_STOCK = "EXTRA_PRODUCT_MINIMUM_STOCK"
        const val EXTRA_PRODUCT_TRACK_STOCK = "EXTRA_PRODUCT_TRACK_STOCK"
    }
}
