/*
 * Backs the partners settings screen and its create/edit partner dialog. The outer presenter
 * forwards dialog requests and action setup to its fragment view. The nested PartnersDialog
 * presenter keeps no form state of its own: it fills the form from view.partner, checks the values
 * the view reports, and saves through view.model.partnerProvider. It reads every value back from
 * the view at the moment of each call. Validation disables the confirm button, and only the save
 * callbacks in this file turn it back on.
 */
package com.torratix.ecr.screenSettings.partners

import android.util.Log

import com.torratix.ecr.R
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerEntity

import java.util.regex.Pattern

open class PartnersPresenterImpl (private var view: PartnersView.BaseFragment) : PartnersPresenter.BaseFragment {

    /**
     * A null view is ignored, so the presenter keeps the view it already has. The dialog
     * presenter's setView follows the same rule.
     */
    override fun setView(view: PartnersView.BaseFragment?) {
        if (view != null) {
            this.view = view
        }
    }

    override fun showPartnersDialog(partner: PartnerEntity?) {
        view.showPartnersDialog(partner)
    }

    override fun showPartnersDetailsDialog(partner: PartnerEntity?) {
        view.showPartnersDetailsDialog(partner)
    }

    override fun setupActions() {
        view.setupCreatePartnerButton()
        view.setupEditAction()
        view.setupDetailsAction()
    }

    /**
     * Reads and writes everything through view, including the partner being edited, so swapping
     * the view through setView also swaps the data it works on.
     */
    open class PartnersDialog(private var view: PartnersView.PartnersDialog) : PartnersPresenter.PartnersDialog {

        /**
         * Copies each field of view.partner into the form. When partner is null, both checkboxes
         * become false and most text setters receive null. Company information, phone and birth
         * date are the exception: their setters are not called, so those fields are left as they
         * are.
         */
        override fun completeExistingData() {
            setSupplierChecked()
            setClientChecked()
            setNameText()
            setCompanyIdText()
            setCompanyInformationText()
            setVatIdText()
            setFirstNameText()
            setLastNameText()
            setEmailText()
            setPhoneNumberText()
            setCityText()
            setZipCodeText()
            setAddressLineText()
            setVatPayerChecked()
            setBirthDateText()
        }

        /**
         * Only addressLine1 of the partner is shown. It is assigned to the addressLine property,
         * which createPartner and updatePartner read back when saving.
         */
        private fun setAddressLineText() {
            val address = view.partner?.addressLine1
            view.addressLine = address
        }

        /**
         * The `?: return` exits the whole method, because let is inline. A null companyInformation
         * therefore skips the setter, which only accepts a non-null String, and the field keeps
         * whatever it already holds.
         */
        private fun setCompanyInformationText() {
            view.partner?.let {
                view.setCompanyInformationText(it.companyInformation ?: return)
            }
        }

        fun setSupplierChecked() {
            // A missing partner counts as not a supplier, so the form starts unchecked.
            val isSupplier = view.partner?.isSupplier ?: false
            view.supplierChecked = isSupplier
        }

        fun setClientChecked() {
            val isClient = view.partner?.isClient ?: false
            view.clientChecked = isClient
        }

        fun setNameText() {
            val name = view.partner?.name
            view.setNameText(name)
        }

        fun setCompanyIdText() {
            val companyId = view.partner?.companyId
            view.setCompanyIdText(companyId)
        }

        fun setVatIdText() {
            val vatId = view.partner?.vatId
            view.setVatIdText(vatId)
        }

        fun setFirstNameText() {
            val firstName = view.partner?.firstName
            view.setFirstNameText(firstName)
        }

        fun setLastNameText() {
            val lastName = view.partner?.lastName
            view.setLastNameText(lastName)
        }

        fun setEmailText() {
            val email = view.partner?.email
            view.setEmailText(email)
        }

        fun setPhoneNumberText() {
            view.partner?.let {
                view.setPhoneNumberText(it.phone ?: return)
            }
        }

        fun setCityText() {
            val city = view.partner?.city
            view.setCityText(city)
        }

        fun setZipCodeText() {
            val zipCode = view.partner?.zipCode
            view.setZipCodeText(zipCode)
        }

