/*
 * Lets the user pick a stock-tracked product and a quantity, then creates a new warehouse document
 * item or updates the one passed in, and hands it to the target fragment. onCreate reads the
 * arguments, indexes stocks by product id, asks the product provider for candidates (the full
 * catalog for write-offs, warehouse-usable products otherwise), filters them and builds the
 * product picker from the provider callback. Between onResume and onPause a NumericTextWatcher
 * feeds the quantity field into the shared quantityBuilder, which validation and item population
 * read. On confirm the input is validated, then a null warehouseDocumentItemEntity leads to
 * creation and a non-null one to editing, and both paths dismiss the dialog.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.QuantityBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.ProductWhispererAdapter
import com.torratix.ecr.views.Whisperer
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.torratix.ecrmodel.entity.stock.StockAdapter
import com.torratix.ecrmodel.entity.stock.StockEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Open, so subclasses can override the picker, validation and population steps marked open.
 */
open class AddWarehouseItemDialogFragment : BaseDialogFragment() {

    /**
     * The three EXTRA_KEY_* values are argument keys read by unpackArguments; the two
     * EXTRA_PRODUCT_* keys are used only for saved instance state.
     */
    companion object {
        const val TAG = "AddWarehouseItemDialogFragment"
        const val EXTRA_PRODUCT_TO_ADD = "com.torratix.ecr.extra.EXTRA_PRODUCT_TO_ADD"
        const val EXTRA_PRODUCT_QUANTITY = "com.torratix.ecr.extra.EXTRA_PRODUCT_QUANTITY"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY = "warehouseDocumentItemEntity"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_ID = "warehouseDocumentId"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_TYPE = "warehouseDocumentType"
    }

    private var warehouseDocumentId: EntityId? = null
    /**
     * Non-null puts the dialog in edit mode in configureDialog and confirmWarehouseDocumentItem;
     * in create mode populateNewWarehouseDocumentItem replaces it with a freshly built item.
     */
    var warehouseDocumentItemEntity: WarehouseDocumentItemEntity? = null
    private var warehouseDocumentType: WarehouseDocumentType? = null
    /**
     * Chosen product, filled from restored state, from the edited item's productId, or from the
     * picker on selection and on confirm.
     */
    var product = null as ProductCatalogItemEntity?
    private var productWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    /**
     * Shared quantity state: the text watcher writes into it while validation and population read
     * toBigDecimal; configureDialog may replace this instance, which happens before onResume
     * builds the watcher around it.
     */
    private var quantityBuilder = QuantityBuilder(BigDecimal.ZERO, false)
    protected var measuringUnitSymbol: String? = null

    /**
     * Filtered candidates; the same list backs the picker adapter and the text match in
     * enteredTextExistsInList.
     */
    private val productCatalogList: MutableList<ProductCatalogItemEntity> = mutableListOf()
    /**
     * Keyed by productId; stocks without a productId are skipped, and for duplicate ids the last
     * stock returned wins.
     */
    private val stocks: MutableMap<EntityId, StockEntity> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        unpackArguments()

