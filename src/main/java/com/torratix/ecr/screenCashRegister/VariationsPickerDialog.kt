/*
 * Shows a chip-based picker for choosing one variation of a catalog product, using one or two
 * variation types such as two independent value lists. The parent product and its variations are
 * read from the fragment arguments. The parent's variation-type map supplies the group labels and
 * chip values. Each chip is marked selected, available or not available by checking the variations
 * against the current selection in the other group. A check change in one group refills the other
 * group and looks up the single matching variation, which sets the price line and whether the add
 * button is enabled. The two selected value strings go into the saved state and rebuild both
 * groups on restore.
 */
package com.torratix.ecr.screenCashRegister

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textview.MaterialTextView

/**
 * The empty primary constructor is the one the fragment framework calls on recreation, so all data
 * must come from arguments and saved state rather than from constructor fields.
 */
class VariationsPickerDialog() : BaseDialogFragment() {

    /**
     * Opens the picker for the parent product and its variations; they travel as arguments, so the
     * dialog survives recreation.
     */
    constructor(parentProduct: ProductCatalogItemEntity, variations: List<ProductCatalogItemEntity>) : this() {
        // The list is copied into an ArrayList so a Serializable collection goes into the bundle
        // whatever List implementation the caller passed.
        arguments = Bundle().apply {
            putSerializable(ARGUMENT_PARENT_PRODUCT, parentProduct)
            putSerializable(ARGUMENT_VARIATIONS, ArrayList(variations))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_variations_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments must be read first, because the title, the labels and the chip groups all read
        // parentProduct, keys and variationTypes.
        getDialogArguments()
        setDialogTitle()
        setVariationTypeNames()
        setVariationChipGroups()
        requireView().findViewById<MaterialButton>(R.id.closeButton).setOnClickListener {
            dialog?.dismiss()
        }
        requireView().findViewById<MaterialButton>(R.id.addButton).setOnClickListener {
            // Adding needs a matched variation whose availability flag is true. If the target
            // fragment does not implement the delegate, the click has no effect.
            selectedVariation?.let {
                if (it.variationAvailable == true) {
                    (targetFragment as? VariationPickerDelegate)?.onVariationAdded(it)
                }
            }
        }
    }

    /**
     * keys fixes which variation type drives which group: index 0 feeds the first chip group and
     * index 1 the second, in the map's key iteration order.
     */
    private fun getDialogArguments() {
        (arguments?.getSerializable(ARGUMENT_PARENT_PRODUCT) as? ProductCatalogItemEntity)?.let {
            parentProduct = it
        }
        (arguments?.getSerializable(ARGUMENT_VARIATIONS) as? List<*>)?.let {
            // Elements that are not catalog entities are skipped, so a malformed argument list
            // gives fewer variations rather than a cast failure.
            it.forEach { item ->
                if (item is ProductCatalogItemEntity) {
                    variations.add(item)
                }
            }
        }
        variationTypes = parentProduct?.variationTypes
        keys = variationTypes?.keys?.toList()
    }

    private fun setDialogTitle() {
        requireView().findViewById<MaterialTextView>(R.id.variationPickerTitle).text = getString(
            R.string.product_variation_title_with_product,
            parentProduct?.name.orEmpty()
        )
    }

    /**
     * Only the first two type names are shown. The second label is made visible only when there
     * are exactly two types, so with three or more types only the first label is filled.
     */
    private fun setVariationTypeNames() {
        keys?.let { names ->
            if (names.size >= ONE_VARIATION_TYPES) {
                requireView().findViewById<MaterialTextView>(R.id.firstVariationTypeName).text = names[0]
            }
            if (names.size == TWO_VARIATION_TYPES) {
                requireView().findViewById<MaterialTextView>(R.id.secondVariationTypeName).visibility = View.VISIBLE
                requireView().findViewById<MaterialTextView>(R.id.secondVariationTypeName).text = names[1]
            }
        }
    }

    private fun setVariationChipGroups() {
        keys?.let { names ->
            if (names.size >= ONE_VARIATION_TYPES) {
                fillFirstVariationChipGroup()
            }
            if (names.size == TWO_VARIATION_TYPES) {
                fillSecondVariationChipGroup()
            }
        }
        // Listeners are attached after the groups are filled, so building the initial chips does
        // not run selection logic.
        requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).setOnCheckedChangeListener(firstVariationChipGroupListener)
        requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup).setOnCheckedChangeListener(secondVariationChipGroupListener)
    }

    private fun fillFirstVariationChipGroup() {
        requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).removeAllViews()
        // Chip ids start at 1 in each group. They only need to be unique inside their own group,
        // because the listeners resolve checkedId with group.findViewById.
        var id = 1
        getFirstVariationValues().forEach {
            val chip: Chip? = layoutInflater.inflate(
                R.layout.variation_chip,
                requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup),
                false
            ) as? Chip
            chip?.text = it.variationName
            chip?.id = id
            // Saving is turned off because these views are rebuilt from the stored selection
            // strings in onViewStateRestored, not from the view hierarchy's saved state.
            chip?.isSaveEnabled = false
            id++
            when (it.variationAvailable) {
                // A value with no available combination stays visible but cannot be checked and is
                // drawn at half opacity. Tapping it shows a short error snack on the dialog
                // window.
                VariationItem.VariationStatus.NOT_AVAILABLE -> {
                    chip?.isCheckable = false
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    chip?.alpha = DISABLED_CHIP_ALPHA
                    chip?.setOnClickListener { view ->
                        context?.let {
                            Snack
                                .build(it, dialog?.window)
                                .setText(getString(R.string.product_variation_not_available))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setDuration(Snack.DURATION_SHORT)
                                .show()
                        }
                    }
                }
                VariationItem.VariationStatus.SELECTED -> {
                    chip?.isClickable = true
                    chip?.isCheckable = true
                    chip?.isChecked = true
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
                // A missing status is treated like an available one.
                null,
                VariationItem.VariationStatus.AVAILABLE -> {
                    chip?.isClickable = true
                    chip?.isCheckable = true
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }
            requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).addView(chip)
        }
    }

    /**
     * Mirrors fillFirstVariationChipGroup for keys[1]. Statuses here depend on the first group's
     * current selection.
     */
    private fun fillSecondVariationChipGroup() {
        requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup).removeAllViews()
        var id = 1
        getSecondVariationValues().forEach {
            val chip: Chip? = layoutInflater.inflate(
                R.layout.variation_chip,
                requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup),
                false
            ) as? Chip
            chip?.text = it.variationName
            chip?.id = id
            chip?.isSaveEnabled = false
            id++
            when (it.variationAvailable) {
                VariationItem.VariationStatus.NOT_AVAILABLE -> {
                    chip?.isCheckable = false
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    chip?.alpha = DISABLED_CHIP_ALPHA
                    chip?.setOnClickListener { view ->
                        context?.let {
                            Snack
                                .build(it, dialog?.window)
                                .setText(getString(R.string.product_variation_not_available))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setDuration(Snack.DURATION_SHORT)
                                .show()
                        }
                    }
                }
                VariationItem.VariationStatus.SELECTED -> {
                    chip?.isClickable = true
                    chip?.isCheckable = true
                    chip?.isChecked = true
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
                null,
                VariationItem.VariationStatus.AVAILABLE -> {
                    chip?.isClickable = true
                    chip?.isCheckable = true
                    chip?.textAlignment = View.TEXT_ALIGNMENT_CENTER
                }
            }
            requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup).addView(chip)
        }
    }

    /**
     * Example: with keys [Size, Color], Size [S, M], variations S/Red available, S/Blue
     * unavailable and M/Blue available, and Blue selected in the second group, S becomes
     * NOT_AVAILABLE and M becomes AVAILABLE. A value equal to the current first selection is
     * SELECTED before availability is checked.
     */
    private fun getFirstVariationValues(): List<VariationItem> {
        val list = mutableListOf<VariationItem>()
        keys?.get(0)?.let { key ->
            variationTypes?.get(key)?.forEach { value ->
                if (value == firstVariationPickerSelectedItem) {
                    list.add(VariationItem(value, VariationItem.VariationStatus.SELECTED))
                } else if (!isVariationWithFirstValueAvailable(value)) {
                    list.add(VariationItem(value, VariationItem.VariationStatus.NOT_AVAILABLE))
                } else {
                    list.add(VariationItem(value, VariationItem.VariationStatus.AVAILABLE))
                }
            }
        }
        return list
    }

    private fun getSecondVariationValues(): List<VariationItem> {
        // With one type there is no second group. If keys is null, keys?.get(1) is null and the
        // list stays empty.
        if (keys?.size == ONE_VARIATION_TYPES) return emptyList()
        val list = mutableListOf<VariationItem>()
        keys?.get(1)?.let { key ->
            variationTypes?.get(key)?.forEach { value ->
                if (value == secondVariationPickerSelectedItem) {
                    list.add(VariationItem(value, VariationItem.VariationStatus.SELECTED))
                } else if (!isVariationWithSecondValueAvailable(value)) {
                    list.add(VariationItem(value, VariationItem.VariationStatus.NOT_AVAILABLE))
                } else {
                    list.add(VariationItem(value, VariationItem.VariationStatus.AVAILABLE))
                }
            }
        }
        return list
    }

    /**
     * Returns true as soon as any variation has this first value and is available. When a second
     * value is selected, that variation's second value must also match. With no second selection,
     * any available combination counts.
     */
    private fun isVariationWithFirstValueAvailable(value: String): Boolean {
        variations.forEach { variation ->
            variation.variationValues?.get(
                keys?.get(0)
            )?.let { firstValue ->
                if (firstValue == value) {
                    if (secondVariationPickerSelectedItem == null) {
                        if (variation.variationAvailable == true) return true
                    } else if (variation.variationValues?.get(keys?.get(1)) == secondVariationPickerSelectedItem) {
                        if (variation.variationAvailable == true) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Same search with the roles swapped: the candidate is matched on keys[1] and filtered by the
     * first group's selection.
     */
    private fun isVariationWithSecondValueAvailable(value: String): Boolean {
        variations.forEach { variation ->
            variation.variationValues?.get(
                keys?.get(1)
            )?.let { firstValue ->
                if (firstValue == value) {
                    if (firstVariationPickerSelectedItem == null) {
                        if (variation.variationAvailable == true) return true
                    } else if (variation.variationValues?.get(keys?.get(0)) == firstVariationPickerSelectedItem) {
                        if (variation.variationAvailable == true) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * The lock stops re-entry. Refilling the other group removes and re-adds chips, including a
     * pre-checked SELECTED chip, which can fire that group's listener; without the lock it would
     * overwrite its own selection and refill this group mid-change.
     */
    val firstVariationChipGroupListener = ChipGroup.OnCheckedChangeListener { group, checkedId ->
        if (!chipChangesLocked) {
            chipChangesLocked = true
            // When the group is cleared, checkedId is View.NO_ID, findViewById returns null and
            // the selection becomes null, so every value in the other group is judged without this
            // filter.
            firstVariationPickerSelectedItem = group?.findViewById<Chip>(checkedId)?.text?.toString()
            // Only the other group is refilled. This group's chips keep the statuses computed
            // against the other group's selection, which has not changed.
            fillSecondVariationChipGroup()
            displaySelectedVariationValues()
            chipChangesLocked = false
        }
    }

    val secondVariationChipGroupListener = ChipGroup.OnCheckedChangeListener { group, checkedId ->
        if (!chipChangesLocked) {
            chipChangesLocked = true
            secondVariationPickerSelectedItem = group?.findViewById<Chip>(checkedId)?.text?.toString()
            fillFirstVariationChipGroup()
            displaySelectedVariationValues()
            chipChangesLocked = false
        }
    }

    /**
     * The first variation matching all selected values wins. With two types, both selections must
     * be set, so a single selection hides the price and disables adding.
     */
    private fun displaySelectedVariationValues() {
        var selectedVariation: ProductCatalogItemEntity? = null
        keys?.let { keys ->
            if (keys.size == ONE_VARIATION_TYPES) {
                firstVariationPickerSelectedItem?.let { first ->
                    selectedVariation = variations.firstOrNull {
                        it.variationValues?.get(
                            keys[0]
                        ) == first
                    }
                }
            }
            if (keys.size == TWO_VARIATION_TYPES) {
                firstVariationPickerSelectedItem?.let { first ->
                    secondVariationPickerSelectedItem?.let { second ->
                        selectedVariation = variations.firstOrNull {
                            it.variationValues?.get(keys[0]) == first &&
                                    it.variationValues?.get(keys[1]) == second
                        }
                    }
                }
            }
        }

        // no variation => variation is not available
        if (selectedVariation == null) {
            requireView().findViewById<MaterialTextView>(R.id.variationPrice).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.addButton).isEnabled = false
            this.selectedVariation = null
        } else {
            this.selectedVariation = selectedVariation
            requireView().findViewById<MaterialTextView>(R.id.variationPrice).visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.variationPrice).text = getString(
                R.string.price_text_view,
                selectedVariation?.price?.let {
                    numberFormatter.formatNumberValue(it)
                }
            )
            // A matched but unavailable variation still shows its price, but it cannot be added.
            requireView().findViewById<MaterialButton>(R.id.addButton).isEnabled =
                selectedVariation?.variationAvailable == true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection is stored as null and skipped on restore, so the field keeps its
        // default of null.
        outState.putString(EXTRA_FIRST_SELECTED_VALUE, firstVariationPickerSelectedItem)
        outState.putString(EXTRA_SECOND_SELECTED_VALUE, secondVariationPickerSelectedItem)
    }

    /**
     * The selections are restored here, after onViewCreated has built the groups with no
     * selections, so the groups are rebuilt again to mark the SELECTED chips.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getString(EXTRA_FIRST_SELECTED_VALUE)?.let {
            firstVariationPickerSelectedItem = it
        }
        savedInstanceState?.getString(EXTRA_SECOND_SELECTED_VALUE)?.let {
            secondVariationPickerSelectedItem = it
        }
        // Listeners are detached so that chips added already checked during the rebuild do not
        // re-enter the selection logic. They are reattached once the rebuild is finished.
        requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).setOnCheckedChangeListener(null)
        requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup).setOnCheckedChangeListener(null)
        // The shown groups are rebuilt from the restored selections. Each one's availability reads the
        // other group's selection, which is already set at this point.
        keys?.let { names ->
            if (names.size == TWO_VARIATION_TYPES) fillSecondVariationChipGroup()
            if (names.size >= ONE_VARIATION_TYPES) fillFirstVariationChipGroup()
        }
        // Recomputes the matched variation, the price and the add button for the restored pair.
        displaySelectedVariationValues()
        requireView().findViewById<ChipGroup>(R.id.firstVariationChipGroup).setOnCheckedChangeListener(firstVariationChipGroupListener)
        requireView().findViewById<ChipGroup>(R.id.secondVariationChipGroup).setOnCheckedChangeListener(secondVariationChipGroupListener)
    }

    /**
     * Implemented by the target fragment, which receives the variation when the add button is
     * pressed.
     */
    interface VariationPickerDelegate {
        fun onVariationAdded(variation: ProductCatalogItemEntity)
    }

    private var parentProduct: ProductCatalogItemEntity? = null
    /**
     * Filled once from the arguments. Every availability check and lookup scans this list in
     * order.
     */
    private val variations: MutableList<ProductCatalogItemEntity> = mutableListOf()
    /**
     * Set only by displaySelectedVariationValues, and null whenever the current selection has no
     * match.
     */
    private var selectedVariation: ProductCatalogItemEntity? = null
    /**
     * Maps each variation type name to its ordered list of values, which become the chips.
     */
    private var variationTypes: HashMap<String, ArrayList<String>>? = null
    private var keys: List<String>? = null
    /**
     * True only while a listener is refilling a group and updating the price.
     */
    private var chipChangesLocked = false
    /**
     * Holds the checked chip's text, which is one of the value strings of keys[0]. It is compared
     * against each variation's variationValues entry.
     */
    private var firstVariationPickerSelectedItem: String? = null
    private var secondVariationPickerSelectedItem: String? = null

    companion object {
        const val TAG = "VariationsPickerDialog"
        const val ARGUMENT_PARENT_PRODUCT = "ArgumentParentProduct"
        const val ARGUMENT_VARIATIONS = "ArgumentVariations"
        const val SPAN_COUNT = 3
        const val NO_ID = -1
        /**
         * Opacity applied to not-available chips.
         */
        const val DISABLED_CHIP_ALPHA = 0.5f
        /**
         * Compared against keys.size to decide which labels and groups are filled.
         */
        const val ONE_VARIATION_TYPES = 1
        const val TWO_VARIATION_TYPES = 2
        const val EXTRA_FIRST_SELECTED_VALUE = "FirstSelectedValue"
        const val EXTRA_SECOND_SELECTED_VALUE = "SecondSelectedValue"
    }
}
