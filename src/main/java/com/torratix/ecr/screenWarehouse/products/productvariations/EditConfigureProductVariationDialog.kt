/*
 * Lets the user edit one variation as a name and value pair, checks the input against the other
 * pairs, and hands the old and new pair to the target ConfigureProductVariationsDialog. The pair
 * to edit and the list of existing pairs come from the arguments in onViewCreated. Saved state may
 * replace them in onViewStateRestored, and they are written into the two text fields on every
 * onResume. On confirm a chain of checks runs, and the first failure shows a snack and a field
 * error and adds a one-shot watcher that clears that error on the next edit; only when every check
 * passes is the result sent and the dialog dismissed.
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

internal class EditConfigureProductVariationDialog : BaseDialogFragment() {

    companion object {
        const val TAG = "EditConfigureProductVariationDialog"
        const val ARG_OLD_VARIATION_TYPE_VALUE = "ArgumentOldVariationTypeValue"
        const val ARG_CURRENT_VARIATION_TYPE_VALUES = "ArgumentCurrentVariationTypeValues"
        const val OLD_VARIATION_TYPE_VALUE = "OldVariationTypeValue"
        const val CURRENT_VARIATION_TYPE_VALUES = "CurrentVariationTypeValues"
        /**
         * Limit on distinct type names among the existing pairs; confirm rejects a new name only
         * once this many names are already present.
         */
        const val MAX_VARIATIONS_TYPES = 2
    }

    /**
     * Pair shown in the fields; onSaveInstanceState overwrites its name and value with the typed
     * text.
     */
    private var variationTypeValue: VariationTypeValue? = null
    /**
     * Existing pairs that the typed pair is checked against; filled from the arguments and again
     * from saved state.
     */
    private var currentVariationTypeValues: MutableList<VariationTypeValue> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_edit_variation_type_value, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs again whenever the view is recreated; saved state read later in onViewStateRestored
        // takes precedence over these argument values.
        unpackArguments()

        view.findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener { confirm() }
        view.findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener { dialog?.dismiss() }
    }

    override fun onResume() {
        super.onResume()

        // Fills the fields on every resume, which comes after onViewStateRestored, so at that
        // point the fields show variationTypeValue.
        configureDialog()
    }

    /**
     * A missing bundle or key, or a value of another type, leaves the matching field unchanged.
     */
    private fun unpackArguments() = with(arguments) {
        (this?.getSerializable(ARG_OLD_VARIATION_TYPE_VALUE) as? VariationTypeValue)?.let {
            variationTypeValue = it.copy()
        }

        (this?.getSerializable(ARG_CURRENT_VARIATION_TYPE_VALUES) as? ArrayList<*>)?.let { values ->
            this@EditConfigureProductVariationDialog.currentVariationTypeValues.clear()
            // Elements that are not a VariationTypeValue are skipped; the list was cleared just
            // before, so unpacking again does not add the pairs twice.
            values.forEach {
                if (it is VariationTypeValue) this@EditConfigureProductVariationDialog.currentVariationTypeValues.add(it)
            }
        }
    }


    private fun configureDialog() {
        // A null variationTypeValue passes null to both fields, which leaves them empty.
        requireView().findViewById<TextInputEditText>(R.id.variationName).setText(variationTypeValue?.typeName)
        requireView().findViewById<TextInputEditText>(R.id.variationValue).setText(variationTypeValue?.typeValue)
    }

    private fun confirm() {
        // Distinct type names of the existing pairs, used by the type-count check below; for
        // example, pairs Size:S, Size:M and Color:Red give a set of two.
        val uniqueVariationTypes = mutableSetOf<String?>()

        currentVariationTypeValues.forEach { variationTypeValue -> uniqueVariationTypes.add(variationTypeValue.typeName) }

        // Checks run in this order, and only the first one that fails is reported: empty name,
        // empty value, a pair equal to an existing one, too many types, too many values for this
        // type.
        if (requireView().findViewById<TextInputEditText>(R.id.variationName).text.isNullOrEmpty()) {
            val errorMessage = getString(R.string.product_variation_input_field_empty)
            showErrorMessage(errorMessage)
            requireView().findViewById<TextInputLayout>(R.id.variationNameLayout).error = getString(R.string.product_variation_input_field_empty)
            setVariationNameErrorWatcher()
        } else if (requireView().findViewById<TextInputEditText>(R.id.variationValue).text.isNullOrEmpty()) {
            val errorMessage = getString(R.string.product_variation_input_field_empty)
            showErrorMessage(errorMessage)
            requireView().findViewById<TextInputLayout>(R.id.variationValueLayout).error = getString(R.string.product_variation_input_field_empty)
            setVariationValueErrorWatcher()
        } else if (currentVariationTypeValues.firstOrNull {
                it.typeName == requireView().findViewById<TextInputEditText>(R.id.variationName).text.toString() && it.typeValue == requireView().findViewById<TextInputEditText>(R.id.variationValue).text.toString()
            } != null) {
            val errorMessage = getString(R.string.product_variation_error_existing_value)
            showErrorMessage(errorMessage)
            requireView().findViewById<TextInputLayout>(R.id.variationValueLayout).error = getString(R.string.product_variation_error_existing_value)
            setVariationValueErrorWatcher()
        } else if (uniqueVariationTypes.size >= MAX_VARIATIONS_TYPES && !uniqueVariationTypes.contains(requireView().findViewById<TextInputEditText>(R.id.variationName).text.toString())) {
            val errorMessage = getString(R.string.product_variation_error_max_variation_types)
            showErrorMessage(errorMessage)
            requireView().findViewById<TextInputLayout>(R.id.variationNameLayout).error = getString(R.string.product_variation_error_max_variation_types)
            setVariationNameErrorWatcher()
        } else if (currentVariationTypeValues.filter {
                it.typeName == requireView().findViewById<TextInputEditText>(R.id.variationName).text.toString()
            }.size > ConfigureProductVariationsDialog.MAX_VARIATION_VALUES) {
            val errorMessage = getString(R.string.product_variation_error_max_variation_values)
            showErrorMessage(errorMessage)
            requireView().findViewById<TextInputLayout>(R.id.variationValueLayout).error = getString(R.string.product_variation_error_max_variation_values)
            setVariationValueErrorWatcher()
        } else {
            // The text is taken as typed, without trimming. The old pair is read from the
            // arguments rather than from variationTypeValue, which onSaveInstanceState may have
            // changed. The result is delivered only if the arguments hold that pair and the target
            // is a ConfigureProductVariationsDialog, but the dialog is dismissed in every case.
            val newVariationTypeValue = VariationTypeValue(requireView().findViewById<TextInputEditText>(R.id.variationName).text.toString(), requireView().findViewById<TextInputEditText>(R.id.variationValue).text.toString())

            (arguments?.getSerializable(ARG_OLD_VARIATION_TYPE_VALUE) as? VariationTypeValue)?.let {
                (targetFragment as? ConfigureProductVariationsDialog)?.onEditVariationValueDialogClosed(it, newVariationTypeValue)
            }

            dialog?.dismiss()
        }
    }

    /**
     * Does nothing when the fragment has no context; the dialog window may be null and is passed
     * on as it is.
     */
    private fun showErrorMessage(errorMessage: String) {
        context?.let { context ->
            Snack.build(context, dialog?.window).setText(errorMessage)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setDuration(Snack.DURATION_LONG)
                .show()
        }
    }

    /**
     * Adds a watcher that clears the name field error on the next edit and then removes itself;
     * each failed confirm adds a new one.
     */
    private fun setVariationNameErrorWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.variationName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextInputLayout>(R.id.variationNameLayout).error = null
                // Removal is posted so the field's listener list is not changed while the field is
                // still calling its listeners.
                requireView().findViewById<TextInputEditText>(R.id.variationName).let { field ->
                    field.post { field.removeTextChangedListener(this) }
                }
            }
        })
    }

    /**
     * Works like setVariationNameErrorWatcher, but for the value field and its layout.
     */
    private fun setVariationValueErrorWatcher() {
        requireView().findViewById<TextInputEditText>(R.id.variationValue).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextInputLayout>(R.id.variationValueLayout).error = null
                requireView().findViewById<TextInputEditText>(R.id.variationValue).let { field ->
                    field.post { field.removeTextChangedListener(this) }
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Writing the typed text into the stored copy means the saved state, and the next
        // configureDialog, show the edits; the original pair stays in the arguments for the result.
        variationTypeValue?.typeValue = requireView().findViewById<TextInputEditText>(R.id.variationValue).text.toString()
        variationTypeValue?.typeName = requireView().findViewById<TextInputEditText>(R.id.variationName).text.toString()

        outState.putSerializable(OLD_VARIATION_TYPE_VALUE, variationTypeValue)
        // Copying the list into an ArrayList puts a Serializable snapshot into the bundle;
        // onViewStateRestored reads both entries back under the same keys.
        outState.putSerializable(CURRENT_VARIATION_TYPE_VALUES, ArrayList<VariationTypeValue>(currentVariationTypeValues))
    }

    /**
     * Runs after onViewCreated and before onResume, so saved values replace those from the
     * arguments and the next configureDialog shows them.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(OLD_VARIATION_TYPE_VALUE) as? VariationTypeValue)?.let {
            variationTypeValue = it
            configureDialog()
        }

        (savedInstanceState?.getSerializable(CURRENT_VARIATION_TYPE_VALUES) as? ArrayList<*>)?.let { values ->
            this@EditConfigureProductVariationDialog.currentVariationTypeValues.clear()
            // Filters the same way as unpackArguments, after clearing the list that was filled
            // from the arguments.
            values.forEach {
                if (it is VariationTypeValue) this@EditConfigureProductVariationDialog.currentVariationTypeValues.add(it)
            }
        }
    }
}
