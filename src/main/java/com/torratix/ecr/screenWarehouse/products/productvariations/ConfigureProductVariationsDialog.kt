/*
 * Shows a dialog where the user builds a product's variation type/value pairs, starting from a map
 * of type name to values passed in the fragment arguments. onViewCreated unpacks that map,
 * flattens it into VariationTypeValue rows and shows them in a
 * ProductVariationConfigurationDataTable. Adding, editing and deleting all read and resubmit the
 * table adapter's current list, and variationValues is refreshed from it only at delete, save and
 * confirm. On confirm the rows are regrouped into a map of at most two types and given to the
 * target fragment. Edits open EditConfigureProductVariationDialog, which reports back through
 * onEditVariationValueDialogClosed.
 */
package com.torratix.ecr.screenWarehouse.products.productvariations

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.ArrayList
import java.util.HashMap

class ConfigureProductVariationsDialog : BaseDialogFragment(), EditVariationValueDialogDelegate {

    companion object {
        const val TAG = "ConfigureProductVariationsDialog"
        const val EXTRA_PRODUCT_VARIATION_TYPES: String = "productVariationTypes"
        const val EXTRA_PRODUCT_VARIATION_VALUES: String = "productVariationValues"
        /**
         * Cap on total rows; addProductVariationValue compares with ==, so the add is refused when
         * the list already holds exactly 12 rows.
         */
        const val MAX_NUM_OF_VARIATIONS: Int = 12
        /**
         * Cap on values under one type name, checked before each add.
         */
        const val MAX_VARIATION_VALUES: Int = 6
        /**
         * Cap on distinct type names, enforced when adding a row and again when regrouping on
         * confirm.
         */
        const val MAX_VARIATIONS_TYPES: Int = 2
    }

    /**
     * Callback shape for receiving the regrouped map of type name to values that the confirm
     * button builds.
     */
    interface ProductVariationTypesDialogFragmentDelegate {
        fun onConfigureVariationsDialogClosed(productVariationTypes: HashMap<String, ArrayList<String>>)
    }

    /**
     * Filled only from the arguments in unpackArguments; after fillVariationValues the dialog
     * works on the flat row list instead.
     */
    private var variationTypes: HashMap<String, ArrayList<String>> = hashMapOf()// map <variation name, variation values>
    /**
     * A snapshot of the table rows, not kept live: the adapter's current list is the working copy,
     * and this field is reloaded from it at delete, save and confirm.
     */
    private var variationValues: MutableList<VariationTypeValue> = mutableListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        setDefaultDialogSizing()

