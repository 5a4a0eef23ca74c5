/*
 * Stateless shared logger for a receipt save: a non-null id logs success at debug level, and null
 * logs failure at error level.
 */
package com.torratix.ecr.screenCashRegister.chargeDialog

import android.util.Log

import com.torratix.ecrmodel.EntityId

object SplitAmountSaveLogCallback : (EntityId?) -> Unit {
    override fun invoke(id: EntityId?) {
        if (id != null) {
            Log.d("ChargeDialogFragment", "Receipt saved successfully with ID: $id")
        } else {
            Log.e("ChargeDialogFragment", "Failed to save receipt")
        }
    }
}
