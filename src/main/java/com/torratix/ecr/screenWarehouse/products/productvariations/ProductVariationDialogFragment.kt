/*
 * Edits a product's variations in a dialog. It loads a parent product, a map of variation type
 * names to value lists, and existing variation items, first from arguments and then from saved
 * state, and shows them in a data table. From the table the user can open a configure-types dialog
 * or an edit-price dialog, and each sends its result back to this fragment, its target, through
 * the delegate methods it implements. When new types arrive, variations that no longer fit are
 * pruned and missing combinations are generated. Confirm hands the types and variations to a
 * ProductDialogFragment target.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenWarehouse.products.productDialog.ProductDialogFragment
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.dialog_product_variants.view.*
import java.math.BigDecimal

class ProductVariationDialogFragment :
    BaseDialogFragment(),
    ConfigureProductVariationsDialog.ProductVariationTypesDialogFragmentDelegate,
    EditVariationDialogFragment.EditVariationDialogDelegate {

    private var parentProduct: ProductCatalogItemEntity? = null
    /**
     * Maps each type name to its allowed values; only one or two keys lead to generated
     * variations.
     */
    private var variationTypes: HashMap<String, ArrayList<String>> = hashMapOf()
    private var variations: ArrayList<ProductCatalogItemEntity> = arrayListOf()

    companion object {
        const val EXTRA_PRODUCT = "productVariationsProduct"
        const val EXTRA_VARIATION_TYPES = "productVariationsTypes"
        const val EXTRA_VARIATIONS = "productVariations"

        const val VARIATIONS_TYPES_COUNT_ONE = 1
        const val VARIATIONS_TYPES_COUNT_TWO = 2
    }

    /**
     * Pruning runs before adding so that surviving variations keep their price and availability,
     * and addNewVariations creates only the combinations still missing.
     */
    override fun onConfigureVariationsDialogClosed(productVariationTypes: HashMap<String, ArrayList<String>>) {
        variationTypes = productVariationTypes

        removeOldVariations()
        addNewVariations()

        view?.dataTableProductVariation?.adapter?.submitAnyList(variations)
        view?.dataTableProductVariation?.adapter?.notifyDataSetChanged()
    }

    /**
     * The variation is matched by _id in the adapter's current list and its price is set in place;
     * with no match the list is resubmitted unchanged.
     */
    override fun onEditVariationDialogClosed(variation: ProductCatalogItemEntity?, price: BigDecimal?) {
        val currentVariations = view?.dataTableProductVariation?.adapter?.currentList?.toMutableList()
        val findVariation: ProductCatalogItemEntity? = currentVariations?.find { it._id == variation?._id }
        findVariation?.price = price

        currentVariations?.toList()?.let {
            view?.dataTableProductVariation?.adapter?.submitAnyList(it)
            view?.dataTableProductVariation?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before initDataTable, which fills the table from variations.
        unpackArguments(arguments)

        initHideFloatingButtonOnScrollDown()
        initDataTable()
        view.findViewById<FloatingActionButton>(R.id.createNewVariationFab).setOnClickListener {
            fragmentManager?.let {
                val dialogFragment = ConfigureProductVariationsDialog()
                val bundle = Bundle()
                // The current types go in so the configure dialog starts from them; setting the
                // target lets that dialog reach this fragment.
                bundle.putSerializable("productVariationTypes", variationTypes)
                dialogFragment.arguments = bundle
                dialogFragment.setTargetFragment(this@ProductVariationDialogFragment, 0)
                dialogFragment.show(it, "ConfigureProductVariationsDialog")
            }
        }
        view.findViewById<MaterialButton>(R.id.cancelProductVariationsButton).setOnClickListener {
            dialog?.dismiss()
        }
        // Passes the variations field, not the adapter list; if the target is not a
        // ProductDialogFragment, the dialog just closes.
        view.findViewById<MaterialButton>(R.id.confirmProductVariationsButton).setOnClickListener {
            (targetFragment as? ProductDialogFragment)?.onVariationsDialogClosed(variationTypes, variations)

            dialog?.dismiss()
        }

        // The product name goes into the title only when it is non-null; otherwise the layout's
        // title stays.
        parentProduct?.let {
            if (it.name != null) {
                view.findViewById<MaterialTextView>(R.id.titleTextView).let { textView ->
                    textView.text = context?.getString(R.string.product_variation_title_with_product, it.name)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        setDefaultDialogSizing()

        return inflater.inflate(R.layout.dialog_product_variants, container, false)
    }

    /**
     * Serves both arguments and saved state; each field is replaced only when its key holds the
     * expected type, otherwise it keeps its value.
     */
    private fun unpackArguments(args: Bundle?) {
        (args?.getSerializable(EXTRA_PRODUCT) as? ProductCatalogItemEntity)?.let {
            parentProduct = it
        }

        (args?.getSerializable(EXTRA_VARIATION_TYPES) as? HashMap<*, *>)?.let { newMap ->
            val typedTypes: HashMap<String, ArrayList<String>> = hashMapOf()

            // Non-String keys and non-String list items are dropped, and a non-list value gives an
            // empty list, e.g. {"Size": ["S", 3]} becomes {"Size": ["S"]}.
            newMap.entries.forEach { entry ->
                val typedValues: ArrayList<String> = arrayListOf()
                (entry.value as? ArrayList<*>)?.forEach { value ->
                    (value as? String)?.let { string ->
                        typedValues.add(string)
                    }
                }

                (entry.key as? String)?.let { typeName ->
                    typedTypes[typeName] = typedValues
                }
            }

            variationTypes = typedTypes
        }

        (args?.getSerializable(EXTRA_VARIATIONS) as? ArrayList<*>)?.let { newList ->
            val typedVariations: ArrayList<ProductCatalogItemEntity> = arrayListOf()

            // Elements that are not ProductCatalogItemEntity are skipped.
            newList.forEach { value ->
                (value as? ProductCatalogItemEntity)?.let {
                    typedVariations.add(it)
                }
            }

            variations = typedVariations
        }
    }

    private fun initDataTable() {
        view?.dataTableProductVariation?.apply {
            // The formatter and parent product are handed to the table before the list is
            // submitted.
            priceFormatter = this@ProductVariationDialogFragment.priceFormatter
            parentProduct = this@ProductVariationDialogFragment.parentProduct
            adapter.submitAnyList(variations)
            adapter.notifyDataSetChanged()

            // The edit dialog gets the parent's price and the variation; its result returns
            // through onEditVariationDialogClosed.
            editVariation = { _, variation ->
                fragmentManager?.let {
                    val dialogFragment = EditVariationDialogFragment()
                    val bundle = Bundle()
                    bundle.putSerializable("productPrice", this@ProductVariationDialogFragment.parentProduct?.price)
                    bundle.putSerializable("variation", variation)
                    dialogFragment.arguments = bundle
                    dialogFragment.setTargetFragment(this@ProductVariationDialogFragment, 0)
                    dialogFragment.show(it, "EditVariationDialog")
                }
            }
            // A null availability counts as false, so null becomes true; the entity is changed in
            // place and the table redrawn.
            triggerAvailability = { _, variation ->
                variation.variationAvailable = variation.variationAvailable != true
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Hides the add button once the user reaches the bottom and shows it on any upward scroll; the
     * state checks skip calls when it is already showing or hiding.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        fun ProductVariationDataTable.addCallbacks() {
            addOnScrolledToBottomCallback { userReachedBottom, isUserReachingBottom ->
                if (userReachedBottom) {
                    if (view?.createNewVariationFab?.isOrWillBeShown == true) {
                        view?.createNewVariationFab?.let {
                            it.hide()
                        }
                    }
                }
            }
            addOnScrollUpCallback { height, scrollAmount ->
                if (view?.createNewVariationFab?.isOrWillBeHidden == true) {
                    view?.createNewVariationFab?.let {
                        it.show()
                    }
                }
            }
        }

        view?.dataTableProductVariation?.addCallbacks()
    }

    /**
     * A variation is kept only if it has one value per configured type and every key and value is
     * still configured; with no types, all variations are cleared.
     */
    private fun removeOldVariations() {
        // Removal happens after the scan, because removing from variations inside its own forEach
        // would throw ConcurrentModificationException.
        fun remove(list: MutableList<ProductCatalogItemEntity>) {
            list.forEach {
                variations.remove(it)
            }
        }

        if (variationTypes.isEmpty()) {
            variations.clear()
            return
        }

        val toBeRemoved: MutableList<ProductCatalogItemEntity> = mutableListOf()

        variations.forEach { v ->
            if (v.variationValues?.size != variationTypes.size) {
                toBeRemoved.add(v)
            }
            // The flag starts true and turns false on any unknown key or value, e.g. types
            // {"Size": ["S", "M"]} reject a variation with Size "L"; null variationValues already
            // fail the size check.
            v.variationValues?.let { map ->
                var isRemoved = true
                map.forEach {
                    if (!variationTypes.keys.contains(it.key)) isRemoved = false
                    if (variationTypes[it.key]?.contains(it.value) == false) isRemoved = false
                }

                if (!isRemoved) {
                    toBeRemoved.add(v)
                }
            }
        }

        remove(toBeRemoved)

    }

    /**
     * Builds every value of the first type, or every pair across two types, that has no variation
     * yet, e.g. {"Size": ["S", "M"], "Color": ["Red"]} with S/Red existing adds only M/Red. Key
     * order follows the HashMap's key set, and three or more types generate nothing.
     */
    private fun addNewVariations() {
        val keys = variationTypes.keys.toList()

        if (keys.isNullOrEmpty()) return

        val values = variationTypes[keys[0]]

        values?.forEach { v ->

            if (keys.size == VARIATIONS_TYPES_COUNT_ONE) {
                // #1 add new variation of category one, if not exists already
                val matchingVariation = variations.find { it.variationValues?.get(keys[0]) == v }
                if (matchingVariation == null) {
                    // Each new variation gets a fresh EntityId and the fixed source tag, and
                    // starts as available.
                    val newVariation = ProductCatalogItemEntity().apply {
                        source = "android-product-variation"
                        _id = EntityId()
                        variationValues = hashMapOf()
                        variationValues?.set(keys[0], v)
                        variationAvailable = true
                    }
                    variations.add(newVariation)
                }
            } else if (keys.size == VARIATIONS_TYPES_COUNT_TWO) {
                // #2 add new combination of both categories, if not exists already
                variationTypes[keys.toList()[1]]?.forEach { v2 ->
                    val matchingVariation = variations.find { it.variationValues?.get(keys[0]) == v && it.variationValues?.get(keys[1]) == v2 }
                    if (matchingVariation == null) {
                        val newVariation = ProductCatalogItemEntity().apply {
                            source = "android-product-variation"
                            _id = EntityId()
                            variationValues = hashMapOf()
                            variationValues?.set(keys[0], v)
                            variationValues?.set(keys[1], v2)
                            variationAvailable = true
                        }
                        variations.add(newVariation)
                    }
                }
            }
        }
    }

    /**
     * Uses the argument keys so that unpackArguments can read this bundle as well.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_PRODUCT, parentProduct)
        outState.putSerializable(EXTRA_VARIATION_TYPES, variationTypes)
        outState.putSerializable(EXTRA_VARIATIONS, variations)

        super.onSaveInstanceState(outState)
    }

    /**
     * Saved values override those taken from arguments; a null bundle leaves the fields as they
     * are.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        unpackArguments(savedInstanceState)

        view?.dataTableProductVariation?.adapter?.submitAnyList(variations)
        view?.dataTableProductVariation?.adapter?.notifyDataSetChanged()

        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * The confirm button calls this method by casting the target to ProductDialogFragment, not
     * through this interface.
     */
    interface ProductVariationDialogFragmentDelegate {
        fun onVariationsDialogClosed(productVariationTypes: HashMap<String, ArrayList<String>>, variations: ArrayList<ProductCatalogItemEntity>)
    }
}