        /**
         * Unlike the checkboxes above, a null partner passes null straight through, and the view
         * decides what unchecked-or-unknown means.
         */
        fun setVatPayerChecked() {
            val isVatPayer = view.partner?.isVatPayer
            view.setVatPayerChecked(isVatPayer)
        }

        private fun setBirthDateText() {
            view.partner?.let {
                view.setBirthDateText(it.birthDate ?: return)
            }
        }

        /**
         * Runs every check rather than stopping at the first failure, so each field's error is
         * updated in one pass. Any failure sets result to false.
         */
        override fun areFieldsValid(): Boolean {
            view.setConfirmButtonEnabled(false)

            var result = true
            val supplierChecked = view.supplierChecked
            val clientChecked = view.clientChecked
            val name = view.name
            val companyId = view.companyId
            val vatId = view.vatId
            val email = view.email
            val phoneNumber = view.phoneNumber
            val companyInformation = view.companyInformation
            val birthDate = view.birthDate
            val companyType = view.companyType

            // This error is shown as a snack, not as a field error, so no later call clears it
            // once the boxes are fixed.
            if (!supplierChecked && !clientChecked) {
                val message = view.getResourceString(R.string.settings_partners_error_need_to_be_client_or_supplier)
                view.showSnack(message, Snack.COLOR_WARNING)
                result = false
            }

            // Only isEmpty is checked, so a name of spaces such as "  " passes.
            if (name.isEmpty()) {
                view.setNameLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            } else {
                view.setNameLayoutError(null)
            }

            // An empty companyId fails here for every partner, not only suppliers. The chain below
            // reports the same "empty" error for it.
            if (companyId.isEmpty()) {
                view.setCompanyIdLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            }

            // The checks apply in order: empty, then longer than 20 characters, then the minimum
            // length, which applies only to suppliers. For example, a 21-character ID gets the
            // too-long error whether the partner is a supplier or a client.
            if (companyId.isEmpty()) {
                view.setCompanyIdLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            } else if (companyId.length > COMPANY_ID_MAX_LENGTH) {
                view.setCompanyIdLayoutError(view.getResourceString(R.string.settings_partners_company_id_too_long))
                result = false
            } else if (supplierChecked && companyId.length < COMPANY_ID_MIN_LENGTH) {
                view.setCompanyIdLayoutError(view.getResourceString(R.string.settings_partners_company_id_too_short))
                result = false
            } else {
                view.setCompanyIdLayoutError(null)
            }

            // Compares the raw string length only, with no digit check. With a minimum of 11,
            // "0123456789" (10 characters) fails and an 11-character value passes.
            if(phoneNumber.length < PARTNER_PHONE_MIN_LENGTH){
                view.setPhoneNumberLayoutError(view.getResourceString(R.string.settings_partners_phone_too_short))
                result = false
            } else {
                view.setPhoneNumberLayoutError("")
            }

            if(companyInformation.isEmpty()) {
                view.setCompanyInformationLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            } else {
                view.setCompanyInformationLayoutError("")
            }

            // A birth date is required for every partner, whatever the supplier and client boxes
            // say.
            if(birthDate == null) {
                view.setBirthdateLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            } else {
                view.setBirthdateLayoutError("")
            }

            // The VAT ID is required only for suppliers. For other partners an empty value is
            // accepted, but any non-empty value must match the format for view.companyType.
            if (supplierChecked && vatId.isEmpty()) {
                view.setVatIdLayoutError(view.getResourceString(R.string.error_field_empty))
                result = false
            } else if (vatId.isNotEmpty() && !isVatIdValid(vatId, companyType) ) {
                view.setVatIdLayoutError(view.getResourceString(R.string.error_incorrect_format))
                result = false
            } else {
                view.setVatIdLayoutError(null)
            }

            // The email pattern comes from string resources and is compiled on every call. An
            // empty email skips the match and is accepted.
            val pattern = Pattern.compile(view.getResourceString(R.string.regex_for_email))

            if (email.isNotEmpty() && !pattern.matcher(email).matches()) {
                view.setEmailLayoutError(view.getResourceString(R.string.error_incorrect_format))
                result = false
            } else {
                view.setEmailLayoutError(null)
            }

            return  result
        }

