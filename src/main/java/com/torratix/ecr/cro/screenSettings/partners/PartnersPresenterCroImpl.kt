/*
 * Supplies this variant's presenter logic for the partners settings screen. The outer presenter
 * sets up the fragment's edit, create and details actions, and the nested PartnersDialogCro drives
 * the partner dialog. When existing data is filled in, client type, VAT payer and company type are
 * set from the dialog's partner before the base class fills the rest. areFieldsValid reads every
 * form field, marks each one that fails and returns whether saving may go ahead. createPartner and
 * updatePartner then read the same fields again and pass them to the model's partner provider,
 * re-enabling the confirm button once its callback returns.
 */
package com.torratix.ecr.cro.screenSettings.partners

import android.util.Log
import com.torratix.ecr.R
import com.torratix.ecr.screenSettings.partners.PartnersPresenter
import com.torratix.ecr.screenSettings.partners.PartnersPresenterImpl
import com.torratix.ecr.screenSettings.partners.PartnersView
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.partners.VatPayerType
import com.torratix.ecrmodel.user.UserError
import java.util.regex.Pattern

/**
 * The fragment is kept typed as PartnersViewCro.BaseFragment so setupActions can call this
 * variant's setup methods; the same object is handed to the base presenter.
 */
class PartnersPresenterCroImpl(val view: PartnersViewCro.BaseFragment) : PartnersPresenterImpl(view) {

    /**
     * The base implementation is not called, so only these three setups run, in this order.
     */
    override fun setupActions() {
        view.setupEditAction()
        view.setupCreatePartnerButton()
        view.setupDetailsAction()
    }

    class PartnersDialogCro(val view: PartnersView.PartnersDialog) : PartnersPresenterImpl.PartnersDialog(view), PartnersPresenter.PartnersDialog {
        /**
         * Each helper reads view.partner and passes null to its setter when there is no partner.
         */
        override fun completeExistingData() {
            setClientType()
            setVatPayerType()
            setCompanyType()
            super.completeExistingData()
        }

        private fun setClientType() {
            val entity: PartnerEntity? = view.partner
            view.setClientTypeSpinner(entity?.clientType)
        }

        private fun setVatPayerType() {
            val entity: PartnerEntity? = view.partner
            if (entity != null) {
                view.setVatPayerChecked(entity.isVatPayer)
            } else {
                view.setVatPayerChecked(null)
            }
        }

        private fun setCompanyType() {
            val entity: PartnerEntity? = view.partner
            view.setCompanyTypeSpinner(entity?.companyType)
        }

