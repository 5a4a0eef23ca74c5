/*
 * Declares the contracts the partners presenters call. BaseFragment covers the partners screen:
 * opening the edit and details dialogs and wiring its actions. PartnersDialog covers the partner
 * form. It exposes the current field values as properties, which the presenter reads when
 * validating and saving. It also has text setters used to fill the form and per-field error
 * setters.
 */
package com.torratix.ecr.screenSettings.partners

import com.torratix.ecr.BaseView
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.partners.VatPayerType

import java.util.Date

interface PartnersView {
    interface BaseFragment : BaseView<PartnersPresenter.BaseFragment> {
        fun showPartnersDialog (partner: PartnerEntity?)
        fun setupCreatePartnerButton()
        fun setupEditAction()
        fun setupDetailsAction()
        fun showPartnersDetailsDialog (partner: PartnerEntity?)
    }

    interface PartnersDialog : BaseView<PartnersPresenter.PartnersDialog> {
        /**
         * The dialog presenter takes partnerProvider from this model to add or update partners.
         */
        val model: Model
        fun getResourceString(resourceId: Int): String
        val clientType: ClientType?
        val companyType: CompanyType?
        val vatPayerType: VatPayerType?
        var supplierChecked: Boolean
        var clientChecked: Boolean
        val name: String
        val companyId: String
        val vatId: String
        val firstName: String?
        val lastName: String?
        val email: String
        /**
         * Written from the partner's addressLine1 when filling, and read back as the address line
         * when saving.
         */
        var addressLine: String?
        val city: String?
        val zipCode: String?
        val vatPayerChecked: Boolean
        /**
         * Receives null when the dialog has no partner.
         */
        fun setVatPayerChecked(checked: Boolean?)
        val birthDate: Date?
        val companyInformation: String
        val phoneNumber: String
        /**
         * The dialog presenter fills the form from this partner and passes it to update. When it
         * is null, updatePartner sends nothing.
         */
        val partner: PartnerEntity?
        fun setNameText(name: String?)
        fun setCompanyIdText(companyId: String?)
        fun setClientTypeSpinner(clientType: ClientType?)
        fun setClientTypeSpinnerError(errorMessage: String?)
        fun setCompanyTypeSpinner(companyType: CompanyType?)
        fun setCompanyTypeSpinnerError(errorMessage: String?)
        /**
         * Non-null, so the presenter skips the call when the partner has no company information.
         * The same holds for setPhoneNumberText and setBirthDateText.
         */
        fun setCompanyInformationText(name: String)
        fun setVatIdText(vatId: String?)
        fun setFirstNameText(firstName: String?)
        fun setLastNameText(lastName: String?)
        fun setEmailText(email: String?)
        fun setCityText(city: String?)
        fun setZipCodeText(zipCode: String?)
        /**
         * The presenter passes an error text on failure and null to clear it. For phone, company
         * information and birth date it passes an empty string instead.
         */
        fun setNameLayoutError(errorMessage: String?)
        fun setCompanyIdLayoutError(errorMessage: String?)
        fun setEmailLayoutError(errorMessage: String?)
        fun setPhoneNumberText(phone: String)
        fun setPhoneNumberLayoutError(errorMessage: String?)
        fun setBirthDateText(birthdate: Date)
        fun setCompanyInformationLayoutError(errorMessage: String?)
        fun setBirthdateLayoutError(errorMessage: String?)
        fun setVatPayerSpinnerError(errorMessage: String?)
        /**
         * The presenter calls this only on success, so error is null here.
         */
        fun onPartnerSaved(partner: PartnerEntity?, error: ECRError?)
        fun setConfirmButtonEnabled(enabled: Boolean)
        /**
         * Color is one of the Snack constants, such as COLOR_WARNING or COLOR_ERROR.
         */
        fun showSnack(message: String?, color: Int)
        fun setVatIdLayoutError(errorMessage: String?)
        fun setBuyerIdInfoButton()
    }
}
