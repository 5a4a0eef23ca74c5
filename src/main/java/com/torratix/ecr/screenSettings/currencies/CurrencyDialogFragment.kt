/*
 * Shows a dialog that either edits the exchange rate of a currency passed in as a
 * CurrencyConfigObject or, when none is passed, activates an inactive foreign currency picked from
 * a spinner. The rate lives in a FloatingPointInputBuilder: a NumericTextWatcher, attached only
 * between onResume and onPause, feeds edits of the rate field into it, and saving reads the value
 * from the builder, not from the text. Save validates, calls the config's updateCurrency, and on
 * success reports to the target fragment when it is a CurrencyDialogDelegate, then dismisses. The
 * currency and the builder's rate go into the saved state, and after restoring them the views are
 * configured again.
 */
package com.torratix.ecr.screenSettings.currencies

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.FloatingPointInputBuilder
import com.torratix.ecr.views.NumericTextInputEditText
import com.torratix.ecr.views.NumericTextWatcher
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.currency.Currency
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.math.BigDecimal
import kotlinx.android.synthetic.main.dialog_currency.*

class CurrencyDialogFragment(
    private var currency: CurrencyConfigObject? = null
) : BaseDialogFragment() {
    private var newCurrencyCode: String? = null
    // Display label of the currency being saved; it is set in configureDialog when editing and
    // again just before each save, and is used to build the success message.
    private var label: String? = null

    // Seeded at construction with the edited currency's rate, or zero when activating a new one; a
    // currency restored later does not reseed it, which is why onViewStateRestored resets it from
    // the bundle.
    private var floatingPointInputBuilder = FloatingPointInputBuilder(
        currency?.exchangeRate ?: BigDecimal.ZERO,
        allowedBackSpaceOnFirstKeyPressToBeClearedAll = false
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_currency, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()

        // With a currency passed in, only the rate is checked; without one, a spinner choice is
        // also required. Because && short-circuits, a missing choice stops evaluation before
        // isExchangeRateValid, so the rate field's error is not refreshed on that tap. On any
        // failed check the save button is set enabled so the user can tap again.
        saveButton.setOnClickListener {
            when {
                currency != null && isExchangeRateValid() -> updateCurrency()
                currency == null && isCurrencyValid() && isExchangeRateValid() ->  activateCurrency()
                else -> requireView().findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
            }
        }
        cancelButton.setOnClickListener {
            cancel()
        }
    }

    private var numericTextWatcher: NumericTextWatcher? = null

    override fun onResume() {
        super.onResume()
        // A new watcher is bound on every resume and kept in numericTextWatcher so onPause can
        // remove exactly this instance; the text written by configureDialog and
        // onViewStateRestored happens before this point, so it does not pass through the watcher.
        val textWatcher = NumericTextWatcher(floatingPointInputBuilder, exchangeRateText)
        numericTextWatcher = textWatcher
        exchangeRateText.addTextChangedListener(textWatcher)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the reference means the next onResume always attaches a fresh watcher rather
        // than stacking a second one on the field.
        exchangeRateText.removeTextChangedListener(numericTextWatcher)
        numericTextWatcher = null
    }

    /**
     * Sets up the views so that they conform to either editing a [currency]
     * or creating a new one.
     */
    private fun configureDialog() {
        // Puts the builder's formatted value into the rate field, for example zero when creating.
        exchangeRateText?.setText(floatingPointInputBuilder.output())

        if (currency != null) {
            // Edit mode hides the spinner and shows the label field disabled, so only the rate can
            // be changed.
            requireView().findViewById<Spinner>(R.id.currencySpinner)?.visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.currencyLabelLayout)?.visibility = View.VISIBLE
            currencyLabelText.isEnabled = false

            // Resetting to the rate the builder already holds keeps the builder and the shown
            // text in step.
            floatingPointInputBuilder.reset(floatingPointInputBuilder.toBigDecimal())

            if (currency?.code != null) {
                currencyLabelText.text = ecrModel.currenciesManager.getFromCode(currency?.code ?: "")?.getLabel(context?.resources)
            }

            // A null code falls back to an empty string for the lookup; the label is then whatever
            // getFromCode returns for that string.
            label = ecrModel.currenciesManager.getFromCode(currency?.code ?: "")?.getLabel(context?.resources)

            requireView().findViewById<MaterialTextView>(R.id.currencyTitle).text = getString(R.string.settings_currencies_edit_currency)
            requireView().findViewById<MaterialButton>(R.id.saveButton).text = getString(R.string.button_save)
        } else {
            requireView().findViewById<Spinner>(R.id.currencySpinner)?.visibility = View.VISIBLE
            requireView().findViewById<TextInputLayout>(R.id.currencyLabelLayout)?.visibility = View.GONE

            // Inactive foreign codes are mapped to Currency objects; mapNotNull drops any code the
            // currencies manager cannot resolve. When the result is null or empty, setList is not
            // called and isCurrencyValid rejects save while nothing is selected.
            val availableCurrencies = ecrModel.configService.config.currency.getInactiveForeignCurrencyCodes()
                ?.mapNotNull { ecrModel.currenciesManager.getFromCode(it) }
            if (availableCurrencies?.isNotEmpty() == true) {
                requireView().findViewById<Spinner>(R.id.currencySpinner).setList(ArrayList(availableCurrencies))
            }

            requireView().findViewById<MaterialTextView>(R.id.currencyTitle).text = getString(R.string.settings_currencies_currency)
            requireView().findViewById<MaterialButton>(R.id.saveButton).text = getString(R.string.button_save)
        }
    }

    /**
     * Check that a currency has been chosen in the spinner.
     * @return True if valid, false otherwise.
     */
    private fun isCurrencyValid(): Boolean {
        // On no selection an error snack is shown above the dialog's footer inside the dialog
        // window, and false is returned.
        return if (requireView().findViewById<Spinner>(R.id.currencySpinner).getSelectedItem<Any>() == null) {
            context?.let {
                Snack.Companion.build(it, dialog?.window)
                    .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                    .setAboveDialogFooterElements()
                    .setText(getString(R.string.settings_currencies_error_no_currency_chosen))
                    .show()
            }
            return false
        } else {
            return true
        }
    }

    /**
     * The exchange rate cannot be null or zero length.
     * @return True if valid, false otherwise.
     */
    private fun isExchangeRateValid(): Boolean {
        // Only an empty field is rejected; the value actually saved comes from the builder, not
        // from this text.
        return if (exchangeRateText.text == null || exchangeRateText.text?.isEmpty() == true) {
            requireView().findViewById<TextInputLayout>(R.id.exchangeRateLayout).error = getString(R.string.error_field_empty)
            false
        } else {
            requireView().findViewById<TextInputLayout>(R.id.exchangeRateLayout).error = null
            true
        }
    }

    private fun updateCurrency() {
        // Both guards log, show an error snack and return without saving or dismissing.
        if (currency == null) {
            Log.e(TAG, "Currency was null")
            context?.let {
                Snack.Companion.build(it)
                    .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .show()
            }
            return
        }

        // Copying the code into a local lets the compiler treat it as non-null after the check
        // below.
        val tmpCurrencyCode = currency?.code
        if (tmpCurrencyCode == null) {
            Log.e(TAG, "Currency '$currency' didn't have a code")
            context?.let {
                Snack.Companion.build(it)
                    .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .show()
            }
            return
        }

        label = ecrModel.currenciesManager.getFromCode(tmpCurrencyCode)?.getLabel(context?.resources)
        // Saves the code with the builder's current rate; of the four callback parameters only the
        // last, the error, is used.
        ecrModel.configService.config.currency.updateCurrency(tmpCurrencyCode, floatingPointInputBuilder.toBigDecimal(), true) {
            _, _, _, e ->
            if (e != null) {
                context?.let {
                    Snack.Companion.build(it, dialog?.window)
                        .setText(e.message.toString())
                        .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
                Log.d(TAG, "error when saving currency: $e")
            } else {
                // Success reporting needs the target fragment's context; without it, or when the
                // target is not a CurrencyDialogDelegate, no callback is made but the dialog is
                // still dismissed. The error passed on is always null here, because this branch
                // runs only when e is null.
                targetFragment?.context?.let {
                    val message = it.getString(R.string.settings_currency_saved, label)
                    if (targetFragment is CurrencyDialogDelegate) {
                        (targetFragment as CurrencyDialogDelegate).onCurrencyDialogComplete(currency, e, message, this)
                    }
                }
                dialog?.dismiss()
            }
        }
    }

    private fun activateCurrency() {
        // The code to activate comes from the spinner selection and is also kept in
        // newCurrencyCode.
        val tmpCurrency = requireView().findViewById<Spinner>(R.id.currencySpinner).getSelectedItem<Currency>()
        val tmpCurrencyCode = tmpCurrency?.code
        newCurrencyCode = tmpCurrencyCode
        if (tmpCurrencyCode == null) {
            Log.e(TAG, "Currency '$currency' didn't have a code")
            context?.let {
                Snack.Companion.build(it)
                    .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                    .setText(getString(R.string.settings_currencies_error_currency_null))
                    .show()
            }
            return
        }

        label = ecrModel.currenciesManager.getFromCode(tmpCurrencyCode)?.getLabel(context?.resources)
        // Same save and reporting flow as updateCurrency. Because the save listener calls this
        // method only when currency is null, the delegate receives null as the currency.
        ecrModel.configService.config.currency.updateCurrency(tmpCurrencyCode, floatingPointInputBuilder.toBigDecimal(), true) {
                _, _, _, e ->
            if (e != null) {
                context?.let {
                    Snack.Companion.build(it, dialog?.window)
                        .setText(e.message.toString())
                        .setBackgroundColor(Snack.Companion.COLOR_ERROR)
                        .setAboveDialogFooterElements()
                        .show()
                }
                Log.e(TAG, "error when saving currency: $e")
            } else {
                targetFragment?.context?.let {
                    val message = it.getString(R.string.settings_currency_saved, label)
                    if (targetFragment is CurrencyDialogDelegate) {
                        (targetFragment as CurrencyDialogDelegate).onCurrencyDialogComplete(currency, e, message, this)
                    }
                }
                dialog?.dismiss()
            }
        }
    }

    private fun cancel() {
        dialog?.dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The whole CurrencyConfigObject is stored under the code key, together with the builder's
        // current rate, so a rate typed before recreation survives it.
        outState.putSerializable(BUNDLE_CURRENCY_CODE, currency)
        outState.putSerializable(BUNDLE_EXCHANGE_RATE, floatingPointInputBuilder.toBigDecimal())
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // The safe cast leaves currency unchanged when the entry is missing or of another
            // type.
            val restoredCurrency = savedInstanceState.getSerializable(BUNDLE_CURRENCY_CODE) as? CurrencyConfigObject
            if (restoredCurrency != null) {
                currency = restoredCurrency
            }

            val exchangeRate = savedInstanceState.getSerializable(BUNDLE_EXCHANGE_RATE)
            if (exchangeRate is BigDecimal) {
                // Resetting the builder restores the typed rate. The setText below targets the
                // measureFactor view through a null-safe lookup, and configureDialog then writes
                // the builder output into exchangeRateText itself.
                floatingPointInputBuilder.reset(exchangeRate)
                requireView().findViewById<NumericTextInputEditText>(R.id.measureFactor)?.setText(
                    floatingPointInputBuilder.output())
            }
            // onViewCreated configured the views before this restore, so running configureDialog
            // again makes the spinner, label, title and rate field match the restored currency and
            // rate.
            configureDialog()
        }
    }

    companion object {
        /**
         * Used in [onSaveInstanceState] and [onViewStateRestored] to preserve [currency].
         */
        const val BUNDLE_CURRENCY_CODE = "CURRENCY_DIALOG_CURRENCY_CODE"

        /**
         * Used in [onSaveInstanceState] and [onViewStateRestored] to preserve [floatingPointInputBuilder].
         */
        const val BUNDLE_EXCHANGE_RATE = "CURRENCY_DIALOG_EXCHANGE_RATE"

        /**
         * Used in [Log.d], [Log.e]
         */
        const val TAG = "CurrencyDialogFragment"
    }
}