        return inflater.inflate(R.layout.dialog_configure_product_variants, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: fillVariationValues reads the map unpackArguments builds, and
        // initDataTable submits the rows fillVariationValues builds.
        unpackArguments(arguments)

        fillVariationValues()
        initDataTable()

        requireView().findViewById<MaterialButton>(R.id.addButton).setOnClickListener {
            addProductVariationValue()
        }

        requireView().findViewById<MaterialButton>(R.id.cancelProductVariationsConfigurationButton).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<MaterialButton>(R.id.confirmProductVariationsConfigurationButton).setOnClickListener {
            val newVariationTypes: HashMap<String, ArrayList<String>> = hashMapOf()
            // The adapter list holds every add, edit and delete; if it is null, the previous
            // variationValues is regrouped instead.
            val updatedVariationValues = requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()
            updatedVariationValues?.let { variationValues = it }

            // Regroups rows by type in list order, e.g. (Size,S),(Color,Red),(Size,M),(Weight,1kg)
            // gives Size=[S,M], Color=[Red]; Weight is dropped because two types are already
            // present.
            variationValues.forEach { variationTypeValue ->
                if (newVariationTypes.keys.contains(variationTypeValue.typeName)) {
                    // Blank values under an already known type are skipped rather than stored.
                    if (!variationTypeValue.typeValue.isNullOrBlank()) {
                        newVariationTypes[variationTypeValue.typeName]?.add(variationTypeValue.typeValue)
                    }
                } else {
                    // A row whose type would be a third type is ignored; a row with a blank name
                    // or value never creates a new type.
                    if (newVariationTypes.keys.size < MAX_VARIATIONS_TYPES) {
                        if (!variationTypeValue.typeName.isNullOrBlank() && !variationTypeValue.typeValue.isNullOrBlank()) {
                            newVariationTypes[variationTypeValue.typeName] = arrayListOf(variationTypeValue.typeValue)
                        }
                    }
                }
            }

            // If the target is not a ProductVariationDialogFragment, the map is not delivered, but
            // the dialog is still dismissed.
            val parentFragment = targetFragment as? ProductVariationDialogFragment
            parentFragment?.onConfigureVariationsDialogClosed(newVariationTypes)
            this@ConfigureProductVariationsDialog.dialog?.dismiss()
        }

        requireView().findViewById<View>(R.id.infoEnableVariations).setOnClickListener {
            context?.let {
                // Built on the dialog's own window so the info message appears over the dialog.
                Snack.build(it, this@ConfigureProductVariationsDialog.dialog?.window)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.product_variation_configuration_info))
                    .setAboveDialogFooterElements()
                    .setTextCentered()
                    .show()
            }
        }
    }

    private fun unpackArguments(args: Bundle?) {
        // The bundle value is untyped, so entries are filtered rather than cast wholesale:
        // non-String keys are dropped, and a value that is not an ArrayList becomes an empty list.
        val typesMap = args?.getSerializable(EXTRA_PRODUCT_VARIATION_TYPES) as? HashMap<*, *>
        typesMap?.let { map ->
            variationTypes = HashMap(
                map.entries.filter { it.key is String }.associateBy({ it.key as String }, {
                    // Only String elements are kept, e.g. a value of ["S", 3] becomes ["S"].
                    val typeValues = arrayListOf<String>()
                    (it.value as? ArrayList<*>)?.let { list ->
                        list.forEach { elem ->
                            if (elem is String) typeValues.add(elem)
                        }
                    }
                    typeValues
                })
            )
        }
    }

    /**
     * Flattens the map into one row per value, e.g. Size=[S,M] becomes (Size,S),(Size,M); type
     * order follows HashMap iteration, so it is not sorted here.
     */
    private fun fillVariationValues() {
        variationValues.clear()
        variationTypes.keys.forEach { typeVariationName ->
            variationTypes[typeVariationName]?.forEach { variationTypeValue ->
                variationValues.add(VariationTypeValue(typeVariationName, variationTypeValue))
            }
        }
    }

    /**
     * Submits the initial rows and wires the table's edit and delete callbacks to this fragment.
     */
    private fun initDataTable() {
        context?.let {
            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.submitAnyList(variationValues)
            // The list is resubmitted as the same instance later on, so a full redraw is forced
            // after each submit.
            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.notifyDataSetChanged()

            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).onEditVariationValue = { item ->
                requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()?.let { variationTypeValues ->
                    val dialog = EditConfigureProductVariationDialog()
                    // The edit dialog gets the row being edited and a separate copy of all current
                    // rows.
                    val bundle = Bundle().apply {
                        putSerializable("ArgumentOldVariationTypeValue", item)
                        putSerializable("ArgumentCurrentVariationTypeValues", ArrayList(variationTypeValues))
                    }

                    dialog.arguments = bundle
                    dialog.show(parentFragmentManager, "${TAG}EditConfigureProductVariationDialog")
                    // Registers this fragment as the edit dialog's target;
                    // onEditVariationValueDialogClosed is the delegate method this class provides
                    // for the result.
                    dialog.setTargetFragment(this, 0)
                }
            }

            // Reloads variationValues from the adapter first, so rows added or edited since the
            // last sync are not lost by the delete.
            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).onDeleteVariation = { item ->
                val updatedVariationValues = requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()
                updatedVariationValues?.let {
                    variationValues.clear()
                    variationValues.addAll(it)
                }

                variationValues.find {
                    // Matches on both name and value; only the first matching row is removed.
                    it.typeName == item.typeName && it.typeValue == item.typeValue
                }?.let {
                    variationValues.remove(it)
                }

                requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.submitAnyList(variationValues)
                requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Checks run in a fixed order: row count, empty name, empty value, duplicate pair, type limit,
     * per-type limit. The first failure shows its error and returns without touching the table.
     */
    private fun addProductVariationValue() {
        val currentVariationValues = mutableListOf<VariationTypeValue>()

        // Works on a copy of the adapter list, so a refused add leaves the table unchanged.
        val updatedVariationValues = requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()
        updatedVariationValues?.let {
            currentVariationValues.addAll(it)
        }

        // Distinct type names currently in the table, used by the type-limit check.
        val variationTypes = hashSetOf<String>()
        currentVariationValues.forEach {
            variationTypes.add(it.typeName)
        }

        if (currentVariationValues.size == MAX_NUM_OF_VARIATIONS) {
            showErrorSnack(getString(R.string.product_variation_error_max_variations_reached))
            return
        }

        if (requireView().findViewById<TextInputEditText>(R.id.productVariationName).text.isNullOrEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.productVariationNameInputLayout).error = getString(R.string.error_field_empty)
            setVariationNameErrorWatcher()
            return
        }

        if (requireView().findViewById<TextInputEditText>(R.id.productVariationValue).text.isNullOrEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error = getString(R.string.error_field_empty)
            setVariationValueErrorWatcher()
            return
        }

        // A row with the same name and value is rejected; the comparison is exact text, so "red"
        // and "Red" count as different.
        currentVariationValues.find { it.typeName == requireView().findViewById<TextInputEditText>(R.id.productVariationName).text.toString() && it.typeValue == requireView().findViewById<TextInputEditText>(R.id.productVariationValue).text.toString() }?.let {
            showErrorSnack(getString(R.string.product_variation_error_existing_value))
            requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error = getString(R.string.product_variation_error_existing_value)
            setVariationValueErrorWatcher()
            return
        }

        // A new name is refused once two types exist, while a known name passes, e.g. with Size
        // and Color present "Weight" fails but "Size" goes on.
        if (variationTypes.size >= MAX_VARIATIONS_TYPES && !variationTypes.contains(requireView().findViewById<TextInputEditText>(R.id.productVariationName).text.toString())) {
            showErrorSnack(getString(R.string.product_variation_error_max_variation_types))
            requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error = getString(R.string.product_variation_error_max_variation_types)
            setVariationValueErrorWatcher()
            return
        }

        // Counts rows already under the entered type; a seventh value for Size is refused.
        val currentVariationValuesForType = currentVariationValues.filter { it.typeName == requireView().findViewById<TextInputEditText>(R.id.productVariationName).text.toString() }
        if (currentVariationValuesForType.size >= MAX_VARIATION_VALUES) {
            showErrorSnack(getString(R.string.product_variation_error_max_variation_values))
            requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error = getString(R.string.product_variation_error_max_variation_values)
            setVariationValueErrorWatcher()
            return
        }

        currentVariationValues.add(VariationTypeValue(requireView().findViewById<TextInputEditText>(R.id.productVariationName).text.toString(), requireView().findViewById<TextInputEditText>(R.id.productVariationValue).text.toString()))

        // sortBy is stable, so rows group by type name while values keep their insertion order,
        // e.g. (Size,S),(Color,Red),(Size,M) becomes (Color,Red),(Size,S),(Size,M).
        if (currentVariationValues.count() > 1) {
            currentVariationValues.sortBy { it.typeName }
        }

        requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.submitAnyList(currentVariationValues)
        requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.notifyDataSetChanged()

        // Clears both inputs so the next pair can be typed.
        requireView().findViewById<TextInputEditText>(R.id.productVariationName).text = null
        requireView().findViewById<TextInputEditText>(R.id.productVariationValue).text = null
    }

    /**
     * Shown with the long duration over the dialog window; nothing is shown if the fragment has no
     * context.
     */
    private fun showErrorSnack(errorMessage: String) {
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(errorMessage)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setDuration(Snack.DURATION_LONG)
                .show()
        }
    }

    /**
     * Clears the name field's error on the first edit after it was set, then detaches itself; the
     * removal is posted instead of done inside the text callback.
     */
    private fun setVariationNameErrorWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.productVariationName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (requireView().findViewById<TextInputLayout>(R.id.productVariationNameInputLayout).error != null) {
                    requireView().findViewById<TextInputLayout>(R.id.productVariationNameInputLayout).error = null

                    requireView().findViewById<TextInputEditText>(R.id.productVariationName).let { field ->
                        field.post { field.removeTextChangedListener(this) }
                    }
                }
            }
        })
    }

    /**
     * Same behaviour as the name watcher, but for the value field, which also carries the
     * duplicate and limit errors.
     */
    private fun setVariationValueErrorWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.productVariationValue).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error != null) {
                    requireView().findViewById<TextInputLayout>(R.id.productVariationValueInputLayout).error = null

                    requireView().findViewById<TextInputEditText>(R.id.productVariationValue).let { field ->
                        field.post { field.removeTextChangedListener(this) }
                    }
                }
            }
        })
    }

    /**
     * Stores the adapter's current rows so adds, edits and deletes survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val updatedVariationValues = requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()
        updatedVariationValues?.let { variationValues = it }

        // Wrapped in an ArrayList so the rows can be stored with putSerializable.
        outState.putSerializable(EXTRA_PRODUCT_VARIATION_VALUES, ArrayList(variationValues))
    }

    /**
     * Runs after onViewCreated, so restored rows replace those just built from the arguments.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(EXTRA_PRODUCT_VARIATION_VALUES) as? ArrayList<*>)?.let { list ->
            variationValues.clear()
            list.forEach {
                // Elements of any other type are skipped instead of failing a cast.
                if (it is VariationTypeValue) {
                    variationValues.add(it)
                }
            }
            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.submitAnyList(variationValues)
        }
    }

    /**
     * Swaps the first row matching the old pair for the new one and re-sorts by type name, e.g.
     * editing (Color,Red) to (Color,Blue) in (Color,Red),(Size,S) gives (Color,Blue),(Size,S). The
     * local list shadows the field, so only the adapter changes here.
     */
    override fun onEditVariationValueDialogClosed(oldVariationTypeValue: VariationTypeValue, newVariationTypeValue: VariationTypeValue) {
        val variationValues = requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.currentList?.toMutableList()
        val variationTypeToRemove = variationValues?.find { it.typeValue == oldVariationTypeValue.typeValue && it.typeName == oldVariationTypeValue.typeName }
        if (variationTypeToRemove != null) {
            variationValues.remove(variationTypeToRemove)
        }

        // The new row is appended even when no old row was found.
        variationValues?.add(newVariationTypeValue)

        if (variationValues != null && variationValues.count() > 1) {
            variationValues.sortBy { it.typeName }
        }

        if (variationValues != null) {
            requireView().findViewById<ProductVariationConfigurationDataTable>(R.id.variationConfigurationsRecyclerView).adapter.submitAnyList(variationValues)
        }
    }
}
