/*
 * Presenter that reads company, establishment and device settings from the model's config into the
 * view and writes the edited values back. reload fills every field, replacing missing config
 * values with defaults. The two save methods each collect the view's current inputs into a key
 * map, pass it to the matching config section's setValues, and report the result through the
 * view's saved callbacks. Validation is not done here, since the view exposes its own input-error
 * checks.
 */
package com.torratix.ecr.screenSettings.companyEstablishment

open class CompanyEstablishmentPresenterImpl(
    private var view: CompanyEstablishmentView
) : CompanyEstablishmentPresenter {

    /**
     * Fixed to true here, so the print-VAT option is always offered and subclasses may override
     * it.
     */
    override fun shouldShowPrintVatOption(): Boolean = true

    /**
     * Reads the live switch state rather than the stored config value.
     */
    override fun isVatPayer(): Boolean {
        return view.getVatPayerSwitchChecked();
    }

    override fun setCompanyValuesToConfig() {
        // The first argument is passed through unchanged. The map keys are the stored field names,
        // and the error from the callback, which may be null, goes to the view.
        view.getModel().configService.config.company.setValues("WRITE_ESTABLISHMENT",
            mapOf(
                "print_vat" to view.getPrintVatSwitchChecked(),
                "vat_payer" to view.getVatPayerSwitchChecked(),
                "name" to view.getCompanyName(),
                "company_id" to view.getCompanyId(),
                "vat_id" to view.getVatId(),
                "address_line_1" to view.getAddressLine1(),
                "city" to view.getCity(),
                "zip" to view.getZipCode()
            )
        )
        { error ->
            view.onCompanyValuesSaved(error)
        }
    }

    override fun setEstablishmentValuesToConfig() {
        // Same pattern as the company save, with the establishment keys and the establishment
        // saved callback.
        view.getModel().configService.config.establishment.setValues(
            "WRITE_ESTABLISHMENT",
            mapOf(
                "name" to view.getEstablishmentCompanyName(),
                "address_line_1" to view.getEstablishmentAddressLine1(),
                "city" to view.getEstablishmentCity(),
                "zip" to view.getEstablishmentZipCode(),
                "pos_mark" to view.getEstablishmentPosMark(),
                "establishment_mark" to view.getEstablishmentMark()
            )
        ) { error ->
            view.onEstablishmentValuesSaved(error)
        }
    }

    /**
     * Every null config value becomes an empty string, or false for VAT payer. Print VAT is the
     * exception and defaults to true.
     */
    override fun reload() {
        val model = view.getModel()

        view.setCompanyId(model.configService.config.company.companyId ?: "")
        view.setVatId(model.configService.config.company.vatId ?: "")
        view.setCompanyName(model.configService.config.company.name ?: "")
        view.setAddressLine1(model.configService.config.company.addressLine1 ?: "")
        view.setCity(model.configService.config.company.city ?: "")
        view.setZipPostalCode(model.configService.config.company.zip ?: "")
        view.setVatPayer(model.configService.config.company.isVatPayer ?: false)
        view.setPrintVat(model.configService.config.company.printVatId ?: true)
        view.setEstablishmentName(model.configService.config.establishment.name ?: "")
        view.setEstablishmentAddressLine1(model.configService.config.establishment.addressLine1 ?: "")
        view.setEstablishmentCity(model.configService.config.establishment.city ?: "")
        view.setEstablishmentZipPostalCode(model.configService.config.establishment.zip ?: "")
        view.setEstablishmentMark(model.configService.config.establishment.establishmentMark ?: "")
        // The stored posMark fills the field that the view names PostMark.
        view.setEstablishmentPostMark(model.configService.config.establishment.posMark ?: "")
        view.setDeviceName(model.configService.config.device.deviceName ?: "")
    }

    /**
     * A null view is ignored and the current one stays bound.
     */
    override fun setView(view: CompanyEstablishmentView?) {
        view?.let {
            this.view = it
        }
    }
}
