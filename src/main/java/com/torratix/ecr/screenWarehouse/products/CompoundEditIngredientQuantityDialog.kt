/*
 * Lets the user change the quantity of one ingredient of a compound product and passes the result
 * back to the target fragment. onViewCreated seeds the quantity builder and wires the buttons.
 * Each onResume looks the ingredient up again by id, refreshes its name and unit, and rebuilds the
 * builder with the product's decimal count and unit symbol behind a new text watcher. onPause
 * detaches that watcher and keeps the typed value, and the saved-state hooks carry ingredient,
 * unit and quantity across recreation.
 */
package com.torratix.ecr.screenWarehouse.products

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.PrecisionQuantityBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.entity.catalogItem.ProductCatalogItemEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal
import org.bson.BsonBinary
import org.bson.Document

/**
 * Constructor values are only present when the caller builds the dialog; after the system
 * recreates the fragment, ingredient and quantity come back through onViewStateRestored instead.
 */
class CompoundEditIngredientQuantityDialog(private var ingredient: ProductCatalogItemEntity? = null,
                                           var quantity: BigDecimal? = null) : BaseDialogFragment() {

    /**
     * Placeholder builder used until configureDialog replaces it with one that has the product's
     * decimal count and unit symbol.
     */
    private var quantityBuilder = PrecisionQuantityBuilder(BigDecimal.ZERO, true, 2, "", 8)

    /**
     * Watcher bound to the current builder; it must be removed before the builder is swapped or
     * the field keeps feeding the old one.
     */
    private var numericTextWatcher: NumericTextWatcher? = null
    /**
     * Cached after the first lookup and restored from saved state, so later resumes skip the
     * config query.
     */
    private var measuringUnit: MeasuringUnit? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_edit_ingredient, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        quantity?.also {
            quantityBuilder.reset(it)
        }
        requireView().findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener { confirm() }
        requireView().findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener { dialog?.dismiss() }
    }

    override fun onResume() {
        super.onResume()
        configureDialog()
    }

    private fun configureDialog() {
        if (measuringUnit == null) {
            measuringUnit = ecrModel.configService.config.measuringUnit.getMeasuringUnit(ingredient?.measuringUnitId ?: "")
        }

        // Queries by the ingredient id as BSON binary; the callback copies name and unit from
        // every match, so the last match wins, and first() throws if nothing matches.
        ecrModel.productProvider.find(Document("_id", BsonBinary(ingredient?._id?.toByteArray()))) { _products ->
            _products.forEach {
                ingredient?.name = it.name
                ingredient?.measuringUnitId = it.measuringUnitId
            }

            val product = _products.first()
            val decimalCount = product.weightProductDecimalCount
            // A missing decimal count or 99 falls back to two decimals
            when (decimalCount) {
                null, 99 -> {
                    // Detaching first stops the watcher from an earlier resume from staying on the
                    // field alongside the new one.
                    requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.removeTextChangedListener(numericTextWatcher)

                    quantityBuilder = PrecisionQuantityBuilder(quantity
                        ?: BigDecimal.ZERO, false, 2, measuringUnit?.symbol ?: "", 8)
                    numericTextWatcher = NumericTextWatcher(quantityBuilder, requireView().findViewById(R.id.ingredientQuantity))
                    requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.addTextChangedListener(numericTextWatcher)
                }
                else -> {
                    requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.removeTextChangedListener(numericTextWatcher)

                    quantityBuilder = PrecisionQuantityBuilder(quantity
                        ?: BigDecimal.ZERO, false, decimalCount, measuringUnit?.symbol
                        ?: "", 8)
                    numericTextWatcher = NumericTextWatcher(quantityBuilder, requireView().findViewById(R.id.ingredientQuantity))
                    requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.addTextChangedListener(numericTextWatcher)
                }
            }

            // Written after the new watcher is attached, so the field shows the rebuilt builder's
            // output for the carried-over quantity.
            requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.setText(quantityBuilder.output())
            // The ingredient name is shown read-only; only the quantity is editable.
            requireView().findViewById<TextInputEditText>(R.id.ingredientName)?.isEnabled = false
            requireView().findViewById<TextInputEditText>(R.id.ingredientName)?.setText(ingredient?.name)
        }
    }

    private fun confirm() {
        // Takes the value from the builder, not the raw field text.
        quantity = quantityBuilder.toBigDecimal()
        // The result goes back only when the target fragment is a CompoundProductDialogFragment;
        // otherwise the dialog just closes.
        if (ingredient != null && quantity != null)
            (targetFragment as? CompoundProductDialogFragment)?.onEditIngredientDialogClosed(ingredient!!, quantity!!)

        view?.let {
            hideKeyboard(it)
        }
        dialog?.dismiss()
    }

    /**
     * Pairs with onResume, which attaches a fresh watcher each time, so removal here keeps
     * watchers from piling up.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<TextInputEditText>(R.id.ingredientQuantity)?.removeTextChangedListener(numericTextWatcher)
        // Keeps the typed value, at the product's decimals, for the builder that onResume makes.
        numericTextWatcher?.let { quantity = quantityBuilder.toBigDecimal() }
        numericTextWatcher = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(INGREDIENT, ingredient)
        outState.putSerializable(INGREDIENT_MEASURING_UNIT, measuringUnit)
        // Stores the builder's current value rather than quantity, so an unconfirmed edit survives
        // recreation.
        outState.putSerializable(INGREDIENT_QUANTITY, quantityBuilder.toBigDecimal())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.apply {
            (getSerializable(INGREDIENT) as? ProductCatalogItemEntity)?.also { ingredient = it }
            (getSerializable(INGREDIENT_MEASURING_UNIT) as? MeasuringUnit)?.also { measuringUnit = it }
            (getSerializable(INGREDIENT_QUANTITY) as? BigDecimal)?.also { quantity = it; quantityBuilder.reset(it) }
        }
    }

    companion object {
        /**
         * TAG names the fragment transaction; the other keys index the saved-state bundle.
         */
        const val TAG = "CompoundEditIngredientQuantityDialog"
        const val INGREDIENT = "INGREDIENT"
        const val INGREDIENT_MEASURING_UNIT = "INGREDIENT_MEASURING_UNIT"
        const val INGREDIENT_QUANTITY = "INGREDIENT_QUANTITY"
    }
}
