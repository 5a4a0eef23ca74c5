/*
 * Maps each CompanyType to its localized label from the Context's resources; a new enum value will
 * not compile without a branch.
 */
package com.torratix.ecr.screenSettings.partners

import android.content.Context
import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.partners.CompanyType

fun CompanyType.localLabel(ctx: Context): String = when (this) {
    CompanyType.DOMESTIC -> ctx.getString(R.string.company_type_domestic)
    CompanyType.FOREIGN -> ctx.getString(R.string.company_type_foreign)
}
