/*
 * View contract for the add-partner dialog, which can open the partners dialog fragment.
 */
package com.torratix.ecr.screenCashRegister.addPartnerDialog

import com.torratix.ecr.BaseView

interface AddPartnerDialogView : BaseView<AddPartnerDialogPresenter> {

    fun openPartnersDialogFragment()
}
