/*
 * Maps each VatPayerType to its localized string resource; the when is exhaustive, so any new
 * constant needs a branch.
 */
package com.torratix.ecrmodel.entity.partners

import android.content.Context
import com.torratix.ecrmodel.R

fun VatPayerType.localLabel(ctx: Context) = when (this) {
    VatPayerType.IS_VAT_PAYER -> ctx.getString(R.string.is_vat_payer)
    VatPayerType.IS_NOT_VAT_PAYER -> ctx.getString(R.string.is_not_vat_payer)
}
