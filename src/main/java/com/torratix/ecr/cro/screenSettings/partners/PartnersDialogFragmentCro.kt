/*
 * Provides the partner edit dialog that the details dialog opens. It supplies the presenter from
 * PartnersPresenterCroImpl and implements PartnersViewCro.PartnersDialog.
 */
package com.torratix.ecr.cro.screenSettings.partners

import com.torratix.ecr.screenSettings.partners.PartnersDialogFragment
import com.torratix.ecr.screenSettings.partners.PartnersPresenter
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import java.util.Date

class PartnersDialogFragmentCro(partner: PartnerEntity? = null)
    : PartnersDialogFragment(partner), PartnersViewCro.PartnersDialog {
    /**
     * The presenter is given this dialog as its view.
     */
    override fun createPresenter(): PartnersPresenter.PartnersDialog = PartnersPresenterCroImpl.PartnersDialogCro(this)
    /**
     * Empty override: birth date is not shown by this dialog.
     */
    override fun setBirthDateText(birthdateSaved: Date) {
    }
}
