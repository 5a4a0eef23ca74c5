/*
 * Drives the Croatian company and establishment settings screen by extending the shared settings
 * fragment with extra fields (non-VAT reason, IBAN, reference number, responsible person),
 * stricter validation and a print-responsible-person switch kept in shared preferences. An
 * establishment save runs in order: field validation, a comparison of the typed marks with the
 * values captured by setEstablishmentMark and setEstablishmentPostMark, a confirmation dialog, an
 * asynchronous mark check through presenterCro, and only then saveEstablishmentConfig. The dialog
 * choice is carried in shouldResetReceiptCounter until onEstablishmentValuesSaved reports the
 * result. In the demo app neither save path does anything.
 */
package com.torratix.ecr.cro.screenSettings.companyEstablishment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Switch
import androidx.appcompat.widget.AppCompatCheckBox
import com.torratix.ecr.MainActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.screenSettings.companyEstablishment.CompanyEstablishmentFragment
import com.torratix.ecr.screenSettings.companyEstablishment.CompanyEstablishmentPresenter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Implements CompanyEstablishmentViewCro so the presenter created in createPresenter can push
 * values into the extra fields and report mark validation failures back here.
 */
class CompanyEstablishmentFragmentCro : CompanyEstablishmentFragment(), CompanyEstablishmentViewCro {

    /**
     * Built in addTextChangeListeners around the non-VAT reason field and attached to every entry
     * of companyFields.
     */
    private var companyChangeListener: TextWatcher? = null
    /**
     * Built in addTextChangeListeners around the establishment save button and attached to every
     * entry of establishmentFields.
     */
    private var establishmentsChangeListener: TextWatcher? = null
    /**
     * Set true only when the receipt-counter reset dialog is accepted, set false by the plain
     * confirmation and after a successful save; read in onEstablishmentValuesSaved to decide
     * whether ReceiptProvider resets the counter.
     */
    private var shouldResetReceiptCounter: Boolean = false
    /**
     * Assigned in createPresenter; any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenterCro: CompanyEstablishmentPresenterImplCro

    /**
     * Inflates a generic container holding a ViewStub, swaps the stub for the layout named by
     * getViewStubLayoutResource, then hands the outer view to afterViewStubInflated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_viewstub, container, false)
        val viewStub = view.findViewById(R.id.fragmentViewStub) as ViewStub
        // The layout resource must be set before inflate(), otherwise the stub has nothing to
        // inflate.
        viewStub.layoutResource = this.getViewStubLayoutResource()
        viewStub.inflate()
        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_settings_company_establishment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Simple number input
        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).inputType = InputType.TYPE_CLASS_NUMBER

        // The stored state is applied before the listener is attached, so restoring it does not
        // trigger setPrintPerson and write the same value back.
        requireView().findViewById<Switch>(R.id.printResponsiblePersonSwitch).isChecked = getCanPrintPerson(ecrModel)
        requireView().findViewById<Switch>(R.id.printResponsiblePersonSwitch)?.setOnCheckedChangeListener { _, b ->
            setPrintPerson(b)
        }
    }

    /**
     * When the activity reports that the ECR cannot be used yet, the VAT ID field gets focus so
     * the user starts with the required data.
     */
    override fun onResume() {
        (context as? MainActivity)?.let { mainActivity ->
            if (!mainActivity.canUseEcr()) {
                requireView().findViewById<TextInputEditText>(R.id.vatIdEditText)?.requestFocus()
            }
        }
        super.onResume()
    }

