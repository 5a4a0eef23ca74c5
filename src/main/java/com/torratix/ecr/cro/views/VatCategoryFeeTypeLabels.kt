/*
 * Gives each VatCategoryFeeType its display text from the Croatian module's string resources, read
 * through the passed context; the function is internal, so only this module can call it.
 */
package com.torratix.ecr.cro.views

import android.content.Context
import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.config.entities.VatCategoryFeeType

/**
 * The when is exhaustive, so adding a category forces a matching label here.
 */
internal fun VatCategoryFeeType.localLabel(ctx: Context): String = when (this) {
    VatCategoryFeeType.POVNAK -> ctx.getString(R.string.lbl_vat_category_povnak)
    VatCategoryFeeType.PP -> ctx.getString(R.string.lbl_vat_category_pp)
    VatCategoryFeeType.PPMV -> ctx.getString(R.string.lbl_vat_category_ppmv)
    VatCategoryFeeType.O -> ctx.getString(R.string.lbl_vat_category_o)
    VatCategoryFeeType.N -> ctx.getString(R.string.lbl_vat_category_n)
}
