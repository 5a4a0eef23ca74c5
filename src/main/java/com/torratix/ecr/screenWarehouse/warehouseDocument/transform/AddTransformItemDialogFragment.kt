/*
 * Lets the user pick a source and a target product for a stock transformation, each with a
 * quantity, and hands the resulting pair of warehouse document items to the target fragment
 * through IAddItemToWarehouseDocument. onCreate reads the arguments, caches stock records by
 * product, builds the two pickable product lists and wires both pickers. onViewCreated then
 * switches to edit mode when both existing items were passed in. onResume binds the quantity
 * fields to the two QuantityBuilders. On confirm, the inputs are validated and then either two new
 * items sharing one transformation id are created, or the two passed-in items are updated in
 * place.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.transform

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import com.torratix.ecr.R
import com.torratix.ecr.hostActivity
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.QuantityBuilder
import com.torratix.ecr.screenWarehouse.warehouseDocument.IAddItemToWarehouseDocument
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
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID

open class AddTransformItemDialogFragment : BaseDialogFragment() {

    /**
     * Source product of the transformation. It is set from the picker selection, from saved state,
     * or from the edited item's productId.
     */
    var product: ProductCatalogItemEntity? = null
    var productTo : ProductCatalogItemEntity? = null
    /**
     * Existing source item being edited. When it is non-null, confirming edits the items instead
     * of creating new ones.
     */
    var warehouseDocumentItemEntity: WarehouseDocumentItemEntity? = null
    var warehouseDocumentItemEntityTo : WarehouseDocumentItemEntity? = null
    private var numericTextWatcher: NumericTextWatcher? = null
    private var numericTextWatcherTo : NumericTextWatcher? = null
    private var productWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    private var productWhispererTo : Whisperer<ProductCatalogItemEntity>? = null
    private var warehouseDocumentId: EntityId? = null
    private var warehouseDocumentType: WarehouseDocumentType? = null
    /**
     * Replaced in configureDialog when editing, and reset in place by onViewStateRestored.
     * onResume binds the text watcher to whichever instance is current at that point.
     */
    private var quantityBuilder: QuantityBuilder = QuantityBuilder(BigDecimal.ZERO, false)
    private var quantityBuilderTo : QuantityBuilder = QuantityBuilder(BigDecimal.ZERO, false)
    private var productCatalogList = mutableListOf<ProductCatalogItemEntity>()
    private var productCatalogListTo = mutableListOf<ProductCatalogItemEntity>()
    protected var measuringUnitSymbol: String? = null
    /**
     * Stock records keyed by product id. When two stocks share a productId, the later one from
     * getAllStocks wins.
     */
    private val stocks = HashMap<EntityId, StockEntity>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        unpackArguments()

        // cache all stocks
        StockAdapter().getAllStocks().toList().forEach { entity ->
            entity.productId?.let { productId ->
                stocks[productId] = entity
            }
        }

        // prepare the product picker according to the list of in-stock products
        productCatalogList.clear()
        // Both lists are refilled from scratch, so a second onCreate on the same instance does not
        // duplicate entries.
        productCatalogListTo.clear()
        // A product is skipped if it is a variation parent (variations enabled but not itself a
        // variation), if it is compound, or if its stock is not tracked. A product with no cached
        // stock record counts as untracked.
        ecrModel.productProvider.getAll { products ->
            products.forEach { product ->
                if ((product.variationsEnabled == true && product.isVariation != true)
                    || stocks[product._id]?.isStockTracked != true
                    || product.isCompound
                ) return@forEach
                // The && does not filter anything here: adding to an ArrayList returns true, so
                // the second add always runs and both lists end up identical.
                productCatalogList.add(product) && productCatalogListTo.add(product)
            }
            // setup the product picker
            initializeProductPicker()
        }
    }

    /**
     * The dialog window is sized before the layout is inflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        val window = dialog?.window

        val size = Point()
        val display = window?.windowManager?.defaultDisplay
        display?.getSize(size)
        val width = size.x
        val height = size.y

        // The window takes 90% of the display in each direction. For example, a 1080x1920 display
        // gives a 972x1728 window, since toInt truncates the fraction.
        window?.setLayout((width * 0.9).toInt(), (height * 0.9).toInt())
        window?.setGravity(Gravity.CENTER)

        return inflater.inflate(R.layout.dialog_add_item_to_warehouse_transform_document, container, false)
    }

    /**
     * Reads the document id, the edited item pair and the document type from the arguments
     */
    private fun unpackArguments() {
        (arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_ID) as? EntityId)?.let { warehouseDocumentId = it }
        (arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY) as? WarehouseDocumentItemEntity)?.let { warehouseDocumentItemEntity = it }
        (arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY_TO) as? WarehouseDocumentItemEntity)?.let { warehouseDocumentItemEntityTo = it }
        (arguments?.getSerializable(EXTRA_KEY_WAREHOUSE_DOCUMENT_TYPE) as? WarehouseDocumentType)?.let {
            // The document id and type are stored but not read anywhere else in this class.
            warehouseDocumentType = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the layout exists, because configureDialog looks up views with requireView.
        configureDialog()
    }

    /**
     * Edit mode is entered only when both items of the pair were passed in. If only one was
     * passed, the dialog behaves as if it were creating new items.
     */
    open fun configureDialog() {
        if (warehouseDocumentItemEntity != null && warehouseDocumentItemEntityTo != null) {
            // Stored quantities are shown as absolute values, so a stored -3 appears as 3. A
            // missing quantity shows as zero.
            quantityBuilder = QuantityBuilder(warehouseDocumentItemEntity?.quantity?.abs() ?: BigDecimal.ZERO)
            quantityBuilderTo = QuantityBuilder(warehouseDocumentItemEntityTo?.quantity?.abs() ?: BigDecimal.ZERO)

            requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.text =
                context?.getString(R.string.warehouse_document_dialog_edit_title)
            requireView().findViewById<MaterialButton>(R.id.confirmAddItem)?.text =
                context?.getString(R.string.button_save)

            // Both product pickers are locked while editing, so only the quantities can change.
            // The text color is set explicitly so the locked fields keep the normal text color
            // rather than the disabled look.
            requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemFrom).isEnabled = false
            requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemTo).isEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformFromInputLayout).isEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformToInputLayout).isEnabled = false
            requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemFrom).setTextColor(resources.getColor(R.color.colorText, null))
            requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemTo).setTextColor(resources.getColor(R.color.colorText, null))
        }
        // The fields show the builders' current values: zero for a new pair, or the stored
        // quantities when editing.
        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformFromQuantity)?.setText(
            quantityBuilder.output()
        )
        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformToQuantity)?.setText(
            quantityBuilderTo.output()
        )
        requireView().findViewById<MaterialButton>(R.id.confirmAddItem)?.setOnClickListener {
            confirmWarehouseDocumentItem()
        }
        requireView().findViewById<MaterialButton>(R.id.cancelAddItem)?.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Collects all failures before deciding, so each field can show its own error in the same
     * pass.
     */
    private fun confirmWarehouseDocumentItem() {
        var confirm = true
        if (requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemFrom)?.text.toString().isEmpty()) {
            confirm = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformFromInputLayout)?.error =
                getString(R.string.product_error_non_numeric_price)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformFromInputLayout)?.error = null
        }
        if (requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemTo)?.text.toString().isEmpty()) {
            confirm = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformToInputLayout)?.error =
                getString(R.string.product_error_non_numeric_price)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformToInputLayout)?.error = null
        }
        // Checks that the typed text matches a catalog entry, using the same "name price" format
        // the pickers write.
        if (!validateSelection()) {
            confirm = false
        }
        // Compares the two pickers' current selections. If they are equal, both fields get the
        // same-product error. This check runs last, so its errors replace any set by the checks
        // above.
        if (productWhisperer?.selectedItem as? ProductCatalogItemEntity ==
            productWhispererTo?.selectedItem as? ProductCatalogItemEntity){
            confirm = false
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformToInputLayout)?.error =
                getString(R.string.transform_error_same_product)
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformFromInputLayout)?.error =
                getString(R.string.transform_error_same_product)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformToInputLayout)?.error =
                null
            requireView().findViewById<TextInputLayout>(R.id.chooseItemTransformFromInputLayout)?.error =
                null
        }
        // A null source item means the dialog is creating a new pair. Otherwise it edits the pair
        // passed in the arguments.
        if (confirm) {
            when (warehouseDocumentItemEntity) {
                null -> prepareCreatingWarehouseDocumentItem()
                else -> prepareEditingWarehouseDocumentItem()
            }
        }
    }

    /**
     * The target field is only checked after the source field passes, so at most one of the two
     * shows a whisperer error per call.
     */
    open fun validateSelection(): Boolean {
        if (!validateItemInput(
                requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemFrom)?.text.toString(),
                requireView().findViewById(R.id.chooseItemTransformFromInputLayout),
                productCatalogList
            )
        ) return false

        if (!validateItemInput(
                requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemTo)?.text.toString(),
                requireView().findViewById(R.id.chooseItemTransformToInputLayout),
                productCatalogListTo)
        ) return false

        return true
    }

    /**
     * Checks that the entered text matches a product of the given list and shows an error on the layout otherwise
     */
    private fun validateItemInput(textToValidate: String,
                                          layoutError: TextInputLayout,
                          catalogToChange: List<ProductCatalogItemEntity>): Boolean {
        var isItemInputValid = false
        // Three outcomes. Non-empty text that matches nothing gets the whisperer error. Empty text
        // gets the empty-field error. Anything else clears the error and is valid.
        if (!enteredTextExistsInList(textToValidate, catalogToChange) && textToValidate.isNotEmpty()) {
            layoutError.error = context?.getString(R.string.whisperer_error_msg)
        } else if (textToValidate.isEmpty()) {
            layoutError.error = context?.getString(R.string.error_field_empty)
        } else {
            layoutError.error = null
            isItemInputValid = true
        }
        return isItemInputValid
    }

    /**
     * The text must equal the label the pickers write, which is the name, a space, then
     * priceWithFees or price, compared ignoring case. For example, "flour 12.50" matches a product
     * named Flour priced 12.50.
     */
    private fun enteredTextExistsInList(text: String, catalogToChange: List<ProductCatalogItemEntity>): Boolean {
        var entered = false
        catalogToChange.iterator().forEach { entity: ProductCatalogItemEntity ->
            val price = entity.priceWithFees ?: entity.price
            // The price part uses BigDecimal.toString, so the scale must match exactly: 12.5 does
            // not match 12.50.
            val productNameFormatted = entity.name + " " + price
            if (productNameFormatted.equals(text, true)) {
                entered = true
            }
        }
        return entered
    }

    /**
     * One random id is shared by both new items, which is what links the source item to its
     * target.
     */
    private fun prepareCreatingWarehouseDocumentItem() {
        val transformationId = UUID.randomUUID().toString()
        // Reads the selections straight from the pickers, overwriting any product restored from
        // saved state.
        product = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        productTo = productWhispererTo?.selectedItem as? ProductCatalogItemEntity
        product?.let {
            val item = WarehouseDocumentItemEntity()
            // The source item is flagged as the transformation source and is sent to the host
            // before the target item.
            populateNewWarehouseDocumentItem(it, item, quantityBuilder, true, transformationId)
            (targetFragment as? IAddItemToWarehouseDocument)?.onAddItem(item)
        }
        productTo?.let{
            val item = WarehouseDocumentItemEntity()
            // The target item gets the same transformation id with the source flag false.
            populateNewWarehouseDocumentItem(it, item, quantityBuilderTo, false, transformationId)
            (targetFragment as? IAddItemToWarehouseDocument)?.onAddItem(item)
        }
        // The dialog closes even if a selection was null and nothing was sent.
        dismiss()
    }

    /**
     * Fills a new item from the product: quantity from the given builder, summed VAT rate, VAT
     * amount, measuring unit, ingredients for compound products, and the transformation link.
     */
    open fun populateNewWarehouseDocumentItem(
        entity: ProductCatalogItemEntity,
        warehouseDocumentItemEntityToD: WarehouseDocumentItemEntity,
        quantityBuilderToChange: QuantityBuilder,
        isTransformationSource : Boolean,
        transformationId : String
    ) {
        // The VAT rates of all the product's VAT ids are added up. Ids with no configured VAT or
        // no rate are skipped, and a product without VAT ids ends up with zero.
        var vatRatesBd = BigDecimal.ZERO
        entity.vatIds?.forEach { vatId ->
            val vat = ecrModel.configService.getConfig().vats.getVat(vatId)
            vat?.rate?.let { rate ->
                vatRatesBd = vatRatesBd.add(rate)
            }
        }
        warehouseDocumentItemEntityToD.apply {
            // Quantity is taken as entered, so it is positive for both the source and the target
            // item.
            quantity = quantityBuilderToChange.toBigDecimal()
            productId = entity._id
            productName = entity.name
            inputVatPercentageRate = vatRatesBd
            // Treats price as gross and takes the VAT out of it. With a price of 121.00 and rates
            // summing to 0.21, 121.00 / 1.21 = 100.00, so the VAT amount is 21.00. The result
            // keeps the price's scale, rounding half-even. A null price leaves the VAT amount
            // null.
            inputVatAmount = entity.price?.divide(BigDecimal.ONE.add(vatRatesBd), RoundingMode.HALF_EVEN)
                ?.let { black ->
                    entity.price?.subtract(black)
                }
            // The unit name is resolved from configuration only when the product has a unit id. If
            // the lookup finds nothing, the name becomes null.
            measuringUnitId = entity.measuringUnitId
            entity.measuringUnitId?.let {
                measuringUnitName = ecrModel.configService.getConfig().measuringUnit.getMeasuringUnit(it)?.name
            }
            if (entity.isCompound) {
                ingredients = entity.ingredients
            }
            // link the item to its transformation pair
            this.isTransformationSource = isTransformationSource
            // The parameter shadows the item property of the same name, so
            // this.isTransformationSource is needed to assign to the item.
            this.transformationId = transformationId
        }
        // Keeps the newly built source item in the field, so that later code sees this dialog as
        // holding the source item.
        if(warehouseDocumentItemEntityToD.productId == product?._id){
            warehouseDocumentItemEntity = warehouseDocumentItemEntityToD
        }
    }

    /**
     * Source and target are updated and reported separately. A null selection skips its half.
     */
    private fun prepareEditingWarehouseDocumentItem() {
        product = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        product?.let {
            populateExistingWarehouseDocumentItemFrom(it)
            (targetFragment as? IAddItemToWarehouseDocument)?.onEditItem(warehouseDocumentItemEntity)
        }
        productTo = productWhispererTo?.selectedItem as? ProductCatalogItemEntity
        productTo?.let {
            populateExistingWarehouseDocumentItemTo(it)
            (targetFragment as? IAddItemToWarehouseDocument)?.onEditItem(warehouseDocumentItemEntityTo)
        }
        // The dialog closes whether or not either half was updated.
        dismiss()
    }

    /**
     * Overwrites only quantity, product and VAT fields on the passed-in target item. Measuring
     * unit, ingredients and the transformation link keep their stored values. Nothing happens if
     * no target item was passed.
     */
    open fun populateExistingWarehouseDocumentItemTo(entity: ProductCatalogItemEntity){
        var vatRatesBd = BigDecimal.ZERO
        entity.vatIds?.forEach { vatId ->
            val vat = ecrModel.configService.getConfig().vats.getVat(vatId)
            vat?.rate?.let { rate ->
                vatRatesBd = vatRatesBd.add(rate)
            }
        }
        warehouseDocumentItemEntityTo?.apply {
            quantity = quantityBuilderTo.toBigDecimal()
            productId = entity._id
            productName = entity.name
            inputVatPercentageRate = vatRatesBd
            // Same gross-to-VAT split as for new items: price minus price / (1 + summed rate).
            inputVatAmount = entity.price?.divide(BigDecimal.ONE.add(vatRatesBd), RoundingMode.HALF_EVEN)
                ?.let {black ->
                    entity.price?.subtract(black)
                }
        }
    }

    /**
     * The source-side twin of the target update. It uses the source builder and the source item,
     * and leaves the same fields untouched.
     */
    open fun populateExistingWarehouseDocumentItemFrom(entity: ProductCatalogItemEntity) {
        var vatRatesBd = BigDecimal.ZERO
        entity.vatIds?.forEach { vatId ->
            val vat = ecrModel.configService.getConfig().vats.getVat(vatId)
            vat?.rate?.let { rate ->
                vatRatesBd = vatRatesBd.add(rate)
            }
        }
        warehouseDocumentItemEntity?.apply {
            quantity = quantityBuilder.toBigDecimal()
            productId = entity._id
            productName = entity.name
            inputVatPercentageRate = vatRatesBd
            inputVatAmount = entity.price?.divide(BigDecimal.ONE.add(vatRatesBd), RoundingMode.HALF_EVEN)
                ?.let {black ->
                    entity.price?.subtract(black)
            }
        }
    }

    /**
     * Builds one adapter and one whisperer per side over the filtered lists, so both pickers offer
     * the same products.
     */
    private fun initializeProductPicker() {
        val productAdapter = ProductWhispererAdapter(hostActivity(),
            R.layout.holder_spinner_item, productCatalogList  )
        val productAdapterTo = ProductWhispererAdapter(hostActivity(),
            R.layout.holder_spinner_item, productCatalogListTo  )
        // Each whisperer is bound to its text field and that field's input layout.
        productWhisperer = Whisperer<ProductCatalogItemEntity>(hostActivity(),
            requireView().findViewById(R.id.chooseTransformItemFrom ),
            requireView().findViewById(R.id.chooseItemTransformFromInputLayout ))
        productWhispererTo = Whisperer(hostActivity(),
            requireView().findViewById(R.id.chooseTransformItemTo ),
            requireView().findViewById(R.id.chooseItemTransformToInputLayout ))
        productWhisperer?.apply {
            // On selection, the field text is rewritten as "name price", the exact label
            // enteredTextExistsInList looks for, and the keyboard is hidden.
            onSelectItem = {
                productWhisperer?.let{
                    product = it.selectedItem as? ProductCatalogItemEntity
                    val price = product?.priceWithFees ?: product?.price
                    requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemFrom).setText(product?.name + " " + price)
                    hostActivity().hideKeyboard(requireView().findViewById(R.id.chooseTransformItemFrom ))
                }
            }
        }
        productWhispererTo?.apply {
            onSelectItem = {
                productWhispererTo?.let{
                    productTo = it.selectedItem as? ProductCatalogItemEntity
                    val price = productTo?.priceWithFees ?: productTo?.price
                    requireView().findViewById<AutoCompleteTextView>(R.id.chooseTransformItemTo).setText(productTo?.name + " " + price)
                    hostActivity().hideKeyboard(requireView().findViewById(R.id.chooseTransformItemTo ))
                }
            }
        }
        // A product restored from saved state takes precedence. Otherwise the product is looked up
        // by the edited item's productId, which stays null when creating a new pair.
        if (product == null) {
            product = warehouseDocumentItemEntity?.productId?.let {
                ecrModel.productProvider.getProductById(it)
            }
        }
        if (productTo == null) {
            productTo = warehouseDocumentItemEntityTo?.productId?.let {
                ecrModel.productProvider.getProductById(it)
            }
        }
        // Preselects the known product in the picker and fills its label, so editing starts with
        // both fields already valid.
        product?.let { product ->
            productWhisperer?.let { productPicker ->
                loadWarehouseItem(product, productPicker,
                    requireView().findViewById(R.id.chooseTransformItemFrom)
                )
            }
        }
        productTo?.let { product ->
            productWhispererTo?.let { productPickerTo ->
                loadWarehouseItem(product, productPickerTo,
                    requireView().findViewById(R.id.chooseTransformItemTo)
                )
            }
        }
        // The list and adapter are attached last, after any preselection has been made.
        productWhisperer?.list = productCatalogList
        (productAdapter as? ArrayAdapter<ProductCatalogItemEntity>)?.let {
            productWhisperer?.initializeWhisperer(it)
        }
        productWhispererTo?.list = productCatalogListTo
        (productAdapterTo as? ArrayAdapter<ProductCatalogItemEntity>)?.let {
            productWhispererTo?.initializeWhisperer(it)
        }
    }

    /**
     * Makes the product the whisperer's selection and writes its "name price" label into the given
     * field, without hiding the keyboard.
     */
    open fun loadWarehouseItem(productToChange : ProductCatalogItemEntity,
        whispererToChange : Whisperer<ProductCatalogItemEntity>, layoutToChange : AppCompatAutoCompleteTextView){
        whispererToChange.apply {
            selectedItem = productToChange
            val price = productToChange.priceWithFees ?: productToChange.price
            layoutToChange.setText(productToChange.name + " " + price)
        }
    }

    /**
     * Writes the current source product's label into the given field and hides the keyboard.
     */
    open fun selectProduct(
        whisperer: Whisperer<ProductCatalogItemEntity>,
        layoutToChange : AppCompatAutoCompleteTextView
    ) {
        val price = product?.priceWithFees ?: product?.price
        layoutToChange.setText(product?.name + " " + price)
        hostActivity().hideKeyboard(layoutToChange)
    }

    /**
     * Watchers are created on every resume and removed on pause, so only one watcher is attached
     * to each field at a time.
     */
    override fun onResume() {
        super.onResume()
        // The watcher feeds typed text into the builder current at resume. Confirming later reads
        // the quantity from that same builder.
        numericTextWatcher = NumericTextWatcher(quantityBuilder,
                                        requireView().findViewById(R.id.itemTransformFromQuantity))
        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformFromQuantity)
            ?.addTextChangedListener(numericTextWatcher)
        numericTextWatcherTo = NumericTextWatcher(quantityBuilderTo,
                                        requireView().findViewById(R.id.itemTransformToQuantity))
        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformToQuantity)
            ?.addTextChangedListener(numericTextWatcherTo)
    }

    /**
     * Detaching here prevents a second watcher from stacking on the field at the next onResume.
     */
    override fun onPause() {
        super.onPause()

        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformFromQuantity)
            ?.removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
        requireView().findViewById<NumericTextInputEditText>(R.id.itemTransformToQuantity)
            ?.removeTextChangedListener(numericTextWatcherTo)
        numericTextWatcherTo = null
    }

    /**
     * Saves both picker selections and both quantities so they survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            // A null selection is stored as null, and on restore it fails the cast and is ignored.
            putSerializable(EXTRA_PRODUCT_TO_ADD, productWhisperer?.selectedItem as? ProductCatalogItemEntity)
            putSerializable(EXTRA_PRODUCT_QUANTITY, quantityBuilder.toBigDecimal())
            putSerializable(EXTRA_PRODUCT_TO_ADD_TO, productWhispererTo?.selectedItem as? ProductCatalogItemEntity)
            putSerializable(EXTRA_PRODUCT_QUANTITY_TO, quantityBuilderTo.toBigDecimal())
        }
        // The values are put into the bundle before it is handed to super.
        super.onSaveInstanceState(outState)
    }

    /**
     * Restores the products before initializeProductPicker can look them up from the edited items.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_TO_ADD) as? ProductCatalogItemEntity)?.let {
            product = it
        }
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_QUANTITY) as? BigDecimal)?.let {
            // Resets the existing builder instead of replacing it, so the watcher attached in
            // onResume and the confirm path both use the restored value.
            quantityBuilder.reset(it)
        }
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_TO_ADD_TO) as? ProductCatalogItemEntity)?.let {
            productTo = it
        }
        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_QUANTITY_TO) as? BigDecimal)?.let {
            quantityBuilderTo.reset(it)
        }
        // Custom values are restored before the superclass restores the view state.
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The first four keys are for the incoming arguments. The EXTRA_PRODUCT keys are used only for
     * saved instance state.
     */
    companion object {
        const val TAG = "AddTransformItemDialogFragment"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_ID = "warehouseDocumentId"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_TYPE = "warehouseDocumentType"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY = "warehouseDocumentItemEntity"
        const val EXTRA_KEY_WAREHOUSE_DOCUMENT_ITEM_ENTITY_TO = "warehouseDocumentItemEntityTo"
        const val EXTRA_PRODUCT_TO_ADD = "com.torratix.ecr.extra.EXTRA_PRODUCT_TO_ADD"
        const val EXTRA_PRODUCT_TO_ADD_TO = "com.torratix.ecr.extra.EXTRA_PRODUCT_TO_ADD_TO"
        const val EXTRA_PRODUCT_QUANTITY = "com.torratix.ecr.extra.EXTRA_PRODUCT_QUANTITY"
        const val EXTRA_PRODUCT_QUANTITY_TO = "com.torratix.ecr.extra.EXTRA_PRODUCT_QUANTITY_TO"
    }
}
