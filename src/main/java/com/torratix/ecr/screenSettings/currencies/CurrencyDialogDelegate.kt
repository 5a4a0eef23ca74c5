/*
 * Callback a currency dialog uses to report its currency, error, message and itself to the host.
 */
package com.torratix.ecr.screenSettings.currencies

import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.currency.CurrencyConfigObject

interface CurrencyDialogDelegate{
    fun onCurrencyDialogComplete(currency: CurrencyConfigObject?, error: Error?, message: String, baseDialog: BaseDialogFragment?);
}
