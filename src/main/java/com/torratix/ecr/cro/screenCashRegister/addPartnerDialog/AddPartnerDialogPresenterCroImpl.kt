/*
 * Adds nothing to the base presenter beyond keeping the constructor's view as a public property.
 */
package com.torratix.ecr.cro.screenCashRegister.addPartnerDialog

import com.torratix.ecr.screenCashRegister.addPartnerDialog.AddPartnerDialogPresenterImpl
import com.torratix.ecr.screenCashRegister.addPartnerDialog.AddPartnerDialogView

class AddPartnerDialogPresenterCroImpl(val view: AddPartnerDialogView) :
    AddPartnerDialogPresenterImpl(view) {
}