    /**
     * Defaults to true both when the key has never been written and when the model has no
     * application context. It reads the same preference file and key that setPrintPerson writes.
     */
    private fun getCanPrintPerson(model: Model): Boolean {
        return model.applicationContext?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)?.getBoolean(PRINT_RESPONSIBLE_PERSON, true) ?: true
    }

    private fun setPrintPerson(print: Boolean) {
        // If the fragment is detached, context is null and the choice is silently not stored;
        // apply() writes asynchronously.
        context?.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)?.edit()?.let { prefEditor ->
            prefEditor.putBoolean(PRINT_RESPONSIBLE_PERSON, print)
            prefEditor.apply()
        }
    }

    override fun createPresenter(): CompanyEstablishmentPresenter {
        presenterCro = CompanyEstablishmentPresenterImplCro(this)
        return presenterCro
    }

    /**
     * Appends the three extra company fields after the base ones; the watchers in
     * addTextChangeListeners reach these fields only if this has already filled companyFields.
     */
    override fun setCompanyEditFields() {
        super.setCompanyEditFields()
        val nonVatReasonEditText: TextInputEditText = requireView().findViewById(R.id.nonVatReasonEditText)
        companyFields.add(nonVatReasonEditText)
        val ibanEditText: TextInputEditText = requireView().findViewById(R.id.ibanEditText)
        companyFields.add(ibanEditText)
        val referenceNumberEditText: TextInputEditText = requireView().findViewById(R.id.referenceNumberEditText)
        companyFields.add(referenceNumberEditText)
    }

    override fun setEstablishmentEditFields() {
        super.setEstablishmentEditFields()
        val establishmentResponsiblePersonEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText)
        establishmentFields.add(establishmentResponsiblePersonEditText)
    }

    /**
     * On validation failure the progress bar is hidden and nothing is sent; otherwise the
     * presenter copies the company values into the configuration.
     */
    override fun saveCompanyConfig() {
        if ((activity as? MainActivityCro)?.isDemoApp() != true) {
            if (companyContainsInputError()) {
                hideSavingProgressBar()
                return
            }
            showSavingProgressBar()
            presenterCro.setCompanyValuesToConfig()
        }
    }

    override fun checkCompanyID(context: Context): Boolean = false

    override fun setupCompanyID() {}

    /**
     * establishmentContainsInputError shows the progress bar itself, so the bar stays visible
     * while either dialog is open and every exit path hides it. Example: a loaded establishment
     * mark "PP1" edited to "PP2" opens the receipt-counter reset dialog; a mark that was empty
     * when loaded and is now "PP2" only gets the plain confirmation, because a first-time mark
     * does not count as a change.
     */
    override fun performSaveEstablishmentConfig() {
        if ((activity as? MainActivityCro)?.isDemoApp() != true) {
            if (establishmentContainsInputError()) {
                hideSavingProgressBar()
                return
            }
            val estBeforeMarkExists = !TextUtils.isEmpty(initialEstablishmentMark)
            val newEstMark = "${requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text}"
            val posBeforeMarkExists = !TextUtils.isEmpty(initialPosMark)
            val newPosMark = "${requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text}"
            // A change counts only when a mark existed before; either the establishment mark or
            // the POS mark changing is enough.
            if ((estBeforeMarkExists && (newEstMark != initialEstablishmentMark)) || (posBeforeMarkExists && newPosMark != initialPosMark)) {
                showReceiptResetCounterDialog()
            } else {
                val builder = AlertDialog.Builder(requireContext(), com.torratix.ecr.R.style.ECRAlertDialogs)
                builder.setTitle("${getString(R.string.warning)}")
                        .setMessage(getString(R.string.settings_save_configurations))
                        .setCancelable(true)
                        .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                        .setPositiveButton(com.torratix.ecr.R.string.button_confirm) { dialog, _ ->
                            dialog.dismiss()
                            // Cleared here so an earlier accepted reset that never completed is
                            // not carried into this save.
                            shouldResetReceiptCounter = false
                            validatePosAndEstablishmentThenSave()
                        }
                        .setNeutralButton(com.torratix.ecr.R.string.button_cancel) { dialog, _ ->
                            dialog.dismiss()
                            hideSavingProgressBar()
                        }
                builder.show()
            }
        }
    }

    /**
     * Re-reads both marks at confirmation time; the callback hides the progress bar whatever the
     * outcome and proceeds to saveEstablishmentConfig only when the presenter reports success.
     */
    private fun validatePosAndEstablishmentThenSave() {
        val newPosMark = "${requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text}"
        val newEstMark = "${requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text}"
        presenterCro.checkPosAndEstablishmentMark(newPosMark, newEstMark) { isSuccess ->
            hideSavingProgressBar()
            if (isSuccess) saveEstablishmentConfig()
        }
    }

    /**
     * A null message falls back to the generic validation error text.
     */
    override fun generalValidationError(error: String?) {
        showErrorSnack(error ?: getString(R.string.error_validating_data))
    }

    override fun establishmentMarkValidationFailed() {
        // Shows the error on the layout around the establishment mark when the presenter finds the
        // mark already in use.
        requireView().findViewById<TextInputLayout>(R.id.establishmentMarkTextView).error = getString(R.string.est_mark_exists)
    }

    override fun setIban(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.ibanEditText)?.setText(text)
    }

    /**
     * Reads the field at call time; a string template over a missing view would yield the text
     * "null".
     */
    override fun getIban(): String {
        val ibanEditText = requireView().findViewById<TextInputEditText>(R.id.ibanEditText)
        return "${ibanEditText?.text}"
    }

    override fun setReferenceNumber(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.referenceNumberEditText)?.setText(text)
    }

    override fun getReferenceNumber(): String {
        val referenceNumberEditText = requireView().findViewById<TextInputEditText>(R.id.referenceNumberEditText)
        return "${referenceNumberEditText?.text}"
    }

    /**
     * Only fills the field while the VAT payer switch is off; an empty stored reason is replaced
     * by the default non-VAT payer text resource.
     */
    override fun setNonVatReason(text: String) {
        if (!getVatPayerSwitchChecked()) {
            val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
            if (text.isEmpty()) nonVatReasonEditText?.setText(getString(R.string.print_no_vat_payer_hr_2025))
            else {
                nonVatReasonEditText?.setText(text)
            }
        }

    }

    override fun getNonVatReason(): String {
        val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
        return "${nonVatReasonEditText?.text}"
    }

    override fun posMarkValidationFailed() {
        // Shows the error on the layout around the POS mark when the presenter finds the mark
        // already in use.
        requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkTextView).error = getString(R.string.pos_mark_exists)
    }

    private fun showReceiptResetCounterDialog() {
        // The reset warning is followed by the usual save-configuration question in a single
        // message.
        val message = "${getString(R.string.receipt_counter_reset_popup_message)} ${getString(R.string.settings_save_configurations)}"
        AlertDialog.Builder(requireContext(), com.torratix.ecr.R.style.ECRAlertDialogs)
                .setTitle(getString(R.string.warning))
                .setMessage(message)
                .setCancelable(true)
                .setIcon(resources.getDrawable(com.torratix.ecr.R.drawable.ic_warning, null))
                .setPositiveButton(R.string.button_accept) { dialog, _ ->
                    dialog.dismiss()
                    // Remembered until the save result arrives, so the counter is reset only after
                    // the establishment data has actually been saved.
                    shouldResetReceiptCounter = true
                    validatePosAndEstablishmentThenSave()
                }
                .setNeutralButton(com.torratix.ecr.R.string.button_cancel) { dialog, _ ->
                    dialog.dismiss()
                    hideSavingProgressBar()
                }
                .show()
    }

    override fun getCompanyId() = ""

    /**
     * Unlike the other getters, a missing view here throws instead of returning text.
     */
    override fun getEstablishmentResponsiblePerson() = "${requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText).text}"

    /**
     * Does nothing visible if the fragment has no activity. On success it reloads the data,
     * disables the save button until the next edit, and resets the receipt counter if the reset
     * dialog was accepted; on error the flag is left as it was.
     */
    override fun onEstablishmentValuesSaved(error: ECRError?) {
        hideSavingProgressBar()
        val context = activity
        if (context != null) {
            if (error == null) { //no error
                Snack.build(context).setText(getString(R.string.settings_establishment_information_saved)).setBackgroundColor(Snack.COLOR_SUCCESS).show()
                reload()
                requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig).isEnabled = false
                if (shouldResetReceiptCounter) this.context?.let { ReceiptProvider.resetReceiptCounter(it) }
                shouldResetReceiptCounter = false
            } else {
                Snack.build(context).setText(getString(R.string.settings_establishment_information_save_error)).setBackgroundColor(Snack.COLOR_ERROR).show()
            }
        }
    }

    /**
     * The non-VAT reason is checked on every call, but it only blocks the save when the VAT payer
     * switch is off; otherwise the base checks decide.
     */
    override fun companyContainsInputError(): Boolean {
        val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
        val notVatReasonTextView = requireView().findViewById<TextInputLayout>(R.id.notVatReasonTextView)
        val validNonVatReason = isValidField(nonVatReasonEditText, notVatReasonTextView)
        return if (!getVatPayerSwitchChecked() && !validNonVatReason) true else super.companyContainsInputError()
    }

    /**
     * Every check is run and stored before combining, rather than stopping at the first failure,
     * so all invalid fields show their errors at once. The progress bar is shown here even when
     * the result is an error, which is why callers hide it on failure.
     */
    override fun establishmentContainsInputError(): Boolean {
        showSavingProgressBar()

        val establishmentNameEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText)
        val establishmentNameTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentNameTextView)
        val validName = isValidField(establishmentNameEditText, establishmentNameTextView)

        // address fields are only required for a fixed location
        var validAddress = true
        var validCity = true
        var validZip = true
        if (!getEstablishmentNotFixedLocation()) {
            val addressEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText)
            val addressTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentAddressTextView)
            validAddress = isValidField(addressEditText, addressTextView)
            val cityEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText)
            val cityTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentCityTextView)
            validCity = isValidField(cityEditText, cityTextView)
            val zipEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentZipPostalCodeEditText)
            val zipTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentZipPostalTextView)
            validZip = isValidField(zipEditText, zipTextView)
        }

        val posMarkEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText)
        val posMarkTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkTextView)
        var validPosMark = isValidField(posMarkEditText, posMarkTextView)
        // A POS mark with a leading zero, such as "01", is rejected even if the basic check
        // passed, and the error text is replaced.
        if ("${posMarkEditText.text}".startsWith("0")) {
            posMarkTextView.error = getString(R.string.pos_mark_zero_error)
            validPosMark = false
        }

        val responsiblePersonEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText)
        val responsiblePersonTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentResponsiblePersonTextView)
        val validResponsiblePerson = isValidField(responsiblePersonEditText, responsiblePersonTextView)

        val establishmentMarkEditText = requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText)
        val establishmentMarkTextView = requireView().findViewById<TextInputLayout>(R.id.establishmentMarkTextView)
        val validEstablishmentMark = isEstablishmentMarkFormatValid(establishmentMarkEditText, establishmentMarkTextView)

        // True means at least one field failed.
        return !(validPosMark && validName && validAddress && validCity && validZip && validResponsiblePerson && validEstablishmentMark)
    }

    /**
     * Checks run in order: empty, then non-alphanumeric, then length against the integer resource.
     * The regex alone would accept an empty string, so emptiness is tested first. Example: with a
     * maximum of 4, "AB12" passes and clears the error, "AB-1" fails the character check, and
     * "ABC12" is too long. With no context attached no check runs and the result is true.
     */
    private fun isEstablishmentMarkFormatValid(textInput: TextInputEditText?, textLayout: TextInputLayout?): Boolean {
        val textVal = "${textInput?.text}"
        var valid = true
        val alphaNumRegex = Regex("^[a-zA-Z0-9]*$")
        context?.let { ctx ->
            when {
                textVal.isEmpty() -> {
                    textLayout?.error = ctx.getString(R.string.error_field_empty)
                    valid = false
                }
                !textVal.matches(alphaNumRegex) -> {
                    textLayout?.error = ctx.getString(R.string.error_only_alphanumeric_signs_allowed)
                    valid = false
                }
                textVal.length <= ctx.resources.getInteger(R.integer.company_establishment_mark_max_length) -> {
                    textLayout?.error = null
                    valid = true
                }
                else -> {
                    textLayout?.error = ctx.getString(R.string.error_field_too_long)
                    valid = false
                }
            }
        }
        return valid
    }

    /**
     * Each field gets the shared watcher plus its own EditTextChangedTextWatcher.
     */
    override fun addTextChangeListeners() {
        super.addTextChangeListeners()

        val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
        companyChangeListener = CompanyEstablishmentFragment.CustomTextWatcher(nonVatReasonEditText)
        for (editText in companyFields) {
            editText.addTextChangedListener(companyChangeListener)
            editText.addTextChangedListener(EditTextChangedTextWatcher(editText))
        }

        val saveButton = requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)
        establishmentsChangeListener = CompanyEstablishmentFragment.CustomTextWatcher(saveButton)
        for (editText in establishmentFields) {
            editText.addTextChangedListener(establishmentsChangeListener)
            editText.addTextChangedListener(EditTextChangedTextWatcher(editText))
        }

        //special case for not fixed location
        requireView().findViewById<AppCompatCheckBox>(R.id.establishmentNotFixedLocationCheckBox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<TextInputLayout>(R.id.establishmentCityTextView)?.isEnabled = !isChecked
            requireView().findViewById<TextInputLayout>(R.id.establishmentAddressTextView)?.isEnabled = !isChecked
            requireView().findViewById<TextInputLayout>(R.id.establishmentZipPostalTextView)?.isEnabled = !isChecked
            // The checkbox is not a text field, so it enables the save button itself; the enabled
            // state of the address layouts follows the same rule as
            // setEstablishmentNotFixedLocation.
            requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)?.isEnabled = true
        }


    }

    /**
     * The listener only reacts to later changes, so the block after it applies the current switch
     * state once when the listener is attached.
     */
    override fun setVatPayerSwitchListener() {
        requireView().findViewById<Switch>(R.id.vatPayerSwitch)?.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                val notVatReasonTextView = requireView().findViewById<TextInputLayout>(R.id.notVatReasonTextView)
                notVatReasonTextView?.visibility = View.VISIBLE
                val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
                // Turning the switch off replaces any typed reason with the default text.
                nonVatReasonEditText?.setText(getString(R.string.print_no_vat_payer_hr_2025))
            } else {
                val notVatReasonTextView = requireView().findViewById<TextInputLayout>(R.id.notVatReasonTextView)
                notVatReasonTextView?.visibility = View.GONE
                val nonVatReasonEditText = requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)
                // Clearing the reason keeps getNonVatReason empty for VAT payers.
                nonVatReasonEditText?.setText("")
            }
            // Any switch change counts as an unsaved company edit.
            requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig)?.isEnabled = true

            //Validate print switch
            toggleVatPrintSwitch()
        }
        // Applies the current switch state once: an empty reason for a non-VAT payer is filled
        // with the default and the field is shown; for a VAT payer it is hidden.
        if (!getVatPayerSwitchChecked()) {
            if (getNonVatReason().isEmpty())
                requireView().findViewById<TextInputEditText>(R.id.nonVatReasonEditText)?.setText(getString(R.string.print_no_vat_payer_hr_2025))
            requireView().findViewById<TextInputLayout>(R.id.notVatReasonTextView)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextInputLayout>(R.id.notVatReasonTextView)?.visibility = View.GONE
        }
    }

    /**
     * The mark as last loaded; performSaveEstablishmentConfig compares the typed value with it to
     * decide whether the receipt counter has to be reset.
     */
    var initialEstablishmentMark: String = ""
    override fun setEstablishmentMark(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText)?.setText(text)
        initialEstablishmentMark = text
    }

    /**
     * The POS mark as last loaded, compared in the same way as initialEstablishmentMark.
     */
    var initialPosMark: String = ""
    override fun setEstablishmentPostMark(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText)?.setText(text)
        initialPosMark = text
    }

    override fun setEstablishmentResponsiblePerson(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentResponsiblePersonEditText)?.setText(text)
    }

    /**
     * Read directly from the checkbox, so validation follows what is on screen, not what was
     * loaded.
     */
    override fun getEstablishmentNotFixedLocation(): Boolean = requireView().findViewById<AppCompatCheckBox>(R.id.establishmentNotFixedLocationCheckBox).isChecked

    /**
     * Sets the checkbox and disables the address, city and ZIP layouts for a not-fixed location.
     */
    override fun setEstablishmentNotFixedLocation(isNotFixedLocation: Boolean) {
        requireView().findViewById<AppCompatCheckBox>(R.id.establishmentNotFixedLocationCheckBox).isChecked = isNotFixedLocation
        requireView().findViewById<TextInputLayout>(R.id.establishmentCityTextView)?.isEnabled = !isNotFixedLocation
        requireView().findViewById<TextInputLayout>(R.id.establishmentAddressTextView)?.isEnabled = !isNotFixedLocation
        requireView().findViewById<TextInputLayout>(R.id.establishmentZipPostalTextView)?.isEnabled = !isNotFixedLocation
    }

    companion object {
        /**
         * Preference file name shared by getCanPrintPerson and setPrintPerson.
         */
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val PRINT_RESPONSIBLE_PERSON = "PRINT_RESPONSIBLE_PERSON"
        const val EMPTY: String = ""
    }

}
