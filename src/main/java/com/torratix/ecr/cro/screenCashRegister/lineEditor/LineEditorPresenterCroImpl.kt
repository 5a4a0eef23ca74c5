/*
 * Treats a VAT as exempt only when its rate compares equal to zero, so 0 and 0.00 both count, and
 * its id is exactly "CROVAT0". A null rate is never exempt.
 */
package com.torratix.ecr.cro.screenCashRegister.lineEditor

import com.torratix.ecr.screenCashRegister.lineEditor.LineEditorPresenterImpl
import com.torratix.ecr.screenCashRegister.lineEditor.LineEditorView
import com.torratix.ecrmodel.config.entities.VAT
import java.math.BigDecimal

class LineEditorPresenterCroImpl(view: LineEditorView) : LineEditorPresenterImpl(view) {

    override fun isVatExempt(vat: VAT): Boolean {
        vat.rate?.let {
            if (it.compareTo(BigDecimal.ZERO) == 0 && vat.id == "CROVAT0")
                return true
        }
        return false
    }
}
