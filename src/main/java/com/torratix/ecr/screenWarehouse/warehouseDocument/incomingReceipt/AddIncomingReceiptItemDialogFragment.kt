/*
 * Provides the dialog for adding or editing an incoming-receipt item, extending the warehouse-item
 * dialog with buying price, selling price, margin and markup fields. A single
 * CommonPriceTextWatchers object holds one input builder per price field and the watchers that
 * recalculate the linked fields. Whenever fields are filled from code, the watchers are removed
 * first and added back afterwards, so the writes do not start a recalculation. Prices survive
 * recreation through the instance-state bundle and are copied into the document item entity when
 * it is populated; selling price and margin are hidden for volatile-price products.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument.incomingReceipt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenWarehouse.warehouseDocument.AddWarehouseItemDialogFragment
import com.torratix.ecr.utils.CommonPriceTextWatchers
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal

open class AddIncomingReceiptItemDialogFragment : AddWarehouseItemDialogFragment() {

    /**
     * Stays null until configurePriceTextWatcher runs with an inflated view; every use goes
     * through a safe call, so earlier calls do nothing.
     */
    var commonPriceTextWatchers :CommonPriceTextWatchers? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        this.setWindowAppearance()

        return inflater
                .inflate(R.layout.dialog_add_item_to_incoming_receipt, container, false)
    }

    //region price calculation
    override fun onResume() {
        super.onResume()

        // Watchers are removed in onPause and added back here, so they are active only while the
        // dialog is resumed; the object must exist before addTextWatchers is called.
        configurePriceTextWatcher()
        commonPriceTextWatchers?.addTextWatchers()
    }

    open fun configurePriceTextWatcher() {
        // Creates the object and runs initiateTextWatchers only once per fragment instance;
        // requireView throws if no view has been created yet.
        if (commonPriceTextWatchers == null) {
            commonPriceTextWatchers =
                    CommonPriceTextWatchers(
                    ecrModel,
                    requireView().findViewById(R.id.itemSellingPrice),
                    requireView().findViewById(R.id.itemBuyingPrice),
                    requireView().findViewById(R.id.itemSellingPrice),
                    requireView().findViewById(R.id.itemMargin))
            commonPriceTextWatchers?.initiateTextWatchers()
        }
    }

    override fun onPause() {
        super.onPause()
        commonPriceTextWatchers?.removeTextWatchers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A missing builder stores null, which the as? cast in onViewStateRestored then skips.
        outState.putSerializable(
                EXTRA_PRODUCT_BUYING_PRICE,
                commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal())
        outState.putSerializable(
                EXTRA_PRODUCT_SELLING_PRICE,
                commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal())
        outState.putSerializable(
                EXTRA_PRODUCT_MARGIN,
                commonPriceTextWatchers?.marginInputBuilder?.toBigDecimal())
        // Markup is saved as already formatted text and is restored without being recalculated.
        outState.putString(
                EXTRA_PRODUCT_MARKUP,
                getMarkupValue())

        super.onSaveInstanceState(outState)
    }

    private fun getMarkupValue(): String? {
        // Markup text comes from the model's margin calculator applied to the current buying and
        // selling builders; a missing calculator or a null result gives a formatted zero.
        val marginCalculator = ecrModel.marginCalculator
        val margin = marginCalculator?.let {
            it.getMargin(commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal(),
                    commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal())
        }

        return if (margin != null) {
            PercentBuilder(margin).output()
        } else {
            PercentBuilder(BigDecimal.ZERO).output()
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // Removes the watchers so the restoring setText calls do not recalculate other fields;
        // onResume adds them back later. If the object does not exist yet, the builder resets are
        // skipped.
        commonPriceTextWatchers?.removeTextWatchers()

        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_BUYING_PRICE) as? BigDecimal)
                ?.let {
                    // Resets the builder first so the field shows the builder's own formatting of
                    // the saved value.
                    commonPriceTextWatchers?.buyingPriceInputBuilder?.reset(it)
                    val mNumericTextInputEditText = requireView().findViewById<NumericTextInputEditText>(R.id.itemBuyingPrice)
                    mNumericTextInputEditText?.setText(commonPriceTextWatchers?.buyingPriceInputBuilder?.output())
                }

        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_SELLING_PRICE) as? BigDecimal)
                ?.let {
                    commonPriceTextWatchers?.sellingPriceInputBuilder?.reset(it)
                    requireView().findViewById<NumericTextInputEditText>(R.id.itemSellingPrice)
                            ?.apply { setText(commonPriceTextWatchers?.sellingPriceInputBuilder?.output()) }
                }

        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_MARGIN) as? BigDecimal)
                ?.let {
                    commonPriceTextWatchers?.marginInputBuilder?.reset(it)
                    requireView().findViewById<NumericTextInputEditText>(R.id.itemMargin)
                            ?.apply { setText(commonPriceTextWatchers?.marginInputBuilder?.output()) }
                }

        savedInstanceState?.getString(EXTRA_PRODUCT_MARKUP)
                ?.let {
                    val editText = requireView().findViewById<NumericTextInputEditText>(R.id.itemMarkup)
                    editText?.setText(it)
                }

        super.onViewStateRestored(savedInstanceState)
    }

    override fun configureDialog() {
        super.configureDialog()
        configurePriceTextWatcher()

        // Fills all four fields with the watchers detached. Markup must come after buying and
        // selling price, because it is computed from those builders.
        commonPriceTextWatchers?.removeTextWatchers()
        setBuyingPrice()
        setSellingPrice()
        setMargin()
        setMarkup()
        commonPriceTextWatchers?.addTextWatchers()
        toggleVisibilityForVolatileProduct()
    }

    private fun toggleVisibilityForVolatileProduct() {
        // Selling price and margin are hidden only when a product is set and its volatile flag is
        // not false.
        if (product == null || product?.isVolatilePrice == false) {
            requireView().findViewById<TextInputLayout>(R.id.itemSellingPriceLayout).visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.itemMarginLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextInputLayout>(R.id.itemSellingPriceLayout).visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.itemMarginLayout).visibility = View.GONE
        }
    }

    override fun selectProduct() {
        super.selectProduct()
        commonPriceTextWatchers?.removeTextWatchers()
        setBuyingPrice()
        setSellingPrice()
        setMargin()
        setMarkup()
        commonPriceTextWatchers?.addTextWatchers()
        toggleVisibilityForVolatileProduct()

        // Without a unit symbol, the unit field is hidden and its label cleared so an earlier
        // product's unit is not left behind.
        if (measuringUnitSymbol == null) {
            requireView().findViewById<TextInputLayout?>(R.id.measuringUnitLayout)?.visibility = View.GONE
            requireView().findViewById<TextInputEditText?>(R.id.measuringUnitLabel)?.setText(null)
        } else {
            requireView().findViewById<TextInputLayout?>(R.id.measuringUnitLayout)?.visibility = View.VISIBLE
            requireView().findViewById<TextInputEditText?>(R.id.measuringUnitLabel)?.setText(measuringUnitSymbol)
        }
    }

    override fun loadWarehouseItem() {
        super.loadWarehouseItem()
        commonPriceTextWatchers?.removeTextWatchers()

        // Refills only when some builder is still missing, so builder values already present (for
        // example, restored from saved state) are not overwritten by the stored item.
        if (commonPriceTextWatchers?.buyingPriceInputBuilder == null
                || commonPriceTextWatchers?.sellingPriceInputBuilder == null
                || commonPriceTextWatchers?.marginInputBuilder == null) {
            setBuyingPrice()
            setSellingPrice()
            setMargin()
            setMarkup()
        }

        commonPriceTextWatchers?.addTextWatchers()
        toggleVisibilityForVolatileProduct()
    }

    //endregion

    //region state to create item

    private fun setBuyingPrice() {
        commonPriceTextWatchers
                ?.apply {
                    // Precedence is the item's gross cost price, then the product's buying price,
                    // then zero. For example, with no item and a product buying price of 12.50,
                    // the builder starts at 12.50.
                    buyingPriceInputBuilder = RateBuilder(warehouseDocumentItemEntity?.grossCostPrice
                            ?: product?.buyingPrice ?: BigDecimal.ZERO, false, true)
                }

        requireView().findViewById<NumericTextInputEditText>(R.id.itemBuyingPrice)
                ?.apply { setText(commonPriceTextWatchers?.buyingPriceInputBuilder?.output()) }
    }

    open fun setSellingPrice() {
        commonPriceTextWatchers
                ?.apply {
                    // The same value also seeds priceWithFeesInputBuilder, and that builder's
                    // output is what the selling-price field shows.
                    sellingPriceInputBuilder = RateBuilder(warehouseDocumentItemEntity?.grossSellingPrice
                            ?: product?.price ?: BigDecimal.ZERO, false, true)
                }
        commonPriceTextWatchers
                ?.apply {
                    priceWithFeesInputBuilder = RateBuilder(warehouseDocumentItemEntity?.grossSellingPrice
                            ?: product?.price ?: BigDecimal.ZERO, false, true)
                }

        requireView().findViewById<NumericTextInputEditText>(R.id.itemSellingPrice)
                ?.apply { setText(commonPriceTextWatchers?.priceWithFeesInputBuilder?.output()) }
    }

    private fun setMargin() {
        commonPriceTextWatchers
                ?.apply {
                    // Precedence is the item's margin percentage, then the product margin, then
                    // zero.
                    marginInputBuilder = PercentBuilder(warehouseDocumentItemEntity?.marginPercentage
                            ?: product?.margin ?: BigDecimal.ZERO)
                }

        requireView().findViewById<NumericTextInputEditText>(R.id.itemMargin)
                ?.apply { setText(commonPriceTextWatchers?.marginInputBuilder?.output()) }
    }

    private fun setMarkup() {
        requireView().findViewById<NumericTextInputEditText>(R.id.itemMarkup)
                ?.apply { setText(getMarkupValue()) }
    }

    override fun populateNewWarehouseDocumentItem(entity: ProductCatalogItemEntity) {
        super.populateNewWarehouseDocumentItem(entity)
        // Copies the builder values into the entity after the base class has filled it.
        setAdditionalPrices()
    }

    override fun populateExistingWarehouseDocumentItem(entity: ProductCatalogItemEntity) {
        super.populateExistingWarehouseDocumentItem(entity)
        setAdditionalPrices()
    }

    override fun validateSelection(): Boolean {
        if (!super.validateSelection()) return false
        // Base validation runs first, and the quantity must not be zero; the first failing check
        // returns false.
        if (!validateQuantityNotZero()) return false


        return true
    }

    open fun setAdditionalPrices() {
        // Each apply returns the same entity, so a null entity skips all three assignments, while
        // a null builder writes null into its field.
        warehouseDocumentItemEntity
                ?.apply { marginPercentage = commonPriceTextWatchers?.marginInputBuilder?.toBigDecimal() }
                ?.apply { grossCostPrice = commonPriceTextWatchers?.buyingPriceInputBuilder?.toBigDecimal() }
                ?.apply { grossSellingPrice = commonPriceTextWatchers?.sellingPriceInputBuilder?.toBigDecimal() }
    }

    //endregion

    companion object {

        const val TAG = "AddIncomingReceiptItemDialogFragment"

        /**
         * Bundle keys for the values saved in onSaveInstanceState and read in onViewStateRestored.
         */
        const val EXTRA_PRODUCT_BUYING_PRICE = "com.torratix.ecr.extra.EXTRA_PRODUCT_BUYING_PRICE"
        const val EXTRA_PRODUCT_SELLING_PRICE = "com.torratix.ecr.extra.EXTRA_PRODUCT_SELLING_PRICE"
        const val EXTRA_PRODUCT_MARGIN = "com.torratix.ecr.extra.EXTRA_PRODUCT_MARGIN"
        const val EXTRA_PRODUCT_MARKUP = "com.torratix.ecr.extra.EXTRA_PRODUCT_MARKUP"
    }
}