        // Index stocks by product id; only products with tracked stock are offered
        StockAdapter().getAllStocks().forEach {
            it.productId?.let { productId -> stocks[productId] = it }
        }
        // Cleared so the callback never appends to entries left from an earlier onCreate.
        productCatalogList.clear()
        // Write-offs may use any catalog product; all other document types draw from the
        // warehouse-usable products.
        if (warehouseDocumentType == WarehouseDocumentType.WRITE_OFF_GOODS) {
            ecrModel.productProvider.getAll() { productCatalogItemEntityList ->
                productCatalogItemEntityList?.forEach {
                    /* Variations stay selectable, but products that have variations enabled
                     * and are not variations themselves are left out.
                     */
                    if(it.variationsEnabled != true || it.isVariation == true) {

                        // A product is kept only when it has an id, a stock entry and
                        // isStockTracked true. For example, a parent product with
                        // variationsEnabled true and isVariation not true is dropped, while one of
                        // its variations with tracked stock is kept.
                        it._id?.let { productId ->
                            stocks[productId]?.let { stock ->
                                if (stock.isStockTracked == true) {
                                    productCatalogList.add(it)
                                }
                            }
                        }
                    }
                }
                // Built inside the callback so the adapter receives the list after filtering.
                initializeProductPicker()
            }
        } else {
            // Same variation and stock filter as the write-off branch, applied to a different
            // source.
            ecrModel.productProvider.getWarehouseUsableProducts() { warehouseUsableProducts ->
                warehouseUsableProducts?.forEach { it ->
                    /* Variations stay selectable, but products that have variations enabled
                     * and are not variations themselves are left out.
                     */
                    if(it.variationsEnabled != true || it.isVariation == true) {
                        it._id?.let { productId ->
                            stocks[productId]?.let { stock ->
                                if (stock.isStockTracked == true) {
                                    productCatalogList.add(it)
                                }
                            }
                        }
                    }
                }
                initializeProductPicker()
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_item_to_warehouse_document, container, false)
    }