        /**
         * Every check runs instead of stopping at the first failure, so all bad fields are marked
         * in one pass; valid only ever changes from true to false.
         */
        override fun areFieldsValid(): Boolean {
            // Validation disables confirm first. A failed validation enables it again below;
            // otherwise the save callbacks in createPartner and updatePartner enable it again,
            // and they do so on both success and error.
            view.setConfirmButtonEnabled(false)

            val isSupplierSelected = view.supplierChecked
            val isClientSelected = view.clientChecked
            val name = view.name
            val clientId = view.companyId
            val vatId: String = view.vatId
            val email: String = view.email
            val clientType: ClientType? = view.clientType
            val vatPayerType: VatPayerType? = view.vatPayerType
            val companyType: CompanyType? = view.companyType

            var valid = true
            // A missing client type also counts as non-residential in the checks below. With
            // nothing chosen and a blank VAT ID, the client type, VAT payer, company type and VAT
            // ID fields all get an error.
            if (clientType == null) {
                val error: String = view.getResourceString(R.string.settings_partners_error_client_type_not_selected)
                view.setClientTypeSpinnerError(view.getResourceString(R.string.error_field_empty))
                view.showSnack(error, Snack.COLOR_WARNING)
                valid = false
            }
            // if client is not residential, VAT payer field is required
            val isResidentialClient = clientType == ClientType.RESIDENTIAL
            // For a residential client this check and the company type check both take their else
            // branch, which clears any earlier error on those spinners.
            if (!isResidentialClient && vatPayerType == null) {
                view.setVatPayerSpinnerError(view.getResourceString(R.string.error_field_empty))
                view.showSnack(view.getResourceString(R.string.vat_payer_not_selected), Snack.COLOR_WARNING)
                valid = false
            } else {
                view.setVatPayerSpinnerError(null)
            }
            // company type must be selected if the partner is not a residential client
            if (clientType != ClientType.RESIDENTIAL && companyType == null) {
                val error: String = view.getResourceString(R.string.settings_partners_error_company_type_not_selected)
                view.setCompanyTypeSpinnerError(view.getResourceString(R.string.error_field_empty))
                view.showSnack(error, Snack.COLOR_WARNING)
                valid = false
            } else {
                view.setCompanyTypeSpinnerError(null)
            }
            // When neither checkbox is ticked, only a snack is shown and no field is marked.
            if (!isSupplierSelected && !isClientSelected) {
                val error: String = view.getResourceString(R.string.settings_partners_error_need_to_be_client_or_supplier)
                view.showSnack(error, Snack.COLOR_WARNING)
                valid = false
            }
            if (name.isEmpty()) {
                val error: String = view.getResourceString(R.string.error_field_empty)
                view.setNameLayoutError(error)
                valid = false
            } else {
                view.setNameLayoutError(null)
            }

            if (clientId.isEmpty()) {
                val error: String = view.getResourceString(R.string.error_field_empty)
                view.setCompanyIdLayoutError(error)
                valid = false
            }
            // For example, a 21-character ID fails as too long because the maximum is 20. The
            // too-short branch is checked only when the supplier box is ticked.
            if (clientId.isEmpty()) {
                val error: String = view.getResourceString(R.string.error_field_empty)
                view.setCompanyIdLayoutError(error)
                valid = false
            } else if (clientId.isNotEmpty() && clientId.length > COMPANY_ID_MAX_LENGTH) {
                val error: String = view.getResourceString(R.string.settings_partners_company_id_too_long)
                view.setCompanyIdLayoutError(error)
                valid = false
            } else if (isSupplierSelected && clientId.isNotEmpty() && clientId.length < COMPANY_ID_MIN_LENGTH) {
                val error: String = view.getResourceString(R.string.settings_partners_company_id_too_short)
                view.setCompanyIdLayoutError(error)
                valid = false
            } else {
                view.setCompanyIdLayoutError(null)
            }

            // VatID is required if the partner is not a residential client
            val vatIdIsMandatory = clientType != ClientType.RESIDENTIAL
            // if the partner is business with domestic company type, the VatID has to have a valid format
            val checkVatIdFormat = clientType == ClientType.BUSINESS && companyType == CompanyType.DOMESTIC

            // isBlank also treats a whitespace-only ID as missing for a non-residential partner.
            // The format check runs only for a domestic business and only on a non-blank value.
            if (vatIdIsMandatory && vatId.isBlank()) {
                val error: String = view.getResourceString(R.string.error_field_empty)
                view.setVatIdLayoutError(error)
                valid = false
            } else if (checkVatIdFormat && vatId.isNotBlank() && oibValidation(vatId)) {
                val error: String = view.getResourceString(R.string.error_incorrect_vat_format)
                view.setVatIdLayoutError(error)
                valid = false
            } else {
                view.setVatIdLayoutError(null)
            }

            // The pattern comes from a string resource and is compiled on every validation; an
            // empty email skips the match and is accepted.
            val emailPattern: Pattern = Pattern.compile(view.getResourceString(R.string.regex_for_email))
            if (email.isNotEmpty() && !emailPattern.matcher(email).matches()) {
                val error: String = view.getResourceString(R.string.error_incorrect_format)
                view.setEmailLayoutError(error)
                valid = false
            } else {
                view.setEmailLayoutError(null)
            }
            if (!valid) {
                view.setConfirmButtonEnabled(true)
            }
            return valid
        }

