/*
 * Turns the widgets of the manual line-entry form (name, price, quantity, amount and percent
 * discount, VAT dropdown, optional consumption-tax spinner, optional action dropdown and numpad)
 * into a receipt line. Numpad keys go to addNumber or removeNumber, which pick the builder of the
 * focused field, update it and write its output back to that field. Text watchers recheck the
 * discount limits whenever price, quantity or a discount changes. The line property reads the
 * builders, not the field texts, and checks them to build a Line. The setValues overloads fill the
 * form from a Line or a ReceiptLineEntity and record unitPrice, fees and the lock state that line
 * and the focus listeners later read.
 */
package com.torratix.ecr.screenCashRegister.viewModel

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.screenCashRegister.adapter.ActionsAdapter
import com.torratix.ecr.screenCashRegister.adapter.VatsAdapter
import com.torratix.ecr.screenCashRegister.helper.CurrencyRateBuilder
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.screenCashRegister.helper.PrecisionQuantityBuilder
import com.torratix.ecr.screenCashRegister.helper.RateBuilder
import com.torratix.ecr.screenCashRegister.helper.hideKeyboard
import com.torratix.ecr.screenCashRegister.helper.onlyNumbers
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.views.Numpad
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.MeasuringUnit
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.entity.actions.ActionEntity
import com.torratix.ecrmodel.entity.actions.ActionType
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The caller creates and lays out every widget passed here. A null sharedPreferences turns off
 * saving the preferred VAT and the generic goods name. insertModeEnabled is only read in init, to
 * choose the numpad configuration.
 */
