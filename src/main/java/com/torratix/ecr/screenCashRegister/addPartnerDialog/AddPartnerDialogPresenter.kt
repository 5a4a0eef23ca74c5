/*
 * Presenter contract for the add-partner dialog, adding nothing beyond BasePresenter.
 */
package com.torratix.ecr.screenCashRegister.addPartnerDialog

import com.torratix.ecr.BasePresenter

interface AddPartnerDialogPresenter : BasePresenter<AddPartnerDialogView?> {

}
