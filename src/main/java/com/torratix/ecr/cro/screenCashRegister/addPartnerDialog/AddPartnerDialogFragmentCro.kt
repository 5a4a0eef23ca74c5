/*
 * Swaps in the Cro presenter and opens the Cro partners dialog through the parent fragment
 * manager, with this fragment set as its target fragment.
 */
package com.torratix.ecr.cro.screenCashRegister.addPartnerDialog

import com.torratix.ecr.cro.screenSettings.partners.PartnersDialogFragmentCro
import com.torratix.ecr.screenCashRegister.addPartnerDialog.AddPartnerDialogFragment
import com.torratix.ecr.screenCashRegister.addPartnerDialog.AddPartnerDialogPresenter

class AddPartnerDialogFragmentCro : AddPartnerDialogFragment() {

    override fun createPresenter(): AddPartnerDialogPresenter = AddPartnerDialogPresenterCroImpl(this)

    override fun openPartnersDialogFragment() {
        // Create and show the Partners dialog fragment
        PartnersDialogFragmentCro().apply {
            show(this@AddPartnerDialogFragmentCro.parentFragmentManager, "AddPartnerDialogFragmentPartnersDialogFragment")
            setTargetFragment(this@AddPartnerDialogFragmentCro, 0)
        }
    }
}
