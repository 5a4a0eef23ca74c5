/*
 * Shows and edits company, establishment and device settings, with one save button for each
 * section. A presenter fills the form through the set methods and reads it back through the get
 * methods when saving. The device name is instead written straight to the model's config service.
 * Save buttons start disabled and are enabled by text watchers and switch listeners, so an enabled
 * button marks unsaved edits, and reloadIfNoChanges reloads stored values only while all three are
 * disabled. The field lists are filled in onViewCreated before onResume attaches watchers to them,
 * and button and switch states survive recreation through the saved-instance Bundle.
 */
package com.torratix.ecr.screenSettings.companyEstablishment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch

import androidx.appcompat.widget.AppCompatTextView

import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.utils.InputTextUtil
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.util.regex.Pattern

/**
 * The fragment acts as its own view for the presenter; its open members let a subclass change the
 * field sets, the company ID check, field validation, reloading and the establishment save flow.
 */
open class CompanyEstablishmentFragment : BaseViewStubFragment(), CompanyEstablishmentView {

    companion object {
        const val TAG = "SettingsFragmentCZE"

        /**
         * Bundle keys under which saveVariablesToOutState stores the three save-button enabled
         * flags and the two switch states; loadVariablesFromOutState reads them back with
         * getBoolean, which yields false for a missing key.
         */
        const val EXTRA_SETTINGS_SAVE_COMPANY_BUTTON_STATE =
            "com.torratix.ecr.extra.SETTINGS_FRAGMENT_CZE_SAVE_COMPANY"

        const val EXTRA_SETTINGS_SAVE_ESTABLISHMENT_BUTTON_STATE =
            "com.torratix.ecr.extra.SETTINGS_FRAGMENT_CZE_SAVE_ESTABLISHMENT"

        const val EXTRA_SETTINGS_SAVE_DEVICE_BUTTON_STATE =
            "com.torratix.ecr.extra.SETTINGS_FRAGMENT_CZE_SAVE_DEVICE"

        const val EXTRA_SETTINGS_VAT_SWITCH_STATE =
            "com.torratix.ecr.extra.SETTINGS_FRAGMENT_CZE_VAT_SWITCH"

        const val EXTRA_SETTINGS_VAT_PRINT =
            "com.torratix.ecr.extra.SETTINGS_FRAGMENT_CZE_VAT_PRINT"

    }

    /**
     * The edit texts whose changes enable each section's save button. The set*EditFields methods
     * refill them in onViewCreated, and addTextChangeListeners and removeSaveButtonWatchers walk
     * them, so a view left out of a list never enables its button.
     */
    val companyFields: MutableList<TextInputEditText> = ArrayList()
    val establishmentFields: MutableList<TextInputEditText> = ArrayList()
    val deviceFields: MutableList<TextInputEditText> = ArrayList()

