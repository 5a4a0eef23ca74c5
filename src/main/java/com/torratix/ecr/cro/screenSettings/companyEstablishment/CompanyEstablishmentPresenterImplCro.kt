/*
 * Keeps the company, establishment and device settings screen in sync with the model's config.
 * reload copies the stored values into the view and substitutes defaults for nulls. The two
 * set...ValuesToConfig methods collect the view's fields into key/value maps and write them
 * through setValues. Each passes any error to the view's matching onXxxValuesSaved callback.
 * checkPosAndEstablishmentMark asks SyncApiManager whether the entered marks already exist. It
 * then flags the offending fields through validatePosMarkAndEstMark before calling the caller's
 * completion on the main scope.
 */
package com.torratix.ecr.cro.screenSettings.companyEstablishment

import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.EstablishmentValidationResponse
import com.torratix.ecr.cro.api.SyncApiManager
import com.torratix.ecr.screenSettings.companyEstablishment.CompanyEstablishmentPresenterImpl
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject
import providers.AndroidResourcesProvider

class CompanyEstablishmentPresenterImplCro(
    private var view: CompanyEstablishmentViewCro
) : CompanyEstablishmentPresenterImpl(view) {

    /**
     * Resolved lazily through Koin and used only to look up the validation error message strings.
     */
    private val androidResourcesProvider by inject<AndroidResourcesProvider>(AndroidResourcesProvider::class.java)

    override fun reload() {
        with(view) {
            val model = view.getModel()
            // Company
            setCompanyId(model.configService.config.company.companyId ?: "")
            setVatId(model.configService.config.company.vatId ?: "")
            setCompanyName(model.configService.config.company.name ?: "")
            setAddressLine1(model.configService.config.company.addressLine1 ?: "")
            setCity(model.configService.config.company.city ?: "")
            setZipPostalCode(model.configService.config.company.zip ?: "")
            setVatPayer(model.configService.config.company.isVatPayer ?: false)
            // Unlike the other flags, an unset print-VAT value defaults to true.
            setPrintVat(model.configService.config.company.printVatId ?: true)
            setIban(model.configService.config.company.iban ?: "")
            setReferenceNumber(model.configService.config.company.referenceNumber ?: "")
            // The non-VAT reason field is filled only when isVatPayer is explicitly false. When
            // the value is null or true, the field is left untouched.
            if (model.configService.config.company.isVatPayer == false) {
                setNonVatReason(model.configService.config.company.nonVatReason ?: "")
            }
            // Establishment
            setEstablishmentName(model.configService.config.establishment.name ?: "")
            setEstablishmentAddressLine1(model.configService.config.establishment.addressLine1 ?: "")
            setEstablishmentCity(model.configService.config.establishment.city ?: "")
            setEstablishmentZipPostalCode(model.configService.config.establishment.zip ?: "")
            setEstablishmentMark(model.configService.config.establishment.establishmentMark ?: "")
            setEstablishmentPostMark(model.configService.config.establishment.posMark ?: "")
            setEstablishmentResponsiblePerson(model.configService.config.establishment.responsiblePerson ?: "")
            setEstablishmentNotFixedLocation(model.configService.config.establishment.isNotFixedLocation() ?: false)
            // Device
            setDeviceName(model.configService.config.device.deviceName ?: "")
        }
    }

    override fun setEstablishmentValuesToConfig() {
        // When the establishment is marked as not fixed, the address line, city and zip are stored
        // as empty strings rather than taken from the view.
        view.getModel().configService.config.establishment.setValues(
            "WRITE_ESTABLISHMENT",
            mapOf(
                "name" to view.getEstablishmentCompanyName(),
                "address_line_1" to if (view.getEstablishmentNotFixedLocation()) "" else view.getEstablishmentAddressLine1(),
                "city" to if (view.getEstablishmentNotFixedLocation()) "" else view.getEstablishmentCity(),
                "zip" to if (!view.getEstablishmentNotFixedLocation()) view.getEstablishmentZipCode() else "",
                "pos_mark" to view.getEstablishmentPosMark(),
                "establishment_mark" to view.getEstablishmentMark(),
                "responsible_person" to view.getEstablishmentResponsiblePerson(),
                "not_fixed_location" to view.getEstablishmentNotFixedLocation()
            )
        ) { error -> view.onEstablishmentValuesSaved(error) }
    }

    /**
     * When the model has no identityId, no request is made and completion is never called. The
     * response is moved onto MainScope, so both the view updates and completion run on the main
     * dispatcher.
     */
    fun checkPosAndEstablishmentMark(posMark: String, establishmentMark: String, completion: (validated: Boolean) -> Unit) {
        view.getModel().ecrPki.identityId?.let { uuid ->
            SyncApiManager.instance.checkPosAndEstablishmentMark(posMark, establishmentMark, uuid) {
                MainScope().launch {
                    completion(validatePosMarkAndEstMark(it))
                }
            }
        }
    }

    override fun setCompanyValuesToConfig() {
        // The company map is written with the same "WRITE_ESTABLISHMENT" string that the
        // establishment save uses.
        view.getModel().configService.config.company.setValues(
            "WRITE_ESTABLISHMENT",
            mapOf(
                "print_vat" to view.getPrintVatSwitchChecked(),
                "vat_payer" to view.getVatPayerSwitchChecked(),
                "name" to view.getCompanyName(),
                "company_id" to view.getCompanyId(),
                "vat_id" to view.getVatId(),
                "address_line_1" to view.getAddressLine1(),
                "city" to view.getCity(),
                "zip" to view.getZipCode(),
                "iban" to view.getIban(),
                "referenceNumber" to view.getReferenceNumber(),
                "nonVatReason" to view.getNonVatReason()
            )
        ) { error -> view.onCompanyValuesSaved(error) }
    }

    /**
     * When either result is missing, the whole check fails with a single general message. A
     * network failure uses the network_error string. Otherwise the server message is used, or
     * error_validating_data when the server sent none.
     */
    private fun validatePosMarkAndEstMark(validationData: EstablishmentValidationResponse): Boolean {

        return if ((validationData.posMarkValidationResult == null || validationData.establishmentValidationResult == null)) {
            val generalErrorMessage: String = if (validationData.failure)
                androidResourcesProvider.getString(R.string.network_error)
            else
                validationData.message ?: androidResourcesProvider.getString(R.string.error_validating_data)
            view.generalValidationError(generalErrorMessage)
            false
        } else {
            // Both marks are checked without stopping at the first one, so both fields can be
            // flagged together. For example, an existing POS mark with a free establishment mark
            // calls only posMarkValidationFailed and returns false.
            var validated = true
            validationData.posMarkValidationResult?.let {
                if (it.exists) {
                    validated = false
                    view.posMarkValidationFailed()
                }
            }
            validationData.establishmentValidationResult?.let {
                if (it.exists) {
                    validated = false
                    view.establishmentMarkValidationFailed()
                }
            }
            validated
        }
    }

    /**
     * Reports the print-VAT option as not shown. reload and setCompanyValuesToConfig still read
     * and write the print-VAT value.
     */
    override fun shouldShowPrintVatOption(): Boolean {
        return false
    }
}
