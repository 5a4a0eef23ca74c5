/*
 * A dialog for creating a measuring unit or editing one; a null constructor unit means create
 * mode. On confirm it validates the name, symbol and factor fields. It then asks the config
 * service to add or update the unit and reports the outcome to the target fragment through
 * MeasuringUnitDialogDelegate. The numeric factor lives in a shared FloatingPointInputBuilder: the
 * text watcher writes into it while the dialog is resumed, and state saving, restoring and confirm
 * read from it. On recreation, onViewStateRestored runs configureDialog a second time with setters
 * skipped, so restored field text is not overwritten by the unit's stored values.
 */
package com.torratix.ecr.screenWarehouse.measuringunits

import android.os.Bundle
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.FloatingPointInputBuilder
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import kotlinx.android.synthetic.main.dialog_measuring_unit.*
import java.math.BigDecimal
import java.util.Locale

class MeasuringUnitDialogFragment(
    private var measuringUnit: MeasuringUnit? = null
) : BaseDialogFragment()  {

    /**
     * Loaded in onCreate, so both lists must be read only after that point; the basic list feeds
     * the spinner and the full list backs the duplicate checks.
     */
    private lateinit var basicMeasuringUnits: List<MeasuringUnit>
    private lateinit var allMeasuringUnits: List<MeasuringUnit>
    /**
     * The single source of the factor value; starts at zero, so create mode shows the builder's
     * zero output until the user types.
     */
    private val floatingPointInputBuilder = FloatingPointInputBuilder(BigDecimal.ZERO)
    private var numericTextWatcher: NumericTextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.basicMeasuringUnits = ecrModel.configService.config.measuringUnit.getActiveBasicMeasuringUnits()
        this.allMeasuringUnits = ecrModel.configService.config.measuringUnit.getAllMeasuringUnits()

    }

    override fun onResume() {
        super.onResume()
        // A fresh watcher is attached on every resume and detached in onPause, so at most one
        // watcher feeds the builder at a time.
        numericTextWatcher = NumericTextWatcher(floatingPointInputBuilder, measureFactor)
        measureFactor.addTextChangedListener(numericTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        measureFactor.removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_measuring_unit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before configureDialog, which in edit mode resets the builder to the unit's factor
        // and rewrites this text.
        measureFactor.setText(floatingPointInputBuilder.output())

        configureDialog()

        createBasicMeasuringUnitAdapter()
        confirmButton.setOnClickListener { confirm() }
        cancelButton.setOnClickListener { dialog?.dismiss() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putSerializable(BUNDLE_MEASURING_UNIT, measuringUnit)
        // Saves the builder value rather than the field text, so the restore path can rebuild both
        // through reset and output.
        outState.putSerializable(BUNDLE_UNIT_FACTOR, floatingPointInputBuilder.toBigDecimal())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            val restoredUnit = savedInstanceState.getSerializable(BUNDLE_MEASURING_UNIT)

            if (null != restoredUnit) {
                if (restoredUnit is MeasuringUnit) {
                    this.measuringUnit = restoredUnit
                }
                // Runs whenever a saved unit object is present; it hides or enables the editing
                // controls depending on whether the unit has a base unit.
                disableEditingBasicMeasuringUnit()
            }

            val restoredFactor = savedInstanceState.getSerializable(BUNDLE_UNIT_FACTOR)
            if (restoredFactor != null && restoredFactor is BigDecimal) {
                floatingPointInputBuilder.reset(restoredFactor)
                measureFactor?.setText(floatingPointInputBuilder.output())
            }
        }

        // Runs after onViewCreated's configureDialog(); skipSetters keeps the restored or typed
        // text instead of reloading it from the unit.
        configureDialog(true)
    }

    private fun configureDialog(skipSetters: Boolean = false) {

        // Caps the name at 40 characters, the symbol at 10 and the factor at 8; confirm checks the
        // factor's 8-character limit again.
        measuringUnitName.filters = arrayOf<InputFilter>(LengthFilter(40))
        measuringUnitSymbol.filters = arrayOf<InputFilter>(LengthFilter(10))
        measureFactor.filters = arrayOf<InputFilter>(LengthFilter(8))

        measuringUnit?.let { unit ->
            measuringUnitTitle.text = getString(R.string.warehouse_measuring_unit_title, unit.name)

            if (!skipSetters) {
                floatingPointInputBuilder.reset(unit.factor ?: BigDecimal.ZERO)
                measuringUnitName.setText(unit.name)
                measuringUnitSymbol.setText(unit.symbol)
                measureFactor.setText(floatingPointInputBuilder.output())
            }
            confirmButton.setText(R.string.button_save)

            setBasicMeasuringUnitName()
            // An existing unit's base unit cannot be changed, so the spinner is locked in edit
            // mode and left enabled in create mode.
            setLockForBasicMeasureUnit(true)
            disableEditingBasicMeasuringUnit()
        } ?: kotlin.run {
            measuringUnitTitle.text = getString(R.string.warehouse_measuring_unit_new_title)
            confirmButton.setText(R.string.button_create)

            setLockForBasicMeasureUnit(false)
        }
    }

    /**
     * Units with no basedOn value, which includes a null unit, become read-only with the spinner
     * and confirm button hidden; units derived from a base unit stay editable and show their base
     * unit in the spinner.
     */
    private fun disableEditingBasicMeasuringUnit() {

        if (measuringUnit?.basedOn == null) {
            basicMeasuringUnitSpinner.visibility = View.GONE
            measuringUnitName.isEnabled = false
            measuringUnitSymbol.isEnabled = false
            measureFactor.isEnabled = false
            confirmButton.visibility = View.GONE
        } else {
            basicMeasuringUnitSpinner.visibility = View.VISIBLE
            measuringUnitName.isEnabled = true
            measuringUnitSymbol.isEnabled = true
            measureFactor.isEnabled = true
            confirmButton.visibility = View.VISIBLE
            setBasicMeasuringUnitName()
        }
    }

    private fun confirm() {
        // Disabled to block double submission; it is re-enabled at the end for validation
        // failures, or by the save callbacks once a request was sent.
        confirmButton.isEnabled = false
        var hasErrors = false

        val spinnerUnit = basicMeasuringUnitSpinner.getSelectedItem<MeasuringUnit>()
        val unitName = measuringUnitName.text.toString()
        val unitSymbol = measuringUnitSymbol.text.toString()
        if (unitName.isEmpty()) {
            measuringUnitNameInputLayout?.error = getString(R.string.error_field_empty)
            hasErrors = true
        }
        else if (isNameUsed(unitName)) {
            measuringUnitNameInputLayout?.error = getString(R.string.error_duplicate_field, getString(
                R.string.warehouse_measuring_unit_name))
            hasErrors = true
        }
        else {
            measuringUnitNameInputLayout?.error = null
        }
        if (measuringUnitSymbol.text.toString().isBlank()) {
            measuringUnitSymbolInputLayout?.error = getString(R.string.error_field_empty)
            hasErrors = true
        }
        else if (isSymbolUsed(unitSymbol)) {
            measuringUnitSymbolInputLayout?.error = getString(R.string.error_duplicate_field, getString(
                R.string.warehouse_measuring_unit_symbol))
            hasErrors = true
        }
        else {
            measuringUnitSymbolInputLayout?.error = null
        }
        // A blank factor shows an error without setting hasErrors; the method still reaches the
        // re-enable line because the save branch is never entered.
        if (measureFactor.text.toString().isBlank()) {
            measuringUnitFactorInputLayout?.error = getString(R.string.error_field_empty)
        }
        else {
            // compareTo is used so that any zero scale, e.g. 0.00, is rejected, which equals on
            // BigDecimal would not do.
            if (floatingPointInputBuilder.toBigDecimal().compareTo(BigDecimal.ZERO) == 0 || measureFactor.text.toString().trim().length > 8) {
                measuringUnitFactorInputLayout?.error = getString(R.string.error_invalid_measuring_unit_factor)
            } else {
                measuringUnitFactorInputLayout?.error = null
                if (!hasErrors) {
                    // With an existing unit, an update is sent only when both basedOn and id are
                    // set; otherwise the elvis branch creates a unit under the spinner's selected
                    // base unit.
                    measuringUnit?.apply {
                        basedOn?.let { basicUnitID ->
                            measuringUnit?.let { baseUnit ->
                                baseUnit.id?.let { unitID ->
                                    val symbol = measuringUnitSymbol?.text.toString()
                                    val factor = floatingPointInputBuilder.toBigDecimal().toString()
                                    updateUnit(unitID, unitName, symbol, factor, basicUnitID)
                                }
                            }
                        }
                    } ?: run {
                        spinnerUnit?.id?.let { unitID ->
                            if (dataHasChanges()) {
                                val symbol = measuringUnitSymbol.text.toString()
                                val factor = floatingPointInputBuilder.toBigDecimal().toString()
                                createUnit(unitName, symbol, factor, unitID)
                            }
                            else {
                                dialog?.dismiss()
                            }
                        }
                    }
                    // Skips the re-enable below; the save callbacks handle the button from here.
                    return
                }
            }
        }
        confirmButton.isEnabled = true
    }

    private fun isNameUsed(name: String): Boolean {
        // Names equal to the edited unit's own name are filtered out so it does not clash with
        // itself. Example: units Kg and Litre, editing Kg and typing "kg" leaves ["litre"], so the
        // name is free; in create mode "KG" matches "kg" and is reported as used.
        return allMeasuringUnits.map { it.name?.lowercase(Locale.getDefault()) }.filter { it != measuringUnit?.name?.lowercase(Locale.getDefault()) }.contains(name.lowercase(Locale.getDefault()))
    }

    private fun isSymbolUsed(symbol: String): Boolean {
        // Same rule as isNameUsed, applied to symbols, with comparison done in lowercase under the
        // default locale.
        return allMeasuringUnits.map { it.symbol?.lowercase(Locale.getDefault()) }.filter { it != measuringUnit?.symbol?.lowercase(Locale.getDefault()) }.contains(symbol.lowercase(Locale.getDefault()))
    }

    private fun createUnit(name: String, unitSymbol: String, factor: String, baseUnitID: String) {
        // The callback notifies the delegate whether or not saving failed, dismisses only on
        // success, and re-enables the button in both cases.
        ecrModel.configService.config.measuringUnit.addMeasuringUnit(name, unitSymbol, factor, baseUnitID) { unitId, error ->
            if (error != null) {
                Log.e("MeasuringUnitsFragment", "error when saving new measuring unit: $error")
            } else {
                dialog?.dismiss()
            }

            (targetFragment as? MeasuringUnitDialogDelegate)?.onUnitDialogComplete(error, ecrModel.baseContext.resources.getString(R.string.warehouse_item_saved, name))

            confirmButton?.isEnabled = true
        }
    }

    private fun updateUnit(unitID: String, name: String, symbol: String, factor: String, basicUnitID: String) {
        // On error the dialog stays open and the button is re-enabled; on success the delegate is
        // notified before the dialog is dismissed.
        ecrModel.configService.config.measuringUnit.updateMeasuringUnit(unitID, name, symbol, factor, basicUnitID) { unitId, error ->
            if (error != null) {
                Log.e("MeasuringUnitsFragment", "error when updating measuring unit: $error")
                (targetFragment as? MeasuringUnitDialogDelegate)?.onUnitDialogComplete(error, ecrModel.baseContext.resources.getString(R.string.warehouse_item_saved, name))
                confirmButton?.isEnabled = true
            }
            else {
                (targetFragment as? MeasuringUnitDialogDelegate)?.onUnitDialogComplete(error, ecrModel.baseContext.resources.getString(R.string.warehouse_item_saved, name))

                dialog?.dismiss()
            }
        }
    }

    private fun dataHasChanges() : Boolean {
        // Compares the stored factor's toString with the raw field text, so a value such as 1.50
        // against typed "1.5" counts as a change.
        return measuringUnit?.name != measuringUnitName?.text.toString() ||
               measuringUnit?.symbol != measuringUnitSymbol?.text.toString() ||
               measuringUnit?.factor.toString() != measureFactor?.text.toString()
    }

    private fun createBasicMeasuringUnitAdapter() {
        // Returns early while the fragment has no context.
        if (context == null) return

        basicMeasuringUnitSpinner.setList(basicMeasuringUnits as ArrayList<MeasuringUnit>)

        // Preselect the default measuring unit, if there is one
        val configService = ecrModel.configService
        // The default is searched among all units but can only be selected if the spinner list of
        // active basic units contains it.
        configService.config.measuringUnit.getDefaultMeasuringUnit(allMeasuringUnits)?.let {
            basicMeasuringUnitSpinner.selectItem(it)
        }
    }

    private fun setBasicMeasuringUnitName() {
        // Resolves the basedOn id through the config service and selects that unit in the spinner;
        // it does nothing if the id is null or no unit matches.
        measuringUnit?.basedOn?.let {
            ecrModel.configService.config.measuringUnit.getMeasuringUnit(it)?.let { basicUnit ->
                basicMeasuringUnitSpinner.selectItem(basicUnit)
            }
        }
    }

    fun setLockForBasicMeasureUnit(on: Boolean) {
        // Passing true disables the spinner, so the locked state is the negation of on.
        basicMeasuringUnitSpinner?.isEnabled = !on
    }

    companion object {
        /**
         * Tag under which callers show this dialog.
         */
        const val TAG = "MeasuringUnitDialog"

        /**
         * Bundle keys pairing with onSaveInstanceState and onViewStateRestored; the keys must stay
         * identical in both methods for the restore path to find the values.
         */
        private const val BUNDLE_MEASURING_UNIT = "com.torratix.bundle.MEASURING_UNIT_DIALOG_MEASURING_UNIT"
        private const val BUNDLE_UNIT_FACTOR = "com.torratix.bundle.MEASURING_UNIT_DIALOG_MEASURING_UNIT_FACTOR"
    }
}
