/*
 * Declares the presenter contracts for the partners screen. BaseFragment drives the list's actions
 * and dialogs, and PartnersDialog covers creating, updating, validating and prefilling a partner,
 * each typed to its matching nullable view.
 */
package com.torratix.ecr.screenSettings.partners

import com.torratix.ecr.BasePresenter
import com.torratix.ecrmodel.entity.partners.PartnerEntity

interface PartnersPresenter<T> : BasePresenter<T> {

    interface BaseFragment : PartnersPresenter<PartnersView.BaseFragment?> {
        fun setupActions()
        fun showPartnersDialog(partner: PartnerEntity?)
        fun showPartnersDetailsDialog(partner: PartnerEntity?)
    }

    interface PartnersDialog : PartnersPresenter<PartnersView.PartnersDialog?> {
        fun createPartner()
        fun updatePartner()
        fun areFieldsValid(): Boolean
        fun completeExistingData()
    }

}
