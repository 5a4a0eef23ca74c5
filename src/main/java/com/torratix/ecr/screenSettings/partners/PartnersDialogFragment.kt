/*
 * Shows a form dialog that creates a new partner record or edits the one passed in, and acts as
 * the view for a PartnersPresenter.PartnersDialog. The presenter is created in onCreateView unless
 * setPresenter already supplied one. onViewCreated binds the three spinners, then configureDialog
 * either asks the presenter to fill the fields from the existing partner through the set* methods,
 * or clears the spinners for a new entry. The presenter reads input back through the trimmed
 * getters, and its results come back through the error setters, showSnack and onPartnerSaved. The
 * client-type and company-type listeners keep the dependent spinners and the VAT ID input rules in
 * step with the current selections.
 */
package com.torratix.ecr.screenSettings.partners

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.ClientTypeSpinner
import com.torratix.ecr.views.CompanyTypeSpinner
import com.torratix.ecr.views.VatPayerSpinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.partners.VatPayerType
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Calendar
import java.util.Date

/**
 * A null partner puts the dialog in create mode, and a non-null one in edit mode. Both the confirm
 * click handler and configureDialog branch on this.
 */
open class PartnersDialogFragment(override var partner: PartnerEntity? = null):
    BaseDialogFragment(), PartnersView.PartnersDialog {

    /**
     * Either injected through setPresenter before the view exists, or built by createPresenter in
     * onCreateView.
     */
    private lateinit var presenter: PartnersPresenter.PartnersDialog
    private lateinit var vatPayerTypeSpinner: VatPayerSpinner

    /**
     * Set either from saved data in setBirthDateText or by the date picker. The private setter
     * keeps every other writer out.
     */
    final override var birthDate: Date? = null
        private set

    /**
     * The spinners are assigned only in onViewCreated, so any setter that touches them before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var clientTypeSpinner : ClientTypeSpinner
    private lateinit var companyTypeSpinner : CompanyTypeSpinner

    override val model: Model
        get() = ecrModel

    /**
     * requireView throws IllegalStateException while no view exists, so this and the other view
     * setters and getters only work between onViewCreated and onDestroyView.
     */
    override fun setNameText(name: String?) { requireView().findViewById<TextInputEditText>(R.id.nameText)?.setText(name) }

    override fun setFirstNameText(firstName: String?) { requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.setText(firstName) }

    override fun setLastNameText(lastName: String?) { requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.setText(lastName) }

    /**
     * The date is stored as well as shown, so the birthDate getter returns it unchanged. If the
     * fragment has no context, the text is set to null instead, which clears it.
     */
    override fun setBirthDateText(birthdateSaved: Date) {
        birthDate = birthdateSaved
        requireView().findViewById<TextInputEditText>(R.id.birthDateText)?.setText(context?.let{ dateFormatter.formatShortDate(it, birthdateSaved) })
    }

    override fun setCompanyInformationText(name: String) {
        requireView().findViewById<TextInputEditText>(R.id.companyInformationText)?.setText(name)
    }

    override fun setCompanyIdText(companyId: String?) { requireView().findViewById<TextInputEditText>(R.id.companyIdText)?.setText(companyId) }

    override fun setVatIdText(vatId: String?) { requireView().findViewById<TextInputEditText>(R.id.vatIdText)?.setText(vatId) }

    override fun setEmailText(email: String?) { requireView().findViewById<TextInputEditText>(R.id.emailText)?.setText(email) }

    override fun setPhoneNumberText(phone: String) { requireView().findViewById<TextInputEditText>(R.id.phoneNumberText)?.setText(phone) }

    override fun setCityText(city: String?) { requireView().findViewById<TextInputEditText>(R.id.cityText)?.setText(city) }

    override fun setZipCodeText(zipCode: String?) { requireView().findViewById<TextInputEditText>(R.id.zipCodeText).setText(zipCode) }


    /**
     * The nullable flag maps to three spinner states: true selects IS_VAT_PAYER, false selects
     * IS_NOT_VAT_PAYER, and null selects nothing. The configure call also attaches the model and
     * fragment manager before selecting again.
     */
    override fun setVatPayerChecked(checked: Boolean?) {
        if (checked == true) {
            vatPayerTypeSpinner.selectVatPayerType(VatPayerType.IS_VAT_PAYER)
            configureVatPayerSpinner(VatPayerType.IS_VAT_PAYER)
        } else if (checked == false) {
            vatPayerTypeSpinner.selectVatPayerType(VatPayerType.IS_NOT_VAT_PAYER)
            configureVatPayerSpinner(VatPayerType.IS_NOT_VAT_PAYER)
        } else {
            vatPayerTypeSpinner.selectVatPayerType(null)
            configureVatPayerSpinner(null)
        }
    }

    /**
     * Does nothing in this class; since the class is open, a subclass can override it.
     */
    override fun setBuyerIdInfoButton() {}

    override fun setPresenter(presenter: PartnersPresenter.PartnersDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): PartnersPresenter.PartnersDialog =
        PartnersPresenterImpl.PartnersDialog(this)

    override fun setConfirmButtonEnabled(enabled: Boolean) {
        requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = enabled
    }

    override fun setClientTypeSpinner(clientType: ClientType?) {
        clientTypeSpinner.selectClientType(clientType)
        configureClientTypeSpinner(clientType)
    }

    override fun setCompanyTypeSpinner(companyType: CompanyType?) {
        companyTypeSpinner.selectCompanyType(companyType)
        configureCompanyTypeSpinner(companyType)
    }

    /**
     * Has no backing field, so both the getter and the setter go straight to the checkbox each
     * time.
     */
    override var supplierChecked: Boolean
        get() = requireView().findViewById<CheckBox>(R.id.supplier).isChecked
        set(checked) { requireView().findViewById<CheckBox>(R.id.supplier).isChecked = checked }

    override var clientChecked: Boolean
        get() = requireView().findViewById<CheckBox>(R.id.client).isChecked
        set(checked) { requireView().findViewById<CheckBox>(R.id.client).isChecked = checked }

    /**
     * The value is trimmed, so input made only of spaces reads as an empty string.
     */
    override val name: String get() = requireView().findViewById<TextInputEditText>(R.id.nameText)?.text.toString().trim()

    override val companyInformation: String get() = requireView().findViewById<TextInputEditText>(R.id.companyInformationText)?.text.toString().trim()

    override val companyId: String get() = requireView().findViewById<TextInputEditText>(R.id.companyIdText)?.text.toString().trim()

    override val vatId: String get() = requireView().findViewById<TextInputEditText>(R.id.vatIdText)?.text.toString().trim()

    override val email: String get() = requireView().findViewById<TextInputEditText>(R.id.emailText)?.text.toString().trim()

    override val phoneNumber: String
        get() = requireView().findViewById<TextInputEditText>(R.id.phoneNumberText)?.text.toString().trim()

    override val firstName: String get() = requireView().findViewById<TextInputEditText>(R.id.firstNameText)?.text.toString().trim()

    override val lastName: String get() = requireView().findViewById<TextInputEditText>(R.id.lastNameText)?.text.toString().trim()

    /**
     * Unlike the other text fields, this one is writable. Its setter replaces the field's text.
     */
    override var addressLine: String?
        get() = requireView().findViewById<TextInputEditText>(R.id.address1Text).text.toString().trim()
        set(addressLine) { requireView().findViewById<TextInputEditText>(R.id.address1Text).setText(addressLine) }

    override val city: String get() = requireView().findViewById<TextInputEditText>(R.id.cityText).text.toString().trim()

    override val zipCode: String get() = requireView().findViewById<TextInputEditText>(R.id.zipCodeText).text.toString().trim()

    /**
     * True only for IS_VAT_PAYER. Both IS_NOT_VAT_PAYER and no selection give false, whereas
     * vatPayerType keeps null for no selection.
     */
    override val vatPayerChecked: Boolean get() = vatPayerTypeSpinner.selectedVatPayerType == VatPayerType.IS_VAT_PAYER

    override val vatPayerType: VatPayerType? get() = vatPayerTypeSpinner.selectedVatPayerType

    override val clientType: ClientType? get() = clientTypeSpinner.selectedClientType

    override val companyType: CompanyType? get() = companyTypeSpinner.selectedCompanyType

    override fun getResourceString(resourceId: Int): String {
        return getString(resourceId)
    }

    /**
     * The delegate is told only when the target fragment has a context and implements
     * PartnerDialogDelegate. The message uses the saved partner's name, or the typed name when the
     * partner is null. The dialog is dismissed either way.
     */
    override fun onPartnerSaved(partner: PartnerEntity?, error: ECRError?) {
        targetFragment?.context?.let {
            (targetFragment as? PartnerDialogDelegate)?.onPartnerDialogComplete(
                partner,
                error as Error?,
                it.getString(R.string.settings_partner_saved, partner?.name ?: name),
                this
            )
        }
        dialog?.dismiss()
    }

    override fun showSnack(message: String?, color: Int) {
        // Nothing is shown once the fragment is detached. A null message is shown as empty text.
        context?.let {
            Snack.build(it, dialog?.window)
                .setBackgroundColor(color)
                .setText(message ?: "")
                .setAboveDialogFooterElements()
                .show()
        }
    }

    /**
     * Passing null clears the field's error. The same holds for the other layout and spinner error
     * setters below.
     */
    override fun setNameLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.nameLayout)?.error = errorMessage
    }

    override fun setCompanyIdLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.companyIdLayout)?.error = errorMessage
    }

    override fun setVatIdLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.vatIdLayout)?.error = errorMessage
    }

    override fun setEmailLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.emailLayout)?.error = errorMessage
    }

    override fun setCompanyInformationLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.companyInformationLayout)?.error = errorMessage
    }

    override fun setBirthdateLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.birthDateLayout)?.error = errorMessage
    }

    override fun setPhoneNumberLayoutError(errorMessage: String?) {
        requireView().findViewById<TextInputLayout>(R.id.phoneNumberLayout)?.error = errorMessage
    }

    override fun setClientTypeSpinnerError(errorMessage: String?) {
        clientTypeSpinner.setError(errorMessage)
    }

    override fun setVatPayerSpinnerError(errorMessage: String?) {
        vatPayerTypeSpinner.setError(errorMessage)
    }

    override fun setCompanyTypeSpinnerError(errorMessage: String?) {
        companyTypeSpinner.setError(errorMessage)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The guard keeps a presenter handed in through setPresenter instead of replacing it.
        if (!::presenter.isInitialized) presenter = createPresenter()
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_partner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinners must be bound before configureDialog, because it and
        // presenter.completeExistingData call into them.
        clientTypeSpinner = view.findViewById(R.id.clientTypeSpinner)
        vatPayerTypeSpinner = view.findViewById(R.id.vatPayerInvoiceSpinner)
        companyTypeSpinner = view.findViewById(R.id.companyTypeSpinner)
        configureDialog()

        requireView().findViewById<TextInputEditText>(R.id.birthDateText)?.setOnClickListener { openDatePickerDialog() }
        // If the fields are valid, the presenter creates or updates the partner depending on edit
        // mode. If not, the button is set enabled again so the user can retry after fixing the
        // fields.
        requireView().findViewById<MaterialButton>(R.id.confirmButton)?.setOnClickListener {
            if (presenter.areFieldsValid()) {
                if (partner == null) {
                    presenter.createPartner()
                } else {
                    presenter.updatePartner()
                }
            } else {
                requireView().findViewById<MaterialButton>(R.id.confirmButton)?.isEnabled = true
            }
        }
        requireView().findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener { cancel() }

        // Any value other than RESIDENTIAL, including null, counts as a business client. A
        // residential choice hides both dependent spinners and clears their selections and errors,
        // so the companyType and vatPayerType getters then return null.
        clientTypeSpinner.onClientTypeSelected = { clientType ->
            val isBusinessClient = clientType != ClientType.RESIDENTIAL
            companyTypeSpinner.visibility = if (isBusinessClient) View.VISIBLE else View.GONE
            vatPayerTypeSpinner.visibility = if (isBusinessClient) View.VISIBLE else View.GONE

            if (!isBusinessClient) {
                companyTypeSpinner.selectCompanyType(null)
                companyTypeSpinner.setError(null)
                vatPayerTypeSpinner.selectVatPayerType(null)
                vatPayerTypeSpinner.setError(null)
            }
        }

        companyTypeSpinner.onCompanyTypeSelected = { companyType ->
            updateVatIdInputRules(companyType)
        }

        // Applies the input rules to whatever company type is selected once configureDialog has
        // run, including one set during completeExistingData.
        updateVatIdInputRules(companyTypeSpinner.selectedCompanyType)
    }

    /**
     * The picker always opens on today's date, not on a birthDate that is already stored.
     */
    private fun openDatePickerDialog() {
        val c = Calendar.getInstance()
        context?.also { context ->
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)

            // date picker dialog
            val datePicker = DatePickerDialog(
                context,
                OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                    val newcal = Calendar.getInstance()
                    // Kotlin's indexed set calls Calendar.set(year, month, day). The month is
                    // zero-based, so picking 5 March gives monthOfYear 2. The time-of-day fields
                    // keep the current clock time.
                    newcal[year, monthOfYear] = dayOfMonth
                    birthDate = newcal.time
                    requireView().findViewById<TextInputEditText>(R.id.birthDateText).setText(
                        dateFormatter.formatShortDate(context, newcal.time)
                    )
                },
                mYear,
                mMonth,
                mDay
            )
            datePicker.show()
        }
    }

    /**
     * In edit mode the presenter fills the fields. In create mode only the spinners are reset,
     * leaving the text fields as inflated.
     */
    fun configureDialog() {
        if (partner != null) {
            requireView().findViewById<TextView>(R.id.header)?.text = getString(R.string.settings_partners_edit_title, partner?.name ?: "")
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text = getString(R.string.button_save)
            presenter.completeExistingData()
        } else {
            requireView().findViewById<TextView>(R.id.header).text = getString(R.string.settings_partners_new_title)
            requireView().findViewById<MaterialButton>(R.id.confirmButton)?.text = getString(R.string.button_create)
            configureVatPayerSpinner(null)
            configureClientTypeSpinner(null)
            configureCompanyTypeSpinner(null)
        }
    }

    /**
     * Each configure helper first attaches the model and the child fragment manager to its
     * spinner, then selects the value.
     */
    private fun configureClientTypeSpinner(clientType: ClientType?) {
        clientTypeSpinner.ecrModel = model
        clientTypeSpinner.fragmentManager = childFragmentManager
        clientTypeSpinner.selectClientType(clientType)

        // A null client type counts as a business here, so a new partner starts with the
        // company-type spinner visible. Only that spinner's visibility is set here; the VAT payer
        // spinner is left as it is.
        val isBusinessClient = clientType != ClientType.RESIDENTIAL
        companyTypeSpinner.visibility = if (isBusinessClient) View.VISIBLE else View.GONE

        if (!isBusinessClient) {
            companyTypeSpinner.selectCompanyType(null)
            companyTypeSpinner.setError(null)
        }
    }

    private fun configureVatPayerSpinner(vatPayerType: VatPayerType?) {
        vatPayerTypeSpinner.ecrModel = model
        vatPayerTypeSpinner.fragmentManager = childFragmentManager
        vatPayerTypeSpinner.selectVatPayerType(vatPayerType)
    }

    private fun configureCompanyTypeSpinner(companyType: CompanyType?) {
        companyTypeSpinner.ecrModel = model
        companyTypeSpinner.fragmentManager = childFragmentManager
        companyTypeSpinner.selectCompanyType(companyType)
    }

    // Foreign companies may enter alphanumeric VAT IDs, all others digits only
    private fun updateVatIdInputRules(companyType: CompanyType?) {
        // For example, FOREIGN allows input such as "AB12", while any other type, including null,
        // allows digits only.
        val allowedCharacters = when (companyType) {
            CompanyType.FOREIGN -> VAT_ID_ALPHANUMERIC
            else -> VAT_ID_NUMERIC
        }
        // DigitsKeyListener rejects any character outside the given set.
        requireView().findViewById<TextInputEditText>(R.id.vatIdText)?.keyListener = DigitsKeyListener.getInstance(allowedCharacters)

        val inputType = when (companyType) {
            // The no-suggestions flag stops the keyboard from offering word completions for codes.
            CompanyType.FOREIGN -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            else -> InputType.TYPE_CLASS_NUMBER
        }
        requireView().findViewById<TextInputEditText>(R.id.vatIdText)?.inputType = inputType
    }

    private fun cancel() {
        // Closes without calling the delegate, so the target fragment receives no result.
        dialog?.dismiss()
    }

    companion object {
        /**
         * Tag for finding this dialog in a fragment manager.
         */
        const val TAG = "PartnersDialogFragment"
        private const val VAT_ID_NUMERIC = "0123456789"
        /**
         * Made of the 10 digits plus the 52 ASCII letters, 62 characters in all.
         */
        private const val VAT_ID_ALPHANUMERIC = VAT_ID_NUMERIC +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    }
}