    /**
     * Set in onCreate or earlier through setPresenter; any use before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var presenter: CompanyEstablishmentPresenter
    /**
     * The watcher instances last attached for each section, kept so the next onResume can detach
     * exactly those; all three are null until the first resume.
     */
    private var companyChangeListener: TextWatcher? = null
    private var establishmentsChangeListener: TextWatcher? = null
    private var deviceChangeListener: TextWatcher? = null

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter injected through setPresenter before onCreate is kept; otherwise
        // createPresenter builds the default one, and either way it exists before the base class's
        // onCreate runs.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_company_establishment
    }

    open fun setCompanyEditFields() {
        // Clearing first keeps the list free of duplicates when this runs again for a new view.
        companyFields.clear()
        companyFields.add(requireView().findViewById<TextInputEditText>(R.id.vatIdEditText))
        companyFields.add(requireView().findViewById<TextInputEditText>(R.id.companyNameEditText))
        companyFields.add(requireView().findViewById<TextInputEditText>(R.id.addressLine1EditText))
        companyFields.add(requireView().findViewById<TextInputEditText>(R.id.zipPostalCodeEditText))
        companyFields.add(requireView().findViewById<TextInputEditText>(R.id.cityEditText))

        // The company ID view is added through an open hook, so a subclass can replace or drop it
        // without redoing the five views above.
        setupCompanyID()

    }

    open fun setupCompanyID() {
        companyFields.add(
            requireView().findViewById<TextInputEditText>(R.id.companyIdEditText)
        )
    }

    open fun setEstablishmentEditFields(){
        establishmentFields.clear()
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText))
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText))
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText))
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentZipPostalCodeEditText))
        // These are the same six views that establishmentContainsInputError checks.
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText))
        establishmentFields.add(requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText))
    }

    private fun setDeviceEditFields(){
        deviceFields.clear()
        deviceFields.add(requireView().findViewById<TextInputEditText>(R.id.deviceNameEditText))
    }

    protected fun showSavingProgressBar() {
        // Posted to the UI thread, so save callbacks can call it from any thread; with no activity
        // attached nothing happens. Each lookup uses ?., so a layout lacking one of the three
        // views still shows the others.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.VISIBLE
        }
    }

    protected fun hideSavingProgressBar() {
        // Counterpart of showSavingProgressBar, called by every save-result callback whether the
        // save succeeded or failed.
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.visibility = View.GONE
        }
    }

    override fun onResume() {
        // The previous save-button watchers are removed first, so values set by the reload do not
        // enable the save buttons. The validation watchers are still added again on every pass.
        removeSaveButtonWatchers()
        // Stored values are reloaded only when no section has unsaved edits.
        reloadIfNoChanges()
        addTextChangeListeners()
        // setOnCheckedChangeListener replaces any earlier listener, so repeated resumes leave one
        // listener per switch, unlike the text watchers.
        setVatPayerSwitchListener()
        setPrintVatSwitchListener()
        // This runs after any reload above, so it reflects the VAT payer state at this moment.
        toggleVatPrintSwitch()
        super.onResume()
    }

    /**
     * Uses the references from the previous addTextChangeListeners call, so it must run before
     * that call overwrites them; otherwise the old watchers would stay attached with nothing left
     * to remove them. On the first resume all three are null and nothing is removed.
     */
    private fun removeSaveButtonWatchers() {
        companyChangeListener?.let { l -> companyFields.forEach { it.removeTextChangedListener(l) } }
        establishmentsChangeListener?.let { l -> establishmentFields.forEach { it.removeTextChangedListener(l) } }
        deviceChangeListener?.let { l -> deviceFields.forEach { it.removeTextChangedListener(l) } }
    }

    override fun addTextChangeListeners() {
        // One watcher per section is shared by all of that section's fields, so an edit to any of
        // them enables the same button.
        companyChangeListener = CustomTextWatcher(requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig))
        establishmentsChangeListener = CustomTextWatcher(requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig))
        deviceChangeListener = CustomTextWatcher(requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig))

        // a second watcher validates each field once it contains text
        for (editText in companyFields) {
            editText.addTextChangedListener(companyChangeListener)
            editText.addTextChangedListener(EditTextChangedTextWatcher(editText))
        }

        for (editText in establishmentFields) {
            editText.addTextChangedListener(establishmentsChangeListener)
            editText.addTextChangedListener(EditTextChangedTextWatcher(editText))
        }

        for (editText in deviceFields) {
            editText.addTextChangedListener(deviceChangeListener)
            editText.addTextChangedListener(EditTextChangedTextWatcher(editText))
        }
    }

    override fun setVatPayerSwitchListener(){
        // Any change of the VAT payer switch counts as a company edit and applies again the rule
        // that a VAT payer must print VAT.
        requireView().findViewById<Switch>(R.id.vatPayerSwitch).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig).isEnabled = true
            toggleVatPrintSwitch()
        }
    }

    override fun setPrintVatSwitchListener(){
        // The listener fires only on a real change of state, including one made in code by
        // toggleVatPrintSwitch, setPrintVat or a state restore, and each counts as a company edit.
        requireView().findViewById<Switch>(R.id.printVatSwitch).setOnCheckedChangeListener { _, _ ->
            requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig).isEnabled = true
        }
    }

    override fun getModel(): Model = ecrModel

    /**
     * When the presenter reports a VAT payer, print VAT is forced on and locked; otherwise the
     * switch is only unlocked and keeps its state. Example: for a VAT payer with print VAT off,
     * the switch becomes checked and disabled, and because onResume attached the print listener
     * just before, that change also enables the company save button.
     */
    override fun toggleVatPrintSwitch() {
        if (presenter.isVatPayer()) {
            requireView().findViewById<Switch>(R.id.printVatSwitch).isChecked = true
            requireView().findViewById<Switch>(R.id.printVatSwitch).isEnabled = false
        } else {
            requireView().findViewById<Switch>(R.id.printVatSwitch).isEnabled = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Values are loaded here only for users with READ_ESTABLISHMENT. Watchers are not attached
        // until onResume, so this load enables no save button.
        if (ecrModel.userService.currentUserHasPermission("READ_ESTABLISHMENT")) {
            reload()
        }

        // These must run before onResume, which attaches watchers to whatever the lists hold at
        // that point.
        setCompanyEditFields()
        setEstablishmentEditFields()
        setDeviceEditFields()

        // Runs after the load above, so with a non-empty prefix any VAT ID already in the field is
        // replaced by the bare prefix; onViewStateRestored, which follows onViewCreated, may load
        // values again.
        setPrefixValidation()

        // Every section starts clean, which is what lets reloadIfNoChanges reload on the first
        // resume.
        requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig).isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig).isEnabled = false
        requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig).isEnabled = false

        requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig).setOnClickListener {
            // Validation runs before the dialog and marks every failing field; the dialog appears
            // only when nothing failed, and the save runs only on confirm.
            if (!companyContainsInputError())
                // Cancelable, so the back key closes it without saving, just like the cancel
                // button.
                AlertDialog.Builder(requireContext(), R.style.ECRAlertDialogs)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.settings_save_configurations))
                    .setCancelable(true)
                    .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                    .setPositiveButton(R.string.button_confirm) { dialog, _ ->
                        dialog.dismiss()
                        saveCompanyConfig()
                    }
                    .setNeutralButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
        }

        requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig).setOnClickListener {
            // Delegated to an open method, so a subclass can change the establishment flow; the
            // company and device flows stay inline.
            performSaveEstablishmentConfig()
        }

        requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig).setOnClickListener {
            // The same validate-then-confirm flow as the company section, checking only the device
            // name.
            if (!deviceContainsInputError())
                AlertDialog.Builder(requireContext(), R.style.ECRAlertDialogs)
                    .setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.settings_save_configurations))
                    .setCancelable(true)
                    .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                    .setPositiveButton(R.string.button_confirm) { dialog, _ ->
                        dialog.dismiss()
                        saveDeviceConfig()
                    }
                    .setNeutralButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                    .show()
        }

        // The ?. lets a layout without this info button skip it; Snack needs a context, so a tap
        // while detached shows nothing.
        requireView().findViewById<View>(R.id.infoButtonPosMark)?.setOnClickListener {
            context?.let {
                Snack.build(it)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.settings_info_pos_mark))
                    .show()
            }
        }

        requireView().findViewById<View>(R.id.infoButtonEstablishmentMark)?.setOnClickListener {
            context?.let {
                Snack.build(it)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.settings_info_establishment_mark))
                    .show()
            }
        }

        // The print-VAT row is shown or hidden once per view creation, based on the presenter's
        // answer at that moment.
        if (presenter.shouldShowPrintVatOption()){
            requireView().findViewById<LinearLayout>(R.id.printVatLayout)?.visibility = View.VISIBLE // activated Switch option
        }else{
            requireView().findViewById<LinearLayout>(R.id.printVatLayout)?.visibility = View.GONE
        }

    }

    /**
     * Every empty establishment field is marked before the decision is made, and nothing is saved
     * without confirmation.
     */
    open fun performSaveEstablishmentConfig() {
        if (!establishmentContainsInputError())
            AlertDialog.Builder(requireContext(), R.style.ECRAlertDialogs)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.settings_save_configurations))
                .setCancelable(true)
                .setIcon(resources.getDrawable(R.drawable.ic_warning, null))
                .setPositiveButton(R.string.button_confirm) { dialog, _ ->
                    dialog.dismiss()
                    saveEstablishmentConfig()
                }
                .setNeutralButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    // endregion

    private fun setPrefixValidation() {
        // A detached fragment, or an application context that is not this app's Application class,
        // gives an empty prefix, so only the input type is set and no reset or prefix watcher
        // follows.
        val app = context?.applicationContext as? Application
        val prefix = app?.getTaxIdPrefix() ?: ""

        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).inputType = InputTextUtil().getInputType(prefix)

        if (prefix.isNotEmpty()) {
            resetTaxIdField(prefix)
            // Keeps the field starting with the prefix. Example: with prefix "AB" and text
            // "AB123", deleting the B leaves "A123", which fails startsWith, so the field is reset
            // to "AB" and the digits are lost. The reset fires this watcher again, and "AB"
            // passes, which stops the recursion. This watcher is attached once per view and never
            // removed.
            requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    if (!s.toString().startsWith(prefix)) {
                        resetTaxIdField(prefix)
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            })
        }
    }

    fun resetTaxIdField(prefix: String) {
        // setText fires the field's watchers, including the prefix watcher and, once onResume has
        // attached it, the company save watcher.
        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).setText(prefix)
        // Moves the cursor to the end so typing continues after the prefix. The Editable is cast
        // to Spannable, which Editable extends, and the length falls back to 0 when the text is
        // null.
        Selection.setSelection(requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text as Spannable, requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text?.length ?: 0)
    }

    // region Presenter callbacks

    override fun getPrintVatSwitchChecked(): Boolean {
        // The getters read the widgets at call time, so the presenter saves exactly what is on
        // screen when it reads them.
        return requireView().findViewById<Switch>(R.id.printVatSwitch).isChecked
    }

    override fun getVatPayerSwitchChecked(): Boolean {
        return requireView().findViewById<Switch>(R.id.vatPayerSwitch).isChecked
    }

    override fun getCompanyName(): String {
        return requireView().findViewById<TextInputEditText>(R.id.companyNameEditText).text.toString()
    }

    override fun getCompanyId(): String {
        return requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).text.toString()
    }

    override fun getVatId(): String {
        return requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text.toString()
    }

    override fun getAddressLine1(): String {
        return requireView().findViewById<TextInputEditText>(R.id.addressLine1EditText).text.toString()
    }

    override fun getCity(): String {
        return requireView().findViewById<TextInputEditText>(R.id.cityEditText).text.toString()
    }

    override fun getZipCode(): String {
        return requireView().findViewById<TextInputEditText>(R.id.zipPostalCodeEditText).text.toString()
    }

    /**
     * Shows the overlay and hands off to the presenter, which reads the getters above and reports
     * through onCompanyValuesSaved; the overlay stays up until that callback arrives.
     */
    open fun saveCompanyConfig() {
        showSavingProgressBar()
        presenter.setCompanyValuesToConfig()
    }

    protected fun saveEstablishmentConfig() {
        showSavingProgressBar()
        presenter.setEstablishmentValuesToConfig()
    }

    /**
     * On success the button is disabled again, marking the section clean so reloadIfNoChanges may
     * reload it. On failure it stays enabled, so the edits are kept and can be saved again. With
     * no activity attached, no snack appears and the button keeps its state.
     */
    override fun onCompanyValuesSaved(error: ECRError?) {
        hideSavingProgressBar()
        activity?.let {
            if (error == null) {
                Snack.build(it)
                    .setText(getString(R.string.settings_company_information_saved))
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
                requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig).isEnabled = false

            } else {
                Snack.build(it)
                    .setText(getString(R.string.settings_company_information_save_error))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }

    /**
     * Handles the result the same way as onCompanyValuesSaved, for the establishment button.
     */
    override fun onEstablishmentValuesSaved(error: ECRError?) {
        hideSavingProgressBar()
        activity?.let {
            if (error == null) {
                Snack.build(it)
                    .setText(getString(R.string.settings_establishment_information_saved))
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .show()
                requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig).isEnabled = false

            } else {
                Snack.build(it)
                    .setText(getString(R.string.settings_establishment_information_save_error))
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .show()
            }
        }
    }

    private fun saveDeviceConfig() {
        showSavingProgressBar()
        // The device name goes straight to the model's device config under the WRITE_ESTABLISHMENT
        // permission, without the presenter. The name is read when the save starts, and the lambda
        // receives a null error on success.
        ecrModel.configService.config.device
            .setValues("WRITE_ESTABLISHMENT",
                mapOf("device_name" to requireView().findViewById<TextInputEditText>(R.id.deviceNameEditText).text.toString()),
                { error ->
                    hideSavingProgressBar()
                    // Success disables the device save button and failure leaves it enabled, as in
                    // onCompanyValuesSaved.
                    activity?.let {
                        if (error == null) {
                            Snack.build(it)
                                .setText(getString(R.string.settings_device_information_saved))
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .show()
                            requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig).isEnabled = false

                        } else {
                            Snack.build(it)
                                .setText(getString(R.string.settings_device_information_save_error))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .show()
                        }
                    }
                })
    }

    /**
     * Checks only for emptiness, without trimming, so a field holding only spaces passes. The
     * layout's error is set on failure and cleared on success, so a later valid check removes an
     * earlier error.
     */
    open fun isValidField(editText: TextInputEditText, textInputEditText: TextInputLayout): Boolean {
        return if (editText.text.toString().isEmpty()) {
            textInputEditText.error = getString(R.string.error_field_empty)
            false
        } else {
            textInputEditText.error = null
            true
        }
    }

    override fun establishmentContainsInputError(): Boolean {
        // every field is validated so that all errors are shown at once
        val validName = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentNameTextView))
        val validAddress = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentAddressTextView)
        )
        val validCity = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentCityTextView)
        )
        val validZip = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentZipPostalCodeEditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentZipPostalTextView)
        )
        val validPosMark = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentPosMarkTextView)
        )
        val validMark = isValidField(
            requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText),
            requireView().findViewById<TextInputLayout>(R.id.establishmentMarkTextView)
        )
        return !validPosMark || !validMark || !validName || !validAddress || !validCity || !validZip
    }

    override fun companyContainsInputError(): Boolean {
        // All four plain fields are checked, and each sets or clears its own error before the
        // result is combined.
        val validName = isValidField(requireView().findViewById<TextInputEditText>(R.id.companyNameEditText), requireView().findViewById<TextInputLayout>(R.id.companyNameTextView))
        val validAddress = isValidField(requireView().findViewById<TextInputEditText>(R.id.addressLine1EditText), requireView().findViewById<TextInputLayout>(R.id.addressTextView1))
        val validCity = isValidField(requireView().findViewById<TextInputEditText>(R.id.cityEditText), requireView().findViewById<TextInputLayout>(R.id.companyCityEditTextLayout))
        val validZip = isValidField(requireView().findViewById<TextInputEditText>(R.id.zipPostalCodeEditText), requireView().findViewById<TextInputLayout>(R.id.zipPostalTextView))
        var containsErrors = !validName || !validAddress || !validCity || !validZip

        // With no context, the company ID and VAT ID checks are skipped, and only the four fields
        // above decide the result.
        context?.let { it ->
            containsErrors = containsErrors || checkCompanyID(it)

            // The VAT ID is trimmed before both checks, so surrounding spaces neither fail it nor
            // count as content. matches() needs the whole trimmed text to fit the regex resource,
            // not just a part of it; a match clears any earlier error.
            val pattern = Pattern.compile(getString(R.string.regex_for_tax_id))
            if (requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text.toString().trim().isEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.vatIdTextView).error = getString(R.string.error_field_empty)
                containsErrors = true
            } else if (!pattern.matcher(requireView().findViewById<TextInputEditText>(R.id.vatIdEditText).text.toString().trim()).matches()) {
                requireView().findViewById<TextInputLayout>(R.id.vatIdTextView).error =
                    getString(R.string.error_incorrect_format)
                containsErrors = true
            }
            else{
                requireView().findViewById<TextInputLayout>(R.id.vatIdTextView).error = null
            }
        }

        return containsErrors
    }

    /**
     * Returns true when there is an error. The raw text length is compared with the min and max
     * integer resources, and both bounds are allowed. Example: with a minimum of 8 and a maximum
     * of 10, 7 characters gives the too-short error, 8 to 10 clear the error and 11 gives the
     * too-long error.
     */
    open fun checkCompanyID(context: Context): Boolean {
        var containErrors = false
        if (requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).length() < context.resources.getInteger(R.integer.company_company_id_min_length)) {
            requireView().findViewById<TextInputLayout>(R.id.companyIdTextView).error =
                context.resources.getString(R.string.settings_partners_company_id_too_short)
            containErrors = true
        } else if (requireView().findViewById<TextInputEditText>(R.id.companyIdEditText).length() > context.resources.getInteger(R.integer.company_company_id_max_length)) {
            requireView().findViewById<TextInputLayout>(R.id.companyIdTextView).error =
                context.resources.getString(R.string.settings_partners_company_id_too_long)
            containErrors = true
        }
        else{
            requireView().findViewById<TextInputLayout>(R.id.companyIdTextView).error = null
        }
        return containErrors
    }

    /**
     * The device section has a single required field.
     */
    private fun deviceContainsInputError(): Boolean =
        !isValidField(
            requireView().findViewById<TextInputEditText>(R.id.deviceNameEditText), requireView().findViewById<TextInputLayout>(
                R.id.deviceNameTextView)
        )

    /**
     * Called from onViewCreated, onViewStateRestored and reloadIfNoChanges, so on a fresh view a
     * reload can run in each of them.
     */
    open fun reload() {
        presenter.reload()
    }

    /**
     * The presenter calls these setters when loading. Each setText fires whatever watchers are
     * attached, which is why onResume detaches the save watchers before reloading and
     * reloadIfNoChanges disables the buttons afterwards.
     */
    override fun setCompanyId(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.companyIdEditText)?.setText(text)
    }

    override fun setVatId(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.vatIdEditText)?.setText(text)
    }

    override fun setCompanyName(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.companyNameEditText)?.setText(text)
    }

    override fun setAddressLine1(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.addressLine1EditText)?.setText(text)
    }

    override fun setCity(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.cityEditText)?.setText(text)
    }

    override fun setZipPostalCode(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.zipPostalCodeEditText)?.setText(text)
    }

    /**
     * Changing the state here fires the VAT payer listener if it is attached, which enables the
     * company save button and calls toggleVatPrintSwitch again.
     */
    override fun setVatPayer(checked: Boolean) {
        requireView().findViewById<Switch>(R.id.vatPayerSwitch)?.isChecked = checked
    }

    override fun setPrintVat(checked: Boolean) {
        requireView().findViewById<Switch>(R.id.printVatSwitch)?.isChecked = checked
    }

    override fun setEstablishmentName(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText)?.setText(text)
    }

    override fun setEstablishmentAddressLine1(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText)?.setText(text)
    }

    override fun setEstablishmentCity(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText)?.setText(text)
    }

    override fun setEstablishmentZipPostalCode(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentZipPostalCodeEditText)?.setText(text)
    }

    override fun setEstablishmentMark(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText)?.setText(text)
    }

    override fun setEstablishmentPostMark(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText)?.setText(text)
    }

    override fun getEstablishmentCompanyName(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentNameEditText).text.toString()
    }

    override fun getEstablishmentAddressLine1(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentAddressLine1EditText).text.toString()
    }

    override fun getEstablishmentMark(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentMarkEditText).text.toString()
    }

    override fun getEstablishmentPosMark(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentPosMarkEditText).text.toString()
    }

    override fun getEstablishmentCity(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentCityEditText).text.toString()
    }

    override fun getEstablishmentZipCode(): String {
        return requireView().findViewById<TextInputEditText>(R.id.establishmentZipPostalCodeEditText).text.toString()
    }

    override fun setDeviceName(text: String) {
        requireView().findViewById<TextInputEditText>(R.id.deviceNameEditText)?.setText(text)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The base state is saved first, then the five flags of this fragment.
        super.onSaveInstanceState(outState)
        saveVariablesToOutState(outState)
    }

    /**
     * Runs after onViewCreated and before onResume. With no saved state the form is loaded from
     * storage. With saved state, the stored button and switch flags are applied instead, and a
     * reload follows only if all three buttons come back disabled.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState == null) reload()
        else loadVariablesFromOutState(savedInstanceState)
    }

    /**
     * Only the five flags are written here; the text of the fields is not.
     */
    override fun saveVariablesToOutState(outState: Bundle) {
        saveSaveCompanyConfig(outState)
        saveSaveEstablishmentConfig(outState)
        saveSaveDeviceConfig(outState)
        saveVatPayerSwitchState(outState)
        savePrintVatSwitch(outState)
    }

    override fun saveSaveCompanyConfig(outState: Bundle) {
        // If the button is absent, isEnabled is null and no key is written, so the load side reads
        // false for it.
        val enabled = requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig)?.isEnabled
        enabled?.let { outState.putBoolean(EXTRA_SETTINGS_SAVE_COMPANY_BUTTON_STATE, it) }
    }

    override fun saveSaveEstablishmentConfig(outState: Bundle) {
        val enabled = requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)?.isEnabled
        enabled?.let { outState.putBoolean(EXTRA_SETTINGS_SAVE_ESTABLISHMENT_BUTTON_STATE, it) }
    }

    override fun saveSaveDeviceConfig(outState: Bundle) {
        val enabled = requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig)?.isEnabled
        enabled?.let { outState.putBoolean(EXTRA_SETTINGS_SAVE_DEVICE_BUTTON_STATE, it) }
    }

    override fun saveVatPayerSwitchState(outState: Bundle) {
        val checked = requireView().findViewById<Switch>(R.id.vatPayerSwitch)?.isChecked
        checked?.let { outState.putBoolean(EXTRA_SETTINGS_VAT_SWITCH_STATE, it) }
    }

    override fun savePrintVatSwitch(outState: Bundle) {
        val checked = requireView().findViewById<Switch>(R.id.printVatSwitch)?.isChecked
        checked?.let { outState.putBoolean(EXTRA_SETTINGS_VAT_PRINT, it) }
    }


    /**
     * Buttons are restored before reloadIfNoChanges, which needs their saved states to decide. The
     * switch listeners are attached only in the onResume that follows, so restoring a switch here
     * enables no save button.
     */
    override fun loadVariablesFromOutState(savedInstanceState: Bundle) {
        loadSaveCompanyConfig(savedInstanceState)
        loadSaveEstablishmentConfig(savedInstanceState)
        loadSaveDeviceConfig(savedInstanceState)
        loadVatPayerSwitchState(savedInstanceState)
        loadPrintVatSwitchState(savedInstanceState)
        // If any section was dirty when the state was saved, nothing is reloaded and the restored
        // state stays; otherwise a reload overwrites the restored switch states with stored
        // values.
        reloadIfNoChanges()
    }

    override fun loadSaveCompanyConfig(savedInstanceState: Bundle) {
        requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig)?.isEnabled = savedInstanceState.getBoolean(EXTRA_SETTINGS_SAVE_COMPANY_BUTTON_STATE)
    }

    override fun loadSaveEstablishmentConfig(savedInstanceState: Bundle) {
        requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)?.isEnabled = savedInstanceState.getBoolean(EXTRA_SETTINGS_SAVE_ESTABLISHMENT_BUTTON_STATE)
    }

    override fun loadSaveDeviceConfig(savedInstanceState: Bundle) {
        requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig)?.isEnabled = savedInstanceState.getBoolean(EXTRA_SETTINGS_SAVE_DEVICE_BUTTON_STATE)
    }

    override fun loadVatPayerSwitchState(savedInstanceState: Bundle) {
        requireView().findViewById<Switch>(R.id.vatPayerSwitch)?.isChecked = savedInstanceState.getBoolean(EXTRA_SETTINGS_VAT_SWITCH_STATE)
    }

    override fun loadPrintVatSwitchState(savedInstanceState: Bundle) {
        requireView().findViewById<Switch>(R.id.printVatSwitch)?.isChecked = savedInstanceState.getBoolean(EXTRA_SETTINGS_VAT_PRINT)
    }


    /**
     * Reloads only when all three buttons are found and disabled; a missing button gives null,
     * which is not true, so it blocks the reload. Example: company clean but establishment edited
     * gives establishmentSaveDisabled false, so nothing reloads and the establishment edits
     * survive.
     */
    override fun reloadIfNoChanges() {
        // it means all buttons are disabled, ie. no changes so reload page
        val companySaveDisabled = requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig)?.isEnabled?.not()
        val establishmentSaveDisabled = requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)?.isEnabled?.not()
        val deviceSaveDisabled = requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig)?.isEnabled?.not()
        if (companySaveDisabled == true && establishmentSaveDisabled == true && deviceSaveDisabled == true) {
            reload()
            // A reload is no edit: a watcher a subclass left attached may have fired on it.
            requireView().findViewById<MaterialButton>(R.id.saveCompanyConfig)?.isEnabled = false
            requireView().findViewById<MaterialButton>(R.id.saveEstablishmentConfig)?.isEnabled = false
            requireView().findViewById<MaterialButton>(R.id.saveDeviceConfig)?.isEnabled = false
        }
    }

    // endregion

    // region MVP

    override fun setPresenter(presenter: CompanyEstablishmentPresenter) {
        // Set before onCreate, it keeps createPresenter from being used; set later, it only
        // affects calls made after it.
        this.presenter = presenter
    }

    override fun createPresenter(): CompanyEstablishmentPresenter {
        // The default presenter gets this fragment as its view.
        return CompanyEstablishmentPresenterImpl(this)
    }

    // endregion

    class CustomTextWatcher(private val button: View) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

        /**
         * Enables the button after any change, including a setText from code or an edit that
         * restores the original text. Nothing here disables it again; that is left to the save
         * callbacks and reloadIfNoChanges.
         */
        override fun afterTextChanged(s: Editable?) {
            button.isEnabled = true
        }
    }

    /**
     * An inner class, so it can call the fragment's open isValidField, which a subclass may
     * override; it validates the edit text given at construction, not s.
     */
    inner class EditTextChangedTextWatcher(private val editText: TextInputEditText): TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (editText.text?.isNotEmpty() == true){
                // Only non-empty text is checked, so clearing a field shows no error until a save
                // check, while typing into a field clears an earlier empty-field error. The layout
                // is found as the grandparent, which relies on TextInputLayout wrapping the edit
                // text in an inner frame; any other nesting makes the cast throw
                // ClassCastException.
                isValidField(editText, editText.parent.parent as TextInputLayout)
            }
        }

        override fun afterTextChanged(s: Editable?) {
            // do nothing
        }

    }

}
