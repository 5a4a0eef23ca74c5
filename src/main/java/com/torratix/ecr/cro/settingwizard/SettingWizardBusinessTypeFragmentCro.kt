/*
 * Replaces the base handler for the horeca image. A tap stores the cash-register screen selection
 * with the HORECA option, shows a confirmation for it and moves the wizard to the next page.
 */
package com.torratix.ecr.cro.settingwizard

import androidx.appcompat.widget.AppCompatImageView
import com.torratix.ecr.cro.R
import com.torratix.ecr.settingwizard.BusinessOptionType
import com.torratix.ecr.settingwizard.SettingWizardBusinessTypeFragment
import com.torratix.ecrmodel.cashRegister.CashRegisterService

class SettingWizardBusinessTypeFragmentCro : SettingWizardBusinessTypeFragment() {

    override fun configureHorecaImage() {
        view?.findViewById<AppCompatImageView>(R.id.horecaImage)?.setOnClickListener {
            // Values are stored before the message and the page change, so both run with the
            // HORECA selection already applied.
            setValuesForBusinessType(
                CashRegisterService.ScreenSelection.CASH_REGISTER,
                true,
                BusinessOptionType.HORECA
            )
            showConfirmationMessage(BusinessOptionType.HORECA)
            goToNextPage()
        }
    }
}