    /**
     * Each value is stored only if present and of the expected type; otherwise the field stays
     * null, so a missing item means create mode and a missing type matches none of the
     * WRITE_OFF_GOODS branches.
     */
    private fun unpackArguments() {
        arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_ID)?.let {
            if (it is EntityId) {
                warehouseDocumentId = it
            }
        }
        arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY)?.let {
            if (it is WarehouseDocumentItemEntity) {
                warehouseDocumentItemEntity = it
            }
        }
        arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_TYPE)?.let {
            if (it is WarehouseDocumentType) {
                warehouseDocumentType = it
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()
    }

    /**
     * In edit mode the stored quantity is shown as its absolute value, so -3 appears as 3, and the
     * product field is disabled so only the quantity can change. In both modes the quantity field
     * starts from quantityBuilder's output.
     */
    open fun configureDialog() {
        if (warehouseDocumentItemEntity != null) {
            val quantity = warehouseDocumentItemEntity?.quantity?.abs() ?: BigDecimal.ZERO
            quantityBuilder = QuantityBuilder(quantity)
            requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.text =
                context?.getString(R.string.warehouse_document_dialog_edit_title)
            requireView().findViewById<MaterialButton>(R.id.confirmAddItem)?.text =
                context?.getString(R.string.button_save)
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem).isEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout).isEnabled = false
            requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem).setTextColor(
                    resources.getColor(R.color.colorText, null))
        }
        requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity)?.setText(quantityBuilder.output())
        requireView().findViewById<MaterialButton>(R.id.confirmAddItem)?.setOnClickListener { confirmWarehouseDocumentItem() }
        requireView().findViewById<MaterialButton>(R.id.cancelAddItem)?.setOnClickListener { dismiss() }
    }

    /**
     * Both checks must pass before the item is built; create or edit is chosen by whether an item
     * came in through the arguments.
     */
    private fun confirmWarehouseDocumentItem() {
        var validItemInput = true
        if (requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem)?.text.toString().isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout)?.error = getString(R.string.product_error_non_numeric_price)
            validItemInput = false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout)?.error = null
        }
        // validateSelection is evaluated first in the condition, so for empty text its own
        // item-field message replaces the one set just above.
        if (validateSelection() && validItemInput) {
            if (warehouseDocumentItemEntity == null) {
                prepareCreatingWarehouseDocumentItem()
            } else {
                prepareEditingWarehouseDocumentItem()
            }
        }
    }

    /**
     * Stops at the first failure, so at most one of the quantity messages is set per confirm.
     */
    open fun validateSelection(): Boolean {
        if (!validateItemInput()) {
            return false
        }
        if (!validateQuantityNotNegative()) {
            return false
        }
        if (!validateQuantityNotZero()) {
            return false
        }
        return true
    }

    /**
     * Non-empty text that matches no listed product gets the whisperer error, empty text gets the
     * empty-field error, and a match clears the error.
     */
    private fun validateItemInput(): Boolean {
        val enteredText = requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem)?.text.toString()
        var isValid = true
        if (!enteredTextExistsInList(enteredText) && enteredText.isNotEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout).error =
                    context?.getString(R.string.whisperer_error_msg)
            isValid = false
        } else if (enteredText.isEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout).error =
                    context?.getString(R.string.error_field_empty)
            isValid = false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout).error =
                    null
        }
        return isValid
    }

    /**
     * Only the quantity layout error is set; a passing check leaves any earlier message in place.
     */
    private fun validateQuantityNotNegative(): Boolean {
        val quantity = quantityBuilder.toBigDecimal()
        if (quantity < BigDecimal.ZERO) {
            requireView().findViewById<TextInputLayout>(R.id.itemQuantityInputLayout).error =
                    context?.getString(R.string.error_field_cannot_be_negative)
            return false
        }
        return true
    }

    /**
     * compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not equal
     * ZERO.
     */
    fun validateQuantityNotZero(): Boolean {
        val quantity = quantityBuilder.toBigDecimal()
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            requireView().findViewById<TextInputLayout>(R.id.itemQuantityInputLayout).error =
                    context?.getString(R.string.error_field_cannot_be_zero)
            return false
        }
        return true
    }

    /**
     * Matches case-insensitively against "name price", using priceWithFees and falling back to
     * price, the same text loadWarehouseItem and selectProduct write. For name Milk and
     * priceWithFees 1.20 the expected text is "Milk 1.20"; with both prices null it is "Milk
     * null".
     */
    open fun enteredTextExistsInList(enteredText: String): Boolean {
        val itemNamePrice = productCatalogList.any {
            val price = it.priceWithFees ?: it.price
            "${it.name} $price".equals(enteredText, true)
        }
        return itemNamePrice
    }

    /**
     * When the picker has no selected product nothing is added, but the dialog still closes.
     */
    open fun prepareCreatingWarehouseDocumentItem() {
        val productWhispererSelectedItem = productWhisperer?.selectedItem
        product = productWhispererSelectedItem as? ProductCatalogItemEntity
        product?.let {
            populateNewWarehouseDocumentItem(it)
            onAddItem(warehouseDocumentItemEntity)
            //let the parent know the list has changed
        }
        dismiss()
    }

    /**
     * Notifies the target fragment only if it implements IAddItemToWarehouseDocument, passing the
     * warehouseDocumentItemEntity field.
     */
    open fun onAddItem(entity: WarehouseDocumentItemEntity?) {
        (targetFragment as? IAddItemToWarehouseDocument)?.onAddItem(warehouseDocumentItemEntity)
    }

    /**
     * The VAT rate is the sum of the rates of all the product's VAT ids that resolve in the
     * config. The input VAT amount is price minus price divided by one plus that rate, rounded
     * HALF_EVEN at the price's scale: price 12.10 with rate 0.21 gives 12.10 / 1.21 = 10.00, so
     * the amount is 2.10. A null price leaves the amount null.
     */
    open fun populateNewWarehouseDocumentItem(productEntity: ProductCatalogItemEntity) {
        var productVatRate = BigDecimal.ZERO
        productEntity.vatIds?.forEach { vatId ->
            val vat = ecrModel.configService.getConfig().vats.getVat(vatId)
            vat?.rate?.let {
                productVatRate = productVatRate.add(it)
            }
        }
        // A new entity is built on each call, taking its quantity from quantityBuilder.
        warehouseDocumentItemEntity = WarehouseDocumentItemEntity().apply { quantity = quantityBuilder.toBigDecimal() }
        warehouseDocumentItemEntity?.productId = productEntity._id
        warehouseDocumentItemEntity?.productName = productEntity.name
        warehouseDocumentItemEntity?.inputVatPercentageRate = productVatRate
        val inputVatAmount = productEntity.price?.let { price ->
            (price.divide(BigDecimal("1").add(productVatRate), RoundingMode.HALF_EVEN)).let {
                val grossAmount = price
                grossAmount.subtract(it)
            }
        }
        warehouseDocumentItemEntity?.inputVatAmount = inputVatAmount
        warehouseDocumentItemEntity?.measuringUnitId = productEntity.measuringUnitId
        // The unit name is resolved from the configured measuring units; an unknown id leaves it
        // null.
        productEntity.measuringUnitId?.let { measuringUnitId ->
            warehouseDocumentItemEntity?.let { newRecipeItem ->
                val usableMeasuringUnit = ecrModel.configService.getConfig().measuringUnit.getMeasuringUnit(measuringUnitId)
                newRecipeItem.measuringUnitName = usableMeasuringUnit?.name
            }
        }
        // Ingredients are copied only for compound products on write-off documents.
        if (productEntity.isCompound && warehouseDocumentType == WarehouseDocumentType.WRITE_OFF_GOODS) {
            warehouseDocumentItemEntity?.ingredients = productEntity.ingredients
        }
        // Cost and selling prices are recorded only for write-offs, read from the product field
        // that prepareCreatingWarehouseDocumentItem has just set, with zero when a price is
        // missing.
        if (warehouseDocumentType == WarehouseDocumentType.WRITE_OFF_GOODS) {
            warehouseDocumentItemEntity?.grossCostPrice = product?.buyingPrice ?: BigDecimal.ZERO
            warehouseDocumentItemEntity?.grossSellingPrice = product?.price ?: BigDecimal.ZERO
        }
    }

    /**
     * Updates the passed-in entity in place and reports it through onEditItem; with no picker
     * selection nothing is reported, but the dialog still closes.
     */
    private fun prepareEditingWarehouseDocumentItem() {
        product = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        product?.let {
            populateExistingWarehouseDocumentItem(it)
            //let the parent know the list has changed
            (targetFragment as? IAddItemToWarehouseDocument)?.onEditItem(warehouseDocumentItemEntity)
        }
        dismiss()
    }

    /**
     * Repeats the VAT computation from populateNewWarehouseDocumentItem but leaves the measuring
     * unit, ingredients and prices of the existing item untouched.
     */
    open fun populateExistingWarehouseDocumentItem(productEntity: ProductCatalogItemEntity) {
        var productVatRate = BigDecimal.ZERO
        productEntity.vatIds?.forEach { vatId ->
            val vat = ecrModel.configService.getConfig().vats.getVat(vatId)
            vat?.rate?.let {
                productVatRate = productVatRate.add(it)
            }
        }
        warehouseDocumentItemEntity?.quantity = quantityBuilder.toBigDecimal()
        warehouseDocumentItemEntity?.productId = productEntity._id
        warehouseDocumentItemEntity?.productName = productEntity.name
        warehouseDocumentItemEntity?.inputVatPercentageRate = productVatRate
        val inputVatAmount = productEntity.price?.let { price ->
            (price.divide(BigDecimal("1").add(productVatRate), RoundingMode.HALF_EVEN)).let {
                val grossAmount = price
                grossAmount.subtract(it)
            }
        }
        warehouseDocumentItemEntity?.inputVatAmount = inputVatAmount
    }

    /**
     * Binds the picker to the chooseItem field and wires selection to selectProduct. If no product
     * was restored, the edited item's productId is used to look it up, and a known product is
     * preselected through loadWarehouseItem before the list and adapter are attached.
     */
    private fun initializeProductPicker() {
        val productWhispererAdapter = ProductWhispererAdapter(
                hostActivity(), R.layout.holder_spinner_item, productCatalogList)
        productWhisperer = Whisperer<ProductCatalogItemEntity>(
                hostActivity(),
                requireView().findViewById<AutoCompleteTextView>(R.id.chooseItem),
                requireView().findViewById<TextInputLayout>(R.id.chooseItemInputLayout))
        productWhisperer?.onSelectItem = { selectProduct() }
        if (product == null) {
            product = warehouseDocumentItemEntity?.productId?.let { productId ->
                ecrModel.productProvider.getProductById(productId)
            }
        }
        if (product != null) {
            loadWarehouseItem()
        }
        productWhisperer?.list = productCatalogList
        productWhisperer?.initializeWhisperer(productWhispererAdapter)
    }

    /**
     * Writes the same "name price" text that enteredTextExistsInList expects, so a preselected
     * product passes validation without being picked again.
     */
    open fun loadWarehouseItem() {
        productWhisperer?.selectedItem = product
        val price = product?.priceWithFees ?: product?.price
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem).setText("${product?.name} $price")
        product?.measuringUnitId?.let {
            val measuringUnit = ecrModel.configService.getConfig().measuringUnit.getMeasuringUnit(it)
            measuringUnitSymbol = measuringUnit?.symbol
            if (measuringUnitSymbol == null) {
                requireView().findViewById<TextInputLayout>(R.id.measuringUnitLayout).visibility = View.GONE
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel).setText(null)
            } else {
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel).visibility = View.VISIBLE
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel).setText(measuringUnitSymbol)
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel).setText(null)
            }
            requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel).setText(measuringUnitSymbol)
        }
    }

    /**
     * Sets the product text, hides the keyboard and, when the product has a measuring unit, shows
     * or hides the unit label depending on whether the unit has a symbol.
     */
    open fun selectProduct() {
        product = productWhisperer?.selectedItem as ProductCatalogItemEntity
        val price = product?.priceWithFees ?: product?.price
        requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem).setText("${product?.name} $price")
        hostActivity().hideKeyboard(requireView().findViewById<AppCompatAutoCompleteTextView>(R.id.chooseItem))
        product?.measuringUnitId?.let {
            val measuringUnit = ecrModel.configService.getConfig().measuringUnit.getMeasuringUnit(it)
            measuringUnitSymbol = measuringUnit?.symbol
            // The watcher is detached while the quantity text is set in code, so that text is not
            // fed back into quantityBuilder, and is then reattached.
            requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity).removeTextChangedListener(
                    numericTextWatcher)
            requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity).setText(quantityBuilder.output())
            requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity).addTextChangedListener(numericTextWatcher)
            if (measuringUnitSymbol == null) {
                requireView().findViewById<TextInputLayout>(R.id.measuringUnitLayout)?.visibility = View.GONE
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel)?.setText(null)
            } else {
                requireView().findViewById<TextInputLayout>(R.id.measuringUnitLayout)?.visibility = View.VISIBLE
                requireView().findViewById<TextInputEditText>(R.id.measuringUnitLabel)?.setText(
                        measuringUnitSymbol)
            }
        }
    }

    /**
     * Exists only between onResume and onPause; it is null otherwise.
     */
    private var numericTextWatcher: NumericTextWatcher? = null

    override fun onResume() {
        super.onResume()
        // Wraps the quantityBuilder present at resume time, which is why configureDialog's
        // replacement must happen earlier.
        numericTextWatcher = NumericTextWatcher(quantityBuilder, requireView().findViewById(R.id.itemQuantity))
        requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity)?.addTextChangedListener(numericTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        // Detached and dropped so edits made while paused do not reach quantityBuilder, and a new
        // watcher is built on the next resume.
        requireView().findViewById<NumericTextInputEditText>(R.id.itemQuantity)?.removeTextChangedListener(
                numericTextWatcher)
        numericTextWatcher = null
    }

    /**
     * Saves the picker's selected product and the current quantity so they survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_PRODUCT_TO_ADD, productWhisperer?.selectedItem as ProductCatalogItemEntity?)
        outState.putSerializable(EXTRA_PRODUCT_QUANTITY, quantityBuilder.toBigDecimal())
        super.onSaveInstanceState(outState)
    }

    /**
     * A restored product is kept ahead of the productId lookup in initializeProductPicker, since
     * that lookup only runs while product is null; the quantity is reset into the existing builder
     * instance rather than replacing it.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_TO_ADD) as? ProductCatalogItemEntity)?.let {
            product = it
        }
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_QUANTITY) as? BigDecimal)?.let {
            quantityBuilder.reset(it)
        }
        super.onViewStateRestored(savedInstanceState)
    }
}
