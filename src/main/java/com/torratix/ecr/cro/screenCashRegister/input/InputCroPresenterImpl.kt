/*
 * Decides which VATs this presenter treats as exempt, replacing the rule inherited from
 * InputPresenterImpl for the same InputView.
 */
package com.torratix.ecr.cro.screenCashRegister.input

import com.torratix.ecr.screenCashRegister.input.InputPresenterImpl
import com.torratix.ecr.screenCashRegister.input.InputView
import com.torratix.ecrmodel.config.entities.VAT
import java.math.BigDecimal

class InputCroPresenterImpl(
    val view: InputView
) : InputPresenterImpl(view) {

    // Only the zero-rate VAT with id "CROVAT0" counts as exempt
    override fun isVatExempt(vat: VAT): Boolean {
        // A null rate short-circuits before the forced unwrap, so a VAT without a rate is never
        // exempt.
        return vat.rate != null && vat.rate!!.compareTo(BigDecimal.ZERO) == 0 && vat.id == "CROVAT0"
    }

}
