/*
 * Lets the user build the ingredient list of a compound product by picking a product in an
 * autocomplete field, typing a quantity and adding it to a map from product id to quantity. Each
 * resume runs configureDialog, which wires the buttons, resets the quantity input and calls
 * updateViews and reloadIngredients. updateViews asks the product provider for candidate products,
 * rebuilds the picker and then clears the inputs. reloadIngredients refreshes the table from the
 * map. quantityBuilder and numericTextWatcher are always replaced together, and the old watcher is
 * removed first. Confirm hands the map to the target ProductDialogFragment.
 */
package com.torratix.ecr.screenWarehouse.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.DecimalQuantityBuilder
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragment
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.ProductWhispererAdapter
import com.torratix.ecr.views.Whisperer
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import kotlinx.android.synthetic.main.dialog_compound_product.*
import java.math.BigDecimal

/**
 * ingredients is changed in place by add, edit and delete, and is the same map object passed back
 * on confirm.
 */
class CompoundProductDialogFragment(
    var parentProduct: ProductCatalogItemEntity? = null,
    var ingredients: HashMap<EntityId, BigDecimal> = HashMap()
) : BaseDialogFragment(), EditIngredientDialogFragmentDelegate {

    companion object {
        const val TAG = "CompoundProductDialog"
        const val LIST_OF_INGREDIENT = "LIST_OF_INGREDIENT"
        const val PARENT_PRODUCT = "PARENT_PRODUCT"
    }

    /**
     * Holds the products offered by the picker, refilled on every updateProductCatalogList
     * callback.
     */
    private var productCatalogList = mutableListOf<ProductCatalogItemEntity>()
    private var productWhisperer: Whisperer<ProductCatalogItemEntity>? = null
    private var selectedProduct: ProductCatalogItemEntity? = null
    /**
     * Starts with two required decimals; the item-selection handler swaps it for one using the
     * product's own decimal count.
     */
    private var quantityBuilder = DecimalQuantityBuilder(BigDecimal.ZERO, decimalMarked = false, decimalsRequired = 2)
    /**
     * Bound to the current quantityBuilder, so it is recreated whenever the builder is replaced.
     */
    private var numericTextWatcher: NumericTextWatcher? = null
    private var measuringUnitSymbol: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_compound_product, container, false)
    }

    /**
     * configureDialog runs on every resume, and onPause removes the watcher, so a resumed dialog
     * keeps a single watcher on the quantity field.
     */
    override fun onResume() {
        super.onResume()
        context?.run {
            setDefaultDialogSizing()
        }
        configureDialog()
    }

    override fun onPause() {
        super.onPause()
        numericTextWatcher?.let {
            productQuantity?.removeTextChangedListener(it)
        }
        numericTextWatcher = null
    }

    private fun configureDialog() {
        confirmButton.setOnClickListener {
            confirmIngredients()
        }
        cancelButton.setOnClickListener {
            dialog?.dismiss()
        }
        addButton.setOnClickListener {
            addIngredient()
        }
        // Resetting here drops any partly typed quantity when the dialog resumes.
        quantityBuilder = DecimalQuantityBuilder(BigDecimal.ZERO, decimalMarked = false, decimalsRequired = 2)
        productQuantity?.setText(quantityBuilder.output())
        parentProduct?.let {
            titleTextView?.text = context?.getString(R.string.compound_products_dialog_title_with_product, it)
        } ?: run {
            titleTextView?.text = context?.getString(R.string.compound_products_dialog_title)
        }
        dataTableListOfCompoundProducts?.priceFormatter = priceFormatter
        dataTableListOfCompoundProducts?.ecrModel = ecrModel
        setDataTableActions()
        updateViews()
        reloadIngredients()
        // The watcher is attached after the setText above, so the initial text does not pass
        // through it.
        numericTextWatcher = NumericTextWatcher(quantityBuilder, productQuantity)
        productQuantity?.addTextChangedListener(numericTextWatcher)
    }

    /**
     * Ids missing from the provider and service products are left out of the table but stay in the
     * map. For example, {A: 2, B: 0.5} where B is a service shows only A, sorted by name.
     */
    private fun reloadIngredients() {
        dataTableListOfCompoundProducts?.ingredients = ingredients
        val compoundProducts = mutableListOf<ProductCatalogItemEntity>()
        ingredients.keys.forEach { ingredientId ->
            ecrModel.productProvider.getProductById(ingredientId)?.let {
                if (it.isService == false) {
                    compoundProducts.add(it)
                }
            }
        }
        dataTableListOfCompoundProducts?.adapter?.submitAnyList(compoundProducts.sortedBy { it.name })
        dataTableListOfCompoundProducts?.adapter?.notifyDataSetChanged()
    }

    /**
     * If the target is not a ProductDialogFragment, the cast yields null and the dialog closes
     * without passing anything back.
     */
    private fun confirmIngredients() {
        (targetFragment as? ProductDialogFragment)?.onCompoundDialogClosed(ingredients)
        dialog?.dismiss()
    }

    /**
     * The selection is read from the picker, not from selectedProduct. Storing under an existing
     * id replaces its quantity.
     */
    private fun addIngredient() {
        selectedProduct = productWhisperer?.selectedItem as? ProductCatalogItemEntity
        val quantity = quantityBuilder.toBigDecimal()
        if (checkIngredients(selectedProduct, quantity)) {
            selectedProduct?._id?.let {
                ingredients[it] = quantity
            }
            updateViews()
            reloadIngredients()
        }
    }

    /**
     * Both checks always run, so a missing product and a zero quantity show both errors at once,
     * and the result is false.
     */
    private fun checkIngredients(ingredient: ProductCatalogItemEntity?, quantity: BigDecimal): Boolean {
        var result = true
        if (ingredient == null) {
            selectProductInputLayout?.error = context?.getString(R.string.compound_product_error_no_ingredient)
            result = false
        } else {
            selectProductInputLayout?.error = null
        }
        if (quantity <= BigDecimal.ZERO) {
            productQuantityInputLayout?.error = context?.getString(R.string.error_field_cannot_be_zero)
            result = false
        } else {
            productQuantityInputLayout?.error = null
        }
        return result
    }

    /**
     * Creates a new adapter and Whisperer over productCatalogList on each call, made from the
     * provider callback in updateProductCatalogList.
     */
    private fun initializeProductPicker() {
        val adapter = ProductWhispererAdapter(
            hostActivity(),
            R.layout.holder_spinner_item,
            productCatalogList
        )
        hostActivity().let {
            productWhisperer = Whisperer<ProductCatalogItemEntity>(
                activity = it,
                autoComplete = selectProduct,
                whispererInputLayout = selectProductInputLayout
            )
        }
        // Picks the decimal count for the quantity. For example, weightProductDecimalCount 3 gives
        // a builder requiring three decimals, while null or 99 gives two. The new builder starts
        // again at zero.
        productWhisperer?.onSelectItem = {
            val product = productWhisperer?.selectedItem as? ProductCatalogItemEntity
            selectProduct.setText(product?.name)
            val weightProductDecimalCount = product?.weightProductDecimalCount
            // A missing decimal count or the value 99 falls back to two decimals
            if (weightProductDecimalCount != null && weightProductDecimalCount != 99) {
                // The old watcher must be removed before it is replaced, or two watchers would
                // both rewrite the field.
                numericTextWatcher?.let {
                    productQuantity?.removeTextChangedListener(it)
                }
                quantityBuilder = DecimalQuantityBuilder(
                    BigDecimal.ZERO,
                    decimalMarked = false,
                    decimalsRequired = weightProductDecimalCount
                )
                numericTextWatcher = NumericTextWatcher(quantityBuilder, productQuantity)
                productQuantity?.addTextChangedListener(numericTextWatcher)
            } else {
                numericTextWatcher?.let {
                    productQuantity?.removeTextChangedListener(it)
                }
                quantityBuilder = DecimalQuantityBuilder(BigDecimal.ZERO, decimalMarked = false, decimalsRequired = 2)
                numericTextWatcher = NumericTextWatcher(quantityBuilder, productQuantity)
                productQuantity?.addTextChangedListener(numericTextWatcher)
            }
            hostActivity().hideKeyboard(selectProduct)
            product?.measuringUnitId?.let { measuringUnitId ->
                val measuringUnit = ecrModel.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)
                // The symbol becomes the watcher's suffix and is shown after a space. Without a
                // symbol, only the builder output is shown.
                measuringUnitSymbol = measuringUnit?.symbol
                numericTextWatcher?.suffix = measuringUnitSymbol
                productQuantity?.setText(
                    measuringUnitSymbol?.let {
                        "${quantityBuilder.output()} $measuringUnitSymbol"
                    } ?: quantityBuilder.output()
                )
            }
        }

        // Carries any current selection over into the newly built Whisperer.
        selectedProduct?.let {
            productWhisperer?.selectedItem = it
            selectProduct.setText(selectedProduct?.name ?: "?")
        }
        productWhisperer?.list = productCatalogList
        (adapter as? ArrayAdapter<ProductCatalogItemEntity>)?.let {
            productWhisperer?.initializeWhisperer(it)
        }
    }

    /**
     * Clears the unit suffix at once. The input reset runs only in the completion, after the
     * candidate list is rebuilt.
     */
    private fun updateViews() {
        numericTextWatcher?.suffix = null
        updateProductCatalogList {
            quantityBuilder.reset(BigDecimal.ZERO)
            productQuantity?.setText(quantityBuilder.output())
            selectProduct.setText("")
            hostActivity().hideKeyboard()
        }
    }

    /**
     * Excludes the current selection, the parent product and every existing ingredient, so no
     * product can be added twice or as its own ingredient. For example, parent P with ingredients
     * A and B leaves everything except P, A and B. The results are filtered again locally, service
     * products are dropped, and completion is always given true.
     */
    private fun updateProductCatalogList(completion: (Boolean) -> Unit) {
        val excludedProducts = mutableListOf<EntityId?>()
        excludedProducts.add(selectedProduct?._id)
        parentProduct?.let {product ->
            excludedProducts.add(product._id)
        }
        ingredients.forEach { ingredient ->
            excludedProducts.add(ingredient.key)
        }
        ecrModel.productProvider.findIngredientsWithExcludedProductIds(excludedProducts.filterNotNull()) { products ->
            productCatalogList.clear()
            products.toList().forEach {
                if (!excludedProducts.contains(it._id) && it.isService == false) {
                    productCatalogList.add(it)
                }
            }
            productWhisperer?.list = listOf()
            initializeProductPicker()
            completion(true)
        }
        // Runs right after the provider call is made, so the selection counts as an exclusion only
        // for that query.
        selectedProduct = null
    }

    /**
     * The edit dialog receives the ingredient's current quantity and reports back through
     * onEditIngredientDialogClosed because this fragment is its target.
     */
    private fun setDataTableActions() {
        dataTableListOfCompoundProducts?.primaryAction = { _, ingredient ->
            CompoundEditIngredientQuantityDialog(
                ingredient, ingredient?._id?.let {ingredients[it] }
            ).also {
                it.show(parentFragmentManager, "CompoundProductDialog" + "CompoundEditIngredientQuantityDialog")
                it.setTargetFragment(this, 0)
            }
        }

        // Deleting refreshes the picker, so the removed product becomes selectable again.
        dataTableListOfCompoundProducts?.deleteAction = { _, ingredient ->
            ingredients.remove(ingredient?._id)
            updateViews()
            reloadIngredients()
        }
    }

    /**
     * A null id leaves the map unchanged, but the views are still refreshed.
     */
    override fun onEditIngredientDialogClosed(ingredient: ProductCatalogItemEntity, quantity: BigDecimal) {
        ingredient._id?.let {
            ingredients[it] = quantity
        }
        updateViews()
        reloadIngredients()
    }

    /**
     * Both values are stored as Serializable, so the map and the entity must be serializable.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(LIST_OF_INGREDIENT, ingredients)
        outState.putSerializable(PARENT_PRODUCT, parentProduct)
    }

    /**
     * The restored values replace the fields before onResume, so configureDialog builds the title
     * and table from them.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(LIST_OF_INGREDIENT) as? HashMap<EntityId, BigDecimal>)?.let { list ->
            ingredients = list
        }
        (savedInstanceState?.getSerializable(PARENT_PRODUCT) as? ProductCatalogItemEntity)?.let { product ->
            parentProduct = product
        }
    }
}