        /**
         * Returns true when validateOib returns an error, after showing that error's message on
         * the VAT ID field, and false when it returns null.
         */
        private fun oibValidation(oib: String): Boolean {
            when (val error: UserError? = view.model.userService.validateOib(oib)) {
                null -> return false
                else -> view.setVatIdLayoutError(error.message)
            }
            return true
        }

        /**
         * The form is read again here instead of reusing the values seen during validation, so
         * whatever the fields hold at this moment is saved. Null is passed for three of the
         * provider's parameters.
         */
        override fun createPartner() {
            //@formatter:off
            val isSupplierSelected = view.supplierChecked
            val isClientSelected = view.clientChecked
            val name = view.name
            val clientId = view.companyId
            val vatId = view.vatId
            val firstName = view.firstName
            val lastName = view.lastName
            val email = view.email
            val address1 = view.addressLine
            val city = view.city
            val postalCode = view.zipCode
            val isVatPayer = view.vatPayerChecked
            val clientType = view.clientType
            val companyType = view.companyType
            //@formatter:on
            view.model.partnerProvider.add(
                name,
                isSupplierSelected,
                isClientSelected,
                clientId,
                vatId,
                firstName,
                lastName,
                email,
                address1,
                city,
                postalCode,
                isVatPayer,
                null,
                null,
                null,
                clientType,
                companyType
            ) { entity: PartnerEntity?, ecrError: ECRError? ->
                if (ecrError != null) {
                    // On error, the only results are a snack and a log entry; onPartnerSaved is
                    // called only on success, with a null error.
                    view.showSnack(ecrError.message.toString(), Snack.COLOR_ERROR)
                    Log.e("PartnersDialogFragment", "error when saving partner: $ecrError")
                } else {
                    view.onPartnerSaved(entity, ecrError)
                }
                // This runs for both outcomes and re-enables the confirm button that
                // areFieldsValid disabled.
                view.setConfirmButtonEnabled(true)
            }
        }

        override fun updatePartner() {
            val model = view.model
            // When view.partner is null, the update is skipped entirely and no callback runs to
            // re-enable the confirm button.
            val entity: PartnerEntity? = view.partner

            //@formatter:off
            val isSupplierSelected = view.supplierChecked
            val isClientSelected = view.clientChecked
            val name = view.name
            val companyId = view.companyId
            val vatId = view.vatId
            val firstName = view.firstName
            val lastName = view.lastName
            val email = view.email
            val addressLine = view.addressLine
            val city = view.city
            val zipCode = view.zipCode
            val isVatPayer = view.vatPayerChecked
            val clientType = view.clientType
            val companyType = view.companyType
            //@formatter:on

            if (entity != null) {
                // The existing entity is passed first, followed by the same field values that
                // createPartner sends; the callback returns the saved entity as newEntity.
                model.partnerProvider.update(
                    entity,
                    name,
                    isSupplierSelected,
                    isClientSelected,
                    companyId,
                    vatId,
                    firstName,
                    lastName,
                    email,
                    addressLine,
                    city,
                    zipCode,
                    isVatPayer,
                    null,
                    null,
                    null,
                    clientType,
                    companyType
                ) { newEntity: PartnerEntity?, ecrError: ECRError? ->
                    if (ecrError != null) {
                        view.showSnack(ecrError.message.toString(), Snack.COLOR_ERROR)
                        Log.e("PartnersDialogFragment", "error when saving partner: $ecrError")
                    } else {
                        view.onPartnerSaved(newEntity, ecrError)
                    }
                    view.setConfirmButtonEnabled(true)
                }
            }
        }

        companion object {
            const val TAG = "PartnersFragmentPresenterImpl"

            /**
             * This is compared with String.length, so 20 characters pass and 21 fail.
             */
            private const val COMPANY_ID_MAX_LENGTH = 20
            private const val COMPANY_ID_MIN_LENGTH = 1
        }
    }
}