        /**
         * Hands the current form values to partnerProvider.add, and the result arrives in the
         * callback. On error it shows a snack with the error message and logs it. On success,
         * onPartnerSaved receives the new partner with a null error. In both cases the confirm
         * button is enabled again.
         */
        override fun createPartner() {
            val supplierChecked = view.supplierChecked
            val clientChecked = view.clientChecked
            val name = view.name
            val companyId = view.companyId
            val vatId = view.vatId
            val firstName = view.firstName
            val lastName = view.lastName
            val email = view.email
            val addressLine = view.addressLine
            val city = view.city
            val zipCode = view.zipCode
            val vatPayerType = view.vatPayerChecked
            val companyInformation = view.companyInformation
            val partnerProvider = view.model.partnerProvider
            val birthDate = view.birthDate
            val phoneNumber = view.phoneNumber

            partnerProvider.add(name, supplierChecked, clientChecked, companyId, vatId, firstName, lastName, email,
                            addressLine, city, zipCode, vatPayerType, birthDate, phoneNumber, companyInformation
            ) { partner, error ->
                if (error != null) {
                    view.showSnack(error.message.toString(), Snack.COLOR_ERROR)
                    Log.e("PartnersDialogFragment", "error when saving partner: $error")
                } else {
                    view.onPartnerSaved(partner, error)
                }
                view.setConfirmButtonEnabled(true)
            }
        }

        /**
         * Works like createPartner but passes the existing view.partner to partnerProvider.update.
         * When view.partner is null, no update is sent and no callback runs.
         */
        override fun updatePartner() {

            val partnerProvider = view.model.partnerProvider
            val partner = view.partner
            val supplierChecked = view.supplierChecked
            val clientChecked = view.clientChecked
            val name = view.name
            val companyId = view.companyId
            val vatId = view.vatId
            val firstName = view.firstName
            val lastName = view.lastName
            val email = view.email
            val addressLine = view.addressLine
            val city = view.city
            val zipCode = view.zipCode
            val vatPayerType = view.vatPayerChecked
            val companyInformation = view.companyInformation
            val birthDate = view.birthDate
            val phoneNumber = view.phoneNumber

            partner?.let {
                partnerProvider.update(partner, name, supplierChecked, clientChecked, companyId, vatId, firstName, lastName, email,
                        addressLine, city, zipCode, vatPayerType, birthDate, companyInformation, phoneNumber
                ) { updatedPartner, error ->
                    if (error != null) {
                        view.showSnack(error.message.toString(), Snack.COLOR_ERROR)
                        Log.e("PartnersDialogFragment", "error when saving partner: $error")
                    } else {
                        view.onPartnerSaved(updatedPartner, error)
                    }
                    view.setConfirmButtonEnabled(true)
                }
            }
        }

        override fun setView(view: PartnersView.PartnersDialog?) {
            if (view != null) {
                this.view = view
            }
        }

        companion object {
            /**
             * Both patterns are anchored, so the whole string must match. The numeric one takes
             * digits only, and the other takes ASCII letters and digits.
             */
            private val VAT_ID_NUMERIC_REGEX = "^\\d+\$".toRegex()
            private val VAT_ID_ALPHANUMERIC_REGEX = "^[A-Za-z0-9]+\$".toRegex()
        }

        /**
         * FOREIGN accepts letters and digits, so "DE123" passes. Any other type, including null,
         * needs digits only, so "DE123" fails and "12345" passes.
         */
        private fun isVatIdValid(vatId: String, companyType: CompanyType?): Boolean {
            return when(companyType) {
                CompanyType.FOREIGN -> VAT_ID_ALPHANUMERIC_REGEX.matches(vatId)
                else -> VAT_ID_NUMERIC_REGEX.matches(vatId)
            }
        }

    }

    companion object {
        /**
         * Used only by areFieldsValid: a company ID may have up to 20 characters, and a phone
         * number needs at least 11.
         */
        private const val COMPANY_ID_MAX_LENGTH = 20
        private const val COMPANY_ID_MIN_LENGTH = 1
        private const val PARTNER_PHONE_MIN_LENGTH = 11
    }
}