class InputViewModel(
    var delegate: Delegate?,
    val context: Context,
    val ecrModel: Model,
    val sharedPreferences: SharedPreferences? = null,
    val vats: Array<VAT>?,
    val resources: Resources,
    val nameLayout: TextInputLayout,
    val nameEditText: TextInputEditText,
    val priceLayout: TextInputLayout,
    val priceEditText: TextInputEditText,
    val quantityLayout: TextInputLayout,
    val quantityEditText: TextInputEditText,
    val amountDiscountEditText: TextInputEditText,
    val amountDiscountLayout: TextInputLayout,
    val percentDiscountEditText: TextInputEditText,
    val percentDiscountLayout: TextInputLayout,
    val quantityMinusButton: MaterialButton,
    val quantityPlusButton: MaterialButton,
    val vatDropDown: AppCompatAutoCompleteTextView,
    val taxExemptReasonEditText: TextInputEditText,
    val numpad: Numpad,
    var consumptionTaxSpinner: Spinner? = null,
    var actionDropDown: AutoCompleteTextView? = null,
    insertModeEnabled: Boolean = true
) {

    companion object {
        /**
         * Preferences key for the id of the last VAT picked in the dropdown. prepareVATOptions
         * reads it back to preselect that VAT.
         */
        private const val PREFERED_VAT_ID = "InputViewModel.prefered-vat-id"
        /**
         * Bundle key under which saveState stores the serialized line and restoreState reads it.
         */
        const val EXTRA_LINE = "InputViewModel.extra-bundle-line"
        /**
         * Preferences key for the name given to a line whose name field is blank.
         */
        const val KEY_GENERIC_GOOD_NAME = "genericGoodName"
        /**
         * A VAT whose label contains this text is listed in the consumption-tax spinner.
         */
        private const val CONSUMPTION_LABEL = "PNP"
    }

    /**
     * Callbacks to the hosting screen. The delegate present at construction decides whether
     * selectedVAT is observed at all.
     */
    interface Delegate {
        /**
         * When this is null at construction, selectedVAT is never observed, so
         * didChangeSelectedVAT is never called.
         */
        val lifecyclerOwner: LifecycleOwner?
        fun didChangeSelectedVAT(selectedVAT: VAT)
        /**
         * line uses this to report that a discount is over its limit before it returns null.
         */
        fun shallDisplayMessage(text: String)
        /**
         * Called for the numpad "add" key. The host is expected to read line at that point.
         */
        fun didClickOnInsert()
    }

    /**
     * Names the field that numpad keys edit. RATE is the fallback whenever none of the other three
     * fields has focus.
     */
    enum class Input {
        RATE, QUANTITY, DISCOUNT_AMOUNT, DISCOUNT_PERCENT
    }

    /**
     * When non-null, line sends a copy of this list as the line's VATs instead of the dropdown
     * selection. setValues(receiptLine) sets it only when the product is found and has VATs.
     */
    var productVats: List<VAT>? = null
    /**
     * Set when an entry in the action dropdown is clicked. resetForm clears it.
     */
    var selectedAction: ActionEntity? = null
    /**
     * Loaded from resources on the first call to getGenericGoodsName.
     */
    private lateinit var defaultGoodsName: String
    /**
     * Cache of the stored generic name. It stays null while sharedPreferences is null, and
     * getGenericGoodsName then returns defaultGoodsName.
     */
    private var genericGoodsName: String? = null
    /**
     * Set by the numpad "multi" key and cleared when quantity loses focus. addNumber and
     * removeNumber pass it to the quantity builder.
     */
    private var multiplierEnabled = false

    /**
     * Declared var because setValues replaces it with a builder using the weighed product's
     * decimal count.
     */
    private var rateInputBuilder = CurrencyRateBuilder(
        BigDecimal.ZERO, false, 2, "",
        context.resources.getInteger(R.integer.action_max_amount_length)
    )
    /**
     * Declared var for the same reason as rateInputBuilder. setValues rebuilds it with the
     * product's precision and unit symbol, keeping the current value.
     */
    private var quantityInputBuilder = PrecisionQuantityBuilder(
        BigDecimal.ZERO, true, 2, "",
        context.resources.getInteger(R.integer.cash_register_product_weight_max_length)
    )
    /**
     * The discount builders are only reset, never replaced. Their values are what line and the
     * watchers compare, not the field texts.
     */
    private val amountDiscountInputBuilder = RateBuilder(BigDecimal.ZERO)
    private val percentDiscountInputBuilder = PercentBuilder(BigDecimal.ZERO)

    /**
     * The first numpad digit typed into quantity after construction clears the builder first.
     * These two flags are only ever set to false, so this happens once per instance.
     */
    private var firstTimeQuantityReset = true
    private var firstTimeRateReset = true

    /**
     * False when the edited line belongs to a product. While false, focusing quantity keeps its
     * value, and setValues disables the name field and the VAT dropdown.
     */
    private var isUnlocked = true

    /**
     * Fee product price for the line being edited, set in setValues(receiptLine). line subtracts
     * it from a price the user has changed.
     */
    private var fees : BigDecimal = BigDecimal.ZERO
    /**
     * Price passed to the last setValues call. line compares the current price with it to decide
     * whether fees are already included.
     */
    private var unitPrice : BigDecimal = BigDecimal.ZERO

    /**
     * Current VAT choice. The init observer forwards every non-null value to the delegate and
     * shows or hides the consumption spinner.
     */
    val selectedVAT = MutableLiveData<VAT>()

    /**
     * Worked out on every key press, and the order of the checks decides ties. Example: with the
     * name field focused, a digit falls through to RATE and is appended to the price.
     */
    private val inputWithFocus
        get() = when {
            quantityEditText.hasFocus() -> Input.QUANTITY
            amountDiscountEditText.hasFocus() -> Input.DISCOUNT_AMOUNT
            percentDiscountEditText.hasFocus() -> Input.DISCOUNT_PERCENT
            else -> Input.RATE
        }

    /**
     * Order matters: listeners are attached first, then the VAT and action lists are filled, and
     * resetForm runs last. resetForm overwrites the texts set earlier and sets every numeric field
     * to TYPE_NULL.
     */
    init {
        // The spinner list starts with a "-" placeholder, followed by the active VATs whose label
        // contains CONSUMPTION_LABEL. setValues builds the same list again.
        consumptionTaxSpinner?.let {
            val finalList = mutableListOf<VAT>()
            var vat = VAT("-")
            val vatList = ecrModel.configService.config.vats.getActiveVats()
            finalList.add(vat)
            finalList.addAll(vatList.filter { it.label?.contains(CONSUMPTION_LABEL) == true })
            consumptionTaxSpinner?.setList(ArrayList(finalList))
        }


        //region QTY
        quantityMinusButton.setOnClickListener {
            // The field text is refreshed from the builder after each step, so text and builder
            // stay in step.
            quantityInputBuilder.decrementBy(1.0)
            quantityEditText.setText(quantityInputBuilder.output())
        }
        quantityPlusButton.setOnClickListener {
            // 9999.99 is passed as the upper bound of the increment.
            quantityInputBuilder.incrementBy(1.0, 9999.99)
            quantityEditText.setText(quantityInputBuilder.output())
        }
        //endregion

        preventKeyboardInputForFields()

        //region PRICE
        onlyNumbers(priceEditText)
        // Price is read only from rateInputBuilder. Text typed into the field directly would not
        // reach line.
        priceEditText.setText(rateInputBuilder.output())

        // Digits for this field come from the numpad, so the soft keyboard is hidden when it gains
        // focus.
        priceEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.hideKeyboard()
            }
        }
        // Whenever the price text changes, both discount fields are given their own text again.
        // This fires their watchers, so the over-limit errors are rechecked against the new price.
        priceEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                amountDiscountEditText.setText(amountDiscountEditText.text)
                percentDiscountEditText.setText(percentDiscountEditText.text)
            }
        })
        //endregion

        //region QTY
        onlyNumbers(quantityEditText)
        quantityEditText.setText(quantityInputBuilder.output())
        // On a line that isn't locked, focusing quantity clears it to zero so new digits replace
        // the old value. Losing focus ends multiplier mode.
        quantityEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (isUnlocked) {
                    quantityInputBuilder.reset(BigDecimal.ZERO)
                    quantityEditText.setText(quantityInputBuilder.output())
                }
                view.hideKeyboard()
            } else {
                multiplierEnabled = false
            }
        }

        // Does the same as the price watcher: a new quantity changes price × quantity, so both
        // discount checks are rerun.
        quantityEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                amountDiscountEditText.setText(amountDiscountEditText.text)
                percentDiscountEditText.setText(percentDiscountEditText.text)
            }
        })
        //endregion


        //region AMOUNT DISCOUNT
        amountDiscountLayout.setEndIconOnClickListener {
            // The end icon clears the amount discount and moves focus to it, which also clears the
            // percent discount through the focus listener.
            amountDiscountInputBuilder.reset(BigDecimal.ZERO)
            amountDiscountEditText.requestFocus()
            amountDiscountEditText.setText(amountDiscountInputBuilder.output())
        }
        onlyNumbers(amountDiscountEditText)
        amountDiscountEditText.setText(amountDiscountInputBuilder.output())

        // Only one kind of discount is kept at a time. Focusing the amount field zeroes the
        // percent discount, and the percent field's listener does the reverse.
        amountDiscountEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                percentDiscountInputBuilder.reset(BigDecimal.ZERO)
                percentDiscountEditText.setText(percentDiscountInputBuilder.output())
                view.hideKeyboard()
            }
        }

        amountDiscountEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // A blank text is replaced by the builder's zero output. This setText runs the
                // watcher again, but with text that is no longer blank.
                if (text == null || text.isBlank()) {
                    amountDiscountInputBuilder.reset(BigDecimal.ZERO)
                    amountDiscountEditText.setText(amountDiscountInputBuilder.output())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // An error is shown only when the discount is strictly greater than rate × quantity.
            // Example: rate 4.50 × quantity 2 = 9.00, so a discount of 9.00 passes and 9.01 shows
            // the error.
            override fun afterTextChanged(s: Editable?) {
                val qty = quantityInputBuilder.toBigDecimal()
                val rate = rateInputBuilder.toBigDecimal()
                val lineTotalValue = rate.multiply(qty)
                val discountValue = amountDiscountInputBuilder.toBigDecimal()

                if (discountValue.compareTo(lineTotalValue) == 1) {
                    amountDiscountLayout.error =
                        resources.getString(R.string.input_amount_discount_overlimit_error_short)
                } else {
                    amountDiscountLayout.error = null
                }
            }
        })
        //endregion

        //region PERCENT DISCOUNT
        percentDiscountLayout.setEndIconOnClickListener {
            percentDiscountInputBuilder.reset(BigDecimal.ZERO)
            percentDiscountEditText.requestFocus()
            percentDiscountEditText.setText(percentDiscountInputBuilder.output())
        }
        onlyNumbers(percentDiscountEditText)
        percentDiscountEditText.setText(percentDiscountInputBuilder.output())

        // Focusing the percent field zeroes the amount discount, for the same reason as the amount
        // field's focus listener.
        percentDiscountEditText.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                amountDiscountInputBuilder.reset(BigDecimal.ZERO)
                amountDiscountEditText.setText(amountDiscountInputBuilder.output())
                view.hideKeyboard()
            }
        }
        percentDiscountEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (text == null || text.isBlank()) {
                    percentDiscountInputBuilder.reset(BigDecimal.ZERO)
                    percentDiscountEditText.setText(percentDiscountInputBuilder.output())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The error is shown only for values strictly above 100, so exactly 100 is accepted.
            override fun afterTextChanged(s: Editable?) {
                val discountValue = percentDiscountInputBuilder.toBigDecimal()

                if (discountValue.compareTo(BigDecimal("100")) == 1) {
                    percentDiscountLayout.error =
                        resources.getString(R.string.input_percent_discount_overlimit_error_short)
                } else {
                    percentDiscountLayout.error = null
                }
            }
        })
        //endregion

        //region NAME
        nameLayout.setEndIconOnClickListener {
            // Clears the name, then focuses the field and forces the soft keyboard only when the
            // input method isn't already active for it.
            nameEditText.setText("")
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            if (!inputMethodManager.isActive(nameEditText)) {
                nameEditText.requestFocus()
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
        }
        // Starts with the stored generic name, or the resource default when none is stored.
        nameEditText.setText(getGenericGoodsName())

        // When the name field loses focus while empty, it is filled again with the generic name,
        // so a blank name is never left showing.
        nameEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                if (nameEditText.text.isNullOrEmpty())
                    nameEditText.setText(getGenericGoodsName())
            }
        }

        // The IME action moves focus to quantity. The return value of requestFocus tells the
        // editor whether the action was handled.
        nameEditText.setOnEditorActionListener() { _, _, _ ->
            return@setOnEditorActionListener quantityEditText.requestFocus()
        }
        //endregion

        delegate?.let {
            // Set up only when both the delegate and its lifecycle owner exist at construction.
            // Inside, the callback uses the delegate current at that moment.
            it.lifecyclerOwner?.let { lifeCyclerOwner ->
                selectedVAT.observe(lifeCyclerOwner, {
                    // A VAT with rate zero and id "CROVAT0" hides the consumption spinner and
                    // resets it to a "-" placeholder. Any other VAT shows the spinner again.
                    if (it != null) {
                        delegate?.didChangeSelectedVAT(it)
                        ((it.rate?.compareTo(BigDecimal.ZERO) == 0) && (it.id?.equals("CROVAT0") == true))
                            .let {
                                if (it) {
                                    consumptionTaxSpinner?.selectItem(VAT("-"))
                                    consumptionTaxSpinner?.visibility = View.GONE
                                } else {
                                    consumptionTaxSpinner?.visibility = View.VISIBLE
                                }
                            }
                    }
                })
            }
        }

        // Must run after the observer is attached: the VAT it preselects reaches the delegate and
        // the spinner through that observer.
        prepareVATOptions()

        prepareActions()

        // insertModeEnabled true gives the CALCULATOR layout, false gives NUMBERS_ONLY. setValues
        // may later switch to NUMBERS_ONLY for weighed lines.
        numpad.configuration = when (insertModeEnabled) {
                true -> Numpad.Configuration.CALCULATOR
                else -> Numpad.Configuration.NUMBERS_ONLY
            }

        // "back", "multi" and "add" are command keys. Every other key string is passed to
        // addNumber as a digit for the focused field.
        numpad.onKeyPressed = {
            when (it) {
                "back" -> removeNumber()
                "multi" -> enableMultiplier()
                "add" -> delegate?.didClickOnInsert()
                else -> addNumber(it)
            }
        }

        // Runs last so the form opens with every builder at zero and a VAT selected when vats is
        // not empty.
        resetForm()
    }

    /**
     * Reads SharedPreferences at most once per instance and falls back to the resource default.
     * That default is loaded on the first call.
     */
    private fun getGenericGoodsName(): String {
        if (!::defaultGoodsName.isInitialized) {
            defaultGoodsName = resources.getString(R.string.input_name_defaultvalue)
        }
        if (genericGoodsName == null) {
            genericGoodsName = sharedPreferences?.getString(
                KEY_GENERIC_GOOD_NAME,
                defaultGoodsName
            )
        }
        return genericGoodsName ?: defaultGoodsName
    }

    /**
     * Ignores an empty name and a name equal to the current one. The cache is updated even when
     * sharedPreferences is null, so the name lasts only for this instance then.
     */
    fun saveGenericGoodsName(name: String) {
        if ((name != getGenericGoodsName()) && (name.isNotEmpty())) {
            sharedPreferences?.edit()?.putString(KEY_GENERIC_GOOD_NAME, name)?.apply()
            genericGoodsName = name
        }
    }

    /**
     * Every numeric field is filled only through the numpad and its builder, so hardware key
     * events are blocked on all four.
     */
    private fun preventKeyboardInputForFields() {
        preventField(quantityEditText)
        preventField(priceEditText)
        preventField(percentDiscountEditText)
        preventField(amountDiscountEditText)
    }

    private fun preventField(editText: TextInputEditText) {
        // Returning true consumes every key event before the field can handle it.
        editText.setOnKeyListener { _, _, _ -> true }
    }

    /**
     * Moving focus to quantity sends the following digits there. Because quantity already has
     * focus, its focus listener does not clear multiplierEnabled.
     */
    private fun enableMultiplier() {
        multiplierEnabled = true
        quantityEditText.requestFocus()
    }

    /**
     * Sends the digit to the builder of the focused field and shows that builder's new output. The
     * discount watchers then run on the updated text.
     */
    private fun addNumber(number: String) {
        when (inputWithFocus) {
            Input.RATE -> {
                // The first price digit clears the starting value rather than being appended to
                // it.
                if (firstTimeRateReset) {
                    rateInputBuilder.reset()
                    firstTimeRateReset = false
                }

                rateInputBuilder.add(number)
                priceEditText.setText(rateInputBuilder.output())
            }
            Input.QUANTITY -> {
                if (firstTimeQuantityReset) {
                    quantityInputBuilder.reset()
                    firstTimeQuantityReset = false
                }

                quantityInputBuilder.add(number, multiplierEnabled)
                quantityEditText.setText(quantityInputBuilder.output())
            }
            Input.DISCOUNT_AMOUNT -> {
                amountDiscountInputBuilder.add(number)
                amountDiscountEditText.setText(amountDiscountInputBuilder.output())
            }
            Input.DISCOUNT_PERCENT -> {
                percentDiscountInputBuilder.add(number)
                percentDiscountEditText.setText(percentDiscountInputBuilder.output())
            }
        }
    }

    /**
     * Mirrors addNumber: it removes the last digit from the focused field's builder. Quantity also
     * takes multiplier mode into account.
     */
    private fun removeNumber() {
        when (inputWithFocus) {
            Input.RATE -> {
                rateInputBuilder.removeLast()
                priceEditText.setText(rateInputBuilder.output())
            }
            Input.QUANTITY -> {
                quantityInputBuilder.removeLast(multiplierEnabled)
                quantityEditText.setText(quantityInputBuilder.output())
            }
            Input.DISCOUNT_AMOUNT -> {
                amountDiscountInputBuilder.removeLast()
                amountDiscountEditText.setText(amountDiscountInputBuilder.output())
            }
            Input.DISCOUNT_PERCENT -> {
                percentDiscountInputBuilder.removeLast()
                percentDiscountEditText.setText(percentDiscountInputBuilder.output())
            }
        }
    }

    /**
     * Returns null, and tells the user why, when the amount discount exceeds price × quantity, the
     * percent exceeds 100, or the description is blank. Otherwise it builds a Line from the
     * builders, the chosen VATs and the exempt reason. Reading it has side effects: messages and
     * dialogs may appear.
     */
    val line: Line? get() {
        val priceWithVAT: BigDecimal

        // A price other than the unit price includes the fees, so they are taken off
        if (rateInputBuilder.toBigDecimal() != unitPrice){
            // Example: unitPrice 10, fees 2, and the user typed 24, giving 22. If the price was
            // left at 10, the fee is not subtracted.
            priceWithVAT = if (fees == BigDecimal.ZERO) rateInputBuilder.toBigDecimal() else rateInputBuilder.toBigDecimal() - fees
        }else{
            priceWithVAT = rateInputBuilder.toBigDecimal()
        }

        val quantity = quantityInputBuilder.toBigDecimal()
        // A blank name falls back to the generic name, so the blank-name dialog below is reached
        // only when that name is blank too.
        var description = nameEditText.text?.trim().toString()
        if (description.isBlank()) {
            description = getGenericGoodsName()
        }

        val discountAmount = amountDiscountInputBuilder.toBigDecimal()
        // Checked against the price after the fee has been removed, using the same strict
        // greater-than rule as the watcher.
        if (discountAmount.compareTo(priceWithVAT.multiply(quantity)) == 1) {
            delegate?.shallDisplayMessage(
                resources.getString(R.string.input_amount_discount_overlimit_error)
            )
            return null
        }
        val discountPercentage = percentDiscountInputBuilder.toBigDecimal()
        if (discountPercentage.compareTo(BigDecimal("100")) == 1) {
            delegate?.shallDisplayMessage(
                resources.getString(R.string.input_percent_discount_overlimit_error)
            )
            return null
        }

        if (description.isBlank()) {
            AlertDialog.Builder(context, R.style.ECRDialogs)
                .setTitle(resources.getString(R.string.receiptline_alert_empty_name_title))
                .setMessage(resources.getString(R.string.receiptline_alert_empty_name))
                .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                .setNeutralButton(resources.getString(R.string.button_ok), null)
                .create().showWithFlags(true)

            return null
        }

        // Product VATs take priority. Otherwise the selected VAT is used as a one-item list. With
        // neither, vatsList stays null.
        var vatsList: MutableList<VAT>? = null
        if (productVats != null) {
            vatsList = productVats?.toMutableList()
        } else {
            selectedVAT.value?.let {
                vatsList = arrayListOf(it)
            }
        }

        // An empty field gives null rather than an empty string.
        val taxExemptReason: String? =
            taxExemptReasonEditText.text?.takeIf { it.isNotEmpty() }?.toString()

        // Companies that aren't VAT payers keep no VAT unless CROVAT0 is selected
        if (ecrModel.configService.config.company?.isVatPayer == false) {
            // Clearing the list leaves vatsList empty rather than null, so the consumption VAT
            // below can still be added.
            if (selectedVAT.value?.id != "CROVAT0") {
                vatsList?.clear()
            }
        }
        // The selected consumption VAT is added only if no VAT with the same id is already in the
        // list, so the line never holds it twice.
        consumptionTaxSpinner?.let { spinner ->
            spinner.selectItem(spinner.getSelectedItem<VAT>())
            (spinner.getSelectedItem<VAT>())?.id?.let { consumptionId ->
                if (vatsList?.firstOrNull { it.id == consumptionId } == null) {
                    vatsList?.add(spinner.getSelectedItem<VAT>()!!)
                }
            }
        }

        // The percent is stored as a fraction with 30 decimals, rounded HALF_UP. Example: 15
        // becomes 0.15. setValues multiplies by 100 to show it again.
        discountPercentage.run {
            divide(
                BigDecimal("100"),
                30, RoundingMode.HALF_UP
            )
        }.let { percent ->
            return Line(
                description = description,
                quantity = quantity,
                rate = priceWithVAT,
                vats = vatsList,
                product = null,
                amountDiscount = discountAmount,
                percentageDiscount = percent,
                taxExemptReason = taxExemptReason
            )
        }
    }

    /**
     * With vats null, the dropdown only shows "-". Otherwise a click saves the chosen VAT's id,
     * and the starting VAT is the saved one.
     */
    private fun prepareVATOptions() {
        vats?.let {
            vatDropDown.setAdapter(
                VatsAdapter(
                    context, R.layout.holder_spinner_item, it
                )
            )
            // Each pick is written to preferences at once, so the next form starts with it.
            vatDropDown.setOnItemClickListener { _, _, position, _ ->
                selectedVAT.value = it[position]

                sharedPreferences?.edit()?.putString(PREFERED_VAT_ID, selectedVAT.value?.id)?.apply()
                vatDropDown.setSelection(0)
            }

            // If the saved id no longer matches any entry, find returns null. The active check
            // below then fails and the first entry is used.
            val vatId = sharedPreferences?.getString(PREFERED_VAT_ID, null)
            selectedVAT.value = if (vatId == null) {
                it.firstOrNull() // get first VAT
            } else {
                it.find { vat -> vat.id == vatId }
            }

            if (selectedVAT.value?.active == true) {
                vatDropDown.setText(selectedVAT.value?.label ?: "-")
                vatDropDown.setSelection(0)
            } else {
                // The fallback is the first entry of vats, with "-" shown when there is none.
                val firstActiveVat = it.firstOrNull()
                selectedVAT.value = firstActiveVat
                vatDropDown.setText(firstActiveVat?.label ?: "-")
                vatDropDown.setSelection(0)
            }
        } ?: run {
            vatDropDown.setText("-")
        }

    }

    /**
     * The dropdown lists a " - " entry with a zero amount, followed by the provider's non-free
     * active actions. Picking one fills one discount field from the action's amount and clears the
     * other.
     */
    private fun prepareActions() {
        var finalList = mutableListOf<ActionEntity>()
        var noAction = ActionEntity().apply {
            name = " - "
            amount = BigDecimal.ZERO
        }
        val actions =
            ecrModel.actionProvider.findNonFreeActiveActions()
        finalList.add(noAction)
        finalList.addAll(actions)
        val array = finalList.toTypedArray()
        if (array.isNotEmpty()) {
            actionDropDown?.setAdapter(
                ActionsAdapter(
                    context, R.layout.holder_spinner_item, array
                )
            )
            actionDropDown?.setOnItemClickListener { _, _, position, _ ->
                selectedAction = array[position]
                actionDropDown?.setSelection(position)
                actionDropDown?.setText(selectedAction?.name ?: "-")

                selectedAction?.let { action ->
                    when {
                        action.actionType == ActionType.PERCENTAGE_ACTION -> {
                            // A percentage action's amount is multiplied by 100, e.g. 0.1 becomes
                            // 10. With a null amount the previous percent value is kept.
                            action.amount?.let { percentageAmount ->
                                percentDiscountInputBuilder.reset(
                                    percentageAmount.multiply(
                                        BigDecimal("100")
                                    )
                                )
                            }
                            percentDiscountEditText.setText(percentDiscountInputBuilder.output())

                            amountDiscountInputBuilder.reset(BigDecimal.ZERO)
                            amountDiscountEditText.setText(amountDiscountInputBuilder.output())
                        }
                        // The amount is copied unchanged into the amount discount, and the percent
                        // discount is cleared so only one discount applies.
                        action.actionType == ActionType.FIXED_AMOUNT_ACTION -> {
                            amountDiscountInputBuilder.reset(action.amount ?: BigDecimal.ZERO)
                            amountDiscountEditText.setText(amountDiscountInputBuilder.output())

                            percentDiscountInputBuilder.reset(BigDecimal.ZERO)
                            percentDiscountEditText.setText(percentDiscountInputBuilder.output())
                        }
                        else -> {
                            amountDiscountInputBuilder.reset(BigDecimal.ZERO)
                            amountDiscountEditText.setText(amountDiscountInputBuilder.output())

                            percentDiscountInputBuilder.reset(BigDecimal.ZERO)
                            percentDiscountEditText.setText(percentDiscountInputBuilder.output())
                        }
                    }
                }
            }
            // selectedAction is still null when this runs in init, so "-" is shown.
            actionDropDown?.setText(selectedAction?.name ?: "-")
        } else {
            actionDropDown?.setText("-")
        }
    }

    /**
     * Reading line can show messages or a dialog and return null. A null is stored then, and
     * restoreState ignores it.
     */
    fun saveState(bundle: Bundle) {
        bundle.putSerializable(EXTRA_LINE, line)
    }

    /**
     * Does nothing when the key is missing or the stored value is not a Line.
     */
    fun restoreState(bundle: Bundle) {
        (bundle.getSerializable(EXTRA_LINE) as? Line)?.let {
            setValues(it)
        }
    }

    /**
     * A Line with no product is unlocked. Missing discounts become zero before the general
     * overload runs.
     */
    fun setValues(line: Line) {
        val isUnlocked = line.product == null
        val amountDiscount = line.amountDiscount ?: BigDecimal.ZERO
        val percentageDiscount = line.percentageDiscount ?: BigDecimal.ZERO

        setValues(
            isUnlocked,
            line.rate,
            line.description,
            line.quantity,
            amountDiscount,
            percentageDiscount,
            line.vats,
            taxExemptReasonText = line.taxExemptReason
        )
    }

    /**
     * Looks up the product and its measuring unit, collects the line's VATs and tax-exempt reason,
     * then fills the form through the general overload. When fees aren't products, the price text
     * is then replaced with totals.
     */
    fun setValues(receiptLine: ReceiptLineEntity, ecrModel: Model) {
        var measuringUnit: MeasuringUnit? = null
        val product = receiptLine.journalEntryItem?.productId?.let {
            ecrModel.productProvider.getProductById(it)
        }
        product?.measuringUnitId?.let { _measuringUnit ->
            measuringUnit = ecrModel.configService.config.measuringUnit.getMeasuringUnit(
                _measuringUnit
            )
        }

        var vatList = ArrayList<VAT>()
        // The loop keeps overwriting exemptReason, so the last non-empty reason in the list wins.
        val taxExemptReason = receiptLine.journalEntryVats?.let { list ->
            var exemptReason: String? = null

            list.forEach { entity ->
                entity.getVat(ecrModel)?.let { vat ->
                    vatList.add(vat)
                }
                if (entity.taxExemptReason?.isNotEmpty() == true) {
                    exemptReason = entity.taxExemptReason
                }
            }
            exemptReason
        }

        // productVats is left unchanged when the product is missing or no VAT resolves, so a value
        // from earlier still applies.
        if (product != null && vatList.isNotEmpty()) {
            this.productVats = vatList
        }

        // Unlocked only when the line has no product id. Quantity is scaled to 30 decimals.
        setValues(receiptLine.journalEntryItem?.productId == null,
            receiptLine.journalEntryItem?.baseRate ?: BigDecimal.ZERO,
            receiptLine.description,
            receiptLine.quantity?.setScale(30) ?: BigDecimal.ZERO,
            receiptLine.journalEntryAmountDiscount?.grossAmount ?: BigDecimal.ZERO,
            receiptLine.journalEntryPercentDiscount?.percentage
                ?: BigDecimal.ZERO,
            productVats = vatList,
            measuringUnitSymbol = measuringUnit?.name,
            taxExemptReasonText = taxExemptReason,
            isVolatile = product?.isVolatilePrice,
            weightProductDecimalCount = receiptLine.weightProductDecimalCount
        )

        // This block only changes the price text. rateInputBuilder still holds the base rate,
        // which equals unitPrice, so line keeps reading that rate unless the user types a new
        // price.
        if (!ecrModel.useFeesAsProducts.get()) {
            receiptLine.journalEntryItem?.productId?.let { productId ->
                val product = ecrModel.productProvider.getProductById(productId)
                product?.let {
                    // Shows the line total, unitPrice × quantity, in place of the unit price.
                    priceEditText.setText(
                        RateBuilder(
                            unitPrice.multiply(
                                receiptLine.quantity ?: BigDecimal.ZERO
                            ), false, true
                        ).output()
                    )
                    // For any decimal count other than 99, the total uses grossUnitPrice, when
                    // present, in place of unitPrice.
                    it.weightProductDecimalCount?.let { decimalCount ->
                        if(decimalCount != 99){
                            receiptLine.grossUnitPrice?.let {
                                priceEditText.setText(
                                    RateBuilder(
                                        it.multiply(receiptLine.quantity ?: BigDecimal.ZERO), false, true
                                    ).output()
                                )
                            }
                        }
                    }
                }
            }

            // With a fee product, the shown price is (unitPrice + fee) × quantity and the hint
            // becomes the final-price label. Example: unitPrice 2.00, fee 0.50, quantity 3 gives
            // 7.50.
            receiptLine.journalEntryItem?.feeId?.let { feeId ->
                val product = ecrModel.productProvider.getProductById(feeId)
                product?.let {
                    fees = it.price ?: BigDecimal.ZERO
                    val finalRate = unitPrice.multiply(
                        receiptLine.quantity ?: BigDecimal.ZERO
                    ).add(
                        (it.price ?: BigDecimal.ZERO).multiply(
                            receiptLine.quantity ?: BigDecimal.ZERO
                        )
                    )
                    priceLayout.hint = resources.getString(R.string.final_price)
                    priceEditText.setText(RateBuilder(finalRate, false, true).output())
                }
            }

        }
    }

    /**
     * Fills every field from the given values and records unitPrice and the lock state. It also
     * picks the VAT and consumption VAT and, for weighed products, replaces the builders and
     * limits input to numbers only.
     */
    fun setValues(
        isUnlocked: Boolean = true,
        priceWithVAT: BigDecimal,
        name: String?,
        quantity: BigDecimal,
        amountDiscount: BigDecimal,
        percentageDiscount: BigDecimal,
        productVats: List<VAT>?,
        weightProductDecimalCount: Int? = null,
        measuringUnitSymbol : String? = "",
        taxExemptReasonText: String? = null,
        isVolatile: Boolean? = null,
    ) {
        // Set before the focus changes further down, so the quantity focus listener already sees
        // the new lock state.
        this.isUnlocked = isUnlocked

        unitPrice = priceWithVAT

        nameEditText.setText(name)

        quantityInputBuilder.reset(quantity)
        quantityEditText.setText(quantityInputBuilder.output())

        rateInputBuilder.reset(priceWithVAT)
        priceEditText.setText(rateInputBuilder.output())

        // Discounts are shown as absolute values
        amountDiscountInputBuilder.reset(amountDiscount.abs())
        amountDiscountEditText.setText(amountDiscountInputBuilder.output())

        // Stored percentages are fractions, so they are multiplied by 100 for display. Example:
        // 0.15 becomes 15, and -0.15 also becomes 15.
        percentageDiscount
            .multiply(BigDecimal("100"))
            .abs()
            .run {
                percentDiscountInputBuilder.reset(this)
            }
        percentDiscountEditText.setText(percentDiscountInputBuilder.output())
        taxExemptReasonText?.let {
            taxExemptReasonEditText.setText(it)
        }
        // With no product VATs the first configured VAT is selected and shown.
        if (productVats.isNullOrEmpty() && (vats?.isNotEmpty() == true)) {
            // The selectedVAT observer in init forwards this choice to the delegate.
            selectedVAT.value = vats.first()
            vatDropDown.setText(vats.first().label ?: "-")
            vatDropDown.setSelection(0)
        } else {
            // When product VATs are given, getCorrectVat decides which one the dropdown shows.
            selectedVAT.value = getCorrectVat(productVats)
            val getCorrectVat = getCorrectVat(productVats)
            vatDropDown.setText(getCorrectVat?.label)
            vatDropDown.setSelection(0)
        }

        // The spinner list is built again, then the item selected is the entry whose id matches
        // the first product VAT labelled with "PNP". If there is no match, null is passed to
        // selectItem.
        consumptionTaxSpinner?.let { spinner ->
            val finalList = mutableListOf<VAT>()
            val vatList = ecrModel.configService.config.vats.getActiveVats()
            val noVat = VAT("-")
            finalList.add(noVat)
            finalList.addAll(vatList.filter { it.label?.contains(CONSUMPTION_LABEL) == true })
            spinner.setList(ArrayList(finalList))
            val chooseVAT =
                productVats?.firstOrNull { it.label?.contains("PNP") == true }
            finalList.firstOrNull { it.id == chooseVAT?.id }.let {
                spinner.selectItem(it)
            }
        }

        // Locked lines keep their name and VAT. Setting dropDownHeight to 0 also keeps the VAT
        // list from showing.
        nameLayout.isEndIconVisible = isUnlocked
        nameEditText.isEnabled = isUnlocked
        vatDropDown.isEnabled = isUnlocked
        if (!isUnlocked) {
            vatDropDown.dropDownHeight = 0
        }

        if (!isUnlocked) {
            // Focus ends on quantity. Because isUnlocked is already false, the quantity focus
            // listener does not clear the value.
            priceEditText.requestFocus()
            quantityEditText.requestFocus()
        }

        weightProductDecimalCount?.let{
            // Any decimal count other than 99 rebuilds both builders with that precision while
            // keeping their values. The quantity builder also gets the measuring unit's symbol.
            if(weightProductDecimalCount != 99){//check if product is weighable product or weight product
                quantityLayout.hint =
                    ecrModel.getString(com.torratix.ecr.R.string.warehouse_product_weight)
                quantityInputBuilder =
                    PrecisionQuantityBuilder(
                        quantityInputBuilder.toBigDecimal(),
                        showGroupingSymbol = false,
                        precision = weightProductDecimalCount,
                        unitSymbol = measuringUnitSymbol ?: "",
                        maxLength = context.resources.getInteger(R.integer.cash_register_product_weight_max_length)
                    )
                quantityEditText.setText(quantityInputBuilder.output())
                rateInputBuilder = CurrencyRateBuilder( rateInputBuilder.toBigDecimal(), false, weightProductDecimalCount,  "", context.resources.getInteger(R.integer.cash_register_product_weight_max_length))
                priceEditText.setText(rateInputBuilder.output())
            }
        }

        weightProductDecimalCount?.let{
            // Such lines lose the ±1 buttons, and the numpad drops to numbers only.
            if(weightProductDecimalCount != 99){//check if product is weighable product or weight product
                quantityMinusButton.visibility = View.GONE
                quantityPlusButton.visibility = View.GONE
                numpad.configuration = Numpad.Configuration.NUMBERS_ONLY
            }
        }
    }

    /**
     * Zeroes all four builders and their fields and clears the exempt reason. The action selection
     * is also cleared. selectedVAT is filled only when it is still null.
     */
    fun resetForm() {
        rateInputBuilder.reset(BigDecimal.ZERO)
        priceEditText.setText(rateInputBuilder.output())

        quantityInputBuilder.reset(BigDecimal.ZERO)
        quantityEditText.setText(quantityInputBuilder.output())

        amountDiscountInputBuilder.reset(BigDecimal.ZERO)
        amountDiscountEditText.setText(amountDiscountInputBuilder.output())

        percentDiscountInputBuilder.reset(BigDecimal.ZERO)
        percentDiscountEditText.setText(percentDiscountInputBuilder.output())

        taxExemptReasonEditText.setText("")

        // TYPE_NULL keeps the soft keyboard from opening for the numeric fields. Only the numpad
        // edits them.
        priceEditText.inputType = InputType.TYPE_NULL
        quantityEditText.inputType = InputType.TYPE_NULL
        amountDiscountEditText.inputType = InputType.TYPE_NULL
        percentDiscountEditText.inputType = InputType.TYPE_NULL

        if (selectedVAT.value == null && vats?.isNotEmpty() == true) {
            selectedVAT.value = vats.first()
        }

        vatDropDown.setSelection(0)

        selectedAction = null
        actionDropDown?.setSelection(0)
        actionDropDown?.setText("-")
    }



    /**
     * Picks which VAT the dropdown shows. The order is: the first label containing "VAT" or "vat",
     * then the first label without "PNP", then the first entry. Null or empty input gives null.
     * Example: labels "PNP 1" and "Z" give "Z".
     */
    fun getCorrectVat(productVats: List<VAT>?): VAT? {

        val knowVAT =
            productVats?.firstOrNull { it.label?.contains("VAT") == true || it.label?.contains("vat") == true }

        if (knowVAT != null) {
            return knowVAT
        }
        //check if some of VAT is different then consumptionVAT
        val diff = productVats?.firstOrNull { // find clean VAT
            it.label?.contains("PNP") != true
        }
        //otherwise fall back to the first VAT
        return if (diff != null) {
            return diff
        } else {
            productVats?.firstOrNull()
        }
    }

}
